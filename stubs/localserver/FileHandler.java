/*
 * Stand-in file host for the local server: a GET is answered with the file of that path in
 * LocalServer.files (downloads, the ad-intelligence file), or 404 when there is none (with a body:
 * Volley fails on an error reply that has none).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        LocalServer.read(exchange);
        Path file = LocalServer.files.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (file.startsWith(LocalServer.files) && Files.isRegularFile(file)) {
            LocalServer.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        } else {
            LocalServer.reply(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        }
    }
}
