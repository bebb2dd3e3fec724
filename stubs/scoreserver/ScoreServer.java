package scoreserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's score server (a game's server is not rebuilt). It listens on this
 * machine, takes the form SubmitHighScoreMode posts (os, id, ver, name, mission, difficulty,
 * score, hash), keeps each score and answers "ok"; a form that lacks a field is answered with
 * "error: missing <field>". The game reaches it through the JVM's http.proxyHost and
 * http.proxyPort settings, so the game's URL stays as it is.
 *
 * Start: java stubs/scoreserver/ScoreServer.java [port]   (default 8765)
 */
public class ScoreServer {

    static final String[] FIELDS = { "os", "id", "ver", "name", "mission", "difficulty", "score", "hash" };

    private final HttpServer m_Server;
    private final List<Map<String, String>> m_Scores = new ArrayList<>();

    public ScoreServer(int port) throws IOException {
        m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_Server.createContext("/", this::handle);
        m_Server.start();
    }

    public int getPort() {
        return m_Server.getAddress().getPort();
    }

    public synchronized List<Map<String, String>> getScores() {
        return new ArrayList<>(m_Scores);
    }

    public void stop() {
        m_Server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            Map<String, String> form = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            reply = "ok";
            for (String field : FIELDS) {
                if (!form.containsKey(field)) {
                    reply = "error: missing " + field;
                    break;
                }
            }
            if (reply.equals("ok")) {
                synchronized (this) {
                    m_Scores.add(form);
                }
            }
            System.out.println("score server: " + form + " -> " + reply);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("score server: listening on 127.0.0.1:" + server.getPort());
    }
}
