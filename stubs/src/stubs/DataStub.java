// Stand-in for an outside server of the app (not the real service), written for tests and local runs.
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the real data and media download server, written for tests and local runs. GET
 * serves data/&lt;path after /rest/mai/dat/&gt; under the base folder with Last-Modified, answers 304
 * when If-Modified-Since is at or after the file's time (to the second), 404 for a missing file
 * and 403 for a path holding "..".
 */
public final class DataStub {
    private static final String PATH = "/rest/mai/dat/";
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private final HttpsServer server;

    private DataStub() {
        server = StubHttp.start(PATH, this::handle);
    }

    public static DataStub start() {
        return new DataStub();
    }

    public String url() {
        return StubHttp.url(server, PATH);
    }

    public void close() {
        StubHttp.stop(server);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Allow", "GET");
            StubHttp.send(exchange, 405, null, null);
            return;
        }
        String relative = exchange.getRequestURI().getPath().substring(PATH.length()).replaceFirst("^/+", "");
        if (relative.contains("..")) {
            StubHttp.send(exchange, 403, null, null);
            return;
        }
        Path file = StubHttp.baseDir().resolve("data").resolve(relative);
        if (relative.isEmpty() || !Files.isRegularFile(file)) {
            StubHttp.send(exchange, 404, null, null);
            return;
        }
        long modified = Files.getLastModifiedTime(file).toInstant().getEpochSecond();
        exchange.getResponseHeaders().set("Last-Modified",
                HTTP_DATE.format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(modified), ZoneOffset.UTC)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                if (ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= modified) {
                    StubHttp.send(exchange, 304, null, null);
                    return;
                }
            } catch (DateTimeParseException e) {
                // An unreadable date is ignored and the file is sent.
            }
        }
        StubHttp.send(exchange, 200, contentType(relative), Files.readAllBytes(file));
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".txt") || lower.endsWith(".tsv")) return "text/plain; charset=utf-8";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".bmp")) return "image/bmp";
        if (lower.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }
}
