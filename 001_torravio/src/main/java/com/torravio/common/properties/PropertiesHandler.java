/*
 * Loads one named properties file from the class path into a commons-configuration object. The
 * constructor loads it once, and the getters read from that stored copy. The static getConfig
 * loads a fresh copy on every call.
 */
package com.torravio.common.properties;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Lee un archivo <code>&lt;nombre&gt;.properties</code> del class path.
 * Los valores se leen enteros, sin separar por comas.
 */
public class PropertiesHandler {

	private Configuration config;

	public PropertiesHandler(String pName) {
		config = getConfig(pName);
	}

	public static Configuration getConfig(String pName) {
		// The thread's context class loader is tried first, since in a web container it sees the
		// application's resources; the class's own loader is the fallback.
		URL url = Thread.currentThread().getContextClassLoader().getResource(pName + ".properties");
		if (url == null) {
			url = PropertiesHandler.class.getClassLoader().getResource(pName + ".properties");
		}
		if (url == null) {
			throw new IllegalStateException("No se encuentra " + pName + ".properties");
		}
		try {
			PropertiesConfiguration pc = new PropertiesConfiguration();
			// This must be set before load so that a value such as a,b is stored as one whole
			// string instead of being split into a list.
			pc.setDelimiterParsingDisabled(true);
			pc.load(url);
			return pc;
		} catch (ConfigurationException e) {
			throw new IllegalStateException("No se puede leer " + pName + ".properties", e);
		}
	}

	public String getStringValue(String pKey) {
		return config.getString(pKey);
	}

	public String getValue(String pKey) {
		return getStringValue(pKey);
	}

	/**
	 * Valores separados por comas
	 */
	public List<String> getList(String pKey) {
		List<String> list = new ArrayList<String>();
		String value = getStringValue(pKey);
		if (value != null) {
			// Splitting happens here instead: "a, b ,c" gives [a, b, c]. A missing key gives an
			// empty list, an empty value gives a list with one empty string, and trailing empty
			// items are dropped by split.
			for (String item : value.split(",")) {
				list.add(item.trim());
			}
		}
		return list;
	}
}
