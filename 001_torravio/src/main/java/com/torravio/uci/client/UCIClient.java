package com.torravio.uci.client;

import com.torravio.common.helper.XMLParser;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;

import java.io.ByteArrayOutputStream;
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

	private UCIClient() {
	}

	public static Detail send(Detail pDetail) throws Exception {
		String url = System.getProperty("uci.url", new PropertiesHandler("uci").getStringValue("uci.url"));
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
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			byte[] b = new byte[4096];
			for (int n = in.read(b); n > 0; n = in.read(b)) {
				bout.write(b, 0, n);
			}
		} finally {
			in.close();
		}
		return new Detail(new XMLParser(new String(bout.toByteArray(), "UTF-8")));
	}
}
