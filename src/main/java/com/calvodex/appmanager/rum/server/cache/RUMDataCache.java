/*
 * Holds, in static maps shared across the process, the monitor configuration pulled from the
 * management server keyed by app key, plus two key maps for monitors that are unmanaged or under
 * maintenance. populateAllMonitorConfigDetails does the first full load over HTTP and fills the
 * config map through updateCache. After that, DataProcessor feeds incremental changes back through
 * updateCache and removeKeyFromCache and writes the two status maps directly. Servlet request
 * threads read these maps while the push task writes them, which ConcurrentHashMap allows without
 * extra locking.
 */
package com.calvodex.appmanager.rum.server.cache;

import com.calvodex.appmanager.rum.metrack.METrackerUtil;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.HTTPClient;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class RUMDataCache {
    
    //Hashmap to store the monitor config detals retrieved from APPMANAGER
    private static ConcurrentHashMap<String, JSONObject> monitorConfig = new ConcurrentHashMap<>();
    
    //Hashmap to store the mnitor keys that are un-managed in App Manager
    private static ConcurrentHashMap<String, String> unManagedMonitors = new ConcurrentHashMap<>();
    //Hashmap to store the mnitor keys that are under maintenance in App Manager
    private static ConcurrentHashMap<String, String> underMaintenanceMonitors = new ConcurrentHashMap<>();

    /**
     * Only the config map is changed; a key held in the unmanaged or maintenance map stays there.
     * A null key is skipped, which also keeps ConcurrentHashMap.remove from throwing on null.
     */
    public static void removeKeyFromCache(String appKey) {
        if (appKey != null) {
            RUMLog.log("DATACACHE", " RUMDataCache :: removeKeyFromCache() :: Removing key from cache :: " + appKey);
            monitorConfig.remove(appKey);
        }
    }

    /**
     * Returns the stored object itself, so a caller that puts into it changes the cached entry;
     * null when the key was never loaded or has been removed.
     */
    public static JSONObject getMonitorConfig(String appKey) {
        return monitorConfig.get(appKey);
    }

    /**
     * Returns true unless the server answered with a non-200 code, the call threw first, or
     * isValidAPMResponse rejected the body. Only the non-200 path sets the error message and the
     * stop flag; an exception thrown before the code is read also lands there, since responseCode
     * stays 0.
     */
    public static boolean populateAllMonitorConfigDetails() {
        boolean startDataCollection = true;
        int responseCode = 0;
        try {
            String url = Constants.getMonitorConfigURL().toString();
            RUMLog.log("APMACCESSLOG", " RUMDataCache :: populateAllMonitorConfigDetails() :: Going to fetch monitor config details from AppManager :: " + Constants.getApmUrl());
            HTTPClient client = new HTTPClient(url);
            client.createClient();
            client.doGet();
            responseCode = client.getResponseCode();
            if (responseCode == 200) {
                String responseFromAPM = client.getResponse().trim();
                RUMLog.log("APMACCESSLOG", " RUMDataCache :: populateAllMonitorConfigDetails() :: Response from AppManager :: " + responseFromAPM);
                if (Constants.isValidAPMResponse(responseFromAPM)) {
                    // The connectivity time is recorded before parsing, so it is set even when the
                    // JSON that follows fails to parse.
                    METrackerUtil.setApmConnectivityTime(System.currentTimeMillis());
                    JSONObject response = new JSONObject(responseFromAPM);
                    // A missing AGENTID or DATA key throws JSONException and skips updateCache,
                    // yet the method still returns true because the code was already 200.
                    Constants.setRumAgentId(response.getString("AGENTID"));
                    JSONObject object = response.getJSONObject("DATA");
                    updateCache(object);
                } else {
                    RUMLog.log("AGENTLOG", " Data Collection Stopped! :: Due to :: <----------------" + " " + responseFromAPM + "------------------->");
                    startDataCollection = false;
                }
            }
        } catch (Exception ex) {
            RUMLog.log("APMACCESSLOG", " RUMDataCache :: populateAllMonitorConfigDetails() :: Exception while getting monitor config details");
            RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
        }
        if (responseCode != 200) {
            RUMLog.log("APMACCESSLOG", " RUM Agent failed to connect to AppManager :: Kindly verify AppManager details in AppServer.properties and check if AppManager is reachable");
            Constants.setErrorMessage("APPMANAGER NOT REACHABLE");
            Constants.setRum_stop_datacollection(true);
            startDataCollection = false;
        }
        RUMLog.log("DATACACHE", " RUMDataCache :: populateAllMonitorConfigDetails() :: Monitor config details in cache after first startup :: " + monitorConfig);
        return startDataCollection;
    }

    /**
     * Merges each top-level key of the object into the config map, replacing any entry already
     * held for that key; keys absent from the object are left alone. A value that is not a JSON
     * object throws ClassCastException, which the catch logs, and keys put before it stay in the
     * cache.
     */
    public static void updateCache(JSONObject object) {
        try {            
            Iterator<String> keys = object.keys();
            while(keys.hasNext()) {
                String appKey = keys.next();
                JSONObject configDetails = (JSONObject) object.get(appKey);
                monitorConfig.put(appKey, configDetails);
            }
        } catch (Exception e) {
            RUMLog.log("DATACACHE", " RUMDataCache :: updateCache() :: Exception in setting monitor config data in cache :: Message :: " + e.getMessage());
            RUMLog.log("STDERR", LogConstants.getStackTrace(e));
        }
        RUMLog.log("DATACACHE", " Monitor config details in cache :: " + monitorConfig);
    }

    public static int getNumberOfMonitorsInCache() {
        return monitorConfig.size();
    }

    /**
     * Returns the live map, not a copy; DataProcessor adds and removes keys on it and the script
     * servlet checks it on each request.
     */
    public static ConcurrentHashMap<String, String> getUnManagedMonitors() {
        return unManagedMonitors;
    }

    public static ConcurrentHashMap<String, String> getUnderMaintenanceMonitors() {
        return underMaintenanceMonitors;
    }

}
