/*
 * Holds an HTTP status, a service error code and message texts for one failure, either built from
 * a NearbyException or filled in field by field by the agents.
 */
package com.qz.nearby.business.engine;

import com.qz.nearby.api.exceptions.NearbyException;

/**
 * Abstraction of an error raised from the Nearby service.
 */
public class ServiceError {
    public int    httpCode;
    public int    nearbyCode;
    public String message;
    public String description;
    
    public boolean hasError() {
        // A zero or negative value in both codes counts as no error, so a new instance reports
        // none.
        return httpCode > 0 || nearbyCode > 0;
    }
    
    public static ServiceError createFromException(final NearbyException exception) {
        ServiceError error = new ServiceError();
        error.httpCode = exception.getResponseCode();
        error.nearbyCode = exception.getCode();
        error.message = exception.getMessage();
        error.description = exception.getDescription();
        
        return error;
    }

    @Override
    public String toString() {
        return "http code=" + httpCode
                + ", nearby code=" + nearbyCode
                + ", message=" + message
                + " description=\"" + description + "\"";
    }
}
