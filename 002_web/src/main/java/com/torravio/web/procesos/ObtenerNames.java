package com.torravio.web.procesos;

import com.torravio.web.DatosSesion;
import com.torravio.web.EntornoWeb;
import com.torravio.web.annotations.Handler;
import com.torravio.web.data.PedidoWeb;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * Teclado numérico en pantalla: un nombre al azar para cada dígito, guardado
 * en la sesión; la página recibe los nombres en desorden y pide sus imágenes a
 * img_tecla.
 */
@Handler("names")
public class ObtenerNames extends AbstractJsonProcess {

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final String LETRAS = "abcdefghijkmnpqrstuvwxyz23456789";

	@Override
	protected void getJsonObject(JSONObject res, PedidoWeb pedido) {
		Map<String, Integer> numpad = EntornoWeb.getDatosSesion().getNumpadMap();
		numpad.clear();
		List<String> names = new ArrayList<String>();
		for (int digito = 0; digito < 10; digito++) {
			String name;
			do {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < DatosSesion.LARGO_NOMBRE; i++) {
					sb.append(LETRAS.charAt(RANDOM.nextInt(LETRAS.length())));
				}
				name = sb.toString();
			} while (numpad.containsKey(name));
			numpad.put(name, digito);
			names.add(name);
		}
		Collections.shuffle(names, RANDOM);
		res.put("names", names);
	}
}
