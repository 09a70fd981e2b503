/*
 * Turns a JSON array of tag objects into a Tag array, keeping every tag except geo tags with a
 * shallow path; a JSON null gives null rather than an empty array.
 */
package com.qz.nearby.api.request;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.qz.nearby.api.types.Tag;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

public class TagArrayDeserializer implements JsonDeserializer<Tag[]>{
	@Override
	public Tag[] deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		if(json.isJsonNull()) {
			return null;
		}
		Gson gson = new Gson();
		ArrayList<Tag> tags = new ArrayList<Tag>();

		// Each element is parsed with a plain Gson, so adapters registered elsewhere do not apply
		// to single tags.
		for (JsonElement element : json.getAsJsonArray()) {
			Tag myTag = gson.fromJson(element, Tag.class);
			boolean addTag = true;

			// Geo tags with a shallow path are dropped
			if (myTag.isGeo()) {
				String[] split = myTag.path.split("/");
				// A leading slash adds an empty first part, so "/a/b" gives three parts and is
				// dropped while "/a/b/c" gives four and is kept.
				if (split.length <= 3) {
					addTag = false;
				}
			}
			if (addTag) {
				tags.add(myTag);
			}
		}

		Tag[] tagsArray = new Tag[tags.size()];
		return tags.toArray(tagsArray);
	}
}
