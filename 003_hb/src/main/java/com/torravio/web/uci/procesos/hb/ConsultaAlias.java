/*
 * Asks the core, through EnlaceUCI, whether a requested user name can be used for the
 * identification in the request, and turns the core's response code into flags for the JSON reply.
 * The request values go into the outgoing detail. The response transport then supplies either an
 * error message or a MENSAJE field.
 */
package com.torravio.web.uci.procesos.hb;

import com.torravio.dto.management.Detail;
import com.torravio.web.MessageTypes;
import com.torravio.web.ManejoExcepcion;
import com.torravio.web.annotations.Handler;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.procesos.AbstractJsonProcess;
import com.torravio.web.uci.EnlaceUCI;
import com.torravio.web.uci.db.TransporteDBUCI;

import net.sf.json.JSONObject;

@Handler("consultaalias")
public class ConsultaAlias extends AbstractJsonProcess {

	@Override
	protected void getJsonObject(JSONObject res, PedidoWeb pedido) {
		String tipo        = pedido.getValorRequestHttp("tipoIdentificacion");
		String cedula      = pedido.getValorRequestHttp("identificacion");
		String usuario     = pedido.getValorRequestHttp("usuario");

		pedido.getTransporteDB().setMessageType(MessageTypes.SIG);
		pedido.getTransporteDB().setSubsystem("01");
		pedido.getTransporteDB().setTransaction("0410");
		pedido.getTransporteDB().setVersion("01");

		Detail detail = ((TransporteDBUCI)pedido.getTransporteDB()).getDetail();
		detail.setUser("HBREGISTRO");
		detail.findFieldByNameCreate("CTIPOIDENTIFICACION").setValue(tipo);
		detail.findFieldByNameCreate("IDENTIFICACION").setValue(cedula);
		detail.findFieldByNameCreate("CUSUARIO_SOLICITADO").setValue(usuario);
		detail.findFieldByNameCreate("CTIPOUSUARIO").setValue("HBA");

		RespuestaWeb respuesta   = new EnlaceUCI().procesar(pedido);
		TransporteDBUCI tdbuci   = (TransporteDBUCI) respuesta.getTransporteDB();
		String responseCode      = tdbuci.getResponseCode();

		// On an error code the core's message is passed to onError as both the technical and the
		// user text, and res gets no keys here.
		if (ManejoExcepcion.isError(responseCode)) {
			onError(pedido, respuesta, tdbuci.getMessage(), tdbuci.getMessage(), null, tdbuci, null);
		} else {
			detail = tdbuci.getDetail();
			res.put("mensaje", detail.findFieldByNameCreate("MENSAJE").getStringValue());

			// Each known code puts only one flag, so "HBR1-0" gives solicitarUsuario true with no
			// usuarioNoDisponible key. Any other code that is not an error sets both flags to
			// false and adds irIngreso.
			if ("HBR1-0".equals(responseCode)) {
				res.put("solicitarUsuario"   , true);
			} else if ("HBR2-0".equals(responseCode)) {
				res.put("usuarioNoDisponible", true);
			} else {
				res.put("solicitarUsuario"   , false);
				res.put("usuarioNoDisponible", false);
				res.put("irIngreso"          , true);
			}
		}
	}
}
