/*
 * Fetches three security questions for the current user, extending ObtenerNames. The parent's
 * getJsonObject runs first. If no user is on the request transport, one is taken from the base
 * transport, or else from the context's base transport. The question codes go into the session
 * data and the texts into the reply.
 */
package com.torravio.web.uci.procesos.hb;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.web.MessageTypes;
import com.torravio.web.EntornoWeb;
import com.torravio.web.ManejoExcepcion;
import com.torravio.web.annotations.Handler;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.procesos.ObtenerNames;
import com.torravio.web.uci.EnlaceUCI;
import com.torravio.web.uci.db.TransporteDBUCI;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

@Handler("names_preguntas")
public class ObtenerNamesPreguntas extends ObtenerNames {

	@Override
	protected void getJsonObject(JSONObject res, PedidoWeb pedido) {
		super.getJsonObject(res, pedido);
		// The fallback runs only when the request has no user, and it sets one only if a non-blank
		// value was found; otherwise the call goes out with the user left blank.
		if (StringUtils.isBlank(pedido.getTransporteDB().getUser())) {
			// Se obtiene el usuario actual
			String user = StringUtils.isNotBlank(EntornoWeb.getTransporteDBBase().getUser())
				? EntornoWeb.getTransporteDBBase().getUser()
				: EntornoWeb.getContexto().getTransporteDBBase().getUser();
			// Si tenemos el usuario, se lo establece.
			if (StringUtils.isNotBlank(user)) {
				pedido.getTransporteDB().setUser(user);
			}
		}

		pedido.getTransporteDB().setMessageType(MessageTypes.SIG);
		pedido.getTransporteDB().setSubsystem("01");
		pedido.getTransporteDB().setTransaction("0402");
		pedido.getTransporteDB().setVersion("01");

		Detail detail = ((TransporteDBUCI)pedido.getTransporteDB()).getDetail();

		detail.addTable(new Table("PREGUNTAS", "preguntas"));
		detail.findFieldByNameCreate("NUM_PREGUNTAS").setValue(3);
		detail.findFieldByNameCreate("__ONLINE_UNLOCK").setValue("1");

		RespuestaWeb respuesta = new EnlaceUCI().procesar(pedido);
		ManejoExcepcion.checkOkCodes(respuesta);

		// The codes are kept in response order, so the texts in res line up by position with the
		// key set stored in the session.
		Map<Integer, String> preguntas = new LinkedHashMap<Integer, String>();

		detail = ((TransporteDBUCI)respuesta.getTransporteDB()).getDetail();
		for (Record record : detail.findTableByAlias("preguntas").getRecords()) {
			preguntas.put(
				record.findFieldByName("cpregunta").getIntegerValue(),
				record.findFieldByName("descripcion").getStringValue()
			);
		}

		EntornoWeb.getDatosSesion().setPreguntas(preguntas.keySet());
		res.put("preguntas", preguntas.values());
	}
}
