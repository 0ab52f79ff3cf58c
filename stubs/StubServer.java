/*
 * Stand-in for the feature-definitions and events server, which cannot be had here. Not the real
 * server: a small loopback replacement for trying the client and the agent.
 *
 * Run: java stubs/StubServer.java <port> <api key> <definitions file>
 *
 *   GET  /definitions  the definitions file
 *   POST /events       takes a JSON array of events and prints each one
 *   GET  /received     every event taken so far, as a JSON array
 *
 * Each request must carry "Authorization: Bearer <api key>"; any other answer is 401.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class StubServer {
    private static final List<String> RECEIVED = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/StubServer.java <port> <api key> <definitions file>");
            System.exit(2);
        }
        String authorization = "Bearer " + args[1];
        Path definitions = Path.of(args[2]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                System.out.println(route + ": refused, wrong or missing API key");
                answer(exchange, 401, "");
            } else if (route.equals("GET /definitions")) {
                answer(exchange, 200, Files.readString(definitions));
            } else if (route.equals("POST /events")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (RECEIVED) {
                    for (String event : splitArray(body)) {
                        System.out.println("event: " + event);
                        RECEIVED.add(event);
                    }
                }
                answer(exchange, 200, "");
            } else if (route.equals("GET /received")) {
                synchronized (RECEIVED) {
                    answer(exchange, 200, "[" + String.join(",", RECEIVED) + "]");
                }
            } else {
                answer(exchange, 404, "");
            }
        });
        server.start();
        System.out.println("Stub server on http://" + server.getAddress().getHostString() + ":"
                + server.getAddress().getPort());
    }

    /**
     * The top-level elements of a JSON array, as text.
     */
    private static List<String> splitArray(String array) {
        List<String> elements = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (depth++ == 1) {
                    start = i;
                }
            } else if (c == '}' || c == ']') {
                if (--depth == 1) {
                    elements.add(array.substring(start, i + 1));
                }
            }
        }
        return elements;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
