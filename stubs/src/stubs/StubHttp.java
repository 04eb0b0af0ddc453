// Stand-in for an outside server of the app (not the real service), written for tests and local runs.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Plumbing shared by the stand-in servers (not part of the real servers; written for tests and
 * local runs): HTTPS on 127.0.0.1, form bodies, answers, and the base folder of the data files.
 */
final class StubHttp {
    private StubHttp() {
    }

    /** The system property stubs.dir if set, else "stubs" in the working directory. */
    static Path baseDir() {
        String dir = System.getProperty("stubs.dir");
        return Paths.get(dir == null || dir.isEmpty() ? "stubs" : dir);
    }

    /** Starts an HTTPS server on 127.0.0.1, on a free port, with one handler at path. */
    static HttpsServer start(String path, HttpHandler handler) {
        try {
            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(StubTls.serverContext()));
            server.createContext(path, exchange -> {
                try {
                    handler.handle(exchange);
                } catch (IOException | RuntimeException e) {
                    try {
                        send(exchange, 500, "text/plain; charset=utf-8",
                                String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                    } catch (IOException | RuntimeException ignored) {
                        // The answer had already begun; closing the exchange ends it.
                    }
                } finally {
                    exchange.close();
                }
            });
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "stub " + path);
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void stop(HttpsServer server) {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    static String url(HttpsServer server, String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Reads a form body (name=value&amp;...), decoding names and values as UTF-8. */
    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.putIfAbsent(decode(name), decode(value));
        }
        return form;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** Sends the status and body; a null or empty body (or status 304) sends no body. */
    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0 || status == 304;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void sendText(HttpExchange exchange, String contentType, String text) throws IOException {
        send(exchange, 200, contentType, text.getBytes(StandardCharsets.UTF_8));
    }
}
