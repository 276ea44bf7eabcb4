package com.torravio.stubs.uci;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.stubs.uci.UCIStub.CoreError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * STAND-IN FOR THE BANK'S CORE (UCI): the home-banking sign-on messages
 * 01/0400 to 01/0411, answered from the HBUSERS, PREGUNTAS and IMAGENES rows
 * of uci-data.txt. Part of the stand-in, not of the core.
 */
final class HomeBanking {

	private static final Random RANDOM = new Random();

	private HomeBanking() {
	}

	static void answer(UCIStub stub, Detail d) throws Exception {
		String trn = d.getTransaction();
		if ("0400".equals(trn)) {
			copy(stub.rows("PREGUNTAS"), d.findTableByAlias("preguntas"), UCIStub.field(d, "NUM_PREGUNTAS"));
			copy(stub.rows("IMAGENES"), d.findTableByAlias("imagenes"), UCIStub.field(d, "NUM_IMAGES"));
			UCIStub.respond(d, "0", "");
			return;
		}
		if ("0405".equals(trn)) {
			Record rec = d.findTableByName("TREGISTRO").getRecords().get(0);
			if (blank(UCIStub.str(rec, "IDENTIFICACION")) || blank(UCIStub.str(rec, "EMAIL"))) {
				throw new CoreError("HB005", "IDENTIFICACION Y EMAIL SON REQUERIDOS");
			}
			stub.rows("TREGISTRO").add(rec);
			UCIStub.respond(d, "0", "SOLICITUD REGISTRADA, RECIBIRA UN CORREO EN " + UCIStub.str(rec, "EMAIL"));
			return;
		}
		if ("0410".equals(trn)) {
			Object alias = UCIStub.field(d, "CUSUARIO_SOLICITADO");
			if (stub.find("HBUSERS", "IDENTIFICACION", UCIStub.field(d, "IDENTIFICACION")) != null) {
				respond(d, "0", "YA TIENE UN USUARIO, INGRESE CON EL");
			} else if (alias == null || stub.find("HBUSERS", "CUSUARIO", alias) != null) {
				respond(d, "HBR2-0", "USUARIO NO DISPONIBLE");
			} else {
				respond(d, "HBR1-0", "USUARIO DISPONIBLE, SOLICITE SU REGISTRO");
			}
			return;
		}
		Record u = stub.find("HBUSERS", "CUSUARIO", d.getUser());
		if (u == null) {
			throw new CoreError("HB001", "USUARIO NO EXISTE");
		}
		String estado = UCIStub.str(u, "ESTADO");
		if ("0401".equals(trn)) {
			if ("REGISTRO".equals(estado)) {
				throw new CoreError("SEC096", "USUARIO DEBE REGISTRARSE");
			}
			if ("BLOQUEADO".equals(estado)) {
				throw new CoreError("SEC096", "USUARIO BLOQUEADO, RESPONDA SUS PREGUNTAS");
			}
			d.findFieldByNameCreate("IMAGEN").setValue(UCIStub.str(u, "IMAGEN"));
			d.findFieldByNameCreate("MENSAJE").setValue(UCIStub.str(u, "MENSAJE"));
			UCIStub.respond(d, "0", "");
		} else if ("0402".equals(trn)) {
			List<Record> preguntas = new ArrayList<Record>();
			for (String code : answers(u).keySet()) {
				preguntas.add(stub.find("PREGUNTAS", "cpregunta", code));
			}
			Collections.shuffle(preguntas, RANDOM);
			copy(preguntas, d.findTableByAlias("preguntas"), UCIStub.field(d, "NUM_PREGUNTAS"));
			UCIStub.respond(d, "0", "");
		} else if ("0403".equals(trn)) {
			UCIStub.respond(d, "0", "SE ENVIO UNA CLAVE TEMPORAL AL CORREO DE " + d.getUser());
		} else if ("0404".equals(trn)) {
			Record imagen = stub.find("IMAGENES", "cimagen", UCIStub.field(d, "CIMAGEN"));
			Map<String, String> respuestas = sent(d);
			if (imagen == null || respuestas.isEmpty() || respuestas.containsValue("")) {
				throw new CoreError("HB004", "SELECCIONE UNA IMAGEN Y RESPONDA TODAS LAS PREGUNTAS");
			}
			u.findFieldByNameCreate("IMAGEN").setValue(UCIStub.str(imagen, "imagen"));
			u.findFieldByNameCreate("RESPUESTAS").setValue(join(respuestas));
			u.findFieldByNameCreate("ESTADO").setValue("ACTIVO");
			stub.signOn(d, u);
			UCIStub.respond(d, "0", "REGISTRO REALIZADO");
		} else if ("0406".equals(trn)) {
			List<String> cells = new ArrayList<String>(card(u).keySet());
			Collections.shuffle(cells, RANDOM);
			Table tokens = d.findTableByAlias("tokens");
			for (String cell : cells.subList(0, 3)) {
				Record rec = new Record();
				rec.findFieldByNameCreate("TOKEN").setValue(cell);
				tokens.addRecord(rec);
			}
			d.findFieldByNameCreate("TIPOTRANSACCION").setValue("L");
			d.findFieldByNameCreate("_TARJETA_SOLICITADA").setValue(UCIStub.str(u, "TARJETASOLICITADA"));
			UCIStub.respond(d, "0", "");
		} else if ("0407".equals(trn)) {
			Map<String, String> card = card(u);
			List<Record> sent = d.findTableByAlias("tokens").getRecords();
			boolean ok = !sent.isEmpty();
			for (Record rec : sent) {
				ok &= UCIStub.str(rec, "VALOR").equals(card.get(UCIStub.str(rec, "TOKEN")));
			}
			if (!ok) {
				throw new CoreError("HB007", "COORDENADAS INCORRECTAS");
			}
			stub.signOn(d, u);
			UCIStub.respond(d, "0", "");
		} else if ("0408".equals(trn)) {
			String token = String.format("%06d", RANDOM.nextInt(1000000));
			u.findFieldByNameCreate("TOKEN").setValue(token);
			System.out.println("UCI stand-in: token of " + d.getUser() + " = " + token);
			UCIStub.respond(d, "0", "TOKEN ENVIADO");
		} else if ("0409".equals(trn)) {
			Object token = UCIStub.field(d, "TOKEN");
			if (token == null || !token.equals(UCIStub.field(u, "TOKEN"))) {
				throw new CoreError("HB009", "TOKEN INCORRECTO");
			}
			u.findFieldByNameCreate("TOKEN").setValue(null);
			stub.signOn(d, u);
			UCIStub.respond(d, "0", "");
		} else if ("0411".equals(trn)) {
			Map<String, String> respuestas = sent(d);
			Map<String, String> stored = answers(u);
			boolean ok = !respuestas.isEmpty();
			for (Map.Entry<String, String> e : respuestas.entrySet()) {
				ok &= e.getValue().equalsIgnoreCase(stored.get(e.getKey()));
			}
			if (!ok) {
				throw new CoreError("HB011", "RESPUESTAS INCORRECTAS");
			}
			u.findFieldByNameCreate("ESTADO").setValue("ACTIVO");
			UCIStub.respond(d, "0", "USUARIO DESBLOQUEADO");
		} else {
			throw new CoreError("UCI999", "TRANSACCION NO DEFINIDA " + trn);
		}
	}

