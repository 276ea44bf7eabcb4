package com.torravio.web;

import com.torravio.common.properties.PropertiesHandler;

import org.apache.commons.configuration.Configuration;

/**
 * Parámetros de la aplicación web por clase (parametrosweb.properties, claves
 * &lt;Clase&gt;.&lt;nombre&gt;); una propiedad de sistema con la misma clave
 * los reemplaza.
 */
public final class ParametrosWeb {

	private static Configuration config;

	private ParametrosWeb() {
	}

	private static synchronized Configuration getConfig() {
		if (config == null) {
			config = PropertiesHandler.getConfig("parametrosweb");
		}
		return config;
	}

	public static String getValueString(Class<?> pClase, String pNombre) {
		String clave = pClase.getSimpleName() + "." + pNombre;
		return System.getProperty(clave, getConfig().getString(clave));
	}

	public static boolean getValueBoolean(Class<?> pClase, String pNombre) {
		return Boolean.parseBoolean(getValueString(pClase, pNombre));
	}
}
