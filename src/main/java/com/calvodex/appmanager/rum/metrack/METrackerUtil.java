/*
 * Keeps process-wide static timings for the current agent start (startup begin, startup end and
 * first APM connectivity), together with the switch that allows those metrics to be collected. It
 * also reads and updates the install-time properties file. A static initializer reads that file
 * once, when the class loads, and marks a first startup if rumFirstStartupTime is absent or empty.
 * Because that check runs only at class load, a later write of that key through
 * updateFirstStartupDetails does not change isFirstStartup for the rest of the process.
 */
package com.calvodex.appmanager.rum.metrack;

import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.calvodex.appmanager.rum.server.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class METrackerUtil {

    /**
     * The value -1 means "not recorded yet". Getters return it until a setter runs, and the pusher
     * sends it unchanged.
     */
    private static long agentStartupTime = -1;
    private static long agentStartEndTime = -1;
    private static long apmConnectivityTime = -1;
    private static boolean collectMETrackData = Boolean.FALSE;
    private static boolean firstStartUp = false;

    public static void setAgentStartupTime(long startTime) {
        agentStartupTime = startTime;
    }

    public static long getAgentStartupTime() {
        return agentStartupTime;
    }

    public static void setAgentStartEndTime(long endTime) {
        agentStartEndTime = endTime;
    }

    public static long getAgentStartEndTime() {
        return agentStartEndTime;
    }

    public static void setApmConnectivityTime(long time) {
        apmConnectivityTime = time;
    }

    public static long getApmConnectivityTime() {
        return(apmConnectivityTime);
    }

    static {
        // If the file is missing or unreadable, the exception is only logged and firstStartUp
        // stays false, so a missing file counts as not a first startup.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(Util.INSTALL_TIME_FILE));
            Properties installTimeProps = new Properties();
            installTimeProps.load(fis);
            if (Util.isEmpty(installTimeProps.getProperty("rumFirstStartupTime"))) {
                firstStartUp = true;
            }
        } catch (Exception e) {
            RUMLog.log("STDERR", LogConstants.getStackTrace(e));
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    RUMLog.log("STDERR", LogConstants.getStackTrace(e1));
                }
            }
        }
    }

    public static void setCollectMETrackData(boolean collectData) {
        // The change is logged only when the value actually flips, so repeated calls with the same
        // value stay silent.
        if (collectMETrackData != collectData) {
            RUMLog.log("METRACK", "METrackerUtil :: setCollectMETrackData() :: Collect RUM Agent statics key updated in cache :: " + collectData);
        }
        collectMETrackData = collectData;
    }

    public static boolean getCollectMETrackData() {
        return(collectMETrackData);
    }

    public static boolean isFirstStartup() {
        return(firstStartUp);
    }

    /**
     * Does a read-modify-write of the whole file: it loads every property, sets one key and stores
     * them all back, so the other keys are preserved. With updateIfNotPresent true and the key
     * already present, even with an empty value, it returns without writing, and the finally block
     * still closes the input stream.
     */
    public static void updateFirstStartupDetails(String keyname, String value,boolean updateIfNotPresent) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // If the file does not exist, the exception is caught and logged, so this method never
            // creates the file.
            fis = new FileInputStream(new File(Util.INSTALL_TIME_FILE));
            Properties installTimeProps = new Properties();
            installTimeProps.load(fis);
            
            if(updateIfNotPresent && installTimeProps.containsKey(keyname)) {
            	return ;
            }
            
            installTimeProps.setProperty(keyname, value);

            // Opening the output stream truncates the file while the input stream is still open.
            // This is only sound because the properties are already fully loaded into memory.
            fos = new FileOutputStream(Util.INSTALL_TIME_FILE);
            installTimeProps.store(fos, null);
        } catch (Exception ex) {
            RUMLog.log("METRACK", "METrackerUtil :: updateFirstStartupDetails() :: Exception in setting first startup details :: Message :: " + ex.getMessage());
            RUMLog.log("STDERR", LogConstants.getStackTrace(ex));
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    RUMLog.log("STDERR", LogConstants.getStackTrace(e1));
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    RUMLog.log("STDERR", LogConstants.getStackTrace(e1));
                }
            }
        }
    }
}