	private static void respond(Detail d, String pCode, String pMessage) {
		d.findFieldByNameCreate("MENSAJE").setValue(pMessage);
		UCIStub.respond(d, pCode, pMessage);
	}

	/**
	 * Copia hasta pCount filas (cpregunta/descripcion, cimagen/imagen) a la tabla
	 */
	private static void copy(List<Record> pRows, Table pTable, Object pCount) {
		int count = pCount == null ? pRows.size() : Math.min(Integer.parseInt(pCount.toString()), pRows.size());
		for (Record row : pRows.subList(0, count)) {
			pTable.addRecord(UCIStub.copy(row));
		}
	}

	/**
	 * Las respuestas enviadas en la tabla RESPUESTAS (CPREGUNTA, RESPUESTA)
	 */
	private static Map<String, String> sent(Detail d) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		Table table = d.findTableByName("RESPUESTAS");
		if (table != null) {
			for (Record rec : table.getRecords()) {
				String val = UCIStub.str(rec, "RESPUESTA");
				map.put(UCIStub.str(rec, "CPREGUNTA"), val == null ? "" : val.trim());
			}
		}
		return map;
	}

	private static Map<String, String> answers(Record u) {
		return pairs(UCIStub.str(u, "RESPUESTAS"));
	}

	private static Map<String, String> card(Record u) {
		return pairs(UCIStub.str(u, "TARJETA"));
	}

	/**
	 * "a=1,b=2" como mapa ordenado
	 */
	private static Map<String, String> pairs(String pText) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (pText != null && !pText.isEmpty()) {
			for (String pair : pText.split(",")) {
				map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		return map;
	}

	private static String join(Map<String, String> pMap) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : pMap.entrySet()) {
			sb.append(sb.length() == 0 ? "" : ",").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	private static boolean blank(String pValue) {
		return pValue == null || pValue.trim().isEmpty();
	}
}
