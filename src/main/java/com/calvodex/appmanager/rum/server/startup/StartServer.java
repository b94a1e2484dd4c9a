/*
 * Starts the RUM agent process. main creates a lock file, loads the application server properties,
 * initialises logging, settles ports, starts the web server and web console, caches scripts and
 * logs the configuration. It then schedules periodic work on a four-thread pool, but only when an
 * APM API key is configured. registerForShutDown adds a JVM hook that removes the lock file,
 * writes any pending data and trace metrics to disk and stops that pool. Whatever happens during
 * startup, the finally block records startup timing through METrackerUtil.
 */
package com.calvodex.appmanager.rum.server.startup;

import com.calvodex.appmanager.rum.client.webconsole.LaunchWebConsole;
import com.calvodex.appmanager.rum.metrack.METrackerUtil;
import com.calvodex.appmanager.rum.metrack.RUMMETrackdataPusher;
import com.calvodex.appmanager.rum.server.cache.RUMDataCache;
import com.calvodex.appmanager.rum.server.datahandler.DataProcessor;
import com.calvodex.appmanager.rum.server.servlets.RUMDataServlet;
import com.calvodex.appmanager.rum.server.util.Constants;
import com.calvodex.appmanager.rum.server.util.FileUtil;
import com.calvodex.appmanager.rum.server.util.LogConstants;
import com.calvodex.appmanager.rum.server.util.LogRotator;
import com.calvodex.appmanager.rum.server.util.RUMLog;
import com.calvodex.appmanager.rum.server.util.Util;
import com.zoho.wms.asyncweb.server.AsyncWebServerAdapter;

import java.io.File;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Main class, which will be called to start the agent server.
 * <p>
 * This will initialize the details such as log, server and other properties,
 * the web server, the scheduled tasks and other important details.
 * <p>
 *
 */
public class StartServer
{

    /**
     * Method into which program execution will start.
     *
     * @param args no arguments will be passed
     */
    public static void main ( String[] args )
    {
        // Captured before any other step so the finally block can record the start time even when
        // startup throws.
        long agentStartupTime = System.currentTimeMillis();

        try
        {
            // The relative path puts the lock file in the working directory. It is created only
            // when absent, and deleteOnExit removes it on a normal JVM exit; the shutdown hook
            // deletes it as well.
            File lckFile = new File("rum.lck");
            if(!lckFile.exists()){
                lckFile.createNewFile();
                lckFile.deleteOnExit();
            }
            /* initialize the application server properties */
            String initTrace = Constants.initAppServerProps();

            /** It is used to initialize the logging details */
            RUMLog.initLogger();

            // initAppServerProps runs before the logger exists, so the text it returns is logged
            // only here, after initLogger.
            if (initTrace!=null){
                RUMLog.log(LogConstants.ERROR,initTrace);
            }

            /* check if default ports can be used, else use different ones */
            Constants.checkAndChangePorts();
            Constants.updateDefaultURI();

            AsyncWebServerAdapter.initialize();
            LaunchWebConsole.launchRUMWeb();
            // This end time is what the finally block reads back through getAgentStartEndTime for
            // the first-startup details.
            METrackerUtil.setAgentStartEndTime(System.currentTimeMillis());
            RUMLog.log(LogConstants.AGENTLOG," StartServer :: main() :: RUM Agent Started Successfully!");

            Constants.updateRUMScriptInCache();
            Constants.updateGeoLocationAPIInCache();

            RUMLog.log(LogConstants.CONFIG," RUM Agent version = "+Constants.getRumVersion());
            RUMLog.log(LogConstants.CONFIG," RUM Agent protocol = "+Constants.getRumAgentProtocol());
            RUMLog.log(LogConstants.CONFIG," RUM Agent debug enabled = "+Constants.isRumDebug());
            RUMLog.log(LogConstants.CONFIG," Extend RUM Session duration = "+Constants.isExtendSessionExpirationDuration());
            RUMLog.log(LogConstants.CONFIG," AppManager URL = "+Constants.getApmUrl());

            // Four threads are shared by the data processor, the log rotator and the two schedules
            // of the METrack pusher.
            ScheduledExecutorService tasklist = Executors.newScheduledThreadPool( 4 );

            // With an empty key, collection is flagged as stopped and none of the tasks below are
            // scheduled; the still-empty pool is handed to the shutdown hook all the same.
            if(Util.isEmpty(Constants.getApmApikey())) {
                Constants.setRum_stop_datacollection(true);
                Constants.setErrorMessage("INVALID KEY");
                RUMLog.log(LogConstants.AGENTLOG, " StartServer :: main() :: RUM API Key is invalid :: Please provide valid API Key in AppServer.properties. Refer KB - https://kb.example/articles/agent-faq#change-server-details");
            } else {
                // The processor is scheduled only when the monitor configuration loads
                // successfully; its first run is immediate and later runs follow every poll
                // interval, in minutes.
                boolean startDataCollection = RUMDataCache.populateAllMonitorConfigDetails();
                if (startDataCollection) {

                    RUMLog.log(LogConstants.AGENTLOG, " StartServer :: main() :: Starting Data processor");
                    DataProcessor pushRUMData = new DataProcessor();
                    tasklist.scheduleAtFixedRate(pushRUMData, 0, Constants.getPollInterval(), TimeUnit.MINUTES);
                }

                LogRotator logRotator = new LogRotator();
                // 1440 minutes is 24 hours, so the first rotation happens one day after startup
                // and then once a day.
                tasklist.scheduleAtFixedRate(logRotator,1440,1440, TimeUnit.MINUTES);

                RUMMETrackdataPusher metrackDatapusher = new RUMMETrackdataPusher();
                // The same pusher instance runs once after one minute, then again at 30 minutes
                // and every 24 hours after that.
                tasklist.schedule(metrackDatapusher,1, TimeUnit.MINUTES);
                tasklist.scheduleAtFixedRate(metrackDatapusher,30,1440, TimeUnit.MINUTES);
            }
            // Reached only when no exception was thrown above; if startup fails, the catch logs it
            // and no shutdown hook is registered.
            registerForShutDown( tasklist);
        }
        catch( Exception e )
        {
            RUMLog.log(LogConstants.AGENTLOG," StartServer :: main() :: Exception while starting RUM Agent :: Message :: "+e.getMessage());
            RUMLog.log(LogConstants.ERROR,LogConstants.getStackTrace(e));
        }
        finally {
            // Runs after both success and failure. The first-startup entries are written only on a
            // first startup, and the APM connectivity time only when it differs from -1.
            METrackerUtil.setAgentStartupTime(agentStartupTime);
            if(METrackerUtil.isFirstStartup()) {
                METrackerUtil.updateFirstStartupDetails("rumFirstStartupTime", String.valueOf(METrackerUtil.getAgentStartupTime()), false);
                METrackerUtil.updateFirstStartupDetails("rumFirstStartupEndTime", String.valueOf(METrackerUtil.getAgentStartEndTime()), false);
            }
            if(-1 != METrackerUtil.getApmConnectivityTime()) {
                METrackerUtil.updateFirstStartupDetails("apmFirstConnectivityTime", String.valueOf(METrackerUtil.getApmConnectivityTime()), true);
            }
        }
    }

