/*
 * Answers Detail XML messages over HTTP from tables loaded at start from the resource
 * uci-data.txt, each data line giving a table name and then |-separated name=value fields. handle
 * parses the body, and answer routes it by message type and subsystem/transaction under a lock on
 * the instance. The same Detail goes back with a GeneralResponse, and a CoreError supplies its
 * code and message. Sign-on stores a random session id; checkSession requires that id, or else the
 * user's password, for menus, images, reports, lists, queries and saves. Queries match filters by
 * prefix and page the rows (5 for lists, 10 by default), and saves replace the row matching the
 * first field or append it.
 */
package com.torravio.stubs.uci;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torravio.common.crypto.Decrypt;
import com.torravio.common.helper.XMLParser;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN FOR THE BANK'S CORE (UCI). This is not the core: it is a small
 * program that answers the Detail messages of the web front end over the same
 * protocol (the Detail XML over HTTP) from the data file uci-data.txt, which it
 * keeps in memory. Sign-on, password change, sign-off, menus, lists of values,
 * table queries and saves, images, report names and the home-banking sign-on
 * messages are computed from the message and that data.
 */
public class UCIStub implements HttpHandler {

	private static final String OK_MESSAGE = "TRANSACCION REALIZADA CORRECTAMENTE";

	private static final int LOV_PAGE_SIZE = 5;

	private final Map<String, List<Record>> data = new HashMap<String, List<Record>>();

	private final Map<String, String> sessions = new HashMap<String, String>();

	private final Decrypt decrypt = new Decrypt();

	private HttpServer server;

	/**
	 * Error que el core responde con su código y mensaje
	 */
	static class CoreError extends Exception {
		private static final long serialVersionUID = 1L;
		private final String code;

		CoreError(String pCode, String pMessage) {
			super(pMessage);
			code = pCode;
		}
	}

	public static void main(String[] args) throws Exception {
		URL url = new URL(System.getProperty("uci.url", new PropertiesHandler("uci").getStringValue("uci.url")));
		start(url.getPort(), url.getPath());
		System.out.println("UCI stand-in listening on " + url);
	}

