/*
 * Carries what a process hands back to ControladorWeb: content written as bytes when it is a byte
 * array and as JSON text otherwise, a flag that adds no-cache headers, and the transport whose
 * response code ManejoExcepcion checks.
 */
package com.torravio.web.data;

import com.torravio.web.db.TransporteDB;

/**
 * Respuesta de un proceso web: un JSONObject o bytes
 */
public class RespuestaWeb {

	private PedidoWeb pedido;

	private Object contenido;

	private boolean noCachear;

	private TransporteDB transporte;

	public RespuestaWeb(PedidoWeb pPedido) {
		pedido = pPedido;
	}

	public PedidoWeb getPedido() {
		return pedido;
	}

	public Object getContenido() {
		return contenido;
	}

	public void setContenido(Object pContenido) {
		contenido = pContenido;
	}

	public void noCachear() {
		noCachear = true;
	}

	public boolean isNoCachear() {
		return noCachear;
	}

	public TransporteDB getTransporteDB() {
		return transporte;
	}

	public void setTransporteDB(TransporteDB pTransporte) {
		transporte = pTransporte;
	}
}
