package replacement;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Video: the media files of stubs/data/video (GET /v1/video/NAME) and the pre-roll ad decision for a section
 * (GET /v1/flint/ads?section_id=&ad_source=), from stubs/data/video/ads.json (by section id, else its "default").
 */
public final class VideoRoutes {
    /** The section ids of the ad requests received, in order. */
    public static final List<String> adRequests = new CopyOnWriteArrayList<>();
    private final Path dir;

    VideoRoutes(AppServer server, Path data) {
        dir = data.resolve("video");
        server.route("/v1/video/", this::media);
        server.route("/v1/flint/ads", this::ads);
    }

    private void ads(HttpExchange exchange) throws IOException {
        String sectionId = AppServer.query(exchange, "section_id");
        adRequests.add(sectionId + " " + AppServer.query(exchange, "ad_source"));
        com.google.gson.JsonObject all = new com.google.gson.Gson().fromJson(Files.readString(dir.resolve("ads.json")), com.google.gson.JsonObject.class);
        AppServer.send(exchange, 200, all.has(sectionId) ? all.get(sectionId).toString() : all.get("default").toString());
    }

    private void media(HttpExchange exchange) throws IOException {
        Path file = dir.resolve(exchange.getRequestURI().getPath().substring("/v1/video/".length())).normalize();
        if (!file.startsWith(dir) || !file.toString().endsWith(".mp4") || !Files.isRegularFile(file)) {
            AppServer.send(exchange, 404, "{}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
