/*
 * Answers status queries with a JSON object holding the management server's host, its HTTPS port
 * and the agent version, plus a status code. The code is "200" with the stored error message when
 * data collection is stopped, and "100" otherwise.
 */
package com.calvodex.appmanager.rum.server.servlets;

import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.zoho.wms.asyncweb.server.http.HttpRequest;
import com.zoho.wms.asyncweb.server.http.HttpResponse;
import com.zoho.wms.asyncweb.server.http.HttpServlet;

import org.json.JSONObject;

public class RUMInfo extends HttpServlet {

    @Override
    public void service(HttpRequest request, HttpResponse response) throws Exception {
        try {
            JSONObject toReturn = new JSONObject();
            toReturn.put("hostname", Constants.getApmHost());
            toReturn.put("port", Constants.getApmHttpsPort());
            toReturn.put("version", Constants.getRumVersion());
            // The stop flag is set when the management server is unreachable and cleared after a
            // later successful push by DataProcessor, so the reply can change between requests.
            if (Constants.isRum_stop_datacollection()) {
                toReturn.put("responsecode", "200");
                toReturn.put("message", Constants.getErrorMessage());
            } else {
                toReturn.put("responsecode", "100");
            }
            response.write(toReturn.toString());
        } catch (Exception ex) {
            RUMLog.log("SERVLET", " RUMInfo :: service() :: Failed to process request :: Message :: " + ex.getMessage());
            RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
        }
        response.close();
    }
}
