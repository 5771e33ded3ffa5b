// The settings screens' part of the server replacement: the content guide with the edition that the request's
// locale names marked current, and each user's state (accounts, muted authors, blocked users, push settings),
// kept in memory from stubs/data/settings/users.json, with log out.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SettingsRoutes {
    /** The users that logged out, in order. */
    public static final List<String> loggedOut = new CopyOnWriteArrayList<>();
    private final Path data;
    private final Map<String, JsonObject> states = new HashMap<>();

    SettingsRoutes(AppServer server, Path data) {
        this.data = data.resolve("settings");
        server.route("/v1/static/contentGuide.json", this::contentGuide);
        server.route("/v1/users/", this::users);
    }

    /** Last-Modified is the data file's time, so a client holding that version gets 304. */
    private void contentGuide(HttpExchange exchange) throws IOException {
        String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(Files.getLastModifiedTime(data.resolve("contentGuide.json")).toMillis()).atZone(ZoneOffset.UTC));
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        if (lastModified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
            AppServer.send(exchange, 304, null);
            return;
        }
        JsonObject guide = read("contentGuide.json");
        String locale = AppServer.query(exchange, "locale");
        for (JsonElement edition : guide.getAsJsonArray("editions")) {
            edition.getAsJsonObject().addProperty("currentEdition", edition.getAsJsonObject().get("locale").getAsString().equals(locale));
        }
        AppServer.send(exchange, 200, guide.toString());
    }

    private synchronized void users(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v1/users/".length());
        String uid = AppServer.query(exchange, "userid");
        if (path.equals("logout")) {
            loggedOut.add(uid);
            states.remove(uid);
            AppServer.send(exchange, 200, "{\"success\": true}");
            return;
        }
        JsonObject state = states.get(uid);
        if (state == null) {
            JsonElement initial = read("users.json").get(uid);
            states.put(uid, state = initial == null ? new JsonObject() : initial.getAsJsonObject());
            if (initial == null) state.addProperty("hasPassword", !"0".equals(uid));
        }
        if (path.equals("pushSettings")) {
            state.add("pushSettings", JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)));
        } else if (path.startsWith("state/") && path.endsWith("/remove")) {
            JsonArray list = state.getAsJsonArray(path.substring("state/".length(), path.length() - "/remove".length()));
            if (list != null) list.remove(new JsonPrimitive(AppServer.query(exchange, "value")));
        } else if (!path.equals("state")) {
            AppServer.send(exchange, 404, "{}");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("state", state);
        AppServer.send(exchange, 200, answer.toString());
    }

    private JsonObject read(String name) throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve(name))).getAsJsonObject();
    }
}
