/*
 * Serves the per-monitor JavaScript that pages load. For a known, active key it returns a variable
 * holding the cached monitor config followed by the shared agent script, and otherwise a
 * JavaScript comment giving the reason nothing was served.
 */
package com.calvodex.appmanager.rum.server.servlets;

import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import org.json.JSONObject;

public class RUMScriptServlet extends HttpServlet {

    @Override
    public void service(HttpRequest request, HttpResponse response) throws Exception {
        try {
            // Each fallback is a // comment, so a page loading it as a script runs nothing. The
            // checks go in order: stopped collection, missing or empty key, unmanaged or under
            // maintenance, then cached config. A key with no cached config keeps this default
            // text.
            String dataToSend = "//KEY NOT FOUND";
            String appKey = request.getParameter("appKey");
            if (Constants.isRum_stop_datacollection()) {
                dataToSend = "//" + Constants.getErrorMessage();
            } else if (appKey != null && !"".equals(appKey)) {
                String collectorURL = Constants.getRumAgentProtocol() + "://" + request.getHost() + ":" + Constants.getRUMAgentPort();
                JSONObject jsonResult = RUMDataCache.getMonitorConfig(appKey);
                if (RUMDataCache.getUnManagedMonitors().containsKey(appKey) || RUMDataCache.getUnderMaintenanceMonitors().containsKey(appKey)) {
                    dataToSend = "//MONITOR IS EITHER UNMANAGED OR UNDER MAINTENANCE IN APPMANAGER";
                } else if ((jsonResult != null)) {
                    // This put changes the cached object itself, so the collector URL also stays
                    // in the cache for later requests. The URL is built from the request's host
                    // and the agent's configured protocol and port.
                    jsonResult.put("collectorURL", collectorURL);
                    dataToSend = "var APMRUM = " + jsonResult.toString() + ";" + "\n";
                    dataToSend = dataToSend + Constants.getRum_script();
                    response.setContentType("application/javascript");
                }
            }
            response.write(dataToSend);
        } catch (Exception ex) {
            RUMLog.log("SERVLET", " RUMScriptServlet :: service() :: Exception in processing the request :: Message :: " + ex.getMessage());
            RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
        }
        response.close();
    }

}
