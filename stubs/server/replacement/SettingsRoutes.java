// The settings screens' part of the server replacement: the content guide with the edition that the request's
// locale names marked current, and each user's state (accounts, muted authors, blocked users, push settings),
// kept in memory from stubs/data/settings/users.json, with log out.
package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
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

    SettingsRoutes(HttpServer server, Path data) {
        this.data = data;
        server.createContext("/v1/static/contentGuide.json", this::contentGuide);
        server.createContext("/v1/users/", this::users);
    }

    private void contentGuide(HttpExchange exchange) throws IOException {
        String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(
                Files.getLastModifiedTime(data.resolve("settings/contentGuide.json")).toMillis()).atZone(ZoneOffset.UTC));
        exchange.getResponseHeaders().set("X-Flipboard-Server", "replacement");
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        if (lastModified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        JsonObject guide = read("contentGuide.json");
        String locale = query(exchange, "locale");
        for (JsonElement edition : guide.getAsJsonArray("editions")) {
            JsonObject e = edition.getAsJsonObject();
            e.addProperty("currentEdition", e.get("locale").getAsString().equals(locale));
        }
        send(exchange, guide);
    }

    private synchronized void users(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v1/users/".length());
        String uid = query(exchange, "userid");
        if (path.equals("logout")) {
            loggedOut.add(uid);
            states.remove(uid);
            JsonObject ok = new JsonObject();
            ok.addProperty("success", true);
            send(exchange, ok);
            return;
        }
        JsonObject state = states.get(uid);
        if (state == null) {
            JsonElement initial = read("users.json").get(uid);
            states.put(uid, state = initial == null ? new JsonObject() : initial.getAsJsonObject());
        }
        if (path.equals("pushSettings")) {
            state.add("pushSettings", JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)));
        } else if (path.startsWith("state/") && path.endsWith("/remove")) {
            JsonArray list = state.getAsJsonArray(path.substring("state/".length(), path.length() - "/remove".length()));
            if (list != null) list.remove(new Gson().toJsonTree(query(exchange, "value")));
        } else if (!path.equals("state")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.add("state", state);
        send(exchange, answer);
    }

    private JsonObject read(String name) throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve("settings").resolve(name))).getAsJsonObject();
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void send(HttpExchange exchange, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("X-Flipboard-Server", "replacement");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
