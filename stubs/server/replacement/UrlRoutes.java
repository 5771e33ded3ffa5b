package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The long link of a short one (GET /v1/url/lengthen?url=), as a JSON string, from stubs/data/links/short-links.json; 404 for an unknown one. */
final class UrlRoutes {
    private final Path file;

    UrlRoutes(AppServer server, Path data) {
        file = data.resolve("links").resolve("short-links.json");
        server.route("/v1/url/lengthen", this::lengthen);
    }

    private void lengthen(HttpExchange exchange) throws IOException {
        String url = AppServer.query(exchange, "url");
        JsonObject links = new Gson().fromJson(Files.readString(file), JsonObject.class);
        if (url == null || !links.has(url)) {
            AppServer.send(exchange, 404, "{\"errormessage\": \"Unknown short link\"}");
            return;
        }
        AppServer.send(exchange, 200, links.get(url).toString());
    }
}
