/*
 * Holds one raw JSON response and the client, both set before any getter, and converts the
 * response on demand into API types. List getters use a Gson that routes Post and Tag[] through
 * the custom deserializers, and the Pubsub and Comments lists also get the client on every item.
 * Getters that cast to an array or object throw ClassCastException when the response has the other
 * shape.
 */
package com.qz.nearby.api.responses;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.qz.nearby.api.NearbyClient;
import com.qz.nearby.api.request.TagArrayDeserializer;
import com.qz.nearby.api.types.Comments;
import com.qz.nearby.api.types.Post;
import com.qz.nearby.api.types.Pubsub;
import com.qz.nearby.api.types.Resource;
import com.qz.nearby.api.types.Tag;
import com.qz.nearby.api.types.User;
import com.qz.nearby.api.types.VersionInfo;

import java.util.List;

public class ResponseWrapper {
	private JsonElement response;
	private NearbyClient client;

	public void setResponse(JsonElement e) {
		response = e;
	}

	public void setClient(NearbyClient client) {
		this.client = client;
	}

	public Pubsub getPubsub() {
		// Plain Gson: post or tag-array fields inside skip the custom deserializers, and no client
		// is set.
		Gson gson = new Gson();
		return gson.fromJson(response, Pubsub.class);
	}

	public List<Pubsub> getPubsubs() {
		Gson gson = gsonParser();
		JsonArray result = (JsonArray) response;
		List<Pubsub> pubsubs = gson.fromJson(result,
				new TypeToken<List<Pubsub>>(){}.getType());
		for (Post post : pubsubs) {
			post.setClient(client);
		}
		return pubsubs;
	}

	public List<Tag> getTags() {
		Gson gson = gsonParser();
		JsonArray result = (JsonArray) response;
		// The Tag[] adapter matches only that exact type, not List<Tag>, so geo tags are not
		// filtered here.
		return gson.fromJson(result, new TypeToken<List<Tag>>(){}.getType());
	}

	public Comments getComment() {
		Gson gson = new Gson();
		return gson.fromJson(response, Comments.class);
	}

	public List<Comments> getComments() {
		Gson gson = gsonParser();
		JsonArray result = (JsonArray) response;
		List<Comments> comments = gson.fromJson(result,
				new TypeToken<List<Comments>>(){}.getType());
		for (Post post : comments) {
			post.setClient(client);
		}
		return comments;
	}

	public List<User> getUsers() {
		Gson gson = gsonParser();
		JsonArray result = (JsonArray) response;
		return gson.fromJson(result, new TypeToken<List<User>>(){}.getType());
	}

	public User getUser() {
		Gson gson = new Gson();
		return gson.fromJson(response, User.class);
	}

	public int getCode() {
		return ((JsonObject) response).get("code").getAsInt();
	}

	public Long getId() {
		return ((JsonObject) response).get("id").getAsLong();
	}

	public VersionInfo getVersionInfo() {
		Gson gson = new Gson();
		return gson.fromJson(response, VersionInfo.class);
	}

	private <T extends Resource> T get(String field, Class<T> k) {
		Gson gson = gsonParser();
		JsonObject result = (JsonObject) response;
		// Turns the field back into text and re-parses it as k, then attaches the client; a
		// missing field fails on toString.
		T item = gson.fromJson(result.get(field).toString(), k);
		item.setClient(client);
		return item;
	}

	private Gson gsonParser() {
		// A new Gson is built on each call; matching is by exact type, so only fields declared as
		// Post or Tag[] use these adapters.
		return new GsonBuilder()
				.registerTypeAdapter(Post.class, new PostDeserializer())
				.registerTypeAdapter(Tag[].class, new TagArrayDeserializer())
				.create();
	}
}
