/*
 * Receives metric beacons posted by browsers and buffers them in two static JSON objects, one for
 * page data and one for traces, grouped by the monitor key found in the body's configInfo. Page
 * data is first enriched with the client's country, country code and ISP. These are resolved
 * either from the in-process IP range table or from a configurable external geolocation HTTP API.
 * DataProcessor later takes the buffers through the static getters and setters while holding the
 * class lock that service also takes when appending, so appends and the swap never interleave.
 */
package com.calvodex.appmanager.rum.server.servlets;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.IPBean;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import java.net.URL;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class RUMDataServlet extends HttpServlet {

    /**
     * Maps each monitor key to a JSON array of the request bodies received for it, for example
     * {"k":[body1,body2]}; DataProcessor replaces the whole object after writing it out.
     */
    private static JsonObject dataMetrics = new JsonObject();
    /**
     * Same layout as dataMetrics, filled from the trace endpoint only.
     */
    private static JsonObject traceMetrics = new JsonObject();
    private static Gson gson = new Gson();
    
    @Override
    public void service(HttpRequest request, HttpResponse response) throws Exception {
        try {
            JsonObject requestBody = null;
            if (request.getBody() != null) {
                requestBody = gson.fromJson(request.getBodyAsString(), JsonObject.class);
                // A body without configInfo.appKey, or an empty body that parses to null, throws
                // here. The catch logs it, the request is dropped, and the response is still
                // closed with the CORS header below.
                String rumKey = requestBody.getAsJsonObject("configInfo").get("appKey").getAsString();
                // Only these two paths, compared ignoring case, buffer anything; any other URL
                // with a body is parsed and then discarded.
                if ("rum/data".equalsIgnoreCase(request.getRequestURL())) {
                    // Enrichment runs outside the lock, so a slow geolocation call does not block
                    // other appends. A failure that escapes it, such as a missing sessionInfo
                    // object, skips buffering of this request.
                    getClientGeoLocationDetails(request, requestBody);
                    RUMLog.debug("SERVLET", " RUMDataServlet :: service() ::DATAMETRICS :: " + requestBody);
                    synchronized (RUMDataServlet.class) {
                        addMetrics(dataMetrics, rumKey, requestBody);
                    }
                } else if ("rum/trace".equalsIgnoreCase(request.getRequestURL())) {
                    RUMLog.debug("SERVLET", " RUMDataServlet :: service() ::TRACE METRICS :: " + requestBody);
                    synchronized (RUMDataServlet.class) {
                        addMetrics(traceMetrics, rumKey, requestBody);
                    }
                }
            }
        } catch (Exception e) {
            RUMLog.log("SERVLET", " RUMDataServlet :: service() :: Failed to process data metrics request :: Message :: " + e.getMessage());
            RUMLog.log("STDERR", LogConstants.getStackTrace(e));
        }
        // The wildcard CORS header lets pages on any origin post beacons, and it is added even
        // when processing failed.
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.close();
    }

    /**
     * Fills sessionInfo.country, countryCode and isp, leaving them as empty strings when no client
     * address is known. When a lookup fails part way, each field keeps whatever value it held
     * before the exception.
     */
    private void getClientGeoLocationDetails(HttpRequest request, JsonObject json) {
        String countryCode = "";
        String countryName = "";
        String ispName = "";
        String ipAddress = request.getHeader("X-FORWARDED-FOR");
        if (ipAddress == null || "".equals(ipAddress)) {
            ipAddress = request.getRemoteAddr();
        } else {
            //Retrieve IP by removing proxy's IP (if the request passed through proxy)
            ipAddress = ipAddress.split(",")[0];
        }
        if (ipAddress != null && !"".equals(ipAddress)) {
            try {
                // Type 0 uses the local range table: an unmatched address gives code "0", and a
                // code with no entry in the name map gets "Others". Any other type calls the
                // external API and reads the three configured keys from its JSON reply; a missing
                // key throws and the fields not yet set stay as they were.
                if (Constants.getGeoApiType() == 0) {
                    countryCode = getCountryCode(ipAddress);
                    countryName = Constants.COUNTRY_NAME_MAP.get(countryCode);
                    countryName = (countryName != null) ? countryName : "Others";
                } else {
                    String api_url = getGeolocationAPI(ipAddress);
                    HttpGet get = new HttpGet(api_url);
                    String scheme = "http";
                    // Scheme, host and port of the request target come from the configured base
                    // URL, while the path and query come from the URL built by getGeolocationAPI.
                    if (Constants.getGeoApiUrl().startsWith("https")) {
                        scheme = "https";
                    }
                    URL apiurl = new URL(Constants.getGeoApiUrl());
                    HttpHost target = new HttpHost(scheme, apiurl.getHost(), apiurl.getPort());
                    String apiResponse;
                    // try-with-resources closes both the response and the client once the body has
                    // been read.
                    try (CloseableHttpClient httpclient = HttpClients.createDefault(); CloseableHttpResponse response = httpclient.execute(target, get)) {
                        HttpEntity entity = response.getEntity();
                        apiResponse = EntityUtils.toString(entity);
                    }
                    JsonObject geoData = gson.fromJson(apiResponse, JsonObject.class);
                    countryCode = geoData.get(Constants.getGeoApiCountryCodeKey()).getAsString();
                    countryName = geoData.get(Constants.getGeoApiCountryKey()).getAsString();
                    ispName = geoData.get(Constants.getGeoApiIspKey()).getAsString();
                }
            } catch (Exception ex) {
                RUMLog.log("SERVLET", " RUMDataServlet :: getClientGeoLocationDetails() :: Exception in getting location data :: Message :: " + ex.getMessage());
                RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
            }
            JsonObject sessionData = json.getAsJsonObject("sessionInfo");
            sessionData.addProperty("country", countryName);
            sessionData.addProperty("countryCode", countryCode);
            sessionData.addProperty("isp", ispName);
        } else {
            JsonObject sessionData = json.getAsJsonObject("sessionInfo");
            sessionData.addProperty("country", countryName);
            sessionData.addProperty("countryCode", countryCode);
            sessionData.addProperty("isp", ispName);
        }
    }

    private long convertIpToLong(String ipAddress) {
        long ipLongValue = 0;
        try {
            String tokens[] = ipAddress.split("\\.");
            for (int i = 0; i < tokens.length; i++) {
                int power = 3 - i;
                ipLongValue += Integer.parseInt(tokens[i]) * Math.pow(256, power);
            }
        } catch (Exception ex) {
            ipLongValue = 0;
        }
        return ipLongValue;
    }

    /**
     * Must be called under the class lock, since both buffers are shared with DataProcessor.
     * Appends to the key's existing array, or creates a one-element array for a new key.
     */
    private void addMetrics(JsonObject object, String rumKey, JsonObject requestBody) {
        if (object.has(rumKey)) {
            object.getAsJsonArray(rumKey).add(requestBody);
        } else {
            JsonArray dataArray = new JsonArray();
            dataArray.add(requestBody);
            object.add(rumKey, dataArray);
        }
    }

    /**
     * Scans the range table linearly with both bounds inclusive, and the first matching range
     * wins. "0" is returned when no range covers the address.
     */
    private String getCountryCode(String ipAddress) {
        long ipLongValue = convertIpToLong(ipAddress);
        for (int i = 0; i < Constants.IP_BEAN_LIST.size(); i++) {
            IPBean bean = Constants.IP_BEAN_LIST.get(i);
            if (ipLongValue >= bean.getStartRange() && ipLongValue <= bean.getEndRange()) {
                return bean.getCountryCode();
            }
        }
        return "0";
    }

    public static JsonObject getDataMetrics() {
        return dataMetrics;
    }

    /**
     * Callers swap in a fresh object while holding the class lock, as DataProcessor does.
     */
    public static void setDataMetrics(JsonObject metrics) {
        dataMetrics = metrics;
    }

    public static JsonObject getTraceMetrics() {
        return traceMetrics;
    }

    public static void setTraceMetrics(JsonObject metrics) {
        traceMetrics = metrics;
    }

    private static String getGeolocationAPI(String ipAddress) {
        String geoApiUrl = Constants.getGeoApiUrl();
        if (Constants.isReplaceUri()) {
            return geoApiUrl.replace("{query}", ipAddress);
        } else {
            StringBuilder api_url = new StringBuilder(geoApiUrl);
            if (geoApiUrl.contains("?")) {
                api_url.append("&");
            } else {
                api_url.append("?");
            }
            api_url.append(Constants.getGeoApiIpKey()).append("=").append(ipAddress);
            return api_url.toString();
        }
    }

}
