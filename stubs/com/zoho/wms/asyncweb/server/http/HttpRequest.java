package com.zoho.wms.asyncweb.server.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the web server's request (the real one is the maker's, served by no registry),
 * over a request of the JDK's com.sun.net.httpserver.
 */
public class HttpRequest {

    private final HttpExchange exchange;
    private final byte[] body;
    private final Map<String, String> parameters = new HashMap<>();

    public HttpRequest(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        byte[] read = exchange.getRequestBody().readAllBytes();
        this.body = read.length == 0 ? null : read;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                parameters.putIfAbsent(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
            }
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /** The body, or null when the request has none. */
    public byte[] getBody() {
        return body;
    }

    public String getBodyAsString() {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /** The path without its leading "/" and without the query, such as rum/data. */
    public String getRequestURL() {
        return exchange.getRequestURI().getPath().substring(1);
    }

    public String getHeader(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String getRemoteAddr() {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    /** The Host header without its port. */
    public String getHost() {
        String host = getHeader("Host");
        return host == null ? exchange.getLocalAddress().getHostString() : host.replaceFirst(":\\d+$", "");
    }
}
