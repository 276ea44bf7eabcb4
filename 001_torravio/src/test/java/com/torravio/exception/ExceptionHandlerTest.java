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
		assertEquals("Lista de valores no definida",
				new ExceptionHandler(new TorravioException("JSF001", "LOV no definido", new Object[0]), "es").getUserMessage());
		assertEquals("otro", new ExceptionHandler(new TorravioException("X9", "otro", new Object[0]), "es").getUserMessage());
	}
}
