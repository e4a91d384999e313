/*
 * Stands in for the program's licence server (common/net/Http: POST https://<control host>:8443/license, called by
 * modules/billing/LicenseStore). It always refuses: every request is read and answered 403, so nothing is ever
 * licensed, granted, acknowledged or sent back. The program reaches it when the system property
 * "astudio.control.host" is 127.0.0.1; the client must trust the key store it serves TLS with
 * (javax.net.ssl.trustStore).
 *
 * Start: new LicenseServer(port, keyStorePath, password).start(), or
 * java standin.LicenseServer [port [keyStorePath [password]]] (defaults 8443, src/main/res/raw/tlskey, password).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenseServer {
    private final HttpsServer server;
    private final AtomicInteger refused = new AtomicInteger();

    public LicenseServer(int port, String keyStorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::refuse);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests were refused so far. */
    public int getRefused() {
        return refused.get();
    }

    public static void main(String[] args) throws Exception {
        LicenseServer s = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                args.length > 1 ? args[1] : "src/main/res/raw/tlskey", args.length > 2 ? args[2] : "password");
        s.start();
        System.out.println("Licence server stand-in on https://127.0.0.1:" + s.server.getAddress().getPort() + "/license (refuses all)");
    }

    private void refuse(HttpExchange ex) throws java.io.IOException {
        String packet = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        refused.incrementAndGet();
        System.out.println("Licence server stand-in: refused " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + packet);
        byte[] data = "refused".getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(403, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
