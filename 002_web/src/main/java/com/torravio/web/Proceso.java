package com.torravio.web;

import com.torravio.web.data.PedidoWeb;
import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.db.TransporteDB;

/**
 * Proceso web llamado por nombre (ver {@link com.torravio.web.annotations.Handler})
 */
public interface Proceso {

	RespuestaWeb procesar(PedidoWeb pedido);

	/**
	 * Llamado cuando procesar lanza una excepción; lo que deje en la respuesta
	 * es lo que se contesta.
	 */
	void onError(PedidoWeb pedido, RespuestaWeb respuesta, String mensaje, String mensajeUsuario, String stackTrace,
			TransporteDB datos, Throwable t);
}
