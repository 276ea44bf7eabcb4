/*
 * Keeps the current request in a thread-local between iniciar and terminar, and through it reads
 * or lazily creates per-session objects: DatosSesion, a session-wide base transport, and a
 * Contexto holding another base transport. nuevoTransporte merges both bases into a fresh
 * transport for each request.
 */
package com.torravio.web;

import com.torravio.web.db.TransporteDB;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Entorno del pedido actual: los datos de su sesión, el transporte base de la
 * sesión (usuario, ip, sesión del core) y el contexto, cuyo transporte base
 * llena un ingreso en curso.
 */
public final class EntornoWeb {

	/**
	 * Every session accessor goes through this; outside iniciar and terminar it holds null and
	 * those calls throw NullPointerException.
	 */
	private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

	/**
	 * Shared by all threads and sessions; the first id handed out is 1.
	 */
	private static final AtomicLong SECUENCIA = new AtomicLong();

	private static final String DATOS_SESION = "__datosSesion";

	private static final String TRANSPORTE_BASE = "__transporteBase";

	private static final String CONTEXTO = "__contexto";

	/**
	 * Contexto de un ingreso en curso
	 */
	public static class Contexto implements Serializable {

		private static final long serialVersionUID = 1L;

		private TransporteDB transporteDBBase = nuevoTransporteVacio();

		public TransporteDB getTransporteDBBase() {
			return transporteDBBase;
		}
	}

	private EntornoWeb() {
	}

	public static void iniciar(HttpServletRequest pRequest) {
		REQUEST.set(pRequest);
	}

	public static void terminar() {
		REQUEST.remove();
	}

	public static long getSecuencia() {
		return SECUENCIA.incrementAndGet();
	}

	public static DatosSesion getDatosSesion() {
		return atributo(DATOS_SESION, DatosSesion::new);
	}

	public static void setDatosSesion(DatosSesion pDatos) {
		sesion().setAttribute(DATOS_SESION, pDatos);
	}

	public static TransporteDB getTransporteDBBase() {
		return atributo(TRANSPORTE_BASE, EntornoWeb::nuevoTransporteVacio);
	}

	public static void setTransporteDBBase(TransporteDB pTransporte) {
		sesion().setAttribute(TRANSPORTE_BASE, pTransporte);
	}

	public static Contexto getContexto() {
		return atributo(CONTEXTO, Contexto::new);
	}

	public static void resetContextos() {
		sesion().removeAttribute(CONTEXTO);
	}

	/**
	 * Transporte de un pedido: los datos de la sesión y los del contexto actual
	 */
	public static TransporteDB nuevoTransporte() {
		TransporteDB transporte = nuevoTransporteVacio();
		transporte.copiar(getTransporteDBBase());
		// Order matters: copiar overwrites only with non-null values, so the context wins where
		// both bases set a field, e.g. session base user A and context user B give B.
		transporte.copiar(getContexto().getTransporteDBBase());
		return transporte;
	}

	private static TransporteDB nuevoTransporteVacio() {
		try {
			// The class name comes from the ParametrosWeb key EntornoWeb.transporte; a missing
			// class or no-argument constructor becomes IllegalStateException.
			return (TransporteDB) Class.forName(ParametrosWeb.getValueString(EntornoWeb.class, "transporte"), true,
					Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Clase de transporte no disponible", e);
		}
	}

	private static HttpSession sesion() {
		return REQUEST.get().getSession();
	}

	@SuppressWarnings("unchecked")
	private static <T> T atributo(String pNombre, Supplier<T> pNuevo) {
		T valor = (T) sesion().getAttribute(pNombre);
		if (valor == null) {
			valor = pNuevo.get();
			// Stored at once, so later calls in the same session return this same object and
			// changes made to it persist.
			sesion().setAttribute(pNombre, valor);
		}
		return valor;
	}
}
