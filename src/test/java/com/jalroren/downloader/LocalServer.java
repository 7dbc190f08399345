/*
 * Runs a loopback HTTP or HTTPS server for tests. Each request path is logged to requests, looked
 * up in pages, and answered with 200 and the stored bytes, or with 404 and no body. Paths in held
 * block their handler thread on gate until the latch is counted down, which stop also does.
 * waitFor drives Robolectric's main looper while the server's threads answer, so results posted
 * back to the main thread get to run. Tests fill pages before starting a fetch and call stop when
 * done.
 */
package com.jalroren.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** A server on 127.0.0.1 standing in for the sites the app reads: it serves the pages it is given. */
class LocalServer {
    /**
     * Concurrent map because the server's handler threads read it while the test thread adds or
     * removes pages mid-test.
     */
    final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    /**
     * Copy-on-write so a test can iterate it while handler threads append; it records every path
     * in arrival order, including 404s and held paths.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** Paths whose answer waits until the gate opens. */
    final Set<String> held = ConcurrentHashMap.newKeySet();
    /**
     * One-shot latch: once counted down it stays open, so every later held request is answered at
     * once and nothing can be held again.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    private final HttpServer server;
    private final String scheme;

    private LocalServer(HttpServer server, String scheme) {
        this.server = server;
        this.scheme = scheme;
        // One root context sends every path through answer, and starting here binds the port
        // before url is ever called.
        server.createContext("/", this::answer);
        server.start();
    }

    static LocalServer http() throws Exception {
        // Port 0 lets the OS pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        return new LocalServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
    }

    /** Answers over TLS with the certificate in local.p12, which HTTPS connections then trust. */
    static LocalServer https() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = LocalServer.class.getResourceAsStream("/local.p12")) {
            // The same keystore serves as both key store and trust store, so clients trust exactly
            // the server's own certificate.
            keys.load(in, "password".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "password".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // This sets the default process-wide, so every later HttpsURLConnection in the JVM uses
        // this context, including ones the app opens; stop does not undo it.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return new LocalServer(server, "https");
    }

    String url(String path) {
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    LocalServer page(String path, String body) {
        return page(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns this so calls can be chained; a second call for the same path replaces the earlier
     * body.
     */
    LocalServer page(String path, byte[] body) {
        pages.put(path, body);
        return this;
    }

    void stop() {
        // The gate opens first so handlers blocked in await return; stop(0) does not wait for open
        // exchanges to finish.
        gate.countDown();
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        // Only the path is matched and the query is dropped, so a request to "/x?url=..." is
        // answered with the page stored under "/x".
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try {
            if (held.contains(path)) {
                gate.await();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then answers normally.
            Thread.currentThread().interrupt();
        }
        byte[] body = pages.get(path);
        // A length of -1 sends no body for the 404; an empty page gives a length of 0, which
        // HttpExchange treats as chunked, and closing the stream ends it with no bytes.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        // Also ends the 404 case, where no response stream was opened.
        exchange.close();
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline of 15 s from the first check.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs every task queued on the paused main looper, so results posted from
            // background threads reach the screen; the 20 ms sleep gives those threads time
            // between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
