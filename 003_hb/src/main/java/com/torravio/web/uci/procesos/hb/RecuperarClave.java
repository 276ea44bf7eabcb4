/*
 * Starts password recovery for the user name in the request through a core call. The method never
 * returns normally: each path ends by throwing MensajeWeb.
 */
package com.torravio.web.uci.procesos.hb;

import com.torravio.web.MessageTypes;
import com.torravio.web.ManejoExcepcion;
import com.torravio.web.Proceso;
import com.torravio.web.annotations.Handler;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.db.TransporteDB;
import com.torravio.web.exceptions.MensajeWeb;
import com.torravio.web.uci.EnlaceUCI;

import org.apache.commons.lang.StringUtils;

@Handler("recuperar")
public class RecuperarClave implements Proceso {

	@Override
	public RespuestaWeb procesar(PedidoWeb pedido) {

		String usuario = pedido.getValorRequestHttp("usuario");

		pedido.getTransporteDB().setMessageType(MessageTypes.SIG);
		pedido.getTransporteDB().setSubsystem("01");
		pedido.getTransporteDB().setTransaction("0403");
		pedido.getTransporteDB().setVersion("01");

		// The blank check comes after the header is set but before any core call, so a missing
		// name stops the request with "Usuario no ingresado".
		if (StringUtils.isBlank(usuario)) {
			throw new MensajeWeb("Usuario no ingresado");
		}

		pedido.getTransporteDB().setUser(usuario);

		RespuestaWeb respuesta = new EnlaceUCI().procesar(pedido);
		ManejoExcepcion.checkOkCodes(respuesta);

		// After the code check, the response itself is wrapped in the thrown MensajeWeb, and that
		// is how this process hands back its result.
		throw new MensajeWeb(respuesta);
	}

	@Override
	public void onError(PedidoWeb pedido, RespuestaWeb respuesta, String mensaje, String mensajeUsuario,
			String stackTrace, TransporteDB datos, Throwable t) {

	}
}
