/*
 * Stand-in for the analytics backend (not the real service): a small HTTP server on 127.0.0.1 that the
 * tests and the example start in-process, and that can run on its own (main). It keeps every request
 * it received so that a run can print or assert it; the routes of each SDK (LegacyRoutes for the older
 * SDK, AnalyticsRoutes for the SDK) answer from what they were given and what they received.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BackendStandIn {

    /** One request as it arrived; {@code text} is the body as the route decoded it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final byte[] body;
        public volatile String text;

        Received(String method, String path, String query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            this.headers = headers;
            this.body = body;
            this.text = new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + " " + text;
        }
    }

    /** A route's answer: status and body. */
    public static final class Answer {
        public final int status;
        public final String body;

        public Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public interface Route {
        Answer handle(Received request) throws Exception;
    }

    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    public BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        LegacyRoutes.install(this);
        AnalyticsRoutes.install(this);
        server.start();
    }

    /** Base URL of this server, e.g. http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves {@code route} under the path prefix; every request is kept before it is answered. */
    public void route(String prefix, Route route) {
        server.createContext(prefix, exchange -> answer(exchange, route));
    }

    private void answer(HttpExchange exchange, Route route) throws IOException {
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
        Received request = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), headers, readAll(exchange.getRequestBody()));
        received.add(request);
        Answer answer;
        try {
            answer = route.handle(request);
        } catch (Exception e) {
            answer = new Answer(500, String.valueOf(e.getMessage()));
        }
        byte[] out = answer.body.getBytes(StandardCharsets.UTF_8);
        // No kept-alive connections: a client never writes to one that the server has just closed.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(answer.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Every request received so far whose path starts with the prefix. */
    public List<Received> received(String pathPrefix) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) if (r.path.startsWith(pathPrefix)) list.add(r);
        return list;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs on its own: java standin.BackendStandIn [port]; prints each request as it arrives. */
    public static void main(String[] args) throws Exception {
        BackendStandIn standIn = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + standIn.url());
        int seen = 0;
        while (true) {
            Thread.sleep(500);
            for (; seen < standIn.received.size(); seen++) System.out.println(standIn.received.get(seen));
        }
    }
}
