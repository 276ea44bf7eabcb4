/*
 * Starts the server on a free port before the tests, points the uci.url system property at it, and
 * stops it and clears the property afterward. The tests sign on through BussinessDelegate and
 * DataManage, load the menu and submenus through MenuLoader, and query then save TCIUDADES. They
 * check response codes, messages and values that come from uci-data.txt.
 */
package com.torravio.stubs.uci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torravio.common.crypto.Decrypt;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.web.BussinessDelegate;
import com.torravio.web.DataManage;
import com.torravio.web.MenuLoader;
import com.torravio.web.MessageTypes;
import com.torravio.web.Transaction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * The project's own classes against the core's stand-in, started in this JVM
 */
public class CoreStandInTest {

	private static UCIStub stub;

	@BeforeClass
	public static void startCore() throws Exception {
		stub = UCIStub.start(0, "/uci");
		System.setProperty("uci.url", "http://localhost:" + stub.getPort() + "/uci");
	}

	@AfterClass
	public static void stopCore() {
		stub.stop();
		System.clearProperty("uci.url");
	}

	private static Detail signOn(String pUser, String pPassword) throws Exception {
		Detail det = new Detail();
		det.setType(MessageTypes.SIG.name());
		det.setSubsystem("01");
		det.setTransaction("0000");
		det.setVersion("01");
		det.setUser(pUser);
		det.setPassword(new Decrypt().encrypt(pPassword));
		return new BussinessDelegate().process(det);
	}

	private static DataManage login(MockHttpSession pSession, String pUser, String pPassword) {
		DataManage dm = new DataManage();
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setSession(pSession);
		dm.setRequest(req);
		dm.setHttpSession(pSession);
		dm.put("user", pUser);
		dm.put("password", pPassword);
		assertEquals("access.jsp", dm.login());
		return dm;
	}

	@Test
	public void signOnThroughBussinessDelegate() throws Exception {
		Detail ok = signOn("ADMIN", "admin123");
		assertEquals("0", ok.getResponse().getCode());
		assertNotNull(ok.getSessionid());
		assertEquals("Matriz", ok.findFieldByName("_BranchName").getValue());

		Detail bad = signOn("ADMIN", "otra");
		assertEquals("SEC002", bad.getResponse().getCode());
		assertEquals("USUARIO O CLAVE INCORRECTOS", bad.getResponse().getUserMessage());
	}

	@Test
	public void signOnThroughDataManage() {
		MockHttpSession session = new MockHttpSession();
		DataManage dm = login(session, "ADMIN", "admin123");
		assertEquals("Principal", dm.get("officeName"));
		assertNotNull(session.getAttribute("lan"));

		DataManage bad = new DataManage();
		MockHttpServletRequest req = new MockHttpServletRequest();
		bad.setRequest(req);
		bad.setHttpSession(session);
		bad.put("user", "ADMIN");
		bad.put("password", "mala");
		assertEquals("login.jsp", bad.login());
		assertEquals("USUARIO O CLAVE INCORRECTOS", bad.get("loginMessage"));
	}

	@Test
	public void menuAndSubmenuThroughMenuLoader() throws Exception {
		MockHttpSession session = new MockHttpSession();
		DataManage dm = login(session, "ADMIN", "admin123");
		MockHttpServletRequest req = new MockHttpServletRequest();
		Detail menu = new MenuLoader(dm, req, session).query();
		Record first = menu.findTableByName("menudata").getRecords().get(0);
		assertEquals("01 Clientes", first.findFieldByName("DES").getValue());
		assertEquals("01", first.findFieldByName("SUB").getValue());

		session.setAttribute("_mmenuitem", "01");
		String sub = new MenuLoader(dm, req, session).getSubMenu();
		assertTrue(sub, sub.contains("02 Personas\",\"\",,,,,,,\"/jsp/menu.jsp?menuitem=01&subsystem=02\""));
		session.setAttribute("_msubsystem", "02");
		session.setAttribute("_mLevel", "1");
		sub = new MenuLoader(dm, req, session).getSubMenu();
		assertTrue(sub, sub.contains("javascript:top.showPage('clientes.jsp','cli','02','0101')"));
	}

	@Test
	public void saveThenQueryFindsTheSavedRow() {
		MockHttpSession session = new MockHttpSession();
		DataManage dm = login(session, "ADMIN", "admin123");
		Transaction trn = new Transaction("02", "0201", "01");
		Table table = new Table("TCIUDADES", "c");
		Record rec = new Record();
		rec.findFieldByNameCreate("CCIUDAD");
		rec.findFieldByNameCreate("DESCRIPCION");
		table.addRecord(rec);
		trn.addTable(table);
		session.setAttribute(DataManage.TRN_DATA, trn);

		MockHttpServletRequest query = new MockHttpServletRequest();
		query.addParameter("_init_", "1");
		dm.setRequest(query);
		dm.get("requestData");
		Table rows = ((Detail) dm.get("det")).findTableByAlias("c");
		assertEquals(3, rows.getRecordCount());

		MockHttpServletRequest save = new MockHttpServletRequest();
		save.addParameter("dm.det.c._record1.DESCRIPCION.value", "Santiago de Guayaquil");
		dm.setRequest(save);
		dm.save();

		rows = ((Detail) dm.get("det")).findTableByAlias("c");
		assertEquals("Santiago de Guayaquil", rows.get("_record1").findFieldByName("DESCRIPCION").getValue());
		assertEquals(3, rows.getRecordCount());
	}
}
