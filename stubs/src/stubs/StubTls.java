// Stand-in for an outside server of the app (not the real service), written for tests and local runs.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS key of the stand-in servers. This is not the real servers' certificate: it is a
 * self-signed key for 127.0.0.1, made with the JDK's keytool once per JVM, for tests and local
 * runs. The JDK's own TLS provider (SunJSSE) is used on both sides, whatever other providers a
 * test environment installs.
 */
public final class StubTls {
    private static final String PROVIDER = "SunJSSE";
    private static SSLContext serverContext;
    private static X509Certificate certificate;
    private static HostnameVerifier originalVerifier;

    private StubTls() {
    }

    /** The servers' context, holding the stub key; the key is made on first use. */
    static synchronized SSLContext serverContext() {
        if (serverContext == null) {
            try {
                createKey();
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("could not create the stub TLS key", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while creating the stub TLS key", e);
            }
        }
        return serverContext;
    }

    /**
     * Makes HttpsURLConnection in this JVM trust the stub key, and only that key, and accept the
     * host name 127.0.0.1 (other host names go to the verifier that was the default before).
     */
    public static synchronized void trustStubs() {
        serverContext();
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("stub", certificate);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", PROVIDER);
            tmf.init(trust);
            SSLContext client = SSLContext.getInstance("TLS", PROVIDER);
            client.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("could not trust the stub TLS key", e);
        }
        if (originalVerifier == null) {
            originalVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }
        HostnameVerifier fallback = originalVerifier;
        HttpsURLConnection.setDefaultHostnameVerifier(
                (host, session) -> "127.0.0.1".equals(host) || fallback.verify(host, session));
    }

    private static void createKey() throws IOException, GeneralSecurityException, InterruptedException {
        byte[] secret = new byte[12];
        new SecureRandom().nextBytes(secret);
        String password = HexFormat.of().formatHex(secret);
        Path dir = Files.createTempDirectory("stubtls");
        Path store = dir.resolve("stub.p12");
        try {
            Process keytool = new ProcessBuilder(
                    System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keyalg", "RSA", "-keysize", "2048", "-alias", "stub",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", password)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", PROVIDER);
            kmf.init(keys, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", PROVIDER);
            context.init(kmf.getKeyManagers(), null, null);
            certificate = (X509Certificate) keys.getCertificate("stub");
            serverContext = context;
        } finally {
            Files.deleteIfExists(store);
            Files.deleteIfExists(dir);
        }
    }
}
