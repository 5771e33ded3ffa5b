package replacement;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** TV: the local-TV locations (stubs/data/tv/locations.json, each with its section) and the subscriber check. */
final class TvRoutes {
    private final Path dir;

    TvRoutes(AppServer server, Path data) {
        dir = data.resolve("tv");
        server.route("/v1/tv/locations", this::locations);
        // No purchase ever reaches this server (billing is a stand-in that answers unpaid), so nobody is eligible.
        server.route("/v1/tv/eligibility", exchange -> AppServer.send(exchange, 200, "{\"eligibility\": false}"));
    }

    private void locations(HttpExchange exchange) throws IOException {
        AppServer.send(exchange, 200, Files.readString(dir.resolve("locations.json")));
    }
}
