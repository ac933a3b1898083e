/*
 * Stand-in for the app's server (the "hub"): one request to the HubServer stand-in and its reply.
 */
package com.pelnenix.stubs.hub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** A request as a route's handler sees it (path after the route's prefix, query, headers, body) and its reply. */
public final class HubExchange {

    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private final HttpExchange exchange;
    private final String rest;
    private byte[] body;

    HubExchange(HttpExchange exchange, String rest) {
        this.exchange = exchange;
        this.rest = rest;
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    /** The decoded path after the route's prefix, without a leading "/". */
    public String rest() {
        return rest.startsWith("/") ? rest.substring(1) : rest;
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A query parameter, decoded, or null. */
    public String query(String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The base URL the client used to reach the hub ("http://" + its Host header). */
    public String baseUrl() {
        return "http://" + header("Host");
    }

    public byte[] body() throws IOException {
        if (body == null) {
            body = exchange.getRequestBody().readAllBytes();
        }
        return body;
    }

    /** The body as a JSON object ({} when empty). */
    public JSONObject json() throws IOException, JSONException {
        String text = new String(body(), StandardCharsets.UTF_8).trim();
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    /** The parts of a multipart/form-data body: file parts as byte[], the others as String. */
    public Map<String, Object> multipart() throws IOException {
        String type = header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            throw new IllegalArgumentException("not multipart/form-data");
        }
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].replace("\"", "");
        Map<String, Object> parts = new LinkedHashMap<>();
        String text = new String(body(), StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) {
                continue;
            }
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            boolean file = part.substring(0, split).contains("filename=");
            parts.put(name.group(1), file ? bytes : new String(bytes, StandardCharsets.UTF_8));
        }
        return parts;
    }

    public void setHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    public void send(int status, JSONObject json) throws IOException {
        send(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    public void error(int status, String message) throws IOException {
        send(status, new JSONObject(Map.of("error", message)));
    }

    public void send(int status, byte[] data, String contentType) throws IOException {
        setHeader("Content-Type", contentType);
        boolean noBody = "HEAD".equals(method()) || data.length == 0;
        exchange.sendResponseHeaders(status, noBody ? -1 : data.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }
}
