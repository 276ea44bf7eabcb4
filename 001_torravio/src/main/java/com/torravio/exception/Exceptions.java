package com.torravio.exception;

import com.torravio.common.properties.PropertiesHandler;

import org.apache.commons.configuration.Configuration;

/**
 * This class encapsulate some very common configurations from the
 * <code>exceptions.properties</code> file.
 *
 */
public final class Exceptions extends PropertiesHandler {

	
	public static Configuration getConfig() {

		
		return getConfig("exceptions");
		
	}
   
   
    private static Exceptions instance = null;

    /**
     * class constructor
     */
    private Exceptions() {

        super("exceptions");
    }

    /**
     * return the singleton object
     * @return the <code>Exceptions</code> singleton instance
     */
    @Deprecated
	public static synchronized Exceptions getInstance() {

        if (instance == null) {

            instance = new Exceptions();
        }

        return instance;
    }
}
