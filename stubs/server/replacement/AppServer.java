// Replacement for the app's own server, which cannot be had: a small HTTP server on a free local port that
// answers the requests of the app's client from the data files in stubs/data and from in-memory state.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class AppServer implements AutoCloseable {
    private final HttpServer server;
    private final Path data;

    public AppServer(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/static/", this::staticFile);
        new SectionRoutes(this, data);
        new TvRoutes(this, data);
        new NotificationRoutes(this);
        new FeedRoutes(this, data);
        new AccountRoutes(this, data);
        new ItemRoutes(this, data);
        new SettingsRoutes(this, data);
        new CommentRoutes(this, data);
        new ProfileRoutes(this, data);
        new VideoRoutes(this, data);
        new UrlRoutes(this, data);
        server.start();
    }

    /** Starts on a free port with the data files of stubs/data (or the folder that -Dstubs.data names). */
    public static AppServer start() throws IOException {
        return new AppServer(Paths.get(System.getProperty("stubs.data", "stubs/data")));
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Answers the requests under [path] with [handler]. */
    void route(String path, com.sun.net.httpserver.HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** A query parameter of the request, decoded, or null. */
    static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** A static file, with Last-Modified from the file's time and 304 when the client's copy is that version. */
    private void staticFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/v1/static/".length());
        Path file = data.resolve("static").resolve(name).normalize();
        if (!file.startsWith(data.resolve("static")) || !Files.isRegularFile(file)) {
            send(exchange, 404, "{}");
            return;
        }
        String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(Files.getLastModifiedTime(file).toMillis()).atZone(ZoneOffset.UTC));
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        if (lastModified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
            send(exchange, 304, null);
        } else {
            send(exchange, 200, Files.readString(file));
        }
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        exchange.getResponseHeaders().set("X-Flipboard-Server", "replacement");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
