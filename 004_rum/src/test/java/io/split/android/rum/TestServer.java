/*
 * Binds an HTTP server on the loopback address at a port the system picks and serves every path
 * from one handler; tests read its recorded lists, set status for later answers and poll with
 * await. The lists are copy-on-write, so the test thread can read them while the server thread
 * adds.
 */
package io.split.android.rum;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A local server for tests: answers GET with a fixed body and records each POST body with its
 * Authorization header.
 */
public class TestServer implements AutoCloseable {
    public final List<String> posts = new CopyOnWriteArrayList<>();
    public final List<String> authorizations = new CopyOnWriteArrayList<>();
    public volatile int status = 200;
    private final HttpServer mServer;

    public TestServer(String getBody) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            // A request with no Authorization header is recorded as the string "null", so the list
            // has one entry per request, GET included.
            authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            byte[] answer = new byte[0];
            if ("POST".equals(exchange.getRequestMethod())) {
                posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else {
                answer = getBody.getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 tells HttpServer that no body follows, as for every POST and for a
            // GET whose body is empty.
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        mServer.start();
    }

    public String url(String path) {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    /**
     * Waits up to 10 s for the condition; fails the test when it never holds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition every 20 ms; the condition is tested before the clock, so one that
        // holds on the last poll still passes.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
        }
    }
}
