package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Sections and their items as the user sees them, a page at a time: GET /v1/section?id=&pageKey=&limit=&uid= from stubs/data/sections. */
final class SectionRoutes {
    private final AppServer server;
    private final Path dir;
    private final Gson gson = new Gson();

    SectionRoutes(AppServer server, Path data) {
        this.server = server;
        dir = data.resolve("sections");
        server.route("/v1/section", this::section);
        server.route("/v1/search", this::search);
    }

    /** The sections whose title contains the query, ignoring case. */
    private void search(HttpExchange exchange) throws IOException {
        String term = String.valueOf(AppServer.query(exchange, "q")).toLowerCase(java.util.Locale.ROOT);
        JsonArray found = new JsonArray();
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                String id = file.getFileName().toString().replaceFirst("\\.json$", "").replace("__", "/");
                JsonObject section = load(id);
                String title = section.has("title") ? section.get("title").getAsString() : "";
                if (!title.toLowerCase(java.util.Locale.ROOT).contains(term)) continue;
                JsonObject item = new JsonObject();
                item.addProperty("remoteid", id);
                item.addProperty("title", title);
                item.addProperty("feedType", "topic");
                found.add(item);
            }
        }
        AppServer.send(exchange, 200, gson.toJson(found));
    }

    /** The data file of a remote id: its slashes become "__". */
    JsonObject load(String id) throws IOException {
        Path file = dir.resolve(id.replace("/", "__") + ".json");
        return Files.isRegularFile(file) ? gson.fromJson(Files.readString(file).replace("{server}", server.baseUrl()), JsonObject.class) : null;
    }

    private void section(HttpExchange exchange) throws IOException {
        String id = AppServer.query(exchange, "id");
        JsonObject section = id == null ? null : load(id);
        if (section == null) {
            AppServer.send(exchange, 404, "{\"errormessage\": \"no such section\"}");
            return;
        }
        String uid = AppServer.query(exchange, "uid");
        JsonArray items = new JsonArray();
        if (section.has("items")) section.getAsJsonArray("items").forEach(item -> { if (!ItemRoutes.isHidden(uid, item)) items.add(item); });
        String pageKey = AppServer.query(exchange, "pageKey");
        String limit = AppServer.query(exchange, "limit");
        int from = pageKey == null ? 0 : Integer.parseInt(pageKey);
        int to = Math.min(items.size(), from + (limit == null ? 10 : Integer.parseInt(limit)));
        JsonArray page = new JsonArray();
        for (int i = from; i < to; i++) page.add(NotificationRoutes.withReadState(uid, id, items.get(i)));
        JsonObject response = new JsonObject();
        response.add("title", section.get("title"));
        response.add("meta", section.get("meta"));
        response.add("items", page);
        if (to < items.size()) response.addProperty("pageKey", String.valueOf(to));
        AppServer.send(exchange, 200, gson.toJson(response));
    }
}
