/*
 * Turns an error Response into an unchecked exception that holds the HTTP status and, when the
 * body is a JSON object, its code, message and description. The constructor parses the body with
 * Gson. Non-object JSON or text that fails to parse becomes the message as is, and an empty body
 * leaves message null. When an object is parsed, extractError fills in defaults, so message is
 * never empty.
 */
package com.qz.nearby.api.exceptions;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.scribe.model.Response;

/**
 * A class representing an error that occurred while interacting with the Nearby server.
 */
public class NearbyException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	private static final String MESSAGE = "message";
	private static final String DESCRIPTION = "description";
	private static final String CODE = "code";

	private final int responseCode;
	private String message;
  private int code;
  private String description;

	public NearbyException(Response response) {
		super();
		// parses the response body to get the error
		responseCode = response.getCode();
		String body = response.getBody();
		if (!TextUtils.isEmpty(body)) {
			JsonParser parser = new JsonParser();
			try {
				JsonElement element = parser.parse(body);
				if(element.isJsonObject()) {
					JsonObject obj = element.getAsJsonObject();
					extractError(obj);
				} else {
					message = body;
				}
			} catch (JsonParseException e) {
				message = body;
			}
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

  @Override
	public String getMessage() {
		return message;
	}

  public int getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Missing or JSON-null fields keep defaults: code stays 0, message becomes "Unknown Error" and
   * description becomes empty. For example, {"code":40} gives code 40 and message "Unknown Error".
   */
  private void extractError(JsonObject resultObject) {
    if (resultObject == null) {
      return;
    }

    if(resultObject.has(CODE) && !resultObject.get(CODE).isJsonNull()) {
      code = resultObject.get(CODE).getAsInt();
    }
    // message
    message = "Unknown Error";
    if (resultObject.has(MESSAGE) && !resultObject.get(MESSAGE).isJsonNull()) {
      String tempMessage = resultObject.get(MESSAGE).getAsString();
      if (!TextUtils.isEmpty(tempMessage)) {
        message = tempMessage;
      }
    }
    // description
    description = "";
    if (resultObject.has(DESCRIPTION) && !resultObject.get(DESCRIPTION).isJsonNull()) {
      String tempDescription = resultObject.get(DESCRIPTION).getAsString();
      if (!TextUtils.isEmpty(tempDescription)) {
        description = tempDescription;
      }
    }
  }

}
