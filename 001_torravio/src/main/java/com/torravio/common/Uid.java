package com.torravio.common;

import java.util.UUID;

/**
 * Identificador único de mensaje, de 26 caracteres
 */
public final class Uid {

	private Uid() {
	}

	public static String getString() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 26).toUpperCase();
	}
}
