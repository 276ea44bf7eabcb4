package com.torravio.common.exception;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Excepción de la aplicación con un código de error; el mensaje para el
 * usuario se busca por código en <code>userMessages</code>.
 */
public class TorravioException extends Exception {

	private static final long serialVersionUID = 1L;

	private String code;

	private Object[] params;

	public TorravioException(String pCode, String pMessage, Object[] pParams) {
		super(pMessage);
		code = pCode;
		params = pParams;
	}

	public String getCode() {
		return code;
	}

	public String getMessage(Locale pLocale) {
		try {
			String msg = ResourceBundle.getBundle("userMessages", pLocale).getString(code);
			return MessageFormat.format(msg, params);
		} catch (MissingResourceException e) {
			return getMessage();
		}
	}
}
