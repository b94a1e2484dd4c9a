package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for a geolocation API (an outside service, not reachable here): on the JDK's com.sun.net.httpserver,
 * GET /json/{ip} or /json?ip={ip} answers country, countryCode and isp of the IP from its own small table,
 * and a failure without those keys for an IP outside it. Port: first argument, default 8090.
 */
public class GeoLocationServer {

    private static final String[][] IP_RANGES = {
        {"8.8.8.0", "8.8.8.255", "United States", "US", "Google LLC"},
        {"1.1.1.0", "1.1.1.255", "Australia", "AU", "Cloudflare, Inc."},
        {"193.0.0.0", "193.0.7.255", "Netherlands", "NL", "RIPE Network Coordination Centre"},
    };

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/json", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String ip = path.substring(path.lastIndexOf('/') + 1);
            String query = exchange.getRequestURI().getQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                if (pair.startsWith("ip=")) {
                    ip = pair.substring(3);
                }
            }
            byte[] bytes = lookup(ip).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Geolocation API stand-in listening on http port " + server.getAddress().getPort());
        return server;
    }

    private static JSONObject lookup(String ip) {
        long value = toLong(ip);
        for (String[] range : IP_RANGES) {
            if (value >= toLong(range[0]) && value <= toLong(range[1])) {
                return new JSONObject().put("status", "success").put("query", ip)
                        .put("country", range[2]).put("countryCode", range[3]).put("isp", range[4]);
            }
        }
        return new JSONObject().put("status", "fail").put("query", ip).put("message", "IP not in table");
    }

    private static long toLong(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        try {
            for (String part : parts) {
                value = value * 256 + Integer.parseInt(part);
            }
        } catch (NumberFormatException ex) {
            return -1;
        }
        return value;
    }
}
