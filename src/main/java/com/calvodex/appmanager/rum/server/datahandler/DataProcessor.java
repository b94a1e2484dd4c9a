/*
 * Runs one push cycle to the management server. It bundles buffered browser data and trace
 * metrics, together with the current unmanaged and under-maintenance key maps, into a multipart
 * POST, then applies the instructions the server returns to RUMDataCache. Metrics come from a
 * leftover file when one exists, and otherwise from the servlet's in-memory objects. Those objects
 * are written to a file and replaced under the RUMDataServlet class lock, which the servlet also
 * holds while appending. The outcome of the POST sets or clears the shared stop-collection flag
 * that the script and info servlets read.
 */
package com.calvodex.appmanager.rum.server.datahandler;

import com.google.gson.JsonObject;
import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.servlets.RUMDataServlet;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.FileUtil;
import com.calvodex.appmanager.rum.server.util.HTTPClient;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;

import java.io.File;
import java.nio.file.StandardOpenOption;

import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataProcessor implements Runnable {

    @Override
    public void run() {
        int responseCode = 0;
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // An existing data file is sent as it is and takes priority, so in-memory metrics stay
            // buffered for a later run. Such a file remains when a demo setup skips the deletion
            // at the end of run.
            if (FileUtil.doesFileExist(Constants.DATA_FILE)) {
                builder.addPart("DataMetrics", new FileBody(new File(Constants.DATA_FILE)));
            } else if (RUMDataServlet.getDataMetrics().size() > 0) {
                // Write, attach and reset happen under the same lock the servlet takes around
                // addMetrics, so no request can append to the object between its snapshot to disk
                // and its replacement with an empty one.
                synchronized (RUMDataServlet.class) {
                    FileUtil.writeToFile(Constants.DATA_FILE, RUMDataServlet.getDataMetrics().toString(), StandardOpenOption.WRITE);
                    builder.addPart("DataMetrics", new FileBody(new File(Constants.DATA_FILE)));
                    RUMDataServlet.setDataMetrics(new JsonObject());
                }
            }
            if (FileUtil.doesFileExist(Constants.TRACE_FILE)) {
                builder.addPart("TraceMetrics", new FileBody(new File(Constants.TRACE_FILE)));
            } else if (RUMDataServlet.getTraceMetrics().size() > 0) {
                synchronized (RUMDataServlet.class) {
                    FileUtil.writeToFile(Constants.TRACE_FILE, RUMDataServlet.getTraceMetrics().toString(), StandardOpenOption.WRITE);
                    builder.addPart("TraceMetrics", new FileBody(new File(Constants.TRACE_FILE)));
                    RUMDataServlet.setTraceMetrics(new JsonObject());
                }
            }
            // The status maps travel as text parts holding the map's toString form, such as
            // {key=suffix}; empty maps are left out.
            if(RUMDataCache.getUnManagedMonitors() != null && RUMDataCache.getUnManagedMonitors().size() > 0) {
                RUMLog.debug("DATACACHE", " Unmanaged monitors in cache :: " + RUMDataCache.getUnManagedMonitors());
                builder.addTextBody("UNMANAGED_MONITORS", RUMDataCache.getUnManagedMonitors() + "");
            }
            if(RUMDataCache.getUnderMaintenanceMonitors() != null && RUMDataCache.getUnderMaintenanceMonitors().size() > 0) {
                RUMLog.debug("DATACACHE", " Monitor under maintenance in cache :: " + RUMDataCache.getUnderMaintenanceMonitors());
                builder.addTextBody("UNDER_MAINTENANCE", RUMDataCache.getUnderMaintenanceMonitors() + "");
            }
            final HTTPClient client = new HTTPClient(Constants.getPushRUMDataUrl());
            client.createClient();
            // FileBody streams the file when the entity is written during this post, so the files
            // must still exist here; they are deleted only after the call returns.
            client.doPost(builder.build());
            responseCode = client.getResponseCode();
            // Only a 200 whose body isValidAPMResponse accepts clears the stop flag and applies
            // the returned changes; a 200 with a rejected body leaves the flag as it was.
            if (responseCode == 200) {
                String responseFromAPM = client.getResponse().trim();
                if (Constants.isValidAPMResponse(responseFromAPM)) {
                    Constants.setRum_stop_datacollection(false);
                    getResponseData(responseFromAPM);
                }
            }
        } catch (Exception e) {
            RUMLog.log("APMACCESSLOG", " DataProcessor :: run() :: Exception occured :: Message :: " + e.getMessage());
            RUMLog.log("STDERR", LogConstants.getStackTrace(e));
        }
        // A non-200 reply lands here, and so does any exception thrown before the code was read,
        // since responseCode then stays 0. Both cases mark the server unreachable for the
        // servlets.
        if (responseCode != 200) {
            RUMLog.log("APMACCESSLOG", " DataProcessor :: run() :: AppManager not reachable!");
            Constants.setErrorMessage("APPMANAGER NOT REACHABLE");
            Constants.setRum_stop_datacollection(true);
        }
        // Outside demo setups both files are removed whatever the outcome, so the batch in them is
        // not kept for a later run; the in-memory objects were already replaced when the files
        // were written.
        if (!Constants.isDemoSetup()) {
            FileUtil.deleteFile(Constants.DATA_FILE);
            FileUtil.deleteFile(Constants.TRACE_FILE);
        }
    }

    /**
     * Applies six instruction lists in a fixed order. getJSONArray and getJSONObject throw if any
     * of DELETE, UNMANAGE, MANAGE, UNDERMAINTENANCE, STARTDC or ADDUPDATE is missing, and the
     * catch then skips every later step while earlier ones stay applied. Because MANAGE runs after
     * UNMANAGE, a key listed in both ends up managed; STARTDC likewise wins over UNDERMAINTENANCE.
     */
    private void getResponseData(String response) {
        try {
            RUMLog.debug("APMACCESSLOG", " DataProcessor :: getResponseData() ::  Response :: " + response);
            JSONObject data = new JSONObject(response).getJSONObject("DATA");
            JSONArray toDelete = data.getJSONArray("DELETE");
            for (int i = 0; i < toDelete.length(); i++) {
                RUMDataCache.removeKeyFromCache(toDelete.getString(i));
            }
            JSONArray toUnmanage = data.getJSONArray("UNMANAGE");
            for (int i = 0; i < toUnmanage.length(); i++) {
                String key = toUnmanage.getString(i);
                RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: Going to unmange :: " + key);
                // The stored value is the key from index 32 onward, so a 40-character key maps to
                // its last 8 characters. A key shorter than 32 characters throws
                // StringIndexOutOfBoundsException and ends processing of this response.
                RUMDataCache.getUnManagedMonitors().put(key, key.substring(32));
            }
            JSONArray manage = data.getJSONArray("MANAGE");
            for (int i = 0; i < manage.length(); i++) {
                RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: Going to manage :: " + manage.get(i));
                // remove is given the raw element. A string element matches the String key put by
                // UNMANAGE, and a key that is not present is ignored.
                RUMDataCache.getUnManagedMonitors().remove(manage.get(i));
            }
            JSONArray underMaintenance = data.getJSONArray("UNDERMAINTENANCE");
            for (int i = 0; i < underMaintenance.length(); i++) {
                String key = underMaintenance.getString(i);
                RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: Monitor under maintenance :: Stopping DC :: " + key);
                RUMDataCache.getUnderMaintenanceMonitors().put(key, key.substring(32));
            }
            JSONArray startDC = data.getJSONArray("STARTDC");
            for (int i = 0; i < startDC.length(); i++) {
                RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: Resume DC for :: " + startDC.get(i));
                RUMDataCache.getUnderMaintenanceMonitors().remove(startDC.get(i));
            }
            JSONObject addMonitor = data.getJSONObject("ADDUPDATE");
            if(addMonitor.length() > 0){
                RUMLog.log("STDOUT", " DataProcessor :: getResponseData() :: ADD or UPDATE called :: " + addMonitor);
                // Existing entries are replaced and new keys are added; nothing is removed here.
                RUMDataCache.updateCache(addMonitor);
            }
        } catch (Exception ex) {
            RUMLog.log("APMACCESSLOG", " DataProcessor :: getResponseData() :: Exception while updating monitor config details :: " + response + " :: Message :: " + ex.getMessage());
            RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
        }
    }
}
