/*
 * Loads the security questions and images offered during first registration. It asks the core for
 * 8 images and 5 questions. The response tables become ordered maps from numeric code to text: the
 * codes go into the session data and only the texts go to the client.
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
import com.torravio.web.procesos.AbstractJsonProcess;
import com.torravio.web.uci.EnlaceUCI;
import com.torravio.web.uci.db.TransporteDBUCI;

import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONObject;

@Handler("datos_registro_inicial")
public class DatosRegistroInicial extends AbstractJsonProcess {

	@Override
	protected void getJsonObject(JSONObject res, PedidoWeb pedido) {
		pedido.getTransporteDB().setMessageType(MessageTypes.SIG);
		pedido.getTransporteDB().setSubsystem("01");
		pedido.getTransporteDB().setTransaction("0400");
		pedido.getTransporteDB().setVersion("01");

		Detail detail = ((TransporteDBUCI)pedido.getTransporteDB()).getDetail();

		// Empty tables are added with aliases, and the response is read back through
		// findTableByAlias with those same aliases.
		detail.addTable(new Table("PREGUNTAS", "preguntas"));
		detail.addTable(new Table("IMAGENES", "imagenes"));
		detail.findFieldByNameCreate("NUM_IMAGES").setValue(8);
		detail.findFieldByNameCreate("NUM_PREGUNTAS").setValue(5);

		RespuestaWeb respuesta = new EnlaceUCI().procesar(pedido);
		ManejoExcepcion.checkOkCodes(respuesta);

		// LinkedHashMap keeps the order of the response rows, so keys and values line up by
		// position. If a code repeats, the later text replaces the earlier one but keeps the first
		// position, leaving one entry fewer.
		Map<Integer, String> preguntas = new LinkedHashMap<Integer, String>();
		Map<Integer, String> imagenes  = new LinkedHashMap<Integer, String>();

		detail = ((TransporteDBUCI)respuesta.getTransporteDB()).getDetail();
		for (Record record : detail.findTableByAlias("preguntas").getRecords()) {
			preguntas.put(
				record.findFieldByName("cpregunta").getIntegerValue(),
				record.findFieldByName("descripcion").getStringValue()
			);
		}
		for (Record record : detail.findTableByAlias("imagenes").getRecords()) {
			imagenes.put(
				record.findFieldByName("cimagen").getIntegerValue(),
				record.findFieldByName("imagen").getStringValue()
			);
		}
		// The client sees only the texts and answers with a position. RegistroInicial turns an
		// image position back into a code from this key set, so index 2 means the third image code
		// here.
		EntornoWeb.getDatosSesion().setPreguntas(preguntas.keySet());
		EntornoWeb.getDatosSesion().setImagenes(imagenes.keySet());
		res.put("preguntas", preguntas.values());
		res.put("imagenes" , imagenes.values());
	}
}
