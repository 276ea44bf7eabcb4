package com.torravio.dto;

import java.io.Serializable;

/**
 * Respuesta del core: código ("0" es correcto) y mensaje para el usuario
 */
public class GeneralResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;

	private String userMessage;

	public GeneralResponse(String pCode) {
		code = pCode;
	}

	public String getCode() {
		return code;
	}

	public String getUserMessage() {
		return userMessage;
	}

	public void setUserMessage(String pUserMessage) {
		userMessage = pUserMessage;
	}
}
