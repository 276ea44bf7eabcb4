package com.torravio.common;

import com.torravio.common.helper.FormatDates;

import java.sql.Date;

/**
 * Fechas comunes de la aplicación
 */
public final class ApplicationDates {

	private ApplicationDates() {
	}

	/**
	 * Fecha de caducidad por defecto de un registro vigente
	 */
	public static Date getDefaultExpiryDate() {
		return new Date(FormatDates.getDefaultExpiryTimestamp().getTime());
	}
}
