package com.calvodex.appmanager.rum.server.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formatter of every RUM log file: one line a record, its time and its message.
 */
public class RUMLogFormatter extends Formatter {

	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

	@Override
	public String format(LogRecord record) {
		return "[" + TIME_FORMAT.format(Instant.ofEpochMilli(record.getMillis())) + "]" + formatMessage(record) + System.lineSeparator();
	}
}
