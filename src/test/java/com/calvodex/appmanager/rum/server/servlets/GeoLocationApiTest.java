package com.calvodex.appmanager.rum.server.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.appmanager.rum.TestHome;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GeoLocationServer;

/**
 * Page beacons located through the geolocation API stand-in, as geo.api.type picks a resource.
 */
class GeoLocationApiTest {

    private static String agent;

    @BeforeAll
    static void start() throws Exception {
        String api = "http://localhost:" + GeoLocationServer.start(0).getAddress().getPort();
        String keys = " responseType=\"JSON\" countryKey=\"country\" countryCodeKey=\"countryCode\" ispKey=\"isp\" ipKey=\"ip\"/>";
        Files.writeString(new File(TestHome.HOME, "conf/GeolocationAPIResources.xml").toPath(), "<GeolocationAPIResources>"
                + "<GEO-API-DETAILS resource=\"1\" url=\"" + api + "/json/{query}\" method=\"uri\"" + keys
                + "<GEO-API-DETAILS resource=\"2\" url=\"" + api + "/json?fields=all\" method=\"param\"" + keys
                + "</GeolocationAPIResources>");
        agent = TestHome.startAgent("geo.api.type", "1");
    }

    private static void useGeoApiType(int type) throws Exception {
        TestHome.setConf(TestHome.HOME, "AppServer.properties", "geo.api.type", type);
        Constants.initAppServerProps();
        Constants.updateGeoLocationAPIInCache();
    }

    private static void assertLocation(String country, String countryCode, String isp, String ip) throws Exception {
        JsonObject session = TestHome.postPageBeacon(agent, "key" + ip, ip);
        assertEquals(country, session.get("country").getAsString());
        assertEquals(countryCode, session.get("countryCode").getAsString());
        assertEquals(isp, session.get("isp").getAsString());
    }

    @Test
    void apiWithTheIpInItsPath() throws Exception {
        useGeoApiType(1);
        assertLocation("United States", "US", "Google LLC", "8.8.8.8");
        assertLocation("", "", "", "203.0.113.9");
    }

    @Test
    void apiWithTheIpAsAParameter() throws Exception {
        useGeoApiType(2);
        assertLocation("Australia", "AU", "Cloudflare, Inc.", "1.1.1.1");
    }

    @Test
    void noMatchingResourceFallsBackToTheStaticTables() throws Exception {
        useGeoApiType(7);
        assertEquals(0, Constants.getGeoApiType());
        assertLocation("United Kingdom", "GB", "", "81.2.69.142");
    }
}
