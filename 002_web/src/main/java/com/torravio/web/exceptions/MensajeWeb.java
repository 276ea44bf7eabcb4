package com.torravio.web.exceptions;

import com.torravio.web.data.RespuestaWeb;

/**
 * Mensaje para el usuario, que se muestra como información
 */
public class MensajeWeb extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MensajeWeb(String pMensaje) {
		super(pMensaje);
	}

	/**
	 * El mensaje del core en esa respuesta
	 */
	public MensajeWeb(RespuestaWeb pRespuesta) {
		super(pRespuesta.getTransporteDB().getMessage());
	}
}
