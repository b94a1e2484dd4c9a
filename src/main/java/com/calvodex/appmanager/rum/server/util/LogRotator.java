/*
 * Rotates every module's log file on a schedule. For each module key in LogConstants, it detaches
 * and closes the logger's current file handler and opens a new FileHandler with that module's file
 * pattern, the 5,000,000-byte limit and the file count read from modules.conf. CONFIG's file is
 * reopened without append, so its content is replaced, while the other modules keep appending.
 * Modules that fail are skipped one at a time and do not stop the rest.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * Log rotator to rotate all the log files.
 *
 */
public class LogRotator implements Runnable {

    public void run() {
        RUMLog.log(LogConstants.DEBUG,"Going to rotate the log files");

        String pattern = "";
        int fileCount = LogConstants.FILE_COUNT;
        Properties logFileCountProps = LogConstants.getFileCount();
        Enumeration<String> enums = (Enumeration<String>)LogConstants.getLogModules().propertyNames();
        while (enums.hasMoreElements())
        {
            try
            {
                String module = enums.nextElement();
                Logger logger = LogConstants.getLogger(module);
                // Expects a registered logger whose first handler is a FileHandler. A missing
                // logger, no handlers or a different handler type throws here, is caught below,
                // and leaves that module as it was.
                FileHandler handler = (FileHandler)logger.getHandlers()[0];
                logger.removeHandler(handler);
                // The old handler is closed before a new one is created on the same pattern, so
                // its file and lock are released first.
                handler.close();

                pattern = LogConstants.RUM_LOGS_DIR + File.separator + LogConstants.getLogModules().getProperty(module) + "%g.txt";
                try
                {
                    // Looked up by module key, for example "AGENTLOG". A missing entry makes
                    // parseInt throw, so the default of 20 is used; resetting it each time stops
                    // one module's count from carrying over to the next.
                    fileCount = Integer.parseInt(logFileCountProps.getProperty(module));
                }
                catch (Exception ex)
                {
                    fileCount = LogConstants.FILE_COUNT;
                    ex.printStackTrace();
                }
                //config_details is overwritten on every rotation, the other logs are appended
                boolean append = true;
                if (LogConstants.CONFIG.equals(module))
                {
                    append = false;
                }
                handler = rotateLog(pattern,LogConstants.FILE_SIZE_IN_BYTES,fileCount,append);
                if (handler == null)
                {
                    //the log file could not be opened: the module logs to the console
                    logger.setUseParentHandlers(true);
                    // The old handler is already closed, so parent handlers are turned back on to
                    // keep this module's records from being lost.
                    continue;
                }
                handler.setFormatter(new RUMLogFormatter());
                logger.addHandler(handler);
                // Turns off parent handlers so records go only to the file and are not also
                // written to the console.
                logger.setUseParentHandlers(false);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        RUMLog.log(LogConstants.DEBUG,"Rotated log files!");
    }

    /**
     * Returns null when the FileHandler cannot be created, for example on an I/O error; the stack
     * trace is printed.
     */
    private FileHandler rotateLog(String pattern,int limit, int fileCount,boolean append) {
        FileHandler handler = null;
        try {
            handler = new FileHandler(pattern, limit, fileCount, append);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handler;
    }
}
