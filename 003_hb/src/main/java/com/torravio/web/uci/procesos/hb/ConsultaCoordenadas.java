/*
 * Fetches from the core the token positions the user must answer from a coordinate card, and keeps
 * them for the login step. The call runs only when the validarCoordenadas parameter of Ingreso is
 * on. The returned TOKENS table and TIPOTRANSACCION go both into the session data and into the
 * JSON reply.
 */
package com.torravio.web.uci.procesos.hb;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.web.MessageTypes;
import com.torravio.web.EntornoWeb;
import com.torravio.web.ManejoExcepcion;
import com.torravio.web.ParametrosWeb;
import com.torravio.web.annotations.Handler;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.exceptions.MensajeWeb;
import com.torravio.web.procesos.AbstractJsonProcess;
import com.torravio.web.uci.EnlaceUCI;
import com.torravio.web.uci.db.TransporteDBUCI;
import com.torravio.web.uci.procesos.Ingreso;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

@Handler("coordenadas")
public class ConsultaCoordenadas extends AbstractJsonProcess {

	private static final String TIPO_VALIDACION_TRANSACCION = "T";

	@Override
	protected void getJsonObject(JSONObject res, PedidoWeb pedido) {
		// The switch is read on every request, so turning the parameter off blocks the call before
		// anything is sent to the core.
		if (!ParametrosWeb.getValueBoolean(Ingreso.class, "validarCoordenadas")) {
			throw new MensajeWeb("El login usando tarjeta de coordenadas está desactivado.");
		}

		pedido.getTransporteDB().setMessageType(MessageTypes.SIG);
		pedido.getTransporteDB().setSubsystem("01");
		pedido.getTransporteDB().setTransaction("0406");
		pedido.getTransporteDB().setVersion("01");

		Detail detail = ((TransporteDBUCI)pedido.getTransporteDB()).getDetail();

		// The empty TOKENS table is added before the call so the response can fill it. It is
		// marked special, and the loop below reads it back by name.
		Table tablaTokens = new Table("TOKENS", "tokens");
		tablaTokens.setSpecial(true);
		detail.addTable(tablaTokens);

		RespuestaWeb respuesta = new EnlaceUCI().procesar(pedido);
		ManejoExcepcion.checkOkCodes(respuesta);

		detail            = ((TransporteDBUCI)respuesta.getTransporteDB()).getDetail();
		String tipoTransaccion = detail.findFieldByNameCreate("TIPOTRANSACCION").getStringValue();
		// defaultString replaces only null, so a missing type becomes "T" while an empty string
		// stays empty.
		tipoTransaccion   = StringUtils.defaultString(tipoTransaccion, "T");
		List<String> tokenList = new ArrayList<String>();

		for (Record record : detail.findTableByName("TOKENS").getRecords()) {
			tokenList.add(record.findFieldByName("TOKEN").getStringValue());
		}

		// The session keeps the same token list and type that the client receives, so a later step
		// can compare the answers against them.
		EntornoWeb.getDatosSesion().setTokens(tokenList);
		EntornoWeb.getDatosSesion().setTipoTokens(tipoTransaccion);
		res.put("tokens", tokenList);
		res.put("tipo", tipoTransaccion);
		// tarjetaEnviada is added only when _TARJETA_SOLICITADA is exactly "1"; otherwise the key
		// is absent rather than false.
		if ("1".equals(detail.findFieldByNameCreate("_TARJETA_SOLICITADA").getStringValue())) {
			res.put("tarjetaEnviada", true);
		}
	}
}
