/*
 * Hands out date formats through a singleton. Each getter builds a new SimpleDateFormat on every
 * call, because that class is not thread-safe and must not be shared across threads.
 */
package com.torravio.common.helper;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Formatos de fecha de transporte y de conteo de tiempo
 */
public final class FormatDates {

	private static final FormatDates INSTANCE = new FormatDates();

	private FormatDates() {
	}

	public static FormatDates getInstance() {
		return INSTANCE;
	}

	/**
	 * Formato para mostrar un tiempo transcurrido
	 */
	public SimpleDateFormat getTimeCountFormat() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
		// UTC keeps any zone offset out of a duration: 3723004 ms formats as 01:02:03.004, and
		// hours wrap back to 00 after 24.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf;
	}

	public SimpleDateFormat getTransportDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	public SimpleDateFormat getTransportTimestampFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}

	public static Timestamp getDefaultExpiryTimestamp() {
		return Timestamp.valueOf("2999-12-31 00:00:00");
	}
}
