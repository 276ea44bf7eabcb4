package com.torravio.web;

import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.db.TransporteDB;
import com.torravio.web.exceptions.ErrorWeb;
import com.torravio.web.exceptions.MensajeWeb;

/**
 * Revisión de los códigos de respuesta del core
 */
public final class ManejoExcepcion {

	private ManejoExcepcion() {
	}

	/**
	 * "0" y los códigos que terminan en "-0" (HBR1-0...) no son errores
	 */
	public static boolean isError(String pCodigo) {
		return pCodigo == null || !(pCodigo.equals("0") || pCodigo.endsWith("-0"));
	}

	public static void checkOkCodes(RespuestaWeb pRespuesta) {
		checkOkCodes(pRespuesta, false);
	}

	/**
	 * Lanza el mensaje del core si su código es un error
	 *
	 * @param pMensajeUsuario true: como un MensajeWeb para el usuario; false:
	 *            como un ErrorWeb
	 */
	public static void checkOkCodes(RespuestaWeb pRespuesta, boolean pMensajeUsuario) {
		TransporteDB transporte = pRespuesta.getTransporteDB();
		if (isError(transporte.getResponseCode())) {
			if (pMensajeUsuario) {
				throw new MensajeWeb(pRespuesta);
			}
			throw new ErrorWeb(transporte.getMessage());
		}
	}
}
