/*
 * Single shared properties handler for the hbparam configuration, created lazily under a lock by
 * getInstance; getConfig returns the hbparam Configuration through the parent's static lookup.
 */
package com.torravio.web;

import com.torravio.common.properties.PropertiesHandler;

import org.apache.commons.configuration.Configuration;

public final class HBParam extends PropertiesHandler {

    public static Configuration getConfig() {
        return getConfig("hbparam");
    }

    private static HBParam instance = null;

    /**
     * Constructor Privado
     */
    private HBParam() {
        super("hbparam");

    }

    @Deprecated
    public static synchronized HBParam getInstance() {
        if (instance == null) {
            instance = new HBParam();
        }

        return instance;
    }

}
