/*
 * Checks which user message ExceptionHandler picks for language "es": fixed texts for IOException,
 * NullPointerException and the code SEC001, and otherwise the exception's own message.
 */
package com.torravio.exception;

import static org.junit.Assert.assertEquals;

import com.torravio.common.exception.TorravioException;

import java.io.IOException;

import org.junit.Test;

public class ExceptionHandlerTest {

	@Test
	public void ioExceptionUsesItsManager() {
		assertEquals("Error de IO", new ExceptionHandler(new IOException("disco"), "es").getUserMessage());
	}

	@Test
	public void exceptionWithoutManagerUsesUserMessagesElseItsMessage() {
		assertEquals("Dato requerido no encontrado",
				new ExceptionHandler(new NullPointerException("x"), "es").getUserMessage());
		assertEquals("sin mensaje", new ExceptionHandler(new IllegalStateException("sin mensaje"), "es").getUserMessage());
	}

	@Test
	public void torravioExceptionUsesItsCodeMessage() {
		assertEquals("La sesión terminó, ingrese nuevamente",
				new ExceptionHandler(new TorravioException("SEC001", "SESION NO VALIDA", new Object[0]), "es").getUserMessage());
		// An unknown code such as X9 falls back to the message given to the TorravioException.
		assertEquals("otro", new ExceptionHandler(new TorravioException("X9", "otro", new Object[0]), "es").getUserMessage());
	}
}
