/*
 * Completes first registration. The chosen image position is mapped to an image code from the
 * session, and the code is sent with the answers from cargarPreguntas. When Ingreso's
 * validarCoordenadas switch is on, the user goes on to coordenadas.html with the session kept.
 * Otherwise the session ends and the user goes to ingreso.html.
 */
package com.torravio.web.uci.procesos.hb;

import com.torravio.dto.management.Detail;
import com.torravio.web.MessageTypes;
import com.torravio.web.EntornoWeb;
import com.torravio.web.ManejoExcepcion;
import com.torravio.web.ParametrosWeb;
import com.torravio.web.annotations.Handler;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.db.TransporteDB;
import com.torravio.web.exceptions.MensajeWeb;
import com.torravio.web.uci.EnlaceUCI;
import com.torravio.web.uci.db.TransporteDBUCI;
import com.torravio.web.uci.procesos.CambioClave;
import com.torravio.web.uci.procesos.Ingreso;

import java.util.Iterator;

@Handler("registro_inicial")
public class RegistroInicial extends CambioClave {

	@Override
	public RespuestaWeb procesar(PedidoWeb pedido) {

		int imagen = pedido.getValorRequestHttpInt("imagen");
		// Only negative values are rejected. A position past the last stored image makes the
		// iterator's next throw NoSuchElementException.
		if (imagen < 0) {
			throw new MensajeWeb("Imagen no seleccionada");
		}

		pedido.getTransporteDB().setMessageType(MessageTypes.SIG);
		pedido.getTransporteDB().setSubsystem("01");
		pedido.getTransporteDB().setTransaction("0404");
		pedido.getTransporteDB().setVersion("01");

		Detail detail = ((TransporteDBUCI)pedido.getTransporteDB()).getDetail();

		// Expects the session to hold the image codes stored by DatosRegistroInicial. The first
		// next gives position 0 and the loop advances once per step, so imagen 2 calls next three
		// times and sends the third code.
		Iterator<Integer> imagenes = EntornoWeb.getDatosSesion().getImagenes().iterator();
		int cimagen  = imagenes.next();
		for (int index = 0; index != imagen; index++) {
			cimagen = imagenes.next();
		}
		detail.findFieldByNameCreate("CIMAGEN").setValue(cimagen);

		cargarPreguntas(pedido);

		RespuestaWeb respuesta = new EnlaceUCI().procesar(pedido);
		// The coordinates branch keeps the HTTP session so the next page can use it. The other
		// branch invalidates it before the code check, so the session ends whether or not the
		// check passes.
		if (ParametrosWeb.getValueBoolean(Ingreso.class, "validarCoordenadas")) {
			ManejoExcepcion.checkOkCodes(respuesta, true);
			pedido.redireccionar("coordenadas.html");
		} else {
			pedido.getHttpServletRequest().getSession().invalidate();
			ManejoExcepcion.checkOkCodes(respuesta, true);
			pedido.redireccionar("ingreso.html");
		}

		return respuesta;
	}

	@Override
	public void onError(PedidoWeb pedido, RespuestaWeb respuesta, String mensaje, String mensajeUsuario,
			String stackTrace, TransporteDB datos, Throwable t) {

	}
}
