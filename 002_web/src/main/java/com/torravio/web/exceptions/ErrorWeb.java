/*
 * Unchecked failure of a web process; ControladorWeb answers it with status 500 unless onError
 * sets content.
 */
package com.torravio.web.exceptions;

/**
 * Error de un proceso web
 */
public class ErrorWeb extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ErrorWeb(Throwable pCausa) {
		super(pCausa.getMessage(), pCausa);
	}

	public ErrorWeb(String pMensaje) {
		super(pMensaje);
	}
}
