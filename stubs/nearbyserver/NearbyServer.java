/*
 * Stand-in for the Nearby REST server (and the Qiniu upload host and the supermarket data files),
 * which are not served: a small program on the JDK's HTTP server that answers every endpoint
 * NearbyClient, the Qiniu client and RemoteJsonDataFetcher call, holding all state in memory.
 * Binds 127.0.0.1 only. Start: java -cp target/classes:<gson jar> nearbyserver.NearbyServer [port] [versionCode]
 * The SMS code a phone would receive is printed on the console. Data files: stubs/nearbyserver/data
 * (system property nearbyserver.data), with "{host}" replaced by this server's address.
 */
package nearbyserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class NearbyServer {
    static class User { long id; String account, password, displayName, avatar = "", cover = "", description = "", createdAt;
        JsonObject profile = new JsonObject(); }
    static class Tag { String name, path; int type, ref; }
    static class Post { long id; User publisher; JsonObject in; List<Tag> tags = new ArrayList<>(); String createdAt;
        int status, category = 1; Set<Long> likers = new HashSet<>(), unlikers = new HashSet<>(), favs = new HashSet<>();
        Map<Long, Integer> presence = new LinkedHashMap<>(); List<Comment> comments = new ArrayList<>(); }
    static class Comment { long id; Post post; User publisher; JsonObject in; String createdAt;
        Set<Long> likers = new HashSet<>(), unlikers = new HashSet<>(); }
    static class Session { String captchaKey, phone, sms; JsonObject pending; }
    /** An error answer: HTTP status plus the server's own code. */
    static class Err extends RuntimeException { final int status, code; String description = "";
        Err(int status, int code, String msg) { super(msg); this.status = status; this.code = code; }
        Err described(String d) { description = d; return this; } }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, String> smsSent = new HashMap<>();
    private final Map<Long, Post> posts = new LinkedHashMap<>();
    private final Map<Long, Comment> comments = new HashMap<>();
    private final Map<String, Tag> tags = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private long nextId = 1000;
    private long versionCode = Long.getLong("nearbyserver.versionCode", 1);
    private String versionName = System.getProperty("nearbyserver.versionName", "1.0");
    private HttpServer server;

    public static NearbyServer start(int port) {
        NearbyServer s = new NearbyServer();
        try {
            s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public static void main(String[] args) {
        NearbyServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        if (args.length > 1) {
            s.setVersion(Long.parseLong(args[1]), args[1] + ".0");
        }
        System.out.println("[nearbyserver] listening on " + s.host() + ", client version " + s.versionCode);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The version GET /client/version announces, so the app's update check can be tried. */
    public synchronized void setVersion(long code, String name) { versionCode = code; versionName = name; }

    /** The last SMS code "sent" to this phone number (also printed on the console). */
    public synchronized String sentCode(String phone) { return smsSent.get(phone); }

    /** The code drawn in the captcha image of this key. */
    public synchronized String captchaCode(String key) { return captchas.get(key); }

    private String host() { return "http://127.0.0.1:" + port(); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            JsonObject body = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            if (!text.startsWith("{") && (ct == null || !ct.startsWith("multipart/"))) {
                q.putAll(params(text));
            }
            String token = q.getOrDefault("access_token", "");
            User me = tokens.containsKey(token) ? users.get(tokens.get(token)) : null;
            String path = ex.getRequestURI().getPath();
            Object out = route(ex, ex.getRequestMethod() + " " + path, path.substring(1).split("/"), q, body, me, token, raw);
            if (out instanceof byte[]) {
                send(ex, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png", (byte[]) out);
            } else if (out instanceof String) {
                send(ex, 200, "text/plain; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Err e) {
            JsonObject o = new JsonObject();
            o.addProperty("code", e.code);
            o.addProperty("message", e.getMessage());
            o.addProperty("description", e.description);
            send(ex, e.status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(HttpExchange ex, String call, String[] seg, Map<String, String> q, JsonObject body, User me,
            String token, byte[] raw) throws IOException {
        switch (call) {
            case "POST /oauth/token": {
                // An OAuth 2 password grant carries grant_type=password. Neither that nor any
                // client credentials are read here, so any request whose username and password
                // match an account gets a token, and the answer carries no expires_in.
                User u = byAccount(q.get("username"));
                if (u == null || !u.password.equals(q.get("password"))) {
                    // as an OAuth token endpoint answers a failed password grant
                    throw new Err(400, 40008, "wrong username or password").described("invalid_grant");
                }
                String t = hex(16);
                tokens.put(t, u.id);
                JsonObject o = new JsonObject();
                o.addProperty("access_token", t);
                o.addProperty("token_type", "bearer");
                return o;
            }
            case "POST /oauth/logout":
                need(me);
                tokens.remove(token);
                return ok();
            case "GET /register": case "GET /password/forget": {
                Session s = new Session();
                s.captchaKey = hex(8);
                captchas.put(s.captchaKey, digits(4));
                String sid = hex(16);
                sessions.put(sid, s);
                ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
                JsonObject o = new JsonObject();
                o.addProperty("key", s.captchaKey);
                return o;
            }
            case "GET /captcha/refresh":
                if (captchas.containsKey(q.get("key"))) {
                    captchas.put(q.get("key"), digits(4));
                }
                // fall through
            case "GET /captcha": {
                String code = captchas.get(q.get("key"));
                if (code == null) {
                    throw new Err(404, 40401, "no such captcha");
                }
                return captchaPng(code);
            }
            case "POST /register": {
                Session s = session(ex);
                if ("1".equals(q.get("step"))) {
                    checkCaptcha(s, str(body, "captcha"));
                    if (byAccount(str(body, "account")) != null) {
                        throw new Err(409, 40901, "account exists");
                    }
                    s.pending = body;
                    sendSms(s, str(body, "account"));
                } else {
                    if (s.pending == null || !str(body, "activateCode").equals(s.sms)) {
                        throw new Err(400, 40002, "wrong activate code");
                    }
                    User u = new User();
                    u.id = ++nextId;
                    u.account = str(s.pending, "account");
                    u.password = str(s.pending, "password");
                    u.displayName = str(s.pending, "displayName");
                    u.createdAt = now();
                    u.profile.addProperty("mobilephone", u.account);
                    users.put(u.id, u);
                    s.pending = null;
                }
                return ok();
            }
            case "POST /sms/resend": {
                Session s = session(ex);
                if (s.phone == null) {
                    throw new Err(400, 40004, "no phone number in this session");
                }
                sendSms(s, s.phone);
                return ok();
            }
            case "POST /password/forget": {
                Session s = session(ex);
                if ("1".equals(q.get("step"))) {
                    checkCaptcha(s, str(body, "captcha"));
                    if (byAccount(str(body, "phonenumber")) == null) {
                        throw new Err(404, 40402, "no such account");
                    }
                    sendSms(s, str(body, "phonenumber"));
                    return ok();
                }
                if (s.phone == null || !str(body, "activateCode").equals(s.sms)) {
                    throw new Err(400, 40002, "wrong activate code");
                }
                setPassword(byAccount(s.phone), body);
                return ok();
            }
            case "GET /checkDuplicateName":
                return String.valueOf(byAccount(q.get("regName")) != null);
            case "POST /password/change":
                if (!need(me).password.equals(str(body, "oldPassword"))) {
                    throw new Err(400, 40005, "wrong old password");
                }
                setPassword(me, body);
                return ok();
            case "GET /client/version": {
                JsonObject o = new JsonObject();
                o.addProperty("versionCode", versionCode);
                o.addProperty("versionName", versionName);
                o.addProperty("isforce", false);
                o.addProperty("url", host() + "/nearby-" + versionCode + ".apk");
                o.addProperty("changelist", "version " + versionName);
                return o;
            }
            case "POST /client/crash":
                System.out.println("[nearbyserver] crash report: " + body);
                return ok();
            case "POST /feedback":
                System.out.println("[nearbyserver] feedback: " + body);
                return ok();
            case "GET /profile":
                return json(q.containsKey("uid") ? found(users.get(num(q, "uid", 0))) : need(me));
            case "POST /profile":
                need(me);
                for (String k : new String[] {"displayName", "avatar", "cover", "description"}) {
                    if (body.has(k)) {
                        setUserField(me, k, str(body, k));
                    }
                }
                if (body.has("profile")) {
                    me.profile = body.getAsJsonObject("profile");
                }
                return ok();
            case "POST /profile/avatar": case "POST /profile/cover":
                setUserField(need(me), seg[1], str(body, seg[1]));
                return ok();
            case "GET /pubsub": {
                boolean geo = q.containsKey("latitude") && q.containsKey("longitude");
                double lat = Double.parseDouble(q.getOrDefault("latitude", "0"));
                double lon = Double.parseDouble(q.getOrDefault("longitude", "0"));
                return list(page(posts.values().stream().filter(p -> !geo || inScope(p, lat, lon)), q), me);
            }
            case "POST /pubsub":
                return id(createPost(need(me), body));
            case "GET /tag/pubsubs": {
                String path = q.getOrDefault("path", ""), name = q.getOrDefault("name", "");
                String scope = q.getOrDefault("scope", "");
                boolean byPath = "0".equals(q.get("type"));
                return list(page(posts.values().stream().filter(p -> p.tags.stream().anyMatch(t -> byPath
                        ? t.path.equals(path) || t.path.startsWith(path + "/")
                        : t.type == 1 && t.name.equals(name) && t.path.startsWith(scope))), q), me);
            }
            case "GET /hot/pubsubs": {
                String scope = q.getOrDefault("scope", "");
                return list(posts.values().stream().filter(p -> p.tags.stream().anyMatch(t -> t.path.startsWith(scope)))
                        .sorted(Comparator.comparingInt((Post p) -> -heat(p)).thenComparing(p -> -p.id)).limit(20)
                        .sorted(Comparator.comparingLong((Post p) -> -p.id)), me);
            }
            case "GET /hot/tags": case "GET /search": {
                String scope = q.getOrDefault("scope", ""), name = q.getOrDefault("name", "").toLowerCase(Locale.ROOT);
                boolean hot = seg[0].equals("hot");
                JsonArray a = new JsonArray();
                tags.values().stream().filter(t -> t.ref > 0 && t.path.startsWith(scope)
                        && (hot ? !q.containsKey("type") || q.get("type").equals(String.valueOf(t.type))
                                : t.name.toLowerCase(Locale.ROOT).contains(name)))
                        .sorted(Comparator.comparingInt(t -> -t.ref)).limit(20).forEach(t -> a.add(json(t, hot)));
                return a;
            }
            case "GET /me/pubsubs":
                need(me);
                return list(page(posts.values().stream().filter(p -> p.publisher == me), q), me);
            case "GET /me/favorites":
                need(me);
                return list(page(posts.values().stream().filter(p -> p.favs.contains(me.id)), q), me);
            case "GET /me/newtask":
                return list(page(tasks(need(me), 1, 0, 0), q), me);
            case "GET /me/performedtask":
                return list(page(tasks(need(me), 2, 1, 3), q), me);
            case "GET /me/completedtask":
                return list(page(tasks(need(me), 2, 2, 2), q), me);
            case "GET /comment": {
                Post p = found(posts.get(num(q, "pubsub_id", 0)));
                JsonArray a = new JsonArray();
                page(p.comments.stream().map(c -> (Object) c), q).forEach(c -> a.add(json((Comment) c, me)));
                return a;
            }
            case "POST /comment": {
                Comment c = new Comment();
                c.post = found(posts.get(body.get("pubsubId").getAsLong()));
                c.publisher = need(me);
                c.id = ++nextId;
                c.in = body;
                c.createdAt = now();
                c.post.comments.add(c);
                comments.put(c.id, c);
                return id(c.id);
            }
            case "POST /upload":
                return upload(ex.getRequestHeaders().getFirst("Content-Type"), raw);
            default:
                return routeIds(call, seg, q, body, me);
        }
    }

    /** Paths with ids in them, data files, placeholder images and uploaded keys. */
    private Object routeIds(String call, String[] seg, Map<String, String> q, JsonObject body, User me) throws IOException {
        String verb = call.substring(0, call.indexOf(' '));
        if (seg[0].equals("pubsub") && (seg.length == 3 || seg.length == 4 || seg.length == 2 && verb.equals("GET"))) {
            long id = Long.parseLong(seg[1]);
            if (seg.length == 2 && verb.equals("GET")) {
                return json(found(posts.get(id)), me);
            }
            if (seg[2].equals("pubsubs")) {
                return list(page(posts.values().stream().filter(p -> p.publisher.id == id), q), me);
            }
            Post p = found(posts.get(id));
            if (seg[2].equals("user")) {
                int presence = (int) num(q, "presence", 0);
                JsonArray a = new JsonArray();
                p.presence.forEach((uid, v) -> { if (v == presence) a.add(json(users.get(uid))); });
                return a;
            }
            long uid = need(me).id;
            boolean add = !"del".equals(str(body, "action"));
            switch (seg[2]) {
                case "favorite": p.favs.add(uid); return ok();
                case "unfavorite": p.favs.remove(uid); return ok();
                case "like": toggle(p.likers, uid, add); return ok();
                case "unlike": toggle(p.unlikers, uid, add); return ok();
                case "take": return move(p, uid, 0, 1);
                case "assign":
                    if (p.publisher != me) {
                        throw new Err(403, 40301, "not your pubsub");
                    }
                    return move(p, found(users.get(Long.parseLong(seg[3]))).id, 1, 0);
                default: break;
            }
        } else if (seg[0].equals("comment") && seg.length == 3) {
            Comment c = found(comments.get(Long.parseLong(seg[1])));
            toggle(seg[2].equals("like") ? c.likers : c.unlikers, need(me).id, !"del".equals(str(body, "action")));
            return ok();
        } else if (seg[0].equals("me") && seg.length == 3) {
            Post p = found(posts.get(Long.parseLong(seg[2])));
            if (p.publisher != need(me)) {
                throw new Err(403, 40301, "not your pubsub");
            }
            p.status = seg[1].equals("closetask") ? 2 : 3;
            return ok();
        } else if (seg[0].equals("data") && verb.equals("GET")) {
            String name = String.join("-", java.util.Arrays.copyOfRange(seg, 1, seg.length)).replaceAll("\\.json$", "");
            try {
                String dir = System.getProperty("nearbyserver.data", "stubs/nearbyserver/data");
                return JsonParser.parseString(Files.readString(Paths.get(dir, name + ".json")).replace("{host}", host()));
            } catch (NoSuchFileException e) {
                throw new Err(404, 40401, "no data file " + name);
            }
        } else if (call.equals("GET /nearby-" + versionCode + ".apk")) {
            // The announced update: a file of this stand-in, not an apk signed with the app's key.
            return ("nearby " + versionName + ", server stand-in build\n").getBytes(StandardCharsets.UTF_8);
        } else if (seg[0].equals("img") && verb.equals("GET")) {
            return png(64, 64, 0xff000000 | (call.hashCode() & 0x7f7f7f) + 0x404040, null);
        } else if (verb.equals("GET") && uploads.containsKey(call.substring(5))) {
            // Uploaded files are served back from this same host at their key path. Qiniu serves
            // stored files from a bucket's download domain, not from the upload host.
            return uploads.get(call.substring(5));
        }
        throw new Err(404, 40401, "not found: " + call);
    }

    private long createPost(User me, JsonObject body) {
        Post p = new Post();
        p.id = ++nextId;
        p.publisher = me;
        p.in = body;
        p.createdAt = now();
        JsonObject geo = body.has("source") ? body.getAsJsonObject("source") : new JsonObject();
        String country = str(geo, "country").isEmpty() ? "CN" : str(geo, "country");
        String city = "/" + country + "/" + str(geo, "province") + "/" + str(geo, "city");
        String district = str(geo, "district");
        Set<String> geoNames = new HashSet<>(List.of(str(geo, "province"), str(geo, "city"), district));
        addTag(p, str(geo, "city"), city, 0);
        if (!district.isEmpty()) {
            addTag(p, district, city + "/" + district, 0);
        }
        if (body.has("tags") && body.get("tags").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("tags")) {
                if (!geoNames.contains(e.getAsString())) {
                    addTag(p, e.getAsString(), city + "/" + e.getAsString(), 1);
                }
            }
        }
        // The compose extra ("text&${json}&$") names the category and, for orders, the
        // supermarket's account, who is then assigned the order.
        String summary = str(body, "summary");
        int start = summary.indexOf("&$"), end = summary.lastIndexOf("&$");
        if (start > 0 && end > start) {
            JsonObject extra = JsonParser.parseString(summary.substring(start + 2, end)).getAsJsonObject();
            p.category = extra.has("category") ? extra.get("category").getAsInt() : 1;
            User employee = byAccount(str(extra, "employeeid"));
            if (employee != null) {
                p.presence.put(employee.id, 1);
            }
        }
        posts.put(p.id, p);
        return p.id;
    }

    private void addTag(Post p, String name, String path, int type) {
        Tag t = tags.computeIfAbsent(path, k -> new Tag());
        t.name = name;
        t.path = path;
        t.type = type;
        t.ref++;
        p.tags.add(t);
    }

    /** Take (by the user) or assign (by the publisher): a first step sets the given presence,
     *  the other side's step makes it "both" (2) and the task undergoing (status 1). */
    private JsonObject move(Post p, long uid, int first, int other) {
        if (p.status == 2 || p.status == 3) {
            throw new Err(400, 40006, "task already closed");
        }
        Integer cur = p.presence.get(uid);
        if (cur == null) {
            p.presence.put(uid, first);
        } else if (cur == other) {
            p.presence.put(uid, 2);
            p.status = 1;
        }
        return ok();
    }

    /** Pubsubs where the user has this presence and the status is one of the two given. */
    private Stream<Object> tasks(User me, int presence, int status, int status2) {
        return posts.values().stream().filter(p -> Integer.valueOf(presence).equals(p.presence.get(me.id))
                && (p.status == status || p.status == status2)).map(p -> (Object) p);
    }

    private Stream<Object> page(Stream<?> items, Map<String, String> q) {
        long since = num(q, "since_id", 0), max = num(q, "max_id", 0), count = num(q, "count", 0);
        return items.map(o -> (Object) o).sorted(Comparator.comparingLong(o -> -idOf(o)))
                .filter(o -> idOf(o) > since && (max <= 0 || idOf(o) <= max)).limit(count > 0 ? count : 20);
    }

    private static long idOf(Object o) { return o instanceof Post ? ((Post) o).id : ((Comment) o).id; }

    private JsonArray list(Stream<?> items, User me) {
        JsonArray a = new JsonArray();
        items.forEach(p -> a.add(json((Post) p, me)));
        return a;
    }

    private boolean inScope(Post p, double lat, double lon) {
        JsonObject d = p.in.has("dest") && p.in.getAsJsonObject("dest").get("latitude").getAsDouble() > 0
                ? p.in.getAsJsonObject("dest") : p.in.getAsJsonObject("source");
        double la = Math.toRadians(d.get("latitude").getAsDouble()), lo = Math.toRadians(d.get("longitude").getAsDouble());
        double h = Math.pow(Math.sin((Math.toRadians(lat) - la) / 2), 2)
                + Math.cos(la) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin((Math.toRadians(lon) - lo) / 2), 2);
        int range = d.has("range") ? d.get("range").getAsInt() : 0;
        return 2 * 6371000 * Math.asin(Math.sqrt(h)) <= (range > 0 ? range : 1000);
    }

    /** Takers (presence 0 or 2) count as likers of a pubsub. */
    private Set<Long> likeSet(Post p) {
        Set<Long> s = new HashSet<>(p.likers);
        p.presence.forEach((uid, v) -> { if (v != 1) s.add(uid); });
        return s;
    }

    private int heat(Post p) { return likeSet(p).size() + p.comments.size() + p.favs.size(); }

    private static int likeState(Set<Long> likers, Set<Long> unlikers, User me) {
        return me == null ? 0 : likers.contains(me.id) ? 1 : unlikers.contains(me.id) ? 4 : 0;
    }

    private JsonObject json(Post p, User me) {
        JsonObject o = p.in.deepCopy();
        JsonArray ts = new JsonArray();
        p.tags.forEach(t -> ts.add(json(t, false)));
        Set<Long> likes = likeSet(p);
        o.add("tags", ts);
        o.addProperty("id", p.id);
        o.addProperty("createdAt", p.createdAt);
        o.addProperty("type", 0);
        o.addProperty("commentCount", p.comments.size());
        o.addProperty("likeCount", likes.size());
        o.addProperty("unlikeCount", p.unlikers.size());
        o.addProperty("bothCount", p.presence.values().stream().filter(v -> v == 2).count());
        o.addProperty("status", p.status);
        o.addProperty("category", p.category);
        JsonObject reason = new JsonObject();
        reason.addProperty("type", 0);
        reason.addProperty("content", "");
        o.add("cancelReason", reason);
        o.addProperty("link", "");
        o.add("publisher", json(p.publisher));
        o.addProperty("like", likeState(likes, p.unlikers, me));
        o.addProperty("favorite", me != null && p.favs.contains(me.id));
        return o;
    }

    private JsonObject json(Comment c, User me) {
        JsonObject o = c.in.deepCopy();
        o.addProperty("id", c.id);
        o.addProperty("pubsubId", c.post.id);
        o.addProperty("createdAt", c.createdAt);
        o.addProperty("type", 0);
        o.addProperty("like", likeState(c.likers, c.unlikers, me));
        o.addProperty("likeCount", c.likers.size());
        o.addProperty("unlikeCount", c.unlikers.size());
        o.add("publisher", json(c.publisher));
        return o;
    }

    private static JsonObject json(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("displayName", u.displayName);
        o.addProperty("avatar", u.avatar);
        o.addProperty("cover", u.cover);
        o.addProperty("description", u.description);
        o.addProperty("verified", false);
        o.addProperty("createdAt", u.createdAt);
        o.add("profile", u.profile.deepCopy());
        o.add("employer", new JsonArray());
        return o;
    }

    private static JsonObject json(Tag t, boolean hot) {
        JsonObject o = new JsonObject();
        o.addProperty("name", t.name);
        o.addProperty("path", t.path);
        o.addProperty("tagType", t.type);
        o.addProperty("refCount", t.ref);
        o.addProperty("hot", hot);
        return o;
    }

    private static void setUserField(User u, String k, String v) {
        switch (k) {
            case "displayName": u.displayName = v; break;
            case "avatar": u.avatar = v; break;
            case "cover": u.cover = v; break;
            default: u.description = v; break;
        }
    }

    private static void setPassword(User u, JsonObject body) {
        if (!str(body, "newPassword").equals(str(body, "repeatPassword")) || str(body, "newPassword").isEmpty()) {
            throw new Err(400, 40003, "passwords differ");
        }
        u.password = str(body, "newPassword");
    }

    private static void toggle(Set<Long> set, long id, boolean add) {
        if (add) {
            set.add(id);
        } else {
            set.remove(id);
        }
    }

    /**
     * Qiniu's form upload requires a token field holding an upload token, and by default answers
     * with the file's hash and key. Here only the key and file fields are used, no token is
     * checked, and the answer holds the key alone.
     */
    private JsonObject upload(String contentType, byte[] raw) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, String> fields = new HashMap<>();
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int i = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(i < 0 ? "" : part.substring(0, i));
            if (m.find()) {
                fields.put(m.group(1), part.substring(i + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()));
            }
        }
        // Qiniu accepts a form upload without a key and then names the file by its hash. Here a
        // missing key is rejected with 400.
        if (!fields.containsKey("key") || !fields.containsKey("file")) {
            throw new Err(400, 40007, "multipart fields key and file required");
        }
        String key = new String(fields.get("key").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        uploads.put(key, fields.get("file").getBytes(StandardCharsets.ISO_8859_1));
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        return o;
    }

    private Session session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("SID=([0-9a-f]+)").matcher(cookie == null ? "" : cookie);
        Session s = m.find() ? sessions.get(m.group(1)) : null;
        if (s == null) {
            throw new Err(400, 40004, "no session");
        }
        return s;
    }

    private void checkCaptcha(Session s, String code) {
        if (!code.equalsIgnoreCase(captchas.get(s.captchaKey))) {
            throw new Err(400, 40001, "wrong captcha");
        }
    }

    private void sendSms(Session s, String phone) {
        s.phone = phone;
        s.sms = digits(6);
        smsSent.put(phone, s.sms);
        System.out.println("[nearbyserver] SMS to " + phone + ": your code is " + s.sms);
    }

    private User byAccount(String account) {
        return users.values().stream().filter(u -> u.account.equals(account)).findFirst().orElse(null);
    }

    private static <T> T found(T o) {
        if (o == null) {
            throw new Err(404, 40401, "not found");
        }
        return o;
    }

    private static User need(User me) {
        if (me == null) {
            throw new Err(401, 40102, "unauthorized");
        }
        return me;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        return o;
    }

    private static JsonObject id(long id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static long num(Map<String, String> q, String k, long def) {
        return q.containsKey(k) ? (long) Double.parseDouble(q.get(k)) : def;
    }

    private String now() { return dateFormat.format(new Date()); }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /** The code drawn in a 3x5 dot font (no system fonts needed), with a few noise dots. */
    private byte[] captchaPng(String code) {
        return png(code.length() * 20 + 10, 35, 0xfff0f0e0, code);
    }

    private byte[] png(int w, int h, int background, String code) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                img.setRGB(x, y, background);
            }
        }
        for (int i = 0; code != null && i < code.length(); i++) {
            String glyph = DIGITS[code.charAt(i) - '0'];
            for (int cell = 0; cell < 15; cell++) {
                for (int d = 0; glyph.charAt(cell) == '1' && d < 25; d++) {
                    img.setRGB(10 + i * 20 + cell % 3 * 5 + d % 5, 5 + cell / 3 * 5 + d / 5, 0xff203080);
                }
            }
        }
        for (int n = 0; code != null && n < 100; n++) {
            img.setRGB(random.nextInt(w), random.nextInt(h), 0xff808080);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        for (String kv : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
