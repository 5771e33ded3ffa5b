package replacement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Read marks: POST /v1/notifications/read?uid=&section=&id=&id=... marks items of a section read for that user; sections serve them to that user as isRead. */
final class NotificationRoutes {
    /** "uid section id item id" of every item marked read. */
    private static final Set<String> read = ConcurrentHashMap.newKeySet();

    NotificationRoutes(AppServer server) {
        server.route("/v1/notifications/read", this::markRead);
    }

    private void markRead(HttpExchange exchange) throws IOException {
        String section = AppServer.query(exchange, "section");
        String uid = AppServer.query(exchange, "uid");
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null || section == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) {
                read.add(uid + " " + section + " " + URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8));
            }
        }
        AppServer.send(exchange, 200, "{\"success\": true}");
    }

    /** The item as served in [section] to the user [uid]: with isRead true once they marked it read there. */
    static JsonElement withReadState(String uid, String section, JsonElement item) {
        JsonElement id = item.getAsJsonObject().get("id");
        if (id == null || !read.contains(uid + " " + section + " " + id.getAsString())) return item;
        JsonObject copy = item.getAsJsonObject().deepCopy();
        copy.addProperty("isRead", true);
        return copy;
    }
}
