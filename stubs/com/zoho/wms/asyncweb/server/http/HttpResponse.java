package com.zoho.wms.asyncweb.server.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the web server's response (the real one is the maker's, served by no registry):
 * what is written goes out with status 200 at close().
 */
public class HttpResponse {

    private final HttpExchange exchange;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    private boolean closed = false;

    public HttpResponse(HttpExchange exchange) {
        this.exchange = exchange;
    }

    public void write(String data) {
        content.writeBytes(data.getBytes(StandardCharsets.UTF_8));
    }

    public void setContentType(String contentType) {
        exchange.getResponseHeaders().set("Content-Type", contentType);
    }

    public void addHeader(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
    }

    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        byte[] bytes = content.toByteArray();
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
