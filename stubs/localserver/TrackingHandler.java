/*
 * Stand-in tracking and login server for the local server: each POST of a form field "data" =
 * {"c":..,"a":..,"d":{...}} is recorded and acknowledged as {"s":true,"c":..,"a":..,"d":{}}. A timed
 * handler (the login server) also answers "ts":"<server time in seconds>", the time read from this
 * machine's clock (what the "ping" action is for).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class TrackingHandler implements HttpHandler {
    private final boolean timed;

    public TrackingHandler(boolean timed) {
        this.timed = timed;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(LocalServer.form(LocalServer.read(exchange)).get("data"));
            JSONObject answer = new JSONObject().put("s", true).put("c", request.getString("c"))
                    .put("a", request.getString("a")).put("d", new JSONObject());
            if (timed) {
                answer.put("ts", "" + System.currentTimeMillis() / 1000);
            }
            LocalServer.reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LocalServer.reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }
}
