package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a feed's cards ask of the server: following and unfollowing sections (kept in memory), the
 * followed sections, item and section activity (metrics) from stubs/data/feed/activity.json, a
 * section's contributors from its data file, magazine invite links, and the media files of stubs/data/media.
 */
final class FeedRoutes {
    private final AppServer server;
    private final Path data;
    private final Gson gson = new Gson();
    private final Set<String> followed = new LinkedHashSet<>();

    FeedRoutes(AppServer server, Path data) {
        this.server = server;
        this.data = data;
        server.route("/v1/social/follow", exchange -> follow(exchange, true));
        server.route("/v1/social/unfollow", exchange -> follow(exchange, false));
        server.route("/v1/social/following", this::following);
        server.route("/v1/social/activity", this::activity);
        server.route("/v1/section/contributors", this::contributors);
        server.route("/v1/magazine/invite", this::invite);
        server.route("/v1/media/", this::media);
    }

    private void follow(HttpExchange exchange, boolean follow) throws IOException {
        String id = AppServer.query(exchange, "sectionId");
        if (id == null || !exchange.getRequestMethod().equals("POST")) {
            AppServer.send(exchange, 400, "{\"success\": false}");
            return;
        }
        synchronized (followed) {
            if (follow) followed.add(id); else followed.remove(id);
        }
        AppServer.send(exchange, 200, "{\"success\": true}");
    }

    private void following(HttpExchange exchange) throws IOException {
        JsonArray sections = new JsonArray();
        synchronized (followed) {
            for (String id : followed) {
                JsonObject entry = new JsonObject();
                entry.addProperty("remoteid", id);
                sections.add(entry);
            }
        }
        JsonObject response = new JsonObject();
        response.add("sections", sections);
        AppServer.send(exchange, 200, gson.toJson(response));
    }

    /** One entry per asked id (oid, repeated): its metrics, none for an unknown id. */
    private void activity(HttpExchange exchange) throws IOException {
        JsonObject metrics = gson.fromJson(Files.readString(data.resolve("feed/activity.json")), JsonObject.class);
        JsonArray items = new JsonArray();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (!pair.startsWith("oid=")) continue;
            String id = java.net.URLDecoder.decode(pair.substring(4), java.nio.charset.StandardCharsets.UTF_8);
            JsonObject item = new JsonObject();
            item.add("profileMetrics", metrics.has(id) ? metrics.get(id) : new JsonArray());
            items.add(item);
        }
        JsonObject response = new JsonObject();
        response.add("items", items);
        AppServer.send(exchange, 200, gson.toJson(response));
    }

    private void contributors(HttpExchange exchange) throws IOException {
        String id = String.valueOf(AppServer.query(exchange, "id"));
        Path file = data.resolve("sections").resolve(id.replace("/", "__") + ".json");
        JsonObject section = Files.isRegularFile(file) ? gson.fromJson(Files.readString(file), JsonObject.class) : new JsonObject();
        JsonObject response = new JsonObject();
        response.add("items", section.has("contributors") ? section.get("contributors") : new JsonArray());
        AppServer.send(exchange, 200, gson.toJson(response));
    }

    private void invite(HttpExchange exchange) throws IOException {
        String id = AppServer.query(exchange, "id");
        String topic = AppServer.query(exchange, "rootTopic");
        JsonObject response = new JsonObject();
        response.addProperty("inviteUrl", server.baseUrl() + "/invite/" + id + (topic == null ? "" : "?topic=" + topic));
        response.addProperty("commentUrl", server.baseUrl() + "/comments/" + id);
        AppServer.send(exchange, 200, gson.toJson(response));
    }

    private void media(HttpExchange exchange) throws IOException {
        Path dir = data.resolve("media");
        Path file = dir.resolve(exchange.getRequestURI().getPath().substring("/v1/media/".length())).normalize();
        if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
            AppServer.send(exchange, 404, "{}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".mp4") ? "video/mp4" : file.toString().endsWith(".png") ? "image/png" : "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
