// Accounts of the server replacement: in memory, seeded from stubs/data/accounts/accounts.json. Passwords are
// compared as given (a test server) and never sent back.
package replacement;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class AccountRoutes {
    static final class Account {
        String uid, email, username, name, avatar, password;
    }

    private final Gson gson = new Gson();
    private final List<Account> accounts;

    AccountRoutes(AppServer server, Path data) throws IOException {
        Path seed = data.resolve("accounts/accounts.json");
        accounts = new CopyOnWriteArrayList<>(Files.exists(seed)
                ? gson.<List<Account>>fromJson(Files.readString(seed), new TypeToken<List<Account>>() {}.getType()) : List.of());
        server.route("/v1/accounts/", this::handle);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
        p.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Object answer;
        switch (exchange.getRequestURI().getPath().substring("/v1/accounts/".length())) {
            case "checkEmail": {
                String email = p.getOrDefault("email", "");
                boolean wellFormed = email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
                int code = !wellFormed ? 3100 : find(email) != null ? 3109 : 0;
                answer = Map.of("valid", code == 0, "errorcode", code);
                break;
            }
            case "checkUsername": {
                String username = p.getOrDefault("username", "");
                answer = Map.of("username", username, "available", username.matches("\\w{3,15}") && find(username) == null);
                break;
            }
            case "create": {
                String email = p.getOrDefault("email", ""), password = p.getOrDefault("password", "");
                if (find(email) != null) answer = error("An account with this email already exists");
                else if (password.length() < 6) answer = error("The password is too short");
                else {
                    Account a = new Account();
                    a.uid = String.valueOf(2000 + accounts.size());
                    a.email = email;
                    a.password = password;
                    a.name = p.get("name");
                    accounts.add(a);
                    answer = user(a);
                }
                break;
            }
            case "login": {
                Account a = find(p.getOrDefault("login", ""));
                answer = a != null && a.password.equals(p.get("password")) ? user(a) : error("Wrong email, username or password");
                break;
            }
            case "update": {
                Account a = accounts.stream().filter(x -> x.uid.equals(p.get("uid"))).findFirst().orElse(null);
                String username = p.get("username");
                Account holder = username == null || username.isEmpty() ? null : find(username);
                if (a == null) answer = error("No such account");
                else if (holder != null && holder != a) answer = error("Username is taken");
                else {
                    if (p.containsKey("name")) a.name = p.get("name");
                    if (username != null && !username.isEmpty()) a.username = username;
                    if (p.containsKey("avatar")) a.avatar = p.get("avatar");
                    answer = user(a);
                }
                break;
            }
            default:
                answer = error("Unknown request");
        }
        AppServer.send(exchange, 200, gson.toJson(answer));
    }

    /** The account whose email or username is [login], ignoring case. */
    private Account find(String login) {
        return accounts.stream().filter(a -> login.equalsIgnoreCase(a.email) || login.equalsIgnoreCase(a.username)).findFirst().orElse(null);
    }

    private static Map<String, Object> user(Account a) {
        Map<String, Object> m = new HashMap<>();
        m.put("success", true);
        m.put("uid", a.uid);
        m.put("name", a.name);
        m.put("username", a.username);
        m.put("avatarUrl", a.avatar);
        return m;
    }

    private static Map<String, Object> error(String message) {
        return Map.of("success", false, "errormessage", message);
    }

    static Map<String, String> params(String encoded) {
        Map<String, String> m = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return m;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
