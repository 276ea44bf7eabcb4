/*
 * Unlocks the user taken from the base transport, sending the core an online-unlock flag together
 * with the question answers loaded by cargarPreguntas from CambioClave. Afterwards it clears the
 * web contexts and session data, checks the response codes, invalidates the HTTP session and
 * redirects to ingreso.html.
 */
package com.torravio.web.uci.procesos.hb;

import com.torravio.dto.management.Detail;
import com.torravio.web.MessageTypes;
import com.torravio.web.EntornoWeb;
import com.torravio.web.ManejoExcepcion;
import com.torravio.web.annotations.Handler;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.db.TransporteDB;
import com.torravio.web.uci.EnlaceUCI;
import com.torravio.web.uci.db.TransporteDBUCI;
import com.torravio.web.uci.procesos.CambioClave;

@Handler("desbloquear")
public class DesbloquearUsuario extends CambioClave {

	@Override
	public RespuestaWeb procesar(PedidoWeb pedido) {

		TransporteDB transporte = pedido.getTransporteDB();
		String user = EntornoWeb.getTransporteDBBase().getUser();
		transporte.setUser(user);
		transporte.setMessageType(MessageTypes.SIG);
		transporte.setSubsystem("01");
		transporte.setTransaction("0411");
		transporte.setVersion("01");

		Detail detail = ((TransporteDBUCI)pedido.getTransporteDB()).getDetail();
		// The detail is emptied first, so it carries only the two flags set here plus whatever
		// cargarPreguntas adds.
		detail.removeTables();
		detail.removeFields();
		detail.findFieldByNameCreate("HB_VALID_MESSAGE").setValue("0");
		detail.findFieldByNameCreate("__ONLINE_UNLOCK").setValue("1");

		cargarPreguntas(pedido);

		RespuestaWeb respuesta = new EnlaceUCI().procesar(pedido);
		// Contexts and session data are cleared before the code check, so this happens whether or
		// not the check passes. Session invalidation and the redirect come after it.
		EntornoWeb.resetContextos();
		EntornoWeb.setDatosSesion(null);
		ManejoExcepcion.checkOkCodes(respuesta, true);
		pedido.getHttpServletRequest().getSession().invalidate();

		pedido.redireccionar("ingreso.html");

		return respuesta;
	}

	/**
	 * Left empty, so this process adds nothing of its own when the framework reports an error.
	 */
	@Override
	public void onError(PedidoWeb pedido, RespuestaWeb respuesta, String mensaje, String mensajeUsuario,
			String stackTrace, TransporteDB datos, Throwable t) {
	}
}
