/*
 * Stands in for YouTube's server: a small working replacement of the YouTube Data API v3 live-streaming calls the
 * program makes (services/youtube/YoutubeAPI), on 127.0.0.1. The program reaches it when the system property
 * "astudio.youtube.root" holds its root URL (getRootUrl()).
 *
 * liveBroadcasts: list (id, broadcastStatus, maxResults), insert, update, delete, bind, transition;
 * liveStreams: list (id), insert. Each account (the bearer token of GoogleAuthUtil's stand-in) has its own
 * broadcasts and streams. A broadcast goes created -> ready (bound) -> [testStarting -> testing] -> liveStarting
 * -> live -> complete; a transition the state doesn't allow is refused as YouTube does (403, reason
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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public class YoutubeServer {
    private static final List<String> UPCOMING = Arrays.asList("created", "ready");
    private static final List<String> ACTIVE = Arrays.asList("testStarting", "testing", "liveStarting", "live");
    private static final List<String> COMPLETED = Arrays.asList("complete", "revoked");
    private static final List<String> PRIVACY = Arrays.asList("public", "private", "unlisted");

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
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7)
                throw new ApiError(401, "global", "required", "Request is missing required authentication credential.");
            String owner = auth.substring(7);
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath().substring("/youtube/v3/".length());
            String method = ex.getRequestMethod();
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
            String s = status.get("lifeCycleStatus").getAsString();
            if (s.equals("liveStarting")) status.addProperty("lifeCycleStatus", "live");
            if (s.equals("testStarting")) status.addProperty("lifeCycleStatus", "testing");
        }
    }

    private JsonObject listBroadcasts(String owner, Map<String, String> q) throws ApiError {
        List<String> ids = q.containsKey("id") ? Arrays.asList(q.get("id").split(",")) : null;
        String filter = q.getOrDefault("broadcastStatus", "all");
        List<String> states;
        switch (filter) {
            case "all": states = null; break;
            case "upcoming": states = UPCOMING; break;
            case "active": states = ACTIVE; break;
            case "completed": states = COMPLETED; break;
            default: throw new ApiError(400, "youtube.parameter", "invalidValue", "Invalid value for broadcastStatus: " + filter);
        }
        int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 5;
        if (max < 0 || max > 50) throw new ApiError(400, "youtube.parameter", "invalidValue", "Invalid value for maxResults: " + max);
        List<JsonObject> found = new ArrayList<>();
        for (Item b : broadcasts.values()) {
            if (!b.owner.equals(owner)) continue;
            if (ids != null && !ids.contains(b.res.get("id").getAsString())) continue;
            if (states != null && !states.contains(lifeCycle(b.res))) continue;
            found.add(0, b.res);
        }
        return listResponse("youtube#liveBroadcastListResponse", found, max, q.get("part"));
    }

    private JsonObject insertBroadcast(String owner, Map<String, String> q, JsonObject body) throws ApiError {
        JsonObject snippet = obj(body, "snippet");
        JsonObject status = obj(body, "status");
        JsonObject contentDetails = obj(body, "contentDetails");
        checkSnippet(snippet);
        checkPrivacy(status);
        String id = newId(11);
        snippet.addProperty("publishedAt", now());
        snippet.addProperty("channelId", channelId(owner));
        status.addProperty("lifeCycleStatus", "created");
        status.addProperty("recordingStatus", "notRecording");
        JsonObject monitor = obj(contentDetails, "monitorStream");
        if (!monitor.has("enableMonitorStream")) monitor.addProperty("enableMonitorStream", true);
        contentDetails.add("monitorStream", monitor);
        contentDetails.remove("boundStreamId");
        JsonObject res = resource("youtube#liveBroadcast", id);
        res.add("snippet", snippet);
        res.add("status", status);
        res.add("contentDetails", contentDetails);
        broadcasts.put(id, new Item(owner, res));
        return parts(res, q.get("part"));
    }

    private JsonObject updateBroadcast(String owner, Map<String, String> q, JsonObject body) throws ApiError {
        if (!body.has("id")) throw new ApiError(400, "youtube.liveBroadcast", "idRequired", "The id of the broadcast to update is required.");
        JsonObject res = broadcast(owner, body.get("id").getAsString());
        List<String> part = Arrays.asList(q.getOrDefault("part", "").split(","));
        if (part.contains("snippet")) {
            JsonObject snippet = obj(body, "snippet");
            checkSnippet(snippet);
            JsonObject old = res.getAsJsonObject("snippet");
            for (String key : new String[] { "title", "description", "scheduledStartTime" }) {
                if (snippet.has(key)) old.add(key, snippet.get(key));
                else old.remove(key);
            }
        }
        if (part.contains("status")) {
            JsonObject status = obj(body, "status");
            checkPrivacy(status);
            res.getAsJsonObject("status").add("privacyStatus", status.get("privacyStatus"));
        }
        if (part.contains("contentDetails") && obj(body, "contentDetails").has("monitorStream"))
            res.getAsJsonObject("contentDetails").add("monitorStream", obj(body, "contentDetails").get("monitorStream"));
        res.addProperty("etag", newId(27));
        return parts(res, q.get("part"));
    }

    private JsonObject deleteBroadcast(String owner, Map<String, String> q) throws ApiError {
        broadcast(owner, required(q, "id", "youtube.liveBroadcast"));
        broadcasts.remove(q.get("id"));
        return null;
    }

    private JsonObject bind(String owner, Map<String, String> q) throws ApiError {
        JsonObject res = broadcast(owner, required(q, "id", "youtube.liveBroadcast"));
        if (!UPCOMING.contains(lifeCycle(res)))
            throw new ApiError(403, "youtube.liveBroadcast", "liveBroadcastBindingNotAllowed", "The current status of the live broadcast does not allow it to be bound to a stream.");
        JsonObject details = res.getAsJsonObject("contentDetails");
        String streamId = q.get("streamId");
        if (streamId == null) {
            details.remove("boundStreamId");
            res.getAsJsonObject("status").addProperty("lifeCycleStatus", "created");
        } else {
            stream(owner, streamId);
            details.addProperty("boundStreamId", streamId);
            res.getAsJsonObject("status").addProperty("lifeCycleStatus", "ready");
        }
        details.addProperty("boundStreamLastUpdateTimeMs", now());
        return parts(res, q.get("part"));
    }

    private JsonObject transition(String owner, Map<String, String> q) throws ApiError {
        String to = required(q, "broadcastStatus", "youtube.liveBroadcast");
        JsonObject res = broadcast(owner, required(q, "id", "youtube.liveBroadcast"));
        String from = lifeCycle(res);
        String next;
        List<String> allowedFrom;
        switch (to) {
            case "testing": next = "testStarting"; allowedFrom = Arrays.asList("ready"); break;
            case "live": next = "liveStarting"; allowedFrom = Arrays.asList("ready", "testing"); break;
            case "complete": next = "complete"; allowedFrom = ACTIVE; break;
            default: throw new ApiError(400, "youtube.parameter", "invalidValue", "Invalid value for broadcastStatus: " + to);
        }
        if (from.equals(next) || from.equals(to))
            throw new ApiError(403, "youtube.liveBroadcast", "redundantTransition", "The live broadcast is already in the requested status or processing to the requested status.");
        boolean monitor = res.getAsJsonObject("contentDetails").getAsJsonObject("monitorStream").get("enableMonitorStream").getAsBoolean();
        if (!allowedFrom.contains(from) || (to.equals("testing") && !monitor))
            throw new ApiError(403, "youtube.liveBroadcast", "invalidTransition", "The live broadcast can't transition from its current status (" + from + ") to the requested status (" + to + ").");
        if (!to.equals("complete")) {
            JsonElement streamId = res.getAsJsonObject("contentDetails").get("boundStreamId");
            Item stream = streamId == null ? null : streams.get(streamId.getAsString());
            if (stream == null || !"active".equals(stream.res.getAsJsonObject("status").get("streamStatus").getAsString()))
                throw new ApiError(403, "youtube.liveBroadcast", "errorStreamInactive", "The requested transition is not allowed when the stream that is bound to the broadcast is inactive.");
        }
        res.getAsJsonObject("status").addProperty("lifeCycleStatus", next);
        if (to.equals("live")) res.getAsJsonObject("snippet").addProperty("actualStartTime", now());
        if (to.equals("complete")) res.getAsJsonObject("snippet").addProperty("actualEndTime", now());
        return parts(res, q.get("part"));
    }

    private JsonObject listStreams(String owner, Map<String, String> q) throws ApiError {
        List<String> ids = q.containsKey("id") ? Arrays.asList(q.get("id").split(",")) : null;
        List<JsonObject> found = new ArrayList<>();
        for (Item s : streams.values())
            if (s.owner.equals(owner) && (ids == null || ids.contains(s.res.get("id").getAsString()))) found.add(0, s.res);
        return listResponse("youtube#liveStreamListResponse", found, q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 5, q.get("part"));
    }

    private JsonObject insertStream(String owner, Map<String, String> q, JsonObject body) throws ApiError {
        JsonObject snippet = obj(body, "snippet");
        JsonObject cdn = obj(body, "cdn");
        if (!snippet.has("title")) throw new ApiError(400, "youtube.liveStream", "titleRequired", "The stream's title is required.");
        String id = newId(22);
        snippet.addProperty("publishedAt", now());
        snippet.addProperty("channelId", channelId(owner));
        JsonObject info = new JsonObject();
        info.addProperty("streamName", key());
        info.addProperty("ingestionAddress", ingestionAddress);
        cdn.add("ingestionInfo", info);
        JsonObject status = new JsonObject();
        status.addProperty("streamStatus", "ready");
        JsonObject res = resource("youtube#liveStream", id);
        res.add("snippet", snippet);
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

    private JsonObject stream(String owner, String id) throws ApiError {
        Item s = streams.get(id);
        if (s == null || !s.owner.equals(owner))
            throw new ApiError(404, "youtube.liveStream", "liveStreamNotFound", "Stream not found");
        return s.res;
    }

    private static String lifeCycle(JsonObject broadcast) {
        return broadcast.getAsJsonObject("status").get("lifeCycleStatus").getAsString();
    }

    private static void checkSnippet(JsonObject snippet) throws ApiError {
        if (!snippet.has("title") || snippet.get("title").getAsString().isEmpty())
            throw new ApiError(400, "youtube.liveBroadcast", "titleRequired", "The broadcast's title is required.");
        if (!snippet.has("scheduledStartTime"))
            throw new ApiError(400, "youtube.liveBroadcast", "scheduledStartTimeRequired", "The broadcast's scheduled start time is required.");
    }

    private static void checkPrivacy(JsonObject status) throws ApiError {
        if (!status.has("privacyStatus") || !PRIVACY.contains(status.get("privacyStatus").getAsString()))
            throw new ApiError(400, "youtube.liveBroadcast", "invalidPrivacyStatus", "Invalid privacy status.");
    }

    private static String required(Map<String, String> q, String name, String domain) throws ApiError {
        if (!q.containsKey(name)) throw new ApiError(400, domain, name + "Required", "The " + name + " parameter is required.");
        return q.get(name);
    }

    private static JsonObject obj(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonObject() ? o.getAsJsonObject(name).deepCopy() : new JsonObject();
    }

    private JsonObject resource(String kind, String id) {
        JsonObject res = new JsonObject();
        res.addProperty("kind", kind);
        res.addProperty("etag", newId(27));
        res.addProperty("id", id);
        return res;
    }

    /** The resource with only the parts asked for (id, kind and etag always). */
    private static JsonObject parts(JsonObject res, String part) {
        List<String> names = Arrays.asList(part == null ? new String[0] : part.split(","));
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : res.entrySet())
            if (e.getKey().equals("kind") || e.getKey().equals("etag") || e.getKey().equals("id") || names.contains(e.getKey()))
                o.add(e.getKey(), e.getValue().deepCopy());
        return o;
    }

    private JsonObject listResponse(String kind, List<JsonObject> found, int max, String part) {
        JsonArray items = new JsonArray();
        for (int i = 0; i < found.size() && i < max; i++) items.add(parts(found.get(i), part));
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalResults", found.size());
        pageInfo.addProperty("resultsPerPage", max);
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("etag", newId(27));
        o.add("pageInfo", pageInfo);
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

    private static String channelId(String owner) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(owner.getBytes(StandardCharsets.UTF_8));
            return "UC" + Base64.getUrlEncoder().withoutPadding().encodeToString(h).substring(0, 22);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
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
