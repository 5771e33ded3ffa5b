package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * What the app's item actions ask of the server: likes, shares, flips into the user's magazines, hidden and
 * unread items and mutes (POST /v1/social/{action}, kept in memory; GET /v1/social/state shows them), the user's
 * magazines and reader documents (from stubs/data/items). An item that a user hid is left out of that user's sections.
 */
final class ItemRoutes {
    /** "uid item id" of every item hidden. */
    private static final java.util.Set<String> hidden = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final Gson gson = new Gson();
    private final Path dir;
    /** "items": {oid: {liked, shares, hidden, unread}}, "flips": {magazine: [{url, text}]}, "mutes": [{type, value}]. */
    private final JsonObject state = new JsonObject();

    ItemRoutes(AppServer server, Path data) {
        dir = data.resolve("items");
        state.add("items", new JsonObject());
        state.add("flips", new JsonObject());
        state.add("mutes", new JsonArray());
        for (String action : new String[] {"like", "unlike", "share", "flip", "hide", "mute", "unread", "magazines", "state"}) {
            server.route("/v1/social/" + action, this::social);
        }
        server.route("/v1/reader", this::reader);
    }

    private synchronized void social(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/v1/social/".length());
        Map<String, String> params = AccountRoutes.params(exchange.getRequestURI().getRawQuery());
        params.putAll(AccountRoutes.params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        if (action.equals("state")) {
            AppServer.send(exchange, 200, gson.toJson(state));
            return;
        }
        JsonElement magazines = magazines(params.get("uid"));
        if (action.equals("magazines")) {
            AppServer.send(exchange, 200, gson.toJson(magazines));
            return;
        }
        String oid = params.get("oid");
        String error = null;
        switch (action) {
            case "like":
            case "unlike":
            case "hide":
                if (oid == null) error = "No item";
                else item(oid).addProperty(action.equals("hide") ? "hidden" : "liked", !action.equals("unlike"));
                if (oid != null && action.equals("hide")) hidden.add(params.get("uid") + " " + oid);
                break;
            case "share":
                if (oid == null) error = "No item";
                else item(oid).addProperty("shares", item(oid).has("shares") ? item(oid).get("shares").getAsInt() + 1 : 1);
                break;
            case "unread":
                if (oid == null) error = "No item";
                else for (String id : oid.split(",")) item(id).addProperty("unread", true);
                break;
            case "mute":
                if (params.get("type") == null || params.get("value") == null) error = "Nothing to mute";
                else state.getAsJsonArray("mutes").add(gson.toJsonTree(Map.of("type", params.get("type"), "value", params.get("value"))));
                break;
            case "flip": {
                String magazine = params.get("magazine");
                boolean owned = false;
                for (JsonElement userMagazine : magazines.getAsJsonArray()) owned |= userMagazine.getAsJsonObject().get("remoteid").getAsString().equals(magazine);
                if (!owned || params.get("url") == null) error = "No such magazine of this user, or no page";
                else {
                    JsonObject flips = state.getAsJsonObject("flips");
                    if (!flips.has(magazine)) flips.add(magazine, new JsonArray());
                    flips.getAsJsonArray(magazine).add(gson.toJsonTree(Map.of("url", params.get("url"), "text", params.getOrDefault("text", ""))));
                }
                break;
            }
            default:
                AppServer.send(exchange, 404, "{\"success\": false, \"errormessage\": \"Unknown action\"}");
                return;
        }
        AppServer.send(exchange, 200, gson.toJson(error == null ? Map.of("success", true) : Map.of("success", false, "errormessage", error)));
    }

    /** Whether the user [uid] hid [item]. */
    static boolean isHidden(String uid, JsonElement item) {
        JsonElement id = item.getAsJsonObject().get("id");
        return id != null && hidden.contains(uid + " " + id.getAsString());
    }

    private JsonObject item(String oid) {
        JsonObject items = state.getAsJsonObject("items");
        if (!items.has(oid)) items.add(oid, new JsonObject());
        return items.getAsJsonObject(oid);
    }

    /** The magazines of the user [uid], from magazines.json. */
    private JsonElement magazines(String uid) throws IOException {
        JsonObject all = gson.fromJson(Files.readString(dir.resolve("magazines.json")), JsonObject.class);
        return uid != null && all.has(uid) ? all.get(uid) : new JsonArray();
    }

    /** The reader document of the page at ?url=, from reader.json. */
    private void reader(HttpExchange exchange) throws IOException {
        String url = AppServer.query(exchange, "url");
        JsonObject documents = gson.fromJson(Files.readString(dir.resolve("reader.json")), JsonObject.class);
        if (url == null || !documents.has(url)) {
            AppServer.send(exchange, 404, "{\"errormessage\": \"No reader version of this page\"}");
            return;
        }
        JsonObject document = documents.getAsJsonObject(url);
        document.addProperty("url", url);
        AppServer.send(exchange, 200, gson.toJson(document));
    }
}
