/*
 * Stand-in servers for the fixed https hosts the app calls: one HTTPS server on 127.0.0.1:443 that
 * answers by Host header as the service (ServiceStandIn), the update publisher (PublisherStandIn)
 * and the video CDN (CdnStandIn). Its key pair is made at build time by keytool (target/stubs),
 * and the JVM maps the names to this machine through stubs/hosts (jdk.net.hosts.file).
 */
package ru.prideto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    private static HttpsServer server;

    private StandIn() {}

    /** Starts the server once per class loader; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore",
                "target/stubs/stand-in.p12"))) { store.load(input, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(store, password);
        // Under Robolectric Conscrypt is the first provider, and only its server side works there.
        Provider provider = null;
        for (Provider candidate : Security.getProviders())
            if (provider == null && candidate.getName().startsWith("Conscrypt")) provider = candidate;
        SSLContext tls = provider == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", provider);
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandIn::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":443$", "");
            if (host.equals("service.example")) ServiceStandIn.handle(exchange);
            else if (host.endsWith(".publisher.example")) PublisherStandIn.handle(exchange, host);
            else if (host.equals("v16.tiktokcdn.com")) CdnStandIn.handle(exchange);
            else send(exchange, 404, "text/plain", "unknown host".getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            send(exchange, 500, "application/json", ("{\"error\":\"" + error + "\"}").getBytes(StandardCharsets.UTF_8));
        } finally { exchange.close(); }
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
