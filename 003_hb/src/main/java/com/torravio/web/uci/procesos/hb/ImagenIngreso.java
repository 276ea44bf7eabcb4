/*
 * Fetches the login image and message for the user name, with an optional RUC, from the request.
 * While the call runs, the user name and remote IP are also put on the base transport shared
 * through EntornoWeb. They are cleared afterwards unless the core answers with error code
 * "SEC096".
 */
package com.torravio.web.uci.procesos.hb;

import com.torravio.dto.management.Detail;
import com.torravio.web.MessageTypes;
import com.torravio.web.EntornoWeb;
import com.torravio.web.ManejoExcepcion;
import com.torravio.web.annotations.Handler;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.procesos.AbstractJsonProcess;
import com.torravio.web.uci.EnlaceUCI;
import com.torravio.web.uci.db.TransporteDBUCI;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

@Handler("imagen")
public class ImagenIngreso extends AbstractJsonProcess {

	@Override
	protected void getJsonObject(JSONObject res, PedidoWeb pedido) {
		String usuario = pedido.getValorRequestHttp("usuario");
		String ruc     = pedido.getValorRequestHttp("ruc");

		// These values are set before the call and reset at the end, so on most paths they last
		// only for this request.
		EntornoWeb.getTransporteDBBase().setUser(usuario);
		EntornoWeb.getTransporteDBBase().setIpAddress(pedido.getHttpServletRequest().getRemoteAddr());

		pedido.getTransporteDB().setUser(usuario);
		pedido.getTransporteDB().setMessageType(MessageTypes.SIG);
		pedido.getTransporteDB().setSubsystem("01");
		pedido.getTransporteDB().setTransaction("0401");
		pedido.getTransporteDB().setVersion("01");

		Detail detail = ((TransporteDBUCI)pedido.getTransporteDB()).getDetail();
		detail.removeTables();
		detail.removeFields();
		detail.setUser(usuario);
		// RUC is sent only when it has non-blank text; otherwise no RUC field exists on the
		// cleared detail.
		if (StringUtils.isNotBlank(ruc)) {
			detail.findFieldByNameCreate("RUC").setValue(ruc);
		}

		RespuestaWeb respuesta = new EnlaceUCI().procesar(pedido);
		TransporteDBUCI tdbuci = (TransporteDBUCI) respuesta.getTransporteDB();
		String code            = tdbuci.getResponseCode();
		boolean clearUser      = true;

		if (ManejoExcepcion.isError(code)) {
			onError(pedido, respuesta, tdbuci.getMessage(), tdbuci.getMessage(), null, tdbuci, null);
			if ("SEC096".equals(code)) {
				// Con este código se mantienen los datos del usuario
				clearUser = false;
			}
		} else {
			detail = tdbuci.getDetail();
			res.put("imagen" , detail.findFieldByNameCreate("IMAGEN").getStringValue());
			res.put("mensaje", detail.findFieldByNameCreate("MENSAJE").getStringValue());
		}

		// clearUser stays true on success too, so "SEC096" is the only case where the base user
		// and IP remain set after this method.
		if (clearUser) {
			EntornoWeb.getTransporteDBBase().setUser(null);
			EntornoWeb.getTransporteDBBase().setIpAddress(null);
		}
	}
}
