// Stand-in for an outside server of the app (not the real service), written for tests and local runs.
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the real translation server, written for tests and local runs. Form POST key, ac,
 * slang, tlang, src, nojson; plain-text answer. A key that the caller did not register gets
 * "ERROR(1):invalid license". A registered key gets the glossary entry (glossary.tsv in the base
 * folder: slang, tlang, source, translation) or else the text marked as "[tlang] src".
 */
public final class TranslationStub {
    private static final String PATH = "/rest/txttrans";

    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;

    private TranslationStub() {
        server = StubHttp.start(PATH, this::handle);
    }

    public static TranslationStub start() {
        return new TranslationStub();
    }

    public String url() {
        return StubHttp.url(server, PATH);
    }

    public void registerKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key is required");
        }
        keys.add(key);
    }

    public void close() {
        StubHttp.stop(server);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = StubHttp.readForm(exchange);
        String key = form.get("key");
        String answer;
        if (key == null || !keys.contains(key)) {
            answer = "ERROR(1):invalid license";
        } else {
            String slang = form.getOrDefault("slang", "");
            String tlang = form.getOrDefault("tlang", "");
            String src = form.getOrDefault("src", "");
            String found = lookUp(slang, tlang, src.trim());
            answer = found != null ? found : "[" + tlang + "] " + src;
        }
        StubHttp.sendText(exchange, "text/plain; charset=utf-8", answer);
    }

    private static String lookUp(String slang, String tlang, String src) throws IOException {
        Path glossary = StubHttp.baseDir().resolve("glossary.tsv");
        try {
            for (String line : Files.readAllLines(glossary, StandardCharsets.UTF_8)) {
                String[] columns = line.split("\t");
                if (columns.length >= 4 && columns[0].equals(slang) && columns[1].equals(tlang)
                        && columns[2].equals(src)) {
                    return columns[3];
                }
            }
        } catch (NoSuchFileException e) {
            // No glossary: every text is answered marked.
        }
        return null;
    }
}
