/*
 * Runs one core call that generates a login token, but only when Ingreso's validarToken parameter
 * is enabled; nothing from the response detail reaches the client.
 */
package com.torravio.web.uci.procesos.hb;

import com.torravio.dto.management.Detail;
import com.torravio.web.ManejoExcepcion;
import com.torravio.web.MessageTypes;
import com.torravio.web.ParametrosWeb;
import com.torravio.web.annotations.Handler;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.exceptions.MensajeWeb;
import com.torravio.web.procesos.AbstractJsonProcess;
import com.torravio.web.uci.EnlaceUCI;
import com.torravio.web.uci.db.TransporteDBUCI;
import com.torravio.web.uci.procesos.Ingreso;

import net.sf.json.JSONObject;

/**
 * Asks the core to generate a token; only the response code is read.
 */
@Handler("token")
public class ConsultaToken extends AbstractJsonProcess {

	@Override
	protected void getJsonObject(JSONObject res, PedidoWeb pedido) {
		if (!ParametrosWeb.getValueBoolean(Ingreso.class, "validarToken")) {
			throw new MensajeWeb("El login usando tokens está desactivado.");
		}

		pedido.getTransporteDB().setMessageType(MessageTypes.SIG);
		pedido.getTransporteDB().setSubsystem("01");
		pedido.getTransporteDB().setTransaction("0408");
		pedido.getTransporteDB().setVersion("01");

		Detail detail = ((TransporteDBUCI)pedido.getTransporteDB()).getDetail();
		// Tables and fields left on the request's detail are cleared, so the call carries only
		// HB_VALID_MESSAGE set to "0".
		detail.removeTables();
		detail.removeFields();
		detail.findFieldByNameCreate("HB_VALID_MESSAGE").setValue("0");

		// checkOkCodes is run on the response before the flag is written, so res is filled only
		// once that check has returned.
		ManejoExcepcion.checkOkCodes(new EnlaceUCI().procesar(pedido));
		// "1" once the core answered the token without an error code.
		res.put("generado", "1");
	}
}
