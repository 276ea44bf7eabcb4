/*
 * Read-only map view over a ResourceBundle. get always reads the bundle, never the map's own
 * entries. On any lookup failure, including a non-String key, it returns the key plus " no
 * encontrado".
 */
package com.torravio.web;

import java.util.HashMap;
import java.util.ResourceBundle;

public class ResourceFit extends HashMap<String, String> {
	
	private static final long serialVersionUID = 1L;
    private ResourceBundle resourceBundle;
          
   
    public ResourceFit(ResourceBundle pResourceBundle) {
        super();
        resourceBundle = pResourceBundle;
    }
    
    @Override
    public String get(Object key) {
    	try {
    		return resourceBundle.getString((String)key);
    	} catch (Exception e) {
    		return key + " no encontrado";
    	}
		
	}
}
