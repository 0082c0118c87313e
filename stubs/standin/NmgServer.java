package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Nmg portal and metrics servers, which are not part of this project: a loopback
 * HTTP server on a free port. POST /portal answers the portal's line protocol with a response
 * that carries the core id the request sent (or a new one), the service switches, the metrics
 * URL and a timestamp. POST /metrics takes the gzip-compressed events upload and keeps its
 * decoded parameters.
 */
public final class NmgServer implements AutoCloseable {
    private final HttpServer server;

    /** The form parameters of each portal request, in order. */
    public final List<Map<String, String>> portalRequests = Collections.synchronizedList(new ArrayList<>());
    /** The form parameters of each metrics upload (its events decoded), in order. */
    public final List<Map<String, String>> metricsUploads = Collections.synchronizedList(new ArrayList<>());
    /** The switches the portal hands out. */
    public final Map<String, String> switches = Collections.synchronizedMap(new LinkedHashMap<>());

    public NmgServer() throws IOException {
        switches.put("NMGMetricsBackgroundTimeout", "5");
        switches.put("NMGMetricsNumStorageFiles", "8");
        switches.put("NMGMetricsStorageFileSize", "4096");
        switches.put("NMGMetricsMaxMemoryUsage", "8192");
        switches.put("NMGMetricsInitialStorageFileSize", "1024");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/portal", this::portal);
        server.createContext("/metrics", this::metrics);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public String portalUrl() {
        return url("/portal");
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void portal(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        portalRequests.add(form);
        String coreId = form.getOrDefault("nmCoreId", "");
        if (coreId.isEmpty()) {
            coreId = UUID.randomUUID().toString();
        }
        StringBuilder json = new StringBuilder("{\"responseCode\":0,\"nmCoreId\":\"").append(coreId)
                .append("\",\"lastUpdate\":\"").append(System.currentTimeMillis() / 1000)
                .append("\",\"updateFrequency\":3600,\"urls\":{\"metrics\":\"").append(url("/metrics"))
                .append("\"},\"switches\":{");
        synchronized (switches) {
            String separator = "";
            for (Map.Entry<String, String> entry : switches.entrySet()) {
                json.append(separator).append('"').append(entry.getKey()).append("\":\"").append(entry.getValue()).append('"');
                separator = ",";
            }
        }
        reply(exchange, json.append("}}").toString());
    }

    private void metrics(HttpExchange exchange) throws IOException {
        byte[] data = exchange.getRequestBody().readAllBytes();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
        }
        String text = new String(data, StandardCharsets.US_ASCII).replace("\0", "");
        metricsUploads.add(form(text));
        reply(exchange, "{\"responseCode\":21,\"dataReceived\":true}");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the stand-in until the process is stopped, printing the portal URL to give the game. */
    public static void main(String[] args) throws IOException {
        System.out.println("Nmg portal stand-in: " + new NmgServer().portalUrl());
    }
}
