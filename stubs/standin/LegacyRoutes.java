/*
 * Stand-in backend routes for the older SDK (com.eltenix.core), not the real service. It serves the
 * worker lookup (/web/?f=get_worker_server_url_v3) and the metric posts (/core/): each request is
 * signed (MD5 hex of the sorted query pairs k=v, the unzipped body and the app's secret key) and
 * its body is gzip. The stand-in is told each app's key, secret key and config (app); a request of
 * an unknown app or with a wrong signature is refused with 403. The lookup answers with this
 * server's own address as the worker and the app's config, whose version is derived from the
 * config: a client that already holds that version gets result 0 (keep yours). Accepted metric
 * posts are kept (accepted) with their decoded body. While down, both routes answer 503.
 * Run on its own, apps come from -Dlegacy.apps=appKey:secretKey,... with the default config.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class LegacyRoutes {
    private static final Map<BackendStandIn, LegacyRoutes> ROUTES = new ConcurrentHashMap<>();

    private final BackendStandIn standIn;
    private final Map<String, String> secretKeys = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> configs = new ConcurrentHashMap<>();
    private final List<BackendStandIn.Received> accepted = new CopyOnWriteArrayList<>();
    private volatile boolean down;

    private LegacyRoutes(BackendStandIn standIn) {
        this.standIn = standIn;
    }

    static void install(BackendStandIn standIn) {
        LegacyRoutes routes = new LegacyRoutes(standIn);
        ROUTES.put(standIn, routes);
        for (String app : System.getProperty("legacy.apps", "").split(",")) {
            String[] keys = app.split(":");
            if (keys.length == 2) routes.app(keys[0], keys[1], new LinkedHashMap<>());
        }
        standIn.route("/web/", routes::workerLookup);
        standIn.route("/core/", routes::metrics);
    }

    /** The older SDK's routes of this stand-in. */
    public static LegacyRoutes of(BackendStandIn standIn) {
        return ROUTES.get(standIn);
    }

    /**
     * Registers an app: its secret key, and the config keys the lookup answers with (timeForRequest,
     * countForRequest, eventParamsCount, sessionTimeout, aliveTimeout in seconds; exclude;
     * useCustomUDID). Keys not given take the SDK's own defaults (NetworkStorage).
     */
    public void app(String appKey, String secretKey, Map<String, Object> config) {
        Map<String, Object> full = new LinkedHashMap<>();
        full.put("timeForRequest", 120);
        full.put("countForRequest", 10);
        full.put("eventParamsCount", 20);
        full.put("sessionTimeout", 600);
        full.put("aliveTimeout", 300);
        full.putAll(config);
        secretKeys.put(appKey, secretKey);
        configs.put(appKey, full);
    }

    /** While down, every request is answered 503. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** Metric posts that passed the signature check, in arrival order; text is the unzipped body. */
    public List<BackendStandIn.Received> accepted() {
        return new ArrayList<>(accepted);
    }

    private BackendStandIn.Answer workerLookup(BackendStandIn.Received request) throws Exception {
        Map<String, String> query = query(request.query);
        BackendStandIn.Answer refused = check(request, query);
        if (refused != null) return refused;
        if (!"get_worker_server_url_v3".equals(query.get("f"))) return new BackendStandIn.Answer(404, "");

        Map<String, Object> config = configs.get(query.get("id"));
        String version = Integer.toHexString(new Gson().toJson(config).hashCode());
        JsonElement sent = JsonParser.parseString(request.text);
        JsonElement sentVersion = sent.isJsonObject() ? sent.getAsJsonObject().get("configVersion") : null;
        boolean current = sentVersion != null && version.equals(sentVersion.getAsString());

        Map<String, Object> answer = new LinkedHashMap<>(config);
        answer.put("result", current ? 0 : 1);
        answer.put("worker", standIn.url());
        answer.put("configVersion", version);
        answer.put("serverTime", System.currentTimeMillis() / 1000);
        return new BackendStandIn.Answer(200, new Gson().toJson(answer));
    }

    private BackendStandIn.Answer metrics(BackendStandIn.Received request) throws Exception {
        BackendStandIn.Answer refused = check(request, query(request.query));
        if (refused != null) return refused;
        accepted.add(request);
        return new BackendStandIn.Answer(200, "");
    }

    /** Unzips the body into request.text, then checks app and signature: null when accepted. */
    private BackendStandIn.Answer check(BackendStandIn.Received request, Map<String, String> query) throws Exception {
        if (down) return new BackendStandIn.Answer(503, "");
        if (request.body.length > 0) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(request.body))) {
                request.text = new String(BackendStandIn.readAll(in), StandardCharsets.UTF_8);
            }
        }
        String secretKey = secretKeys.get(String.valueOf(query.get("id")));
        String signature = query.remove("s");
        if (secretKey == null || signature == null) return new BackendStandIn.Answer(403, "unknown app or unsigned");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            signed.append(entry.getKey()).append('=').append(entry.getValue());
        }
        signed.append(request.text).append(secretKey);
        if (!signature.equals(md5Hex(signed.toString()))) return new BackendStandIn.Answer(403, "bad signature");
        return null;
    }

    private static TreeMap<String, String> query(String rawQuery) throws Exception {
        TreeMap<String, String> query = new TreeMap<>();
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
