// The comments' part of the server replacement: an item's commentary (from stubs/data/comments/<item id>.json, with
// the replies posted since and each user's votes, kept in memory), replies, votes, and a community group's members
// and experts (stubs/data/comments/group.json) a page at a time.
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class CommentRoutes {
    static final int GROUP_PAGE = 5;
    /** The routes of the first server started in this process (the one the app under test talks to). */
    public static CommentRoutes current;
    private final Path data;
    /** Each item's commentary as it is now. */
    private final Map<String, JsonArray> threads = new HashMap<>();
    /** The vote ("UP", "DOWN") of each user on each comment, keyed "user/comment". */
    private final Map<String, String> votes = new HashMap<>();
    private int nextId = 1;

    CommentRoutes(AppServer server, Path data) {
        this.data = data.resolve("comments");
        if (current == null) current = this;
        server.route("/v1/social/", this::handle);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = AccountRoutes.params(exchange.getRequestURI().getRawQuery());
        p.putAll(AccountRoutes.params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String user = p.getOrDefault("userid", "0");
        switch (exchange.getRequestURI().getPath().substring("/v1/social/".length())) {
            case "comments": {
                JsonArray thread = thread(p.get("oid")).deepCopy();
                for (JsonElement c : all(thread)) {
                    String vote = votes.get(user + "/" + c.getAsJsonObject().get("id").getAsString());
                    if (vote != null) c.getAsJsonObject().addProperty("commentVoteState", vote);
                }
                JsonObject item = new JsonObject();
                item.add("commentary", thread);
                JsonArray items = new JsonArray();
                items.add(item);
                JsonObject answer = new JsonObject();
                answer.add("items", items);
                AppServer.send(exchange, 200, answer.toString());
                return;
            }
            case "reply": {
                JsonObject c = new JsonObject();
                c.addProperty("id", "reply-" + nextId++);
                c.addProperty("type", "comment");
                c.addProperty("text", p.get("text"));
                c.addProperty("userid", user);
                c.addProperty("authorDisplayName", "User " + user);
                c.addProperty("dateCreated", System.currentTimeMillis() / 1000);
                JsonArray thread = thread(p.get("oid"));
                JsonObject parent = find(thread, p.get("parent"));
                if (parent == null) {
                    thread.add(c);
                } else {
                    if (!parent.has("replies")) parent.add("replies", new JsonArray());
                    parent.getAsJsonArray("replies").add(c);
                }
                AppServer.send(exchange, 200, c.toString());
                return;
            }
            case "vote": {
                JsonObject c = find(thread(p.get("oid")), p.get("commentid"));
                if (c == null) {
                    AppServer.send(exchange, 404, "{\"success\": false}");
                    return;
                }
                String key = user + "/" + p.get("commentid");
                String action = p.getOrDefault("action", "");
                int change = ("UP".equals(votes.get(key)) ? -1 : 0) + (action.equals("upvote") ? 1 : 0);
                votes.remove(key);
                if (action.equals("upvote")) votes.put(key, "UP");
                if (action.equals("downvote")) votes.put(key, "DOWN");
                c.addProperty("upvotes", (c.has("upvotes") ? c.get("upvotes").getAsInt() : 0) + change);
                AppServer.send(exchange, 200, "{\"success\": true}");
                return;
            }
            case "groupMembers": {
                JsonArray list = read("group.json").getAsJsonArray(p.getOrDefault("type", "members"));
                int from = p.get("pageKey") == null ? 0 : Integer.parseInt(p.get("pageKey"));
                JsonArray page = new JsonArray();
                for (int i = from; i < Math.min(list.size(), from + GROUP_PAGE); i++) page.add(list.get(i));
                JsonObject answer = new JsonObject();
                answer.add("items", page);
                if (from + GROUP_PAGE < list.size()) answer.addProperty("pageKey", String.valueOf(from + GROUP_PAGE));
                AppServer.send(exchange, 200, answer.toString());
                return;
            }
            default:
                AppServer.send(exchange, 404, "{}");
        }
    }

    /** The commentary of an item; an item without a data file has none yet. */
    private JsonArray thread(String oid) throws IOException {
        if (!threads.containsKey(oid)) {
            Path file = data.resolve(oid + ".json").normalize();
            threads.put(oid, file.startsWith(data) && Files.isRegularFile(file)
                    ? read(oid + ".json").getAsJsonArray("commentary") : new JsonArray());
        }
        return threads.get(oid);
    }

    /** The comment with this id, among the comments and their replies. */
    private static JsonObject find(JsonArray thread, String id) {
        for (JsonElement c : all(thread)) {
            if (c.getAsJsonObject().get("id").getAsString().equals(id)) return c.getAsJsonObject();
        }
        return null;
    }

    private static JsonArray all(JsonArray thread) {
        JsonArray all = new JsonArray();
        for (JsonElement c : thread) {
            all.add(c);
            if (c.getAsJsonObject().has("replies")) all.addAll(c.getAsJsonObject().getAsJsonArray("replies"));
        }
        return all;
    }

    /** The count of up votes of a comment. */
    public synchronized int upvotes(String oid, String commentId) throws IOException {
        JsonObject c = find(thread(oid), commentId);
        return c == null || !c.has("upvotes") ? 0 : c.get("upvotes").getAsInt();
    }

    private JsonObject read(String name) throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve(name))).getAsJsonObject();
    }
}
