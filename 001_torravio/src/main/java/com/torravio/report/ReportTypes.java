package com.torravio.report;

/**
 * Formatos de salida de los reportes
 */
public enum ReportTypes {

	PDF("application/pdf"),

	XLS("application/vnd.ms-excel");

	private String contentType;

	private ReportTypes(String pContentType) {
		contentType = pContentType;
	}

	public String getContentType() {
		return contentType;
	}
}
