package com.torravio.web.uci.procesos;

/**
 * Ingreso a la banca en línea; la clase es la clave de sus parámetros
 * (ParametrosWeb: Ingreso.validarCoordenadas, Ingreso.validarToken)
 */
public final class Ingreso {

	private Ingreso() {
	}
}