    /**
     * This is block of code which will get executed during the program termination/shutdown.
     *
     * @param tasklist contains all the scheduled tasks
     */

    public static void registerForShutDown( final ScheduledExecutorService tasklist )
    {
        Runtime.getRuntime().addShutdownHook( new Thread()
        {
            @Override
            public void run()
            {
                try {
                    // Kept in its own try so a failure here cannot stop the metrics from being
                    // written below.
                    File lckFile = new File("rum.lck");
                    if(lckFile.exists()){
                        lckFile.delete();
                    }
                } catch (Exception e) {
                    RUMLog.log(LogConstants.ERROR,LogConstants.getStackTrace(e));
                }
                try
                {
                    RUMLog.log(LogConstants.AGENTLOG," StartServer :: registerForShutDown() :: Shutdown Agent called!");
                    // Holds the RUMDataServlet class monitor while reading both collections, so
                    // any code synchronising on that class cannot interleave with the write.
                    synchronized (RUMDataServlet.class) {
                        if(RUMDataServlet.getDataMetrics().size() > 0){
                            // Empty collections are skipped, so an existing file is left
                            // untouched; otherwise the collection's toString form is written.
                            FileUtil.writeToFile(Constants.DATA_FILE, RUMDataServlet.getDataMetrics().toString(), StandardOpenOption.WRITE);
                        }
                        if(RUMDataServlet.getTraceMetrics().size() > 0){
                            FileUtil.writeToFile(Constants.TRACE_FILE,RUMDataServlet.getTraceMetrics().toString(),StandardOpenOption.WRITE);
                        }
                    }
                    // shutdown stops new runs of the scheduled tasks, but it does not wait for a
                    // task that is already running.
                    tasklist.shutdown();
                }
                catch( Exception ex )
                {
                    RUMLog.log(LogConstants.AGENTLOG," StartServer :: registerForShutDown() :: Shutdown Failed :: Message :: "+ex.getMessage());
                    RUMLog.log(LogConstants.ERROR,LogConstants.getStackTrace(ex));
                }
            }
        } );
    }
}
