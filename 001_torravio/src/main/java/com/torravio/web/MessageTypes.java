package com.torravio.web;

/**
 * Types to distribute the calls to the server.
 */
public enum MessageTypes {
    /**
     * To query
     */
    CON,
    
    /**
     * To manage
     */  
    MAN,
    
    /**
     * Forms of signature.
     */  
    SIG,
    
    /**
     * Access to images.
     */  
    IMG,
    
    /**
     * Call reports
     */  
    REP;
}
