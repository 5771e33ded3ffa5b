package replacement;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The pre-roll ad decision for a section (GET /v1/flint/ads?section_id=&ad_source=), from stubs/data/video/ads.json (by section id, else its "default"). */
public final class VideoRoutes {
    /** The section ids of the ad requests received, in order. */
    public static final List<String> adRequests = new CopyOnWriteArrayList<>();
    private final Path dir;

    VideoRoutes(AppServer server, Path data) {
        dir = data.resolve("video");
        server.route("/v1/flint/ads", this::ads);
    }

    private void ads(HttpExchange exchange) throws IOException {
        String sectionId = AppServer.query(exchange, "section_id");
        adRequests.add(sectionId + " " + AppServer.query(exchange, "ad_source"));
        com.google.gson.JsonObject all = new com.google.gson.Gson().fromJson(Files.readString(dir.resolve("ads.json")), com.google.gson.JsonObject.class);
        AppServer.send(exchange, 200, all.has(sectionId) ? all.get(sectionId).toString() : all.get("default").toString());
    }
}
