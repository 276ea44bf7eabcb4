/*
 * A map whose get first asks FacesUtil for the key's value through the DataManage and request. It
 * falls back to the stored entries when that lookup returns null or throws.
 */
package com.torravio.web;

import java.util.HashMap;

import javax.servlet.ServletRequest;

/**
 * HashMap utilizado para inicializar componentes con Valores Iniciales
 */
public class ParamMap extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    private DataManage dm;

    private ServletRequest req;

    public ParamMap(DataManage pDm, ServletRequest req) {
        this.dm = pDm;
        this.req = req;
    }

    /**
     * Without a request, req stays null and is passed to FacesUtil unchanged.
     */
    public ParamMap(DataManage pDm) {
        this.dm = pDm;
    }

    @Override
    public String get(Object key) {
        try {
            FacesUtil util = new FacesUtil();
            util.setDm(dm);
            util.setRequest(req);

            String data = util.getParameterString((String) key, false);

            if (data == null) {
                data = super.get(key);
            }

            return data;
        } catch (Exception e) {
            // Any failure in the FacesUtil lookup falls back to the plain map value.
            return super.get(key);
        }
    }
}
