/*
 * Sets up one java.util.logging Logger for each module listed in LogConstants, each writing
 * through a rotating FileHandler into the logs directory. log and debug look up those loggers by
 * module name. Setup and logging failures are printed to the console instead of thrown.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RUMLog {

	public static void initLogger() {
		File logsDirectory = new File(LogConstants.RUM_LOGS_DIR);
		// mkdir creates only the last directory level and its result is ignored, so an existing
		// directory is fine.
		logsDirectory.mkdir();
		System.setProperty("logfile.dir", LogConstants.RUM_LOGS_DIR);

		Properties logFileCountProps = LogConstants.getFileCount();
		Enumeration<String> enums = (Enumeration<String>) LogConstants.getLogModules().propertyNames();
		while (enums.hasMoreElements()) {
			String key = enums.nextElement();
			String value = LogConstants.getLogModules().getProperty(key);
			// Falls back to FILE_COUNT when the module has no count entry or the entry is not a
			// number, because parseInt throws in both cases.
			int fileCount = LogConstants.FILE_COUNT;
			try {
				fileCount = Integer.parseInt(logFileCountProps.getProperty(key));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Logger logger = getLogger(key, value, fileCount);
			if (logger != null) {
				// In debug mode, messages from debug() at FINEST are kept; otherwise only INFO and
				// above are recorded.
				if (Constants.isRumDebug()) {
					logger.setLevel(Level.FINEST);
				} else {
					logger.setLevel(Level.INFO);
				}
			}

			// Called even when getLogger returned null after a failed handler setup.
			LogConstants.setLogger(key, logger);
		}
		log("CONFIG", LogConstants.getGeneralInformation());

	}

	private static Logger getLogger(String module, String fileName, int fileCount) {
		Logger logger = null;
		try {
			logger = Logger.getLogger(module);

			// %g becomes the rotation generation; for example, the name agent gives agent0.txt,
			// agent1.txt and so on up to fileCount minus one.
			String pattern = LogConstants.RUM_LOGS_DIR + File.separator + fileName + "%g.txt";
			FileHandler handler = null;

			boolean append = true;
			// The CONFIG log is truncated on each start, so it holds only the latest general
			// information written at the end of initLogger.
			if ("CONFIG".equals(module)) {
				append = false;
			}

			handler = new FileHandler(pattern, LogConstants.FILE_SIZE_IN_BYTES, fileCount, append);
			handler.setFormatter(new RUMLogFormatter());

			logger.addHandler(handler);
			// Keeps records from also going to the parent handlers.
			logger.setUseParentHandlers(false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return logger;
	}

	/**
	 * Any exception from the lookup or the write is printed instead of thrown, so logging never
	 * interrupts the caller.
	 */
	public static void log(String module, String message) {

		try {
			Logger logger = LogConstants.getLogger(module);
			logger.log(Level.INFO, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void debug(String module, String message) {
		try {
			Logger logger = LogConstants.getLogger(module);
			logger.log(Level.FINEST, message);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
