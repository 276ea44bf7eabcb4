package com.torravio.web;

import com.torravio.web.exceptions.MensajeWeb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Datos de la sesión web: el teclado numérico en pantalla (nombre -&gt;
 * dígito), los tokens pedidos y las preguntas e imágenes enviadas a la página,
 * en su orden.
 */
public class DatosSesion implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Largo de los nombres de las teclas
	 */
	public static final int LARGO_NOMBRE = 8;

	private Map<String, Integer> numpadMap = new HashMap<String, Integer>();

	private List<String> tokens = new ArrayList<String>();

	private String tipoTokens;

	private List<Integer> preguntas = new ArrayList<Integer>();

	private List<Integer> imagenes = new ArrayList<Integer>();

	/**
	 * Los nombres de las teclas que envía la página, seguidos, como los dígitos
	 * que representan
	 */
	public static String decodeNumpadValue(String pValor) {
		Map<String, Integer> numpad = EntornoWeb.getDatosSesion().getNumpadMap();
		StringBuilder digitos = new StringBuilder();
		for (int i = 0; i < pValor.length(); i += LARGO_NOMBRE) {
			Integer digito = numpad.get(pValor.substring(i, Math.min(pValor.length(), i + LARGO_NOMBRE)));
			if (digito == null) {
				throw new MensajeWeb("Valor del teclado no válido");
			}
			digitos.append(digito);
		}
		return digitos.toString();
	}

	public Map<String, Integer> getNumpadMap() {
		return numpadMap;
	}

	public List<String> getTokens() {
		return tokens;
	}

	public void setTokens(List<String> pTokens) {
		tokens = pTokens;
	}

	public String getTipoTokens() {
		return tipoTokens;
	}

	public void setTipoTokens(String pTipoTokens) {
		tipoTokens = pTipoTokens;
	}

	public List<Integer> getPreguntas() {
		return preguntas;
	}

	public void setPreguntas(Collection<Integer> pPreguntas) {
		preguntas = new ArrayList<Integer>(pPreguntas);
	}

	public List<Integer> getImagenes() {
		return imagenes;
	}

	public void setImagenes(Collection<Integer> pImagenes) {
		imagenes = new ArrayList<Integer>(pImagenes);
	}
}
