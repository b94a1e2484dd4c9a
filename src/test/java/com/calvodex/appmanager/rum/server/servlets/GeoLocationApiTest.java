/*
 * Starts a GeoLocationServer, a bare ServerSocket and one agent, after writing
 * GeolocationAPIResources.xml with three resources. Resource 1 puts the address in the URL path,
 * resource 2 uses a fixed URL with method param, and resource 3 points at the bare socket. Each
 * test picks its resource through useGeoApiType before posting beacons, so the tests do not depend
 * on their order. The bare socket lets a test answer a lookup by hand and see whether the agent
 * closes the connection.
 */
package com.calvodex.appmanager.rum.server.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.appmanager.rum.TestHome;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GeoLocationServer;

/**
 * Page beacons located through the geolocation API stand-in, as geo.api.type picks a resource.
 */
class GeoLocationApiTest {

    private static String agent;
    /**
     * Nothing answers on it by itself; only the keep-alive test accepts on it.
     */
    private static ServerSocket keepAliveApi;

    @BeforeAll
    static void start() throws Exception {
        String api = "http://localhost:" + GeoLocationServer.start(0).getAddress().getPort();
        keepAliveApi = new ServerSocket(0);
        // Shared tail of every resource element, which closes the element with />.
        String keys = " responseType=\"JSON\" countryKey=\"country\" countryCodeKey=\"countryCode\" ispKey=\"isp\" ipKey=\"ip\"/>";
        Files.writeString(new File(TestHome.HOME, "conf/GeolocationAPIResources.xml").toPath(), "<GeolocationAPIResources>"
                + "<GEO-API-DETAILS resource=\"1\" url=\"" + api + "/json/{query}\" method=\"uri\"" + keys
                + "<GEO-API-DETAILS resource=\"2\" url=\"" + api + "/json?fields=all\" method=\"param\"" + keys
                + "<GEO-API-DETAILS resource=\"3\" url=\"http://localhost:" + keepAliveApi.getLocalPort() + "/json/{query}\" method=\"uri\"" + keys
                + "</GeolocationAPIResources>");
        agent = TestHome.startAgent("geo.api.type", "1");
    }

    /**
     * Writes the type, reloads the properties and then refreshes the API in the cache, in that
     * order, so the refresh sees the new type.
     */
    private static void useGeoApiType(int type) throws Exception {
        TestHome.setConf(TestHome.HOME, "AppServer.properties", "geo.api.type", type);
        Constants.initAppServerProps();
        Constants.updateGeoLocationAPIInCache();
    }

    private static void assertLocation(String country, String countryCode, String isp, String ip) throws Exception {
        // The app key is built from the address, so each address has its own array and the last
        // entry read back is this beacon; the address is also sent as X-FORWARDED-FOR.
        JsonObject session = TestHome.postPageBeacon(agent, "key" + ip, ip);
        assertEquals(country, session.get("country").getAsString());
        assertEquals(countryCode, session.get("countryCode").getAsString());
        assertEquals(isp, session.get("isp").getAsString());
    }

    @Test
    void apiWithTheIpInItsPath() throws Exception {
        useGeoApiType(1);
        assertLocation("United States", "US", "Google LLC", "8.8.8.8");
        // An address the server does not know gives empty strings for all three fields.
        assertLocation("", "", "", "203.0.113.9");
    }

    @Test
    void apiWithTheIpAsAParameter() throws Exception {
        useGeoApiType(2);
        assertLocation("Australia", "AU", "Cloudflare, Inc.", "1.1.1.1");
    }

    @Test
    void eachLookupClosesItsConnectionToAnApiThatKeepsItAlive() throws Exception {
        useGeoApiType(3);
        // Posted on another thread because the agent's lookup waits on keepAliveApi, which only
        // this thread answers.
        CompletableFuture<JsonObject> session = CompletableFuture.supplyAsync(() -> {
            try {
                return TestHome.postPageBeacon(agent, "keepalive", "8.8.8.8");
            } catch (Exception ex) {
                throw new CompletionException(ex);
            }
        });
        try (Socket lookup = keepAliveApi.accept()) {
            // Reads fail after 10 s instead of blocking the test forever.
            lookup.setSoTimeout(10000);
            BufferedReader request = new BufferedReader(new InputStreamReader(lookup.getInputStream(), StandardCharsets.US_ASCII));
            // Skips the request line and the headers, up to the blank line that ends them.
            while (!request.readLine().isEmpty()) {
            }
            String answer = "{\"country\":\"United States\",\"countryCode\":\"US\",\"isp\":\"Google LLC\"}";
            // The answer has a Content-Length and no Connection: close, so the connection stays
            // open unless the agent closes it; US-ASCII makes the length in characters equal to
            // the length in bytes.
            lookup.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + answer.length() + "\r\n\r\n" + answer).getBytes(StandardCharsets.US_ASCII));
            assertEquals("US", session.get(10, TimeUnit.SECONDS).get("countryCode").getAsString());
            // -1 means the agent closed its side after reading the answer.
            assertEquals(-1, request.read());
        }
    }

    @Test
    void noMatchingResourceFallsBackToTheStaticTables() throws Exception {
        useGeoApiType(7);
        // Type 7 has no resource, so it reads back as 0 and the location comes from the static
        // tables, without an isp.
        assertEquals(0, Constants.getGeoApiType());
        assertLocation("United Kingdom", "GB", "", "81.2.69.142");
    }
}
