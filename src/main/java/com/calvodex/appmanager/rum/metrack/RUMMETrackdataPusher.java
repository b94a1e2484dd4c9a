/*
 * Runs one metrics push. When collection is enabled in METrackerUtil, it reads the install-time
 * properties and merges them with the in-memory startup timings, the cache's monitor count, the
 * current time, the OS name and heap usage. It then POSTs them as parameters to the APM
 * pushmetrackdata endpoint through HTTPClient. Values missing from the file are sent as "-1",
 * matching METrackerUtil's unset default. Every failure is only logged, and nothing is retried
 * within a run.
 */
package com.calvodex.appmanager.rum.metrack;

import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.HTTPClient;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.calvodex.appmanager.rum.server.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class RUMMETrackdataPusher implements Runnable {

    @Override
    public void run() {
        RUMLog.log("METRACK", "RUMMETrackdataPusher :: Scheduler started!");
        // The switch is read on every run, so changing it takes effect at the next run.
        if (METrackerUtil.getCollectMETrackData()) {
            RUMLog.log("METRACK", "RUMMETrackdataPusher :: Going to push metrack data!");
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(Util.INSTALL_TIME_FILE));
                Properties installTimeProps = new Properties();
                installTimeProps.load(fis);
                // The query string carries only the method, the default URI part and the agent id;
                // all metrics travel as POST parameters.
                String url = Constants.getApmUrl() + "/rum/pushmetrackdata?method=pushmetrackdata&" + Constants.getDefaultURI() + "&agentId=" + Constants.getRumAgentId();
                HTTPClient client = new HTTPClient(url);
                client.createClient();
                HashMap<String, String> params = new HashMap<String, String>();
                // The file keys differ from the sent names, for example InstallStartTime is sent
                // as InstallationStartTime and rumFirstStartupTime as AgentFirstStartedTime.
                params.put("InstallationStartTime", getValue(installTimeProps.getProperty("InstallStartTime"), "-1"));
                params.put("InstallationEndTime", getValue(installTimeProps.getProperty("InstallEndTime"), "-1"));
                params.put("AgentFirstStartedTime", getValue(installTimeProps.getProperty("rumFirstStartupTime"), "-1"));
                params.put("AgentFirstSuccessfullyStartedTime", getValue(installTimeProps.getProperty("rumFirstStartupEndTime"), "-1"));
                params.put("APMFirstConnectivityTime", getValue(installTimeProps.getProperty("apmFirstConnectivityTime"), "-1"));
                // These come from the current process, so each is "-1" if its setter has not run
                // yet.
                params.put("AgentStartedTime", METrackerUtil.getAgentStartupTime() + "");
                params.put("AgentSuccessfullyStartedTime", METrackerUtil.getAgentStartEndTime() + "");
                params.put("APMConnectivityTime", METrackerUtil.getApmConnectivityTime() + "");
                params.put("NoOfMonitorsInCache", RUMDataCache.getNumberOfMonitorsInCache() + "");
                params.put("CollectionTime", System.currentTimeMillis() + "");
                // A null or empty os.name is reported as "Unknown".
                String osName = !Util.isEmpty(System.getProperty("os.name")) ? System.getProperty("os.name") : "Unknown";
                params.put("OSType", osName);
                params.put("MemoryConsumption", getUsedMemory());
                client.doPost(params);

                // Only a 200 response is logged; any other code passes silently without an
                // exception.
                if (client.getResponseCode() == 200) {
                    RUMLog.log("METRACK", "RUMMETrackdataPusher :: METracker data pushed to AppManager");
                }
            } catch (Exception ex) {
                RUMLog.log("METRACK", "RUMMETrackdataPusher :: Exception in pushing METRACK data :: Message :: " + ex.getMessage());
                RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e1) {
                        RUMLog.log("STDERR", LogConstants.getStackTrace(e1));
                    }
                }
            }
        } else {
            RUMLog.log("METRACK", "RUMMETrackdataPusher :: Data push not allowed in AppManager!");
        }
    }

    /**
     * Reports heap in use as committed heap minus free heap, in MiB. Each figure is truncated to
     * whole MiB before subtracting, so the result can be off by one. For example, 200.9 MiB total
     * becomes 200 and 50.2 MiB free becomes 50, giving "150". On any exception it returns "-1".
     */
    private String getUsedMemory() {
        String usedMemory = "-1";
        try {
            Runtime heap = Runtime.getRuntime();
            long total = heap.totalMemory();
            total = total / (1024 * 1024);
            long free = heap.freeMemory();
            free = free / (1024 * 1024);
            long used = total - free;
            usedMemory = String.valueOf(used);
        } catch (Exception ex) {
            RUMLog.log("METRACK", "RUMMETrackdataPusher :: Exception in getting memory data :: Message :: " + ex.getMessage());
        }
        return usedMemory;
    }

    /**
     * Returns the default whenever Util.isEmpty reports the value as empty, so a key that is
     * present but blank is also sent as "-1".
     */
    private String getValue(String value, String defaultValue) {
        if (Util.isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }
}
