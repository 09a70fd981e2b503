/*
 * Writes a Tag array as a flat JSON array holding only each tag's name, not full tag objects; a
 * null or empty array gives null instead of an empty JSON array.
 */
package com.qz.nearby.api.request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.qz.nearby.api.types.Tag;

import java.lang.reflect.Type;

public class TagArraySerializer implements JsonSerializer<Tag[]> {
	@Override
	public JsonElement serialize(Tag[] src, Type typeOfSrc,
			JsonSerializationContext context) {
		if (src == null || src.length <= 0) {
			return null;
		}
		JsonArray tags = new JsonArray();
		for (Tag tag : src) {
			tags.add(new JsonPrimitive(tag.name));
		}
		return tags;
	}
}
