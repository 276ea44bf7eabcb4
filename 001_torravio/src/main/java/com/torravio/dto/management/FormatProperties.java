/*
 * Gives one shared reader of format.properties, created lazily under synchronization. If loading
 * throws, instance stays null and the next call tries again.
 */
package com.torravio.dto.management;

import com.torravio.common.properties.PropertiesHandler;

/**
 * Formatos de presentación (format.properties)
 */
public final class FormatProperties extends PropertiesHandler {

	private static FormatProperties instance = null;

	private FormatProperties() {
		super("format");
	}

	public static synchronized FormatProperties getInstance() {
		if (instance == null) {
			instance = new FormatProperties();
		}
		return instance;
	}
}
