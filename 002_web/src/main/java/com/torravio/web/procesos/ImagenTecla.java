/*
 * Serves the PNG image for a numeric-keypad key. The request path, stripped of the handler prefix
 * and extension, is looked up in the session's numpad map, and the integer found names a classpath
 * resource under numpad/. Those image bytes become the response body, I/O failures are rethrown as
 * ErrorWeb, and onError does nothing.
 */
package com.torravio.web.procesos;

import com.torravio.web.EntornoWeb;
import com.torravio.web.Proceso;
import com.torravio.web.annotations.Handler;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.db.TransporteDB;
import com.torravio.web.exceptions.ErrorWeb;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

@Handler("img_tecla")
public class ImagenTecla implements Proceso {

    @Override
    public RespuestaWeb procesar(PedidoWeb pedido) {
        RespuestaWeb respuesta = new RespuestaWeb(pedido);
        // replaceFirst takes regular expressions, so the dot in ".png" matches any character. For
        // example, /img_tecla/k3.png yields k3.
        String path = pedido.getHttpServletRequest().getPathInfo().replaceFirst("/img_tecla/", "").replaceFirst(".png", "");

        try {
            Integer numpadValue = EntornoWeb.getDatosSesion().getNumpadMap().get(path);
            try (InputStream contenido = Thread.currentThread().getContextClassLoader().getResourceAsStream("numpad/" + numpadValue + ".png")) {

                respuesta.setContenido(IOUtils.toByteArray(contenido));
            }

            return respuesta;
        } catch (IOException ex) {
            throw new ErrorWeb(ex);
        }
    }

    @Override
    public void onError(PedidoWeb pedido, RespuestaWeb respuesta, String mensaje, String mensajeUsuario, String stackTrace, TransporteDB datos, Throwable t) {
    }
}
