/*
 * Stands in for YouTube's server: a small working replacement of the YouTube Data API v3 live-streaming calls the
 * program makes (services/youtube/YoutubeAPI), on 127.0.0.1. The program reaches it when the system property
 * "astudio.youtube.root" holds its root URL (getRootUrl()).
 *
 * liveBroadcasts: list (id, broadcastStatus all or upcoming, maxResults), insert, update, delete, bind, transition
 * (live, complete); liveStreams: list (id), insert. Only what the program's calls reach. Each account (the bearer
 * token of GoogleAuthUtil's stand-in) has its own broadcasts and streams. A broadcast goes created -> ready (bound)
 * -> liveStarting -> live -> complete; a transition the state doesn't allow is refused as YouTube does (403, reason
 * invalidTransition, redundantTransition or errorStreamInactive). Each stream gets a stream name and the ingestion
 * address given at start (an RTMP server on this machine). The RTMP server reports publishing through nginx-rtmp's
 * notify calls: "on_publish <root>ingest/publish;" accepts a publish to a known stream name and refuses any other;
 * as on YouTube, the stream turns active only once data has been coming in for a while, here at the first
 * "on_update <root>ingest/update;" (every notify_update_timeout, e.g. 1s); "on_publish_done <root>ingest/publish_done;"
 * makes it inactive.
 *
 * Start: new YoutubeServer(port, ingestionAddress).start() (port 0 takes a free one), or
 * java standin.YoutubeServer [port [ingestionAddress]] (defaults 8090, rtmp://127.0.0.1:1935/live2).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class YoutubeServer {
    private static final List<String> UPCOMING = Arrays.asList("created", "ready");
    private static final List<String> ACTIVE = Arrays.asList("liveStarting", "live");

    /** A resource and the account that owns it. */
    private static class Item {
        final String owner;
        final JsonObject res;

        Item(String owner, JsonObject res) {
            this.owner = owner;
            this.res = res;
        }
    }

    /** A refusal, sent back in the API's error format. */
    private static class ApiError extends Exception {
        final int code;
        final String domain;
        final String reason;

        ApiError(int code, String domain, String reason, String message) {
            super(message);
            this.code = code;
            this.domain = domain;
            this.reason = reason;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final String ingestionAddress;
    private final HttpServer server;
    // Newest last; lists are returned newest first.
    private final Map<String, Item> broadcasts = new LinkedHashMap<>();
    private final Map<String, Item> streams = new LinkedHashMap<>();

    public YoutubeServer(int port, String ingestionAddress) throws IOException {
        this.ingestionAddress = ingestionAddress;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/youtube/v3/", this::api);
        server.createContext("/ingest/", this::ingest);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        YoutubeServer s = new YoutubeServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? args[1] : "rtmp://127.0.0.1:1935/live2");
        s.start();
        System.out.println("YouTube replacement on " + s.getRootUrl() + ", ingestion " + s.ingestionAddress);
    }

    ////////////////////////////////////////////
    private synchronized void api(HttpExchange ex) throws IOException {
        try {
            // Any text after the Bearer prefix is taken as the account, with no token check like
            // YouTube's; a request without the header ends here as 400 badRequest instead of
            // YouTube's 401.
            String owner = ex.getRequestHeaders().getFirst("Authorization").substring("Bearer ".length());
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath().substring("/youtube/v3/".length());
            String method = ex.getRequestMethod();
            // Settling before dispatch means the reply to a live transition still shows
            // liveStarting, and the next request of any account, not only the owner's, finds it
            // live; YouTube moves it on by itself after processing.
            settle();
            JsonObject out;
            if (path.equals("liveBroadcasts") && method.equals("GET")) out = listBroadcasts(owner, q);
            else if (path.equals("liveBroadcasts") && method.equals("POST")) out = insertBroadcast(owner, q, body(ex));
            else if (path.equals("liveBroadcasts") && method.equals("PUT")) out = updateBroadcast(owner, q, body(ex));
            else if (path.equals("liveBroadcasts") && method.equals("DELETE")) out = deleteBroadcast(owner, q);
            else if (path.equals("liveBroadcasts/bind") && method.equals("POST")) out = bind(owner, q);
            else if (path.equals("liveBroadcasts/transition") && method.equals("POST")) out = transition(owner, q);
            else if (path.equals("liveStreams") && method.equals("GET")) out = listStreams(owner, q);
            else if (path.equals("liveStreams") && method.equals("POST")) out = insertStream(owner, q, body(ex));
            else throw new ApiError(404, "global", "notFound", "Not Found");
            if (out == null) {
                ex.sendResponseHeaders(204, -1);
                ex.close();
            } else send(ex, 200, out);
        } catch (ApiError e) {
            sendError(ex, e);
        } catch (RuntimeException e) {
            sendError(ex, new ApiError(400, "global", "badRequest", e.toString()));
        }
    }

    private void sendError(HttpExchange ex, ApiError e) throws IOException {
        JsonObject err = new JsonObject();
        err.addProperty("message", e.getMessage());
        err.addProperty("domain", e.domain);
        err.addProperty("reason", e.reason);
        JsonArray errors = new JsonArray();
        errors.add(err);
        JsonObject error = new JsonObject();
        error.addProperty("code", e.code);
        error.addProperty("message", e.getMessage());
        error.add("errors", errors);
        JsonObject o = new JsonObject();
        o.add("error", error);
        send(ex, e.code, o);
    }

    /** A broadcast that was starting has started by the next request. */
    private void settle() {
        for (Item b : broadcasts.values()) {
            JsonObject status = b.res.getAsJsonObject("status");
            if (status.get("lifeCycleStatus").getAsString().equals("liveStarting")) status.addProperty("lifeCycleStatus", "live");
        }
    }

    private JsonObject listBroadcasts(String owner, Map<String, String> q) {
        List<String> ids = q.containsKey("id") ? Arrays.asList(q.get("id").split(",")) : null;
        // Only upcoming filters: active and completed, which YouTube filters by, list every state
        // here, just as all does.
        List<String> states = "upcoming".equals(q.get("broadcastStatus")) ? UPCOMING : null;
        int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 5;
        List<JsonObject> found = new ArrayList<>();
        for (Item b : broadcasts.values()) {
            if (!b.owner.equals(owner)) continue;
            if (ids != null && !ids.contains(b.res.get("id").getAsString())) continue;
            if (states != null && !states.contains(lifeCycle(b.res))) continue;
            found.add(0, b.res);
        }
        // Items past max are dropped with no nextPageToken or pageInfo, which YouTube's list
        // responses carry, so later pages cannot be fetched.
        return listResponse("youtube#liveBroadcastListResponse", found, max, q.get("part"));
    }

    private JsonObject insertBroadcast(String owner, Map<String, String> q, JsonObject body) {
        // No field is checked: YouTube refuses an insert that lacks a title or a scheduled start
        // time, while this takes any body, even an empty one.
        JsonObject status = obj(body, "status");
        JsonObject contentDetails = obj(body, "contentDetails");
        String id = newId(11);
        status.addProperty("lifeCycleStatus", "created");
        contentDetails.remove("boundStreamId");
        JsonObject res = resource("youtube#liveBroadcast", id);
        res.add("snippet", obj(body, "snippet"));
        res.add("status", status);
        res.add("contentDetails", contentDetails);
        broadcasts.put(id, new Item(owner, res));
        return parts(res, q.get("part"));
    }

    private JsonObject updateBroadcast(String owner, Map<String, String> q, JsonObject body) throws ApiError {
        JsonObject res = broadcast(owner, body.get("id").getAsString());
        List<String> part = Arrays.asList(q.getOrDefault("part", "").split(","));
        if (part.contains("snippet")) {
            JsonObject snippet = obj(body, "snippet");
            JsonObject old = res.getAsJsonObject("snippet");
            for (String key : new String[] { "title", "description", "scheduledStartTime" }) {
                if (snippet.has(key)) old.add(key, snippet.get(key));
                else old.remove(key);
            }
        }
        // Only privacyStatus is taken from the status part, and a contentDetails part is not
        // applied, though YouTube's update also writes the contentDetails settings.
        if (part.contains("status"))
            res.getAsJsonObject("status").add("privacyStatus", obj(body, "status").get("privacyStatus"));
        return parts(res, q.get("part"));
    }

    private JsonObject deleteBroadcast(String owner, Map<String, String> q) throws ApiError {
        broadcast(owner, q.get("id"));
        broadcasts.remove(q.get("id"));
        return null;
    }

    private JsonObject bind(String owner, Map<String, String> q) throws ApiError {
        JsonObject res = broadcast(owner, q.get("id"));
        // Any state, even live or complete, becomes ready here, and a missing streamId is stored
        // as JSON null; YouTube unbinds the broadcast when streamId is left out.
        res.getAsJsonObject("contentDetails").addProperty("boundStreamId", q.get("streamId"));
        res.getAsJsonObject("status").addProperty("lifeCycleStatus", "ready");
        return parts(res, q.get("part"));
    }

    private JsonObject transition(String owner, Map<String, String> q) throws ApiError {
        String to = q.get("broadcastStatus");
        JsonObject res = broadcast(owner, q.get("id"));
        String from = lifeCycle(res);
        boolean live = to.equals("live");
        String next = live ? "liveStarting" : to;
        if (from.equals(next) || from.equals(to))
            throw new ApiError(403, "youtube.liveBroadcast", "redundantTransition", "The live broadcast is already in the requested status or processing to the requested status.");
        if (!(live ? from.equals("ready") : ACTIVE.contains(from)))
            throw new ApiError(403, "youtube.liveBroadcast", "invalidTransition", "The live broadcast can't transition from its current status (" + from + ") to the requested status (" + to + ").");
        if (live) {
            JsonElement streamId = res.getAsJsonObject("contentDetails").get("boundStreamId");
            Item stream = streamId == null ? null : streams.get(streamId.getAsString());
            if (stream == null || !"active".equals(stream.res.getAsJsonObject("status").get("streamStatus").getAsString()))
                throw new ApiError(403, "youtube.liveBroadcast", "errorStreamInactive", "The requested transition is not allowed when the stream that is bound to the broadcast is inactive.");
        }
        res.getAsJsonObject("status").addProperty("lifeCycleStatus", next);
        return parts(res, q.get("part"));
    }

    private JsonObject listStreams(String owner, Map<String, String> q) {
        List<String> ids = q.containsKey("id") ? Arrays.asList(q.get("id").split(",")) : null;
        List<JsonObject> found = new ArrayList<>();
        for (Item s : streams.values())
            if (s.owner.equals(owner) && (ids == null || ids.contains(s.res.get("id").getAsString()))) found.add(0, s.res);
        return listResponse("youtube#liveStreamListResponse", found, q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 5, q.get("part"));
    }

    private JsonObject insertStream(String owner, Map<String, String> q, JsonObject body) {
        JsonObject cdn = obj(body, "cdn");
        String id = newId(22);
        JsonObject info = new JsonObject();
        info.addProperty("streamName", key());
        info.addProperty("ingestionAddress", ingestionAddress);
        cdn.add("ingestionInfo", info);
        JsonObject status = new JsonObject();
        status.addProperty("streamStatus", "ready");
        JsonObject res = resource("youtube#liveStream", id);
        res.add("snippet", obj(body, "snippet"));
        res.add("cdn", cdn);
        res.add("status", status);
        streams.put(id, new Item(owner, res));
        return parts(res, q.get("part"));
    }

    ////////////////////////////////////////////
    // nginx-rtmp notify calls: the form field "name" is the stream name the publisher used.
    private synchronized void ingest(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/ingest/".length());
        Map<String, String> form = parseQuery(new String(read(ex), StandardCharsets.UTF_8));
        Item found = null;
        for (Item s : streams.values())
            if (s.res.getAsJsonObject("cdn").getAsJsonObject("ingestionInfo").get("streamName").getAsString().equals(form.get("name"))) found = s;
        int code = found == null ? 403 : 200;
        if (found != null && path.equals("update") && "update_publish".equals(form.get("call")))
            found.res.getAsJsonObject("status").addProperty("streamStatus", "active");
        else if (found != null && path.equals("publish_done"))
            found.res.getAsJsonObject("status").addProperty("streamStatus", "inactive");
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }

    ////////////////////////////////////////////
    private JsonObject broadcast(String owner, String id) throws ApiError {
        Item b = broadcasts.get(id);
        if (b == null || !b.owner.equals(owner))
            throw new ApiError(404, "youtube.liveBroadcast", "liveBroadcastNotFound", "Broadcast not found");
        return b.res;
    }

    private static String lifeCycle(JsonObject broadcast) {
        return broadcast.getAsJsonObject("status").get("lifeCycleStatus").getAsString();
    }

    private static JsonObject obj(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonObject() ? o.getAsJsonObject(name).deepCopy() : new JsonObject();
    }

    private JsonObject resource(String kind, String id) {
        JsonObject res = new JsonObject();
        res.addProperty("kind", kind);
        res.addProperty("id", id);
        return res;
    }

    /** The resource with only the parts asked for (id and kind always). */
    private static JsonObject parts(JsonObject res, String part) {
        // Without a part parameter only kind and id come back; YouTube refuses such a request
        // because part is required.
        List<String> names = Arrays.asList(part == null ? new String[0] : part.split(","));
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : res.entrySet())
            if (e.getKey().equals("kind") || e.getKey().equals("id") || names.contains(e.getKey()))
                o.add(e.getKey(), e.getValue().deepCopy());
        return o;
    }

    private JsonObject listResponse(String kind, List<JsonObject> found, int max, String part) {
        JsonArray items = new JsonArray();
        for (int i = 0; i < found.size() && i < max; i++) items.add(parts(found.get(i), part));
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.add("items", items);
        return o;
    }

    private String newId(int length) {
        byte[] b = new byte[length];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b).substring(0, length);
    }

    private String key() {
        String abc = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            if (i > 0 && i % 4 == 0) sb.append('-');
            sb.append(abc.charAt(random.nextInt(abc.length())));
        }
        return sb.toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> q = new HashMap<>();
        if (query == null || query.isEmpty()) return q;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            // A list parameter comes as one comma-separated value or repeated (part=id&part=status).
            if (i > 0) q.merge(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8), (a, b) -> a + "," + b);
        }
        return q;
    }

    private JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(read(ex), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : gson.fromJson(text, JsonObject.class);
    }

    private static byte[] read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private void send(HttpExchange ex, int code, JsonObject o) throws IOException {
        byte[] data = gson.toJson(o).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
