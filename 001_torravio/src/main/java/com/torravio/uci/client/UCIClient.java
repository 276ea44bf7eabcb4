package com.torravio.uci.client;

import com.torravio.common.helper.XMLParser;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Envía el detalle al core (su XML por HTTP a la dirección de uci.properties,
 * uci.url, o de la propiedad de sistema del mismo nombre) y devuelve el
 * detalle que responde.
 */
public final class UCIClient {

	private static final PropertiesHandler SETTINGS = new PropertiesHandler("uci");

	private UCIClient() {
	}

	public static Detail send(Detail pDetail) throws Exception {
		String url = System.getProperty("uci.url", SETTINGS.getStringValue("uci.url"));
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		OutputStream out = con.getOutputStream();
		try {
			out.write(pDetail.toErrorXml().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		byte[] answer;
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			answer = in.readAllBytes();
		}
		return new Detail(new XMLParser(new String(answer, "UTF-8")));
	}
}
