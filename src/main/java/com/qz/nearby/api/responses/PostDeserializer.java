/*
 * Picks the concrete post class from a post's "type" field and hands the JSON back to the Gson
 * context to build it, falling back to UnknownTypePost when the types package has no class of that
 * name.
 */
package com.qz.nearby.api.responses;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.qz.nearby.api.types.UnknownTypePost;

import java.lang.reflect.Type;

public class PostDeserializer implements JsonDeserializer<Object> {
	@Override
	public Object deserialize(JsonElement json, Type type,
			JsonDeserializationContext context) throws JsonParseException {
		// Maps the "type" field to a class name, e.g. "photo" -> PhotoPost
		String name = json.getAsJsonObject().get("type").getAsString();
		// Only the first letter is uppercased, so "video" becomes VideoPost; an empty type string
		// makes substring throw.
		name = name.substring(0, 1).toUpperCase() + name.substring(1) + "Post";
		Object response;
		try {
			Class<?> postClass = Class.forName("com.qz.nearby.api.types." + name);
			response = context.deserialize(json, postClass);
		} catch (ClassNotFoundException ex) {
			response = context.deserialize(json, UnknownTypePost.class);
		}
		return response;
	}
}
