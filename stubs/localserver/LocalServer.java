/*
 * Stand-in for the game's servers, which are not rebuilt: ONE local HTTP server (the JDK's
 * com.sun.net.httpserver) on a free loopback port. start() points the system property
 * "crossy.server", which each base URL of the code reads, at it; the start command and tests call it
 * before the app starts. Each path prefix has its own handler, a class in this folder registered with
 * one line in start(). Every request is recorded, in order, in requests.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalServer {
    /** Every request the server got, oldest first: method, path and decoded body. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The folder that FileHandler serves files from. */
    public static Path files;
    private static HttpServer server;

    /** Starts the server once and returns its base URL, e.g. "http://127.0.0.1:41235". */
    public static synchronized String start() throws IOException {
        if (server == null) {
            files = Files.createTempDirectory("crossy-server");
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new FileHandler());
            server.createContext("/tracking/rest", new TrackingHandler(false));
            server.createContext("/rest", new TrackingHandler(false));
            server.createContext("/login/rest", new TrackingHandler(true));
            server.createContext("/images/", new ImageHandler());
            server.createContext("/ps_core_web/ab_ad_units/", new AbAdUnitsHandler());
            server.createContext("/api/v2/", new EvtavioHandler());
            server.start();
            System.setProperty("crossy.server", url());
        }
        return url();
    }

    public static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Reads the request's body and records the request. */
    public static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String text = URLDecoder.decode(body.toString(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (text.isEmpty() ? "" : " " + text));
        return body.toString(StandardCharsets.UTF_8);
    }

    /** The fields of a form-encoded body. */
    public static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
