package com.qz.nearby.business;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: accounts and posts made on the REST server's stand-in over its own HTTP API (register
 * with captcha and SMS code, token, post), and reads of what the server holds.
 */
public final class ServerUsers {
    private static int sCount;

    public final String account;
    public final String password = "secret1";
    public final String token;
    public final long id;

    /** Registers a new account named displayName and logs it in on the server. */
    public ServerUsers(String displayName) throws Exception {
        account = "139" + String.format("%08d", System.nanoTime() % 100000000L + (++sCount));
        HttpURLConnection c = open("GET", "/register");
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        String key = json(c).get("key").getAsString();
        JsonObject step = new JsonObject();
        step.addProperty("account", account);
        step.addProperty("password", password);
        step.addProperty("displayName", displayName);
        step.addProperty("captcha", TestApp.server().captchaCode(key));
        send("POST", "/register?step=1", step, cookie);
        step = new JsonObject();
        step.addProperty("activateCode", TestApp.server().sentCode(account));
        send("POST", "/register?step=2", step, cookie);
        token = json(open("POST", "/oauth/token?username=" + account + "&password=" + password))
                .get("access_token").getAsString();
        id = profile(0).get("id").getAsLong();
    }

    /** Posts text in Shenzhen (Nanshan) with the given custom tags; returns the post's id. */
    public long post(String summary, String... tags) throws Exception {
        JsonObject source = place(22.53, 113.93);
        source.addProperty("province", "Guangdong");
        source.addProperty("city", "Shenzhen");
        source.addProperty("district", "Nanshan");
        return post(summary, source, tags);
    }

    /** Posts text at a place known only by its coordinates; returns the post's id. */
    public long postAt(String summary, double lat, double lng) throws Exception {
        return post(summary, place(lat, lng));
    }

    private static JsonObject place(double lat, double lng) {
        JsonObject source = new JsonObject();
        source.addProperty("latitude", lat);
        source.addProperty("longitude", lng);
        return source;
    }

    private long post(String summary, JsonObject source, String... tags) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("summary", summary);
        body.add("source", source);
        com.google.gson.JsonArray a = new com.google.gson.JsonArray();
        for (String t : tags) {
            a.add(t);
        }
        body.add("tags", a);
        return json(send("POST", "/pubsub?access_token=" + token, body, null)).get("id").getAsLong();
    }

    /** Marks a post as this user's favourite. */
    public void favorite(long postId) throws Exception {
        send("POST", "/pubsub/" + postId + "/favorite?access_token=" + token, new JsonObject(), null);
    }

    /** Comments on a post as this user. */
    public void comment(long postId, String text) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("pubsubId", postId);
        body.addProperty("comment", text);
        send("POST", "/comment?access_token=" + token, body, null);
    }

    /** What the server answers to a GET of this path. */
    public static JsonElement get(String path) throws Exception {
        return parse(open("GET", path));
    }

    /** The server's profile of user uid (0: this user). */
    public JsonObject profile(long uid) throws Exception {
        return json(open("GET", "/profile?access_token=" + token + (uid > 0 ? "&uid=" + uid : "")));
    }

    /** The bytes the server keeps under an upload key. */
    public static byte[] upload(String key) throws Exception {
        return read(open("GET", "/" + key).getInputStream());
    }

    private static HttpURLConnection send(String method, String path, JsonObject body, String cookie)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host() + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            throw new IllegalStateException(path + " -> " + c.getResponseCode());
        }
        return c;
    }

    private static HttpURLConnection open(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host() + path).openConnection();
        c.setRequestMethod(method);
        if (c.getResponseCode() != 200) {
            throw new IllegalStateException(path + " -> " + c.getResponseCode());
        }
        return c;
    }

    private static JsonObject json(HttpURLConnection c) throws Exception {
        return parse(c).getAsJsonObject();
    }

    private static JsonElement parse(HttpURLConnection c) throws Exception {
        return JsonParser.parseString(new String(read(c.getInputStream()), StandardCharsets.UTF_8));
    }

    private static byte[] read(InputStream in) throws Exception {
        try {
            return IOUtils.toByteArray(in);
        } finally {
            in.close();
        }
    }

    private static String host() {
        return "http://127.0.0.1:" + TestApp.server().port();
    }
}
