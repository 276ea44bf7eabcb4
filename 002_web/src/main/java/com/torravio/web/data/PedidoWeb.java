package com.torravio.web.data;

import com.torravio.web.EntornoWeb;
import com.torravio.web.db.TransporteDB;

import javax.servlet.http.HttpServletRequest;

/**
 * Pedido de un proceso web
 */
public class PedidoWeb {

	private HttpServletRequest request;

	private TransporteDB transporte;

	private String redireccion;

	public PedidoWeb(HttpServletRequest pRequest) {
		request = pRequest;
	}

	public HttpServletRequest getHttpServletRequest() {
		return request;
	}

	public String getValorRequestHttp(String pNombre) {
		return request.getParameter(pNombre);
	}

	/**
	 * @return el valor entero del parámetro, o -1 si no viene o no es un número
	 */
	public int getValorRequestHttpInt(String pNombre) {
		try {
			return Integer.parseInt(request.getParameter(pNombre).trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/**
	 * El transporte de este pedido, iniciado desde el transporte base del
	 * contexto actual
	 */
	public TransporteDB getTransporteDB() {
		if (transporte == null) {
			transporte = EntornoWeb.nuevoTransporte();
		}
		return transporte;
	}

	public void redireccionar(String pPagina) {
		redireccion = pPagina;
	}

	public String getRedireccion() {
		return redireccion;
	}
}
