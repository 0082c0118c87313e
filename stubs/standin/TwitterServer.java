package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the Twitter REST service, which is not part of this project: a loopback HTTP
 * server on a free port that answers the calls twitter4j makes for sending a tweet, following an
 * account and asking whether it is followed. Requests without an OAuth access token get 401.
 * Point twitter4j at it with the system property twitter4j.restBaseURL = {@link #restBaseUrl()}.
 */
public final class TwitterServer implements AutoCloseable {
    private static final String USER = "{\"id\":1,\"id_str\":\"1\",\"screen_name\":\"player\",\"name\":\"Player\"}";

    private final HttpServer server;
    /** The text of each tweet posted, in order. */
    public final List<String> tweets = Collections.synchronizedList(new ArrayList<>());
    /** The screen names followed. */
    public final Set<String> following = Collections.synchronizedSet(new HashSet<>());

    public TwitterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/1.1/", this::handle);
        server.start();
    }

    public String restBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/1.1/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // twitter4j sends its parameters in the query, form posts in the body, and a tweet with a
        // picture as multipart/form-data.
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String parameters = exchange.getRequestURI().getRawQuery() + "&" + new String(body, StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.contains("oauth_token=")) {
            reply(exchange, 401, "{\"errors\":[{\"message\":\"Could not authenticate you\",\"code\":32}]}");
        } else if (path.endsWith("/account/verify_credentials.json")) {
            reply(exchange, 200, USER);
        } else if (path.endsWith("/account/settings.json")) {
            reply(exchange, 200, "{\"screen_name\":\"player\",\"geo_enabled\":false,\"language\":\"en\","
                    + "\"always_use_https\":true,\"discoverable_by_email\":false,\"trend_location\":[],"
                    + "\"sleep_time\":{\"enabled\":false,\"start_time\":null,\"end_time\":null},"
                    + "\"time_zone\":{\"name\":\"UTC\",\"utc_offset\":0,\"tzinfo_name\":\"UTC\"}}");
        } else if (path.endsWith("/friendships/show.json")) {
            String target = parameter(parameters, "target_screen_name");
            boolean follows = following.contains(target);
            reply(exchange, 200, "{\"relationship\":{\"source\":{\"id\":1,\"screen_name\":\"player\",\"following\":"
                    + follows + ",\"followed_by\":false},\"target\":{\"id\":2,\"screen_name\":\"" + target
                    + "\",\"following\":false,\"followed_by\":" + follows + "}}}");
        } else if (path.endsWith("/friendships/create.json")) {
            String name = parameter(parameters, "screen_name");
            following.add(name);
            reply(exchange, 200, "{\"id\":2,\"id_str\":\"2\",\"screen_name\":\"" + name + "\",\"name\":\"" + name + "\"}");
        } else if (path.endsWith("/statuses/update.json") || path.endsWith("/statuses/update_with_media.json")) {
            String status = type != null && type.startsWith("multipart/form-data")
                    ? part(body, type, "status") : parameter(parameters, "status");
            tweets.add(status);
            reply(exchange, 200, "{\"id\":" + tweets.size() + ",\"text\":" + JSONObject.quote(status) + ",\"user\":" + USER + "}");
        } else {
            reply(exchange, 404, "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}");
        }
    }

    /** The text of a multipart/form-data part, decoded; null when absent. Other parts are skipped. */
    private static String part(byte[] body, String type, String name) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0 && part.substring(0, start).contains("name=\"" + name + "\"")) {
                // The part ends with the line break before the next boundary.
                String value = part.substring(start + 4, part.length() - 2);
                return new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** A form or query parameter, decoded; null when absent. */
    private static String parameter(String text, String name) {
        if (text != null) {
            for (String pair : text.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
