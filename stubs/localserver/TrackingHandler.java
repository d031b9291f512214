/*
 * Stand-in tracking server for the local server: each POST of a form field "data" =
 * {"c":"track","a":"sync","d":{...}} is recorded and acknowledged as {"s":true,"c":..,"a":..,"d":{}}.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class TrackingHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(LocalServer.form(LocalServer.read(exchange)).get("data"));
            JSONObject answer = new JSONObject().put("s", true).put("c", request.getString("c"))
                    .put("a", request.getString("a")).put("d", new JSONObject());
            LocalServer.reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LocalServer.reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }
}
