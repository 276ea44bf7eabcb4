package com.torravio.common.crypto;

import com.torravio.web.HBParam;

import java.security.MessageDigest;

/**
 * Cifrado de claves tal como lo espera el core. Si la web ya cifra las claves
 * (hbparam: web.encrypt=true) no se vuelven a cifrar.
 */
public class Decrypt {

	public boolean isWebencrypt() {
		return "true".equals(HBParam.getInstance().getStringValue("web.encrypt"));
	}

	public String encrypt(String pValue) throws Exception {
		if (pValue == null) {
			return null;
		}
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(pValue.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
