package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in, on 127.0.0.1:443, for the app's outside hosts: the web API (api.example, R.string.url_webservice),
 * Twitter (twitter.example, TwitterApi) and the content hosts (content/assets/cdn/downloads.example), whose files
 * come from stubs/server/content.
 * The settings point the host names here (jdk.net.hosts.file); the key store is the build's trust store.
 */
public final class StubServer {
    private static final String API_HOST = "api.example";
    private static final String TWITTER_HOST = "twitter.example";
    private static final Path CONTENT = Paths.get("stubs/server/content").toAbsolutePath();
    private static HttpsServer server;
    private static WebApi api;
    private static TwitterApi twitter;

    private StubServer() {
    }

    /** Starts the server, once per JVM; the API's state lives until stop(). */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        // Conscrypt's TLS (Robolectric's, on the test runtime path): once Robolectric makes Conscrypt the
        // first provider, the JDK's own TLS fails to start.
        Provider conscrypt;
        try {
            conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new GeneralSecurityException("Conscrypt is not on the class path", e);
        }
        SSLContext tls = SSLContext.getInstance("TLS", conscrypt);
        tls.init(keys.getKeyManagers(), null, null);

        if (api == null) {
            api = new WebApi();
        }
        twitter = new TwitterApi();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
                if (host.equals(API_HOST)) {
                    api.handle(exchange);
                } else if (host.equals(TWITTER_HOST)) {
                    twitter.handle(exchange);
                } else {
                    serveFile(exchange);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** The Twitter stand-in of the running server (or of the last one). */
    public static TwitterApi twitter() {
        return twitter;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        api = null;
    }

    /** The hosts can't be reached until start() is called again; the API's state is kept meanwhile. */
    public static synchronized void goOffline() {
        server.stop(0);
        server = null;
    }

    /** The device tokens the web API keeps for the member with this email. */
    public static synchronized Set<String> deviceTokens(String email) {
        return api.deviceTokens(email);
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        Path file = CONTENT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!exchange.getRequestMethod().equals("GET") || !file.startsWith(CONTENT) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".csv") ? "text/csv; charset=utf-8"
                : name.endsWith(".png") ? "image/png" : "application/zip";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
