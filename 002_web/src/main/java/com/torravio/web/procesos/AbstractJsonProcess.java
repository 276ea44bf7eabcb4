/*
 * Base for processes that answer with a JSON body. procesar creates a fresh object, lets the
 * subclass fill it through getJsonObject, and wraps it in a response marked not to be cached. If
 * the subclass leaves the object empty, onError builds the reply instead, replacing the
 * jsonResponse field with fields that describe the failure.
 */
package com.torravio.web.procesos;

import com.torravio.web.EntornoWeb;
import com.torravio.web.Proceso;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.db.TransporteDB;
import com.torravio.web.exceptions.MensajeWeb;

import net.sf.json.JSONObject;

public abstract class AbstractJsonProcess implements Proceso {
    /**
     * Rebuilt on each procesar call and replaced again by onError, so getJsonResponse returns
     * whichever object was set last.
     */
    protected JSONObject jsonResponse;

    @Override
    public RespuestaWeb procesar(PedidoWeb pedido) {
        this.jsonResponse = new JSONObject();
        getJsonObject(this.jsonResponse, pedido);

        RespuestaWeb respuesta;

        // A subclass signals that it has no result by adding no keys, and the same text then
        // serves as both the internal and the user message.
        if (this.jsonResponse.isEmpty()) {
            respuesta = new RespuestaWeb(pedido);
            this.onError(pedido, respuesta, "No hubo respuesta", "No hubo respuesta", null, null, null);
        } else {
            respuesta = new RespuestaWeb(pedido);
            respuesta.setContenido(this.jsonResponse);
            respuesta.noCachear();
        }

        return respuesta;
    }

    public JSONObject getJsonResponse() {
        return this.jsonResponse;
    }

    public void setJsonResponse(JSONObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    protected abstract void getJsonObject(JSONObject jsonResponse, PedidoWeb pedido);

    @Override
    public void onError(PedidoWeb pedido, RespuestaWeb respuesta, String mensaje, String mensajeUsuario, String stackTrace, TransporteDB datos, Throwable t) {
        this.jsonResponse = new JSONObject();
        this.jsonResponse.put("error", true);
        this.jsonResponse.put("id", EntornoWeb.getSecuencia());
        this.jsonResponse.put("mensaje", mensaje);
        this.jsonResponse.put("mensajeUsuario", mensajeUsuario);
        this.jsonResponse.put("stackTrace", stackTrace);
        // A MensajeWeb is reported as info; any other throwable, or a null one, is reported as an
        // error.
        this.jsonResponse.put("messageType", t instanceof MensajeWeb ? "info" : "error");
        respuesta.setContenido(this.jsonResponse);
    }
}