	/**
	 * Arranca el stand-in en localhost (puerto 0: uno libre)
	 */
	public static UCIStub start(int pPort, String pPath) throws Exception {
		UCIStub stub = new UCIStub();
		stub.load();
		stub.server = HttpServer.create(new InetSocketAddress("localhost", pPort), 0);
		stub.server.createContext(pPath, stub);
		stub.server.start();
		return stub;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void load() throws Exception {
		InputStream in = UCIStub.class.getClassLoader().getResourceAsStream("uci-data.txt");
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\|");
			Record rec = new Record();
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				rec.findFieldByNameCreate(parts[i].substring(0, eq).trim()).setValue(parts[i].substring(eq + 1).trim());
			}
			rows(parts[0].trim()).add(rec);
		}
		br.close();
		for (Record user : rows("USERS")) {
			user.findFieldByName("PASSWORD").setValue(decrypt.encrypt(str(user, "PASSWORD")));
			user.findFieldByNameCreate("PIN").setValue(decrypt.encrypt(str(user, "PIN")));
		}
	}

	@Override
	public void handle(HttpExchange pExchange) {
		try {
			Detail det = new Detail(new XMLParser(new String(pExchange.getRequestBody().readAllBytes(), "UTF-8")));
			synchronized (this) {
				try {
					answer(det);
				} catch (CoreError e) {
					respond(det, e.code, e.getMessage());
				}
			}
			byte[] out = det.toErrorXml().getBytes("UTF-8");
			pExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			pExchange.sendResponseHeaders(200, out.length);
			OutputStream os = pExchange.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				pExchange.sendResponseHeaders(500, -1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} finally {
			pExchange.close();
		}
	}

	private void answer(Detail d) throws Exception {
		String trn = d.getSubsystem() + "/" + d.getTransaction();
		String type = d.getType();
		if ("SIG".equals(type) && "01/0000".equals(trn)) {
			login(d);
		} else if ("SIG".equals(type) && trn.startsWith("01/04")) {
			HomeBanking.answer(this, d);
		} else if ("MAN".equals(type) && "01/0201".equals(trn)) {
			password(d);
		} else if ("MAN".equals(type) && "01/9999".equals(trn)) {
			Record rec = d.findTableByName("TUSUARIOSESIONES").getRecords().get(0);
			sessions.remove(str(rec, "SESION"));
			respond(d, "0", "SESION TERMINADA");
		} else {
			checkSession(d);
			if ("SIG".equals(type) && "01/0001".equals(trn)) {
				menu(d);
			} else if ("IMG".equals(type)) {
				if (find("IMAGES", "NUM", field(d, "NUM"), "SEC", field(d, "SEC")) == null) {
					throw new CoreError("IMG001", "IMAGEN NO ENCONTRADA");
				}
				respond(d, "0", "");
			} else if ("REP".equals(type)) {
				d.findFieldByNameCreate("REPORTE").setValue(field(d, "NAME") + "." + String.valueOf(field(d, "TYPE")).toLowerCase());
				respond(d, "0", "");
			} else if ("CON".equals(type) && "03/7003".equals(trn)) {
				lov(d);
			} else if ("CON".equals(type)) {
				query(d);
			} else if ("MAN".equals(type)) {
				save(d);
			} else {
				throw new CoreError("UCI999", "TRANSACCION NO DEFINIDA " + type + " " + trn);
			}
		}
	}

	private void login(Detail d) throws Exception {
		Record u = find("USERS", "CUSUARIO", d.getUser());
		if (u == null || !str(u, "PASSWORD").equals(d.getPassword())) {
			throw new CoreError("SEC002", "USUARIO O CLAVE INCORRECTOS");
		}
		signOn(d, u);
		d.setLanguage(str(u, "LANGUAGE"));
		d.setTerminal(str(u, "TERMINAL"));
		d.setRole(Integer.valueOf(str(u, "ROLE")));
		d.setCompany(Integer.valueOf(str(u, "COMPANY")));
		d.setOriginbranch(Integer.valueOf(str(u, "BRANCH")));
		d.setOriginoffice(Integer.valueOf(str(u, "OFFICE")));
		d.setSecuritylevel(Integer.valueOf(str(u, "SECURITYLEVEL")));
		d.setAccountingdate(new Date(System.currentTimeMillis()));
		d.setArea(str(u, "AREA"));
		d.findFieldByNameCreate("_BranchName").setValue(str(u, "BRANCHNAME"));
		d.findFieldByNameCreate("_OfficeName").setValue(str(u, "OFFICENAME"));
		d.findFieldByNameCreate("_AreaName").setValue(str(u, "AREANAME"));
		d.findFieldByNameCreate("_RoleName").setValue(str(u, "ROLENAME"));
		d.findFieldByNameCreate("CPERSONA").setValue(str(u, "CPERSONA"));
		if ("1".equals(str(u, "CAMBIARCLAVE"))) {
			respond(d, "000001", "DEBE CAMBIAR SU CLAVE");
		} else {
			respond(d, "0", "BIENVENIDO " + d.getUser());
		}
	}

	/**
	 * Abre una sesión nueva del usuario
	 */
	void signOn(Detail d, Record pUser) {
		String sid = UUID.randomUUID().toString();
		sessions.put(sid, str(pUser, "CUSUARIO"));
		d.setSessionid(sid);
	}

	private void password(Detail d) throws Exception {
		Record u = find("USERS", "CUSUARIO", d.getUser());
		if (u == null || !str(u, "PASSWORD").equals(field(d, "PWDANTERIOR"))) {
			throw new CoreError("SEC003", "CLAVE ANTERIOR INCORRECTA");
		}
		Object nueva = field(d, "PWDNUEVO");
		if (nueva == null || !nueva.equals(field(d, "PWDCONFIRMAR"))) {
			throw new CoreError("SEC004", "LA NUEVA CLAVE Y SU CONFIRMACION NO COINCIDEN");
		}
		u.findFieldByName("PASSWORD").setValue(nueva);
		u.findFieldByName("CAMBIARCLAVE").setValue("0");
		respond(d, "0", "CLAVE CAMBIADA");
	}

	/**
	 * Una sesión abierta, o la clave del usuario (consultas sin ingreso)
	 */
	private void checkSession(Detail d) throws CoreError {
		if (d.getSessionid() != null && sessions.containsKey(d.getSessionid())) {
			return;
		}
		Record u = find("USERS", "CUSUARIO", d.getUser());
		if (u == null || !str(u, "PASSWORD").equals(d.getPassword())) {
			throw new CoreError("SEC001", "SESION NO VALIDA");
		}
	}

	private void menu(Detail d) {
		if (!"1".equals(String.valueOf(field(d, "_SUBMENU_")))) {
			StringBuilder sb = new StringBuilder();
			Set<String> seen = new LinkedHashSet<String>();
			for (Record m : rows("MENU")) {
				if (seen.add(str(m, "MENUITEM"))) {
					sb.append("[\"").append(str(m, "MENUITEM")).append(' ').append(str(m, "MENUNAME"))
							.append("\",\"\",,,,,,,\"jsp/menu.jsp?menuitem=").append(str(m, "MENUITEM")).append("\",]");
				}
			}
			d.findFieldByNameCreate("MENU").setValue(sb.toString());
			respond(d, "0", "");
			return;
		}
		Object item = field(d, "MENUITEM");
		Object sub = field(d, "SUBSISTEMA");
		Object level = field(d, "NIVEL");
		Table toolbar = new Table("TOOLBAR", "TOOLBAR");
		Set<String> seen = new LinkedHashSet<String>();
		for (Record m : rows("MENU")) {
			if (!str(m, "MENUITEM").equals(item) || (sub != null && !str(m, "SUBSISTEMA").equals(sub))
					|| (level != null && !str(m, "NIVEL").equals(level))) {
				continue;
			}
			String prefix = sub == null ? "SUB" : level == null ? "NIVEL" : "";
			String code = sub == null ? str(m, "SUBSISTEMA") : level == null ? str(m, "NIVEL") : str(m, "CODE");
			if (seen.add(code)) {
				Record rec = new Record();
				rec.findFieldByNameCreate("CODE").setValue(code);
				rec.findFieldByNameCreate("NAME").setValue(str(m, prefix + "NAME"));
				rec.findFieldByNameCreate("PAGE").setValue(str(m, "PAGE"));
				rec.findFieldByNameCreate("BASE").setValue(str(m, "BASE"));
				toolbar.addRecord(rec);
			}
		}
		d.addTable(toolbar);
		respond(d, "0", "");
	}

	private void lov(Detail d) throws CoreError {
		Record lov = find("LOVS", "NAME", field(d, "NAME"));
		if (lov == null) {
			throw new CoreError("LOV001", "LISTA DE VALORES NO DEFINIDA: " + field(d, "NAME"));
		}
		d.findFieldByNameCreate("LOV_TITLE").setValue(str(lov, "TITLE"));
		d.findFieldByNameCreate("LOV_COLUMNS").setValue(str(lov, "COLUMNS"));
		d.findFieldByNameCreate("LOV_COLUMN_LABELS").setValue(str(lov, "LABELS"));
		d.findFieldByNameCreate("LOV_COLUMN_WIDTHS").setValue(str(lov, "WIDTHS"));
		d.findFieldByNameCreate("LOV_DATA").setValue("lov");
		Map<String, Object> filter = new HashMap<String, Object>();
		for (String col : str(lov, "COLUMNS").split(";")) {
			Object val = field(d, "cLov_" + col);
			filter.put(col, val != null ? val : field(d, col));
		}
		Object page = field(d, "PAGE");
		Table table = new Table(str(lov, "TABLE"), "lov");
		table.setRequestedRecords(LOV_PAGE_SIZE);
		table.setPageNumber(page == null ? 1 : Integer.valueOf(page.toString()));
		fill(table, filter);
		d.addTable(table);
		respond(d, "0", "");
	}

	private void query(Detail d) {
		for (Table table : d.getTables()) {
			if (table.isReadonly() || !data.containsKey(table.getName())) {
				continue;
			}
			Map<String, Object> filter = new HashMap<String, Object>();
			if (table.getRecordCount() > 0) {
				for (Field f : table.getRecords().get(0).getFields()) {
					filter.put(f.getName(), f.getValue());
				}
			}
			for (Criterion cri : table.getCriteria()) {
				filter.put(cri.getName(), cri.getValue());
			}
			fill(table, filter);
			for (Record combo : rows("COMBOS")) {
				if (table.getName().equals(str(combo, "TABLE"))) {
					Field field = d.findFieldByNameCreate(str(combo, "FIELD"));
					field.getComboCodes().clear();
					field.getComboLabels().clear();
					field.getComboCodes().addAll(Arrays.asList(str(combo, "CODES").split(";")));
					field.getComboLabels().addAll(Arrays.asList(str(combo, "LABELS").split(";")));
				}
			}
		}
		respond(d, "0", OK_MESSAGE);
	}

	/**
	 * Llena la tabla con la página pedida de las filas cuyos campos empiezan
	 * con los valores del filtro
	 */
	private void fill(Table pTable, Map<String, Object> pFilter) {
		List<Record> match = new ArrayList<Record>();
		for (Record row : rows(pTable.getName())) {
			boolean ok = true;
			for (Map.Entry<String, Object> e : pFilter.entrySet()) {
				String val = e.getValue() == null ? "" : e.getValue().toString();
				ok &= val.isEmpty() || String.valueOf(field(row, e.getKey())).startsWith(val);
			}
			if (ok) {
				match.add(row);
			}
		}
		int size = pTable.getRequestedRecords() == null || pTable.getRequestedRecords() < 1 ? 10 : pTable.getRequestedRecords();
		int page = pTable.getPageNumber() == null || pTable.getPageNumber() < 1 ? 1 : pTable.getPageNumber();
		pTable.clearRecords();
		for (int i = (page - 1) * size; i < Math.min(page * size, match.size()); i++) {
			pTable.addRecord(copy(match.get(i)));
		}
		pTable.setHasMorePages(page * size < match.size() ? "1" : "0");
	}

	private void save(Detail d) throws Exception {
		Object pin = field(d, "PIN");
		if (pin != null && !pin.equals(str(find("USERS", "CUSUARIO", d.getUser()), "PIN"))) {
			throw new CoreError("FIN001", "PIN INCORRECTO");
		}
		for (Table table : d.getTables()) {
			if (table.isReadonly()) {
				continue;
			}
			List<Record> rows = rows(table.getName());
			for (Record rec : table.getRecords()) {
				Field key = rec.getFields().get(0);
				int i = 0;
				while (i < rows.size() && !String.valueOf(field(rows.get(i), key.getName())).equals(String.valueOf(key.getValue()))) {
					i++;
				}
				if (i < rows.size()) {
					rows.set(i, rec);
				} else {
					rows.add(rec);
				}
			}
		}
		respond(d, "0", OK_MESSAGE);
	}

	// Ayudas

	List<Record> rows(String pTable) {
		List<Record> rows = data.get(pTable);
		if (rows == null) {
			rows = new ArrayList<Record>();
			data.put(pTable, rows);
		}
		return rows;
	}

	/**
	 * La primera fila de la tabla con los valores dados (pares campo, valor)
	 */
	public Record find(String pTable, Object... pPairs) {
		for (Record row : rows(pTable)) {
			boolean ok = true;
			for (int i = 0; i < pPairs.length; i += 2) {
				ok &= String.valueOf(pPairs[i + 1]).equals(String.valueOf(field(row, (String) pPairs[i])));
			}
			if (ok) {
				return row;
			}
		}
		return null;
	}

	static Object field(Detail d, String pName) {
		Field f = d.findFieldByName(pName);
		return f == null ? null : f.getValue();
	}

	static Object field(Record r, String pName) {
		Field f = r.findFieldByName(pName);
		return f == null ? null : f.getValue();
	}

	static String str(Record r, String pName) {
		Object v = r == null ? null : field(r, pName);
		return v == null ? null : v.toString();
	}

	/**
	 * Una copia de la fila, para la respuesta
	 */
	static Record copy(Record pRow) {
		Record copy = new Record();
		for (Field f : pRow.getFields()) {
			copy.findFieldByNameCreate(f.getName()).setValue(f.getValue());
		}
		return copy;
	}

	static void respond(Detail d, String pCode, String pMessage) {
		GeneralResponse gr = new GeneralResponse(pCode);
		gr.setUserMessage(pMessage);
		d.setResponse(gr);
	}
}
