package com.torravio.web.uci.db;

import com.torravio.dto.management.Detail;
import com.torravio.web.db.TransporteDB;

/**
 * Transporte hacia el core (UCI): el Detail que se envía y, después de
 * EnlaceUCI, el que el core responde
 */
public class TransporteDBUCI extends TransporteDB {

	private static final long serialVersionUID = 1L;

	private Detail detail = new Detail();

	public Detail getDetail() {
		return detail;
	}

	public void setDetail(Detail pDetail) {
		detail = pDetail;
	}

	@Override
	public String getResponseCode() {
		return detail.getResponse() == null ? null : detail.getResponse().getCode();
	}

	@Override
	public String getMessage() {
		return detail.getResponse() == null ? null : detail.getResponse().getUserMessage();
	}
}
