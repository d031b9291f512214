/*
 * Stand-in for the evtavio audio-ad API (/api/v2/...) for the local server. Every API call needs an
 * x-api-key header (else 401). POST sessions opens a session and gives its id and how the SDK is to
 * cache ads; GET geos estimates the fill and pay for the app's bundle; POST adRequests answers 201
 * with an ad made for the request: its length from the asked max_duration, its pay from the
 * placement, an audio clip and, when a banner size is asked, a banner image of that size. A request
 * without a known placement gets 400, one of an unknown session 404, a muted device 204, and more
 * than FREQUENCY_CAP ads in a session 429. The events of an ad are recorded; its click-through
 * gives a redirect token that opens the advertiser's page once. The clip is a WAV tone as long as
 * the ad, the banner a PNG of one colour.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvtavioHandler implements HttpHandler {
    /** The most ads that one session gets. */
    static final int FREQUENCY_CAP = 20;
    /** Ads are at most this long, in seconds. */
    static final int MAX_AD_SECONDS = 10;
    static final int SAMPLE_RATE = 8000;

    /** Session id to the number of ads it got. */
    public static final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** Ad id to the ad as answered, with its "events" and click-through "token" added. */
    public static final Map<String, JSONObject> ads = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = LocalServer.read(exchange);
        try {
            route(exchange, body);
        } catch (Exception e) {
            LocalServer.reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange exchange, String body) throws Exception {
        String[] path = exchange.getRequestURI().getPath().substring("/api/v2/".length()).split("/");
        if (path.length == 3 && (path[2].equals("audio.wav") || path[2].equals("banner.png"))) {
            JSONObject ad = ads.get(path[1]);
            if (ad == null) reply(exchange, 404, null);
            else if (path[2].equals("audio.wav")) LocalServer.reply(exchange, 200, "audio/wav", wav(ad.getDouble("duration")));
            else LocalServer.reply(exchange, 200, "image/png", png(ad.getJSONObject("banner_size")));
            return;
        }
        if (path.length == 3 && path[2].equals("clickthrough")) {
            clickthrough(exchange, path[1]);
            return;
        }
        String apiKey = exchange.getRequestHeaders().getFirst("x-api-key");
        if (apiKey == null || apiKey.isEmpty()) {
            reply(exchange, 401, new JSONObject().put("message", "missing api key"));
        } else if (path[0].equals("sessions")) {
            session(exchange, new JSONObject(body));
        } else if (path[0].equals("geos")) {
            geos(exchange);
        } else if (path[0].equals("adRequests")) {
            adRequest(exchange, new JSONObject(body));
        } else if (path.length == 3 && path[0].equals("ads") && path[2].equals("events")) {
            JSONObject ad = ads.get(path[1]);
            if (ad != null) ad.getJSONArray("events").put(new JSONObject(body).getString("type"));
            reply(exchange, ad == null ? 404 : 204, null);
        } else if (path.length == 4 && path[0].equals("ads") && path[3].equals("redirect-token")) {
            JSONObject ad = ads.get(path[1]);
            if (ad != null) ad.put("token", UUID.randomUUID().toString());
            reply(exchange, ad == null ? 404 : 200, ad == null ? null : new JSONObject().put("token", ad.getString("token")));
        } else {
            reply(exchange, 404, null);
        }
    }

    private void session(HttpExchange exchange, JSONObject request) throws Exception {
        if (request.getJSONObject("app").optString("bundle_id").isEmpty()) {
            reply(exchange, 400, new JSONObject().put("message", "no bundle id"));
            return;
        }
        String id = UUID.randomUUID().toString();
        sessions.put(id, 0);
        reply(exchange, 201, new JSONObject().put("id", id)
                .put("cached_ad_units", new JSONArray().put("skippable_320x50"))
                .put("ad_cache_max_impressions", FREQUENCY_CAP).put("max_ad_cache_attempts", 3).put("ad_cache_interval", 10));
    }

    private void geos(HttpExchange exchange) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        if (query == null || !query.startsWith("bundle_id=") || query.length() == "bundle_id=".length()) {
            reply(exchange, 400, new JSONObject().put("message", "no bundle id"));
            return;
        }
        reply(exchange, 200, new JSONObject().put("fill", true).put("geo", "US").put("estimation", estimation("skippable")));
    }

    private void adRequest(HttpExchange exchange, JSONObject request) throws Exception {
        JSONObject ad = request.getJSONObject("ad");
        String placement = ad.optString("placement");
        String session = request.getJSONObject("session").optString("id");
        if (!placement.equals("skippable") && !placement.equals("rewarded")) {
            reply(exchange, 400, new JSONObject().put("message", "unknown placement"));
        } else if (!sessions.containsKey(session)) {
            reply(exchange, 404, new JSONObject().put("message", "unknown session"));
        } else if (request.getJSONObject("device").optDouble("volume", 1) <= 0) {
            reply(exchange, 204, null);
        } else if (sessions.merge(session, 1, Integer::sum) > FREQUENCY_CAP) {
            reply(exchange, 429, new JSONObject().put("message", "frequency cap reached"));
        } else {
            String id = UUID.randomUUID().toString();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/api/v2/ads/" + id;
            JSONObject banner = ad.optJSONObject("banner");
            JSONObject answer = new JSONObject().put("id", id)
                    .put("expiry", Instant.now().plusSeconds(3600).toString())
                    .put("duration", Math.min(ad.optInt("max_duration", MAX_AD_SECONDS), MAX_AD_SECONDS))
                    .put("audio_clip", base + "/audio.wav")
                    .put("estimation", estimation(placement))
                    .put("banner_image", banner == null ? JSONObject.NULL : base + "/banner.png");
            ads.put(id, new JSONObject(answer.toString()).put("banner_size", banner == null ? new JSONObject() : banner)
                    .put("session", session).put("events", new JSONArray()));
            reply(exchange, 201, new JSONObject().put("ad", answer));
        }
    }

    /** A rewarded ad pays twice what a skippable one does. */
    private static JSONObject estimation(String placement) throws Exception {
        double cpm = placement.equals("rewarded") ? 4.0 : 2.0;
        return new JSONObject().put("cpm", cpm).put("revenue", cpm / 1000).put("currency", "USD");
    }

    private void clickthrough(HttpExchange exchange, String id) throws Exception {
        JSONObject ad = ads.get(id);
        String query = exchange.getRequestURI().getQuery();
        if (ad == null || !ad.has("token") || !("redirect_token=" + ad.getString("token")).equals(query)) {
            LocalServer.reply(exchange, 403, "text/plain", "invalid redirect token".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ad.remove("token");
        LocalServer.reply(exchange, 200, "text/html", ("<html><body>Advertiser of ad " + id + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** A 440 Hz tone, 16-bit mono PCM, as long as the ad. */
    private static byte[] wav(double seconds) {
        int samples = (int) (seconds * SAMPLE_RATE);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        return wav.array();
    }

    /** A banner of the asked size in the ad colour. */
    private static byte[] png(JSONObject size) throws Exception {
        return ImageHandler.png(size.optInt("width", 320), size.optInt("height", 50), 0xFFB300);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject answer) throws Exception {
        LocalServer.reply(exchange, status, "application/json", answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
