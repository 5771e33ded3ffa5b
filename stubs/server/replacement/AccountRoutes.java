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
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Object answer;
        switch (exchange.getRequestURI().getPath().substring("/v1/accounts/".length())) {
            case "checkEmail": {
                String email = params.getOrDefault("email", "");
                boolean wellFormed = email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
                int code = !wellFormed ? 3100 : find(email) != null ? 3109 : 0;
                answer = Map.of("valid", code == 0, "errorcode", code);
                break;
            }
            case "checkUsername": {
                String username = params.getOrDefault("username", "");
                answer = Map.of("username", username, "available", username.matches("\\w{3,15}") && find(username) == null);
                break;
            }
            case "create": {
                String email = params.getOrDefault("email", ""), password = params.getOrDefault("password", "");
                if (find(email) != null) answer = error("An account with this email already exists");
                else if (password.length() < 6) answer = error("The password is too short");
                else {
                    Account account = new Account();
                    account.uid = String.valueOf(2000 + accounts.size());
                    account.email = email;
                    account.password = password;
                    account.name = params.get("name");
                    accounts.add(account);
                    answer = user(account);
                }
                break;
            }
            case "login": {
                Account account = find(params.getOrDefault("login", ""));
                answer = account != null && account.password.equals(params.get("password")) ? user(account) : error("Wrong email, username or password");
                break;
            }
            case "update": {
                Account account = accounts.stream().filter(x -> x.uid.equals(params.get("uid"))).findFirst().orElse(null);
                String username = params.get("username");
                Account holder = username == null || username.isEmpty() ? null : find(username);
                if (account == null) answer = error("No such account");
                else if (holder != null && holder != account) answer = error("Username is taken");
                else {
                    if (params.containsKey("name")) account.name = params.get("name");
                    if (username != null && !username.isEmpty()) account.username = username;
                    if (params.containsKey("avatar")) account.avatar = params.get("avatar");
                    answer = user(account);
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

    private static Map<String, Object> user(Account account) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("success", true);
        fields.put("uid", account.uid);
        fields.put("name", account.name);
        fields.put("username", account.username);
        fields.put("avatarUrl", account.avatar);
        return fields;
    }

    private static Map<String, Object> error(String message) {
        return Map.of("success", false, "errormessage", message);
    }

    static Map<String, String> params(String encoded) {
        Map<String, String> decoded = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return decoded;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) decoded.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return decoded;
    }
}
