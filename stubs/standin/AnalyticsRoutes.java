/*
 * Stand-in backend routes for the SDK (com.eltenix.analytics), not the real service. The SDK POSTs
 * JSON to <url>/<endpoint>?app=<app key> with its ids in Base64 headers (BackendDispatcher). Each
 * route answers from what the stand-in was configured with (config values, experiments, messaging
 * categories) and what it received (reports, per device):
 *   /config     the SDK config: the configured values under ConfigEntry's keys, plus serverTime
 *   /analytics  reports: kept with their id headers decoded (see reports()), or refused while told to
 *   /userdata   backend ids and user data of the device, computed from its earlier requests
 *   /abconfig   the configured experiments, under a version that changes when they change
 *   /offer      a group for each suitable experiment that the stand-in knows, after offerDelay ms
 *   /messaging  the configured messaging categories
 *   /receipt    the receipt check: a billing stand-in, so every receipt is not valid
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AnalyticsRoutes {

    /** One report as it arrived: the app key, the decoded id headers and the body. */
    public static final class Report {
        public final String app;
        public final Map<String, String> ids;
        public final JsonObject body;

        Report(String app, Map<String, String> ids, JsonObject body) {
            this.app = app;
            this.ids = ids;
            this.body = body;
        }

        /** Every event of every package of the report, in order. */
        public List<JsonObject> events() {
            List<JsonObject> events = new ArrayList<>();
            for (JsonElement report : body.getAsJsonArray("reports")) {
                for (JsonElement pack : report.getAsJsonObject().getAsJsonArray("packages")) {
                    JsonArray list = pack.getAsJsonObject().getAsJsonArray("events");
                    if (list != null) for (JsonElement event : list) events.add(event.getAsJsonObject());
                }
            }
            return events;
        }

        @Override
        public String toString() {
            return app + " " + ids + " " + body;
        }
    }

    private static final String[] ID_HEADERS = {"DeviceId", "PreviousDeviceId", "UserId", "PreviousUserId",
            "EltenixId", "CrossPlatformEltenixId", "EltenixIdTimestamp"};
    private static final Map<BackendStandIn, AnalyticsRoutes> ROUTES = Collections.synchronizedMap(new IdentityHashMap<>());

    private final Map<String, Object> config = new ConcurrentHashMap<>();
    private final List<JsonObject> experiments = new CopyOnWriteArrayList<>();
    private final List<JsonObject> categories = new CopyOnWriteArrayList<>();
    private final List<Report> reports = new CopyOnWriteArrayList<>();
    private final Map<String, Long> eltenixIds = new ConcurrentHashMap<>();
    private final Map<String, Long> firstSeen = new ConcurrentHashMap<>();
    private final Map<String, String> firstVersion = new ConcurrentHashMap<>();
    private final Map<String, Integer> userDataAsked = new ConcurrentHashMap<>();
    private volatile long experimentsVersion;
    private volatile int reportsToRefuse;
    private volatile long offerDelay;

    private AnalyticsRoutes() {
    }

    static void install(BackendStandIn standIn) {
        AnalyticsRoutes routes = new AnalyticsRoutes();
        ROUTES.put(standIn, routes);
        standIn.route("/config", routes::config);
        standIn.route("/analytics", routes::analytics);
        standIn.route("/userdata", routes::userData);
        standIn.route("/abconfig", routes::abConfig);
        standIn.route("/offer", routes::offer);
        standIn.route("/messaging", routes::messaging);
        standIn.route("/receipt", request -> {
            routes.ids(request);
            return new BackendStandIn.Answer(200, "{\"status\":\"ReceiptNotValid\"}");
        });
    }

    /** The SDK's routes of this stand-in, to configure them and to read what they kept. */
    public static AnalyticsRoutes of(BackendStandIn standIn) {
        return ROUTES.get(standIn);
    }

    /**
     * Sets an SDK config value that /config answers under a ConfigEntry key (times in ms): a number
     * or boolean, or JSON text for "exclude" and "userProperties".
     */
    public AnalyticsRoutes config(String key, Object value) {
        config.put(key, value);
        return this;
    }

    /** Adds an experiment, as /abconfig carries it: {id, isTesting, parameters, conditions, ...}. */
    public AnalyticsRoutes experiment(String json) {
        experiments.add(JsonParser.parseString(json).getAsJsonObject());
        experimentsVersion++;
        return this;
    }

    /** Adds a messaging category: {id, buttons: [{id, activationMode, text}]}. */
    public AnalyticsRoutes category(String json) {
        categories.add(JsonParser.parseString(json).getAsJsonObject());
        return this;
    }

    /** The next count reports are answered 503 and not kept, as by a backend that is down. */
    public AnalyticsRoutes refuseReports(int count) {
        reportsToRefuse = count;
        return this;
    }

    /** /offer answers only after this many ms, as by a slow backend. */
    public AnalyticsRoutes offerDelay(long ms) {
        offerDelay = ms;
        return this;
    }

    /** Every report received so far. */
    public List<Report> reports() {
        return new ArrayList<>(reports);
    }

    private BackendStandIn.Answer config(BackendStandIn.Received request) {
        String device = ids(request).get("DeviceId");
        JsonObject versions = JsonParser.parseString(request.text).getAsJsonObject();
        if (versions.has("appVersion")) firstVersion.putIfAbsent(device, versions.get("appVersion").getAsString());
        JsonObject answer = new JsonObject();
        for (Map.Entry<String, Object> value : config.entrySet()) {
            answer.add(value.getKey(), json(value.getValue()));
        }
        answer.addProperty("serverTime", System.currentTimeMillis());
        return new BackendStandIn.Answer(200, answer.toString());
    }

    private BackendStandIn.Answer analytics(BackendStandIn.Received request) {
        if (reportsToRefuse > 0) {
            reportsToRefuse--;
            return new BackendStandIn.Answer(503, "");
        }
        reports.add(new Report(app(request), ids(request), JsonParser.parseString(request.text).getAsJsonObject()));
        return new BackendStandIn.Answer(200, "");
    }

    /** Ids of the device (a number per device, kept) and the user data of what it sent so far. */
    private BackendStandIn.Answer userData(BackendStandIn.Received request) {
        Map<String, String> ids = ids(request);
        String device = ids.get("DeviceId");
        JsonObject answer = new JsonObject();
        answer.addProperty("eltenixId", eltenixIds.computeIfAbsent(device, d -> eltenixIds.size() + 1L));
        if (ids.get("UserId") != null) answer.addProperty("crossPlatformEltenixId", (long) ids.get("UserId").hashCode() & 0xffffffffL);
        answer.addProperty("eltenixIdTimestamp", firstSeen.get(device));
        answer.addProperty("created", firstSeen.get(device));
        answer.addProperty("isNewUser", userDataAsked.merge(device, 1, Integer::sum) == 1);
        if (firstVersion.containsKey(device)) answer.addProperty("firstVersion", firstVersion.get(device));
        long payments = 0, subscriptions = 0;
        double paymentsSum = 0, subscriptionsSum = 0;
        for (Report report : reports) {
            if (!device.equals(report.ids.get("DeviceId"))) continue;
            for (JsonObject event : report.events()) {
                String code = event.get("code").getAsString();
                if (code.equals("rp")) {
                    payments++;
                    paymentsSum += event.get("price").getAsDouble();
                } else if (code.equals("sbs")) {
                    subscriptions++;
                    subscriptionsSum += event.get("price").getAsDouble();
                }
            }
        }
        answer.addProperty("paymentsCount", payments);
        answer.addProperty("paymentsSum", paymentsSum);
        answer.addProperty("subscriptionPaymentsCount", subscriptions);
        answer.addProperty("subscriptionPaymentsSum", subscriptionsSum);
        return new BackendStandIn.Answer(200, answer.toString());
    }

    private BackendStandIn.Answer abConfig(BackendStandIn.Received request) {
        ids(request);
        JsonObject answer = new JsonObject();
        answer.addProperty("version", experimentsVersion);
        JsonArray list = new JsonArray();
        experiments.forEach(list::add);
        answer.add("experiments", list);
        if (config.containsKey("userProperties")) {
            answer.add("userProperties", json(config.get("userProperties")));
        }
        return new BackendStandIn.Answer(200, answer.toString());
    }

    /** For each asked experiment that it knows, one of its groups, picked by the device. */
    private BackendStandIn.Answer offer(BackendStandIn.Received request) throws InterruptedException {
        Thread.sleep(offerDelay);
        String device = ids(request).get("DeviceId");
        JsonArray answer = new JsonArray();
        for (JsonElement id : JsonParser.parseString(request.text).getAsJsonObject().getAsJsonArray("suitableExperiments")) {
            for (JsonObject experiment : experiments) {
                if (experiment.get("id").getAsLong() != id.getAsLong()) continue;
                List<String> groups = new ArrayList<>();
                for (JsonElement parameter : experiment.getAsJsonArray("parameters")) {
                    for (String group : parameter.getAsJsonObject().getAsJsonObject("values").keySet()) {
                        if (!groups.contains(group)) groups.add(group);
                    }
                }
                if (groups.isEmpty()) continue;
                JsonObject offer = new JsonObject();
                offer.addProperty("id", id.getAsLong());
                offer.addProperty("group", groups.get(Math.floorMod(device.hashCode(), groups.size())));
                answer.add(offer);
            }
        }
        return new BackendStandIn.Answer(200, answer.toString());
    }

    private BackendStandIn.Answer messaging(BackendStandIn.Received request) {
        ids(request);
        JsonArray list = new JsonArray();
        categories.forEach(list::add);
        JsonObject answer = new JsonObject();
        answer.add("categories", list);
        return new BackendStandIn.Answer(200, answer.toString());
    }

    /** The id headers, Base64-decoded as X-Id-Encoding says; the device is seen from now on. */
    private Map<String, String> ids(BackendStandIn.Received request) {
        boolean base64 = "base64".equals(request.header("X-Id-Encoding"));
        Map<String, String> ids = new LinkedHashMap<>();
        for (String name : ID_HEADERS) {
            String value = request.header(name);
            if (value != null) {
                ids.put(name, base64 ? new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8) : value);
            }
        }
        if (ids.containsKey("DeviceId")) firstSeen.putIfAbsent(ids.get("DeviceId"), System.currentTimeMillis());
        return ids;
    }

    private static JsonElement json(Object value) {
        return value instanceof String ? JsonParser.parseString((String) value) : new Gson().toJsonTree(value);
    }

    private static String app(BackendStandIn.Received request) {
        for (String pair : request.query.split("&")) {
            if (pair.startsWith("app=")) return URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
        }
        return null;
    }
}
