package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Visited API server, on the JDK's own HTTP server, keeping its accounts in
 * memory. POST /login {"email"} answers {"userId", "selection"}: 1 (LIVED, onboarding) for a new
 * account, 0 (CLEAR) for a known one, and refuses an empty or malformed email. GET /casl answers
 * {"required": true} until the account named by the X-User header has posted its consent to
 * POST /casl {"terms", "optIn"}.
 * Runs by itself: java -cp target/classes apiserver.ApiServer [port]
 */
public final class ApiServer {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, Boolean> consents = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        ApiServer api = new ApiServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/login", api::login);
        server.createContext("/casl", api::casl);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        start(port);
        System.out.println("API server stand-in on http://localhost:" + port + "/");
    }

    private void login(HttpExchange exchange) throws IOException {
        String email = field(body(exchange), "email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            answer(exchange, 400, "{\"error\": \"Please enter a valid email address.\"}");
            return;
        }
        String userId = accounts.get(email);
        int selection = 0;
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            accounts.put(email, userId);
            selection = 1;
        }
        answer(exchange, 200, "{\"userId\": \"" + userId + "\", \"selection\": " + selection + "}");
    }

    private void casl(HttpExchange exchange) throws IOException {
        String userId = exchange.getRequestHeaders().getFirst("X-User");
        if (userId == null || !accounts.containsValue(userId)) {
            answer(exchange, 401, "{\"error\": \"Please sign in.\"}");
        } else if ("POST".equals(exchange.getRequestMethod())) {
            String body = body(exchange);
            consents.put(userId, "YES".equals(field(body, "terms")) && "YES".equals(field(body, "optIn")));
            answer(exchange, 200, "{\"saved\": true}");
        } else {
            answer(exchange, 200, "{\"required\": " + !consents.getOrDefault(userId, false) + "}");
        }
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
