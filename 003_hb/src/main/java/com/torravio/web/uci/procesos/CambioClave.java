package com.torravio.web.uci.procesos;

import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.web.EntornoWeb;
import com.torravio.web.Proceso;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.uci.db.TransporteDBUCI;

import java.util.List;

/**
 * Base de los procesos que envían las respuestas a las preguntas de
 * seguridad
 */
public abstract class CambioClave implements Proceso {

	/**
	 * Pone en la tabla RESPUESTAS del detalle las respuestas que envió la
	 * página (respuesta0, respuesta1...) para las preguntas guardadas en la
	 * sesión, en su orden
	 */
	protected void cargarPreguntas(PedidoWeb pedido) {
		List<Integer> preguntas = EntornoWeb.getDatosSesion().getPreguntas();
		Table respuestas = ((TransporteDBUCI) pedido.getTransporteDB()).getDetail()
				.findTableByExample(new Table("RESPUESTAS", "respuestas"));
		respuestas.clearRecords();
		for (int i = 0; i < preguntas.size(); i++) {
			Record record = new Record();
			record.findFieldByNameCreate("CPREGUNTA").setValue(preguntas.get(i));
			record.findFieldByNameCreate("RESPUESTA").setValue(pedido.getValorRequestHttp("respuesta" + i));
			respuestas.addRecord(record);
		}
	}
}
