package com.qz.nearby.api.types;

import com.qz.nearby.api.NearbyClient;

/**
 * Base class holding the NearbyClient. The client is null until setClient is called.
 */
public class Resource {

    protected NearbyClient client;

    /**
     * Sets the client to use with this resource.
     *
     * @param client client to use
     */
    public void setClient(NearbyClient client) {
        this.client = client;
    }

    /**
     * Returns the client to use with this resource.
     *
     * @return the client being used
     */
    public NearbyClient getClient() {
        return client;
    }

}
