/*
 * Central logging configuration. It defines the module keys passed to RUMLog.log, maps each key to
 * a log file base name, and keeps a registry from module key to java.util.logging Logger. It also
 * provides helpers that turn a Throwable into text, read per-module file counts from
 * conf/modules.conf and describe the OS and JVM. LogRotator walks getLogModules, fetches each
 * module's logger with getLogger and uses getFileCount to decide how many files each module keeps.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Constants Class related to logging.
 *
 */
public class LogConstants {

    /**
     * Utility class for all log constants.
     */
    /* DON'T CHANGE THE VALUE OF THESE CONSTANTS */
    public static final String CONFIG = "CONFIG";
    /**
     * These values are also the keys looked up in modules.conf for per-module file counts, for
     * example "STDOUT" for DEBUG.
     */
    public static final String AGENTLOG = "AGENTLOG";
    public static final String APM_ACCESSLOG = "APMACCESSLOG";
    public static final String DATA_CACHE = "DATACACHE";
    public static final String SERVLET = "SERVLET";
    public static final String DEBUG = "STDOUT";
    public static final String ERROR = "STDERR";
    public static final String METRACK = "METRACK";

    /**
     * server.home is read once, when the class is initialised; if it is unset, the path starts
     * with the text "null".
     */
    public static final String RUM_LOGS_DIR = System.getProperty("server.home") + File.separator + "logs";    //No I18N
    /**
     * Default number of rotated files per module, used when modules.conf gives no valid count.
     */
    public static final int FILE_COUNT = 20;
    /**
     * Per-file size limit, 5,000,000 bytes, passed to each FileHandler.
     */
    public static final int FILE_SIZE_IN_BYTES = 5000000;                                                     // Bytes

    /**
     * Maps module key to file base name; LogRotator appends "%g.txt", so AGENTLOG logs to
     * agentlog0.txt, agentlog1.txt and so on.
     */
    private static Properties logModules = new Properties();
    /**
     * Hashtable is synchronised and rejects null keys and values with NullPointerException.
     */
    private static Hashtable<String, Logger> nameVsLogger;

    static {
        // The "default" key has no constant of its own and pairs with the "default" entry that
        // getFileCount creates from SERVEROUT.
        logModules.put("default", "serverout");                                         // Default
        logModules.put(CONFIG, "config_details");                                       // To log config details read during startup
        logModules.put(AGENTLOG, "agentlog");                                           // for Agent Specific logs
        logModules.put(APM_ACCESSLOG, "apm_accesslog");                                 // To log APM Server requests
        logModules.put(DATA_CACHE, "data_cache");                                       // To log data cache details
        logModules.put(SERVLET, "servlet");                                             // Logs from listener servlet
        logModules.put(DEBUG, "stdout");                                                // Logs to log into stdout
        logModules.put(ERROR, "stderr");                                                // Logs to log into stderr
        logModules.put(METRACK, "metrack");
        nameVsLogger = new Hashtable<>();
    }

    /**
     * Prints the stack trace into an in-memory writer and returns the text; the value is computed
     * before the finally block closes both writers.
     */
    public static String getStackTrace( Throwable t )
    {
        Writer result = null;
        PrintWriter printWriter = null;
        try
        {
            result = new StringWriter();
            printWriter = new PrintWriter( result );
            t.printStackTrace( printWriter );
            return result.toString();
        }
        finally
        {
            try
            {
                if( printWriter != null )
                {
                    printWriter.close();
                }
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }
            try
            {
                if( result != null )
                {
                    result.close();
                }
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a new Properties object on every call, so later edits to modules.conf take effect at
     * the next rotation.
     */
    public static Properties getFileCount() {
        Properties logFileCountProps = new Properties();
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(new File(System.getProperty("server.home")
                + File.separator + "conf" + File.separator + "modules.conf"));
            logFileCountProps.load(fis);
            // The SERVEROUT entry is renamed to "default" to match the logModules key, for example
            // SERVEROUT=10 becomes default=10. When the entry is absent, the value is "20". If the
            // file cannot be read, the method returns the properties that were loaded so far,
            // possibly none.
            String defaultCount = logFileCountProps.getProperty("SERVEROUT", String.valueOf(FILE_COUNT));
            logFileCountProps.remove("SERVEROUT");
            logFileCountProps.setProperty("default", defaultCount);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return logFileCountProps;
    }

    /**
     * Each line starts with a tab and two spaces and ends with the platform line separator, one
     * line each for OS and JVM properties.
     */
    public static String getGeneralInformation() {
        String lineSep = System.getProperty("line.separator");
        StringBuilder toReturn = new StringBuilder();
        toReturn.append("\t  ").append("********** General Information **********").append(lineSep);

        //OS details
        toReturn.append("\t  ").append("OS Name = ").append(System.getProperty("os.name")).append(lineSep);
        toReturn.append("\t  ").append("OS Version = ").append(System.getProperty("os.version")).append(lineSep);
        toReturn.append("\t  ").append("OS Architecture = ").append(System.getProperty("os.arch")).append(lineSep);

        //JVM details
        toReturn.append("\t  ").append("Java Version = ").append(System.getProperty("java.version")).append(lineSep);
        toReturn.append("\t  ").append("Java Vendor = ").append(System.getProperty("java.vendor")).append(lineSep);
        toReturn.append("\t  ").append("Java Specification = ").append(System.getProperty("java.specification.name")).append(lineSep);
        toReturn.append("\t  ").append("Java Specification Version = ").append(System.getProperty("java.specification.version")).append(lineSep);
        toReturn.append("\t  ").append("Java VM Name = ").append(System.getProperty("java.vm.name")).append(lineSep);
        toReturn.append("\t  ").append("Java VM Information = ").append(System.getProperty("java.vm.info")).append(lineSep);

        return toReturn.toString();
    }

    /**
     * Replaces any logger already registered for the module.
     */
    public static void setLogger(String module, Logger logger) {
        nameVsLogger.put(module,logger);
    }

    /**
     * Returns null for a module that was never registered.
     */
    public static Logger getLogger(String module){
        return nameVsLogger.get(module);
    }

    /**
     * Returns the shared instance, not a copy, so changes made by a caller affect every user of
     * this class.
     */
    public static Properties getLogModules(){
        return logModules;
    }
}
