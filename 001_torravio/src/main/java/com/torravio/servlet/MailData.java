package com.torravio.servlet;

/**
 * Datos del adjunto usados por el <code>MailServlet</code>
 * 
 * 
 */
class MailData {

	private String path;
	private String name;

	public MailData(String pPath, String pName) {
		super();
		path = pPath;
		name = pName;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}
}
