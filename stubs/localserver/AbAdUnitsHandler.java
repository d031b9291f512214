/*
 * Stand-in for the A/B ad-unit config of multi-mediation: GET /ps_core_web/ab_ad_units/{gid}/{buildNo}.json answers
 * the ad units of that game and build: for AdMob (AM) and MAX (MX), banner, interstitial and rewarded units 0-3, each
 * {"defaultAdUnit": id, "ceilAdUnits": {ceil CPM: id}}; AdMob banners get one unit per ceil level, and AdMob has a
 * preloaded interstitial, AMITPRE0. Ids are made from the game, the build and the unit's name.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AbAdUnitsHandler implements HttpHandler {
    private static final Pattern PATH = Pattern.compile("/ps_core_web/ab_ad_units/(\\d+)/([\\w.-]+)\\.json");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        LocalServer.read(exchange);
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            LocalServer.reply(exchange, 404, "text/plain", "no such config".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            String gid = m.group(1), build = m.group(2);
            JSONObject units = new JSONObject();
            for (String source : new String[] {"AM", "MX"}) {
                for (String type : new String[] {"BN", "IT", "RV"}) {
                    for (int i = 0; i < 4; i++) {
                        String name = source + type + i;
                        String id = source.equals("AM") ? "ca-app-pub-" + gid + "/" + build + name
                                : String.format("%016x", (long) (gid + "/" + build + "/" + name).hashCode() & 0xffffffffL);
                        JSONObject ceils = new JSONObject();
                        if (source.equals("AM") && type.equals("BN")) {
                            for (String ceil : new String[] {"1.0", "2.0", "5.0"}) ceils.put(ceil, id + "-ceil" + ceil);
                        }
                        units.put(name, new JSONObject().put("defaultAdUnit", id).put("ceilAdUnits", ceils));
                    }
                }
            }
            units.put("AMITPRE0", new JSONObject().put("defaultAdUnit", "ca-app-pub-" + gid + "/" + build + "AMITPRE0")
                    .put("ceilAdUnits", new JSONObject()));
            LocalServer.reply(exchange, 200, "application/json", units.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LocalServer.reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }
}
