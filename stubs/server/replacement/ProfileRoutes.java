package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * People and profiles, from stubs/data/profile/people.json: suggested people per service a page at a time
 * (GET /v1/users/list), the users behind contact emails (POST /v1/users/contacts), a user's profile
 * (GET /v1/users/profile), and a section's sidebar groups such as its magazines (GET /v1/section/sidebar,
 * the "sidebarGroups" of the section's file in stubs/data/sections).
 */
public final class ProfileRoutes {
    static final int PAGE_SIZE = 3;
    /** The emails of each contacts lookup, in order. */
    public static final List<List<String>> emailLookups = new CopyOnWriteArrayList<>();

    private final Path data;
    private final Gson gson = new Gson();

    ProfileRoutes(AppServer server, Path data) {
        this.data = data;
        server.route("/v1/users/list", this::list);
        server.route("/v1/users/contacts", this::contacts);
        server.route("/v1/users/profile", this::profile);
        server.route("/v1/section/sidebar", this::sidebar);
    }

    private JsonObject load(Path file) throws IOException {
        return Files.isRegularFile(file) ? gson.fromJson(Files.readString(file), JsonObject.class) : new JsonObject();
    }

    private JsonObject people() throws IOException {
        return load(data.resolve("profile/people.json"));
    }

    private void list(HttpExchange exchange) throws IOException {
        JsonObject suggested = people().getAsJsonObject("suggested");
        String service = AppServer.query(exchange, "service");
        if (suggested == null || service == null || !suggested.has(service)) {
            AppServer.send(exchange, 404, "{\"errormessage\": \"no list for this service\"}");
            return;
        }
        JsonArray all = suggested.getAsJsonArray(service);
        String pageKey = AppServer.query(exchange, "pageKey");
        int from = pageKey == null ? 0 : Integer.parseInt(pageKey);
        int to = Math.min(all.size(), from + PAGE_SIZE);
        JsonArray page = new JsonArray();
        for (int i = from; i < to; i++) page.add(all.get(i));
        JsonObject response = new JsonObject();
        response.add("items", page);
        if (to < all.size()) response.addProperty("pageKey", String.valueOf(to));
        AppServer.send(exchange, 200, gson.toJson(response));
    }

    private void contacts(HttpExchange exchange) throws IOException {
        List<String> emails = new ArrayList<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("email=")) emails.add(URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8));
        }
        emailLookups.add(emails);
        JsonArray items = new JsonArray();
        JsonArray known = people().getAsJsonArray("contacts");
        if (known != null) {
            for (JsonElement user : known) {
                if (emails.contains(user.getAsJsonObject().get("email").getAsString())) items.add(user);
            }
        }
        JsonObject response = new JsonObject();
        response.add("items", items);
        AppServer.send(exchange, 200, gson.toJson(response));
    }

    private void profile(HttpExchange exchange) throws IOException {
        JsonObject profiles = people().getAsJsonObject("profiles");
        String uid = AppServer.query(exchange, "uid");
        if (profiles == null || uid == null || !profiles.has(uid)) {
            AppServer.send(exchange, 404, "{\"errormessage\": \"no such user\"}");
        } else {
            AppServer.send(exchange, 200, gson.toJson(profiles.get(uid)));
        }
    }

    private void sidebar(HttpExchange exchange) throws IOException {
        String id = AppServer.query(exchange, "id");
        JsonObject section = load(data.resolve("sections").resolve((id == null ? "" : id.replace("/", "__")) + ".json"));
        JsonElement groups = section.get("sidebarGroups");
        AppServer.send(exchange, 200, groups == null ? "[]" : gson.toJson(groups));
    }
}
