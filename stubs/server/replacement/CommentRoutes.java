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
        Map<String, String> params = AccountRoutes.params(exchange.getRequestURI().getRawQuery());
        params.putAll(AccountRoutes.params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String user = params.getOrDefault("userid", "0");
        switch (exchange.getRequestURI().getPath().substring("/v1/social/".length())) {
            case "comments": {
                JsonArray thread = thread(params.get("oid")).deepCopy();
                for (JsonElement comment : all(thread)) {
                    String vote = votes.get(user + "/" + comment.getAsJsonObject().get("id").getAsString());
                    if (vote != null) comment.getAsJsonObject().addProperty("commentVoteState", vote);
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
                JsonObject comment = new JsonObject();
                comment.addProperty("id", "reply-" + nextId++);
                comment.addProperty("type", "comment");
                comment.addProperty("text", params.get("text"));
                comment.addProperty("userid", user);
                comment.addProperty("authorDisplayName", "User " + user);
                comment.addProperty("dateCreated", System.currentTimeMillis() / 1000);
                JsonArray thread = thread(params.get("oid"));
                JsonObject parent = find(thread, params.get("parent"));
                if (parent == null) {
                    thread.add(comment);
                } else {
                    if (!parent.has("replies")) parent.add("replies", new JsonArray());
                    parent.getAsJsonArray("replies").add(comment);
                }
                AppServer.send(exchange, 200, comment.toString());
                return;
            }
            case "vote": {
                JsonObject comment = find(thread(params.get("oid")), params.get("commentid"));
                if (comment == null) {
                    AppServer.send(exchange, 404, "{\"success\": false}");
                    return;
                }
                String key = user + "/" + params.get("commentid");
                String action = params.getOrDefault("action", "");
                int change = ("UP".equals(votes.get(key)) ? -1 : 0) + (action.equals("upvote") ? 1 : 0);
                votes.remove(key);
                if (action.equals("upvote")) votes.put(key, "UP");
                if (action.equals("downvote")) votes.put(key, "DOWN");
                comment.addProperty("upvotes", (comment.has("upvotes") ? comment.get("upvotes").getAsInt() : 0) + change);
                AppServer.send(exchange, 200, "{\"success\": true}");
                return;
            }
            case "groupMembers": {
                JsonArray list = read("group.json").getAsJsonArray(params.getOrDefault("type", "members"));
                int from = params.get("pageKey") == null ? 0 : Integer.parseInt(params.get("pageKey"));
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
        for (JsonElement comment : all(thread)) {
            if (comment.getAsJsonObject().get("id").getAsString().equals(id)) return comment.getAsJsonObject();
        }
        return null;
    }

    private static JsonArray all(JsonArray thread) {
        JsonArray all = new JsonArray();
        for (JsonElement comment : thread) {
            all.add(comment);
            if (comment.getAsJsonObject().has("replies")) all.addAll(comment.getAsJsonObject().getAsJsonArray("replies"));
        }
        return all;
    }

    /** The count of up votes of a comment. */
    public synchronized int upvotes(String oid, String commentId) throws IOException {
        JsonObject comment = find(thread(oid), commentId);
        return comment == null || !comment.has("upvotes") ? 0 : comment.get("upvotes").getAsInt();
    }

    private JsonObject read(String name) throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve(name))).getAsJsonObject();
    }
}
