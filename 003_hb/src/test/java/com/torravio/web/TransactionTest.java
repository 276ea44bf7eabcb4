/*
 * Runs the example page's transactions through ManagerServlet and ActionsServlet. It checks the
 * results in the Detail that the session's DataManage keeps under "det", or directly in the core's
 * records. onExamplePage starts each test signed on with the first query already done, which
 * leaves 5 records. manager prepends location=clientes.jsp to each post and returns
 * ManagerServlet's redirect target. ActionsServlet answers are parsed only where value needs an
 * item; otherwise they are matched as text.
 */
package com.torravio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;

import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * Transactions of the README's example page (clientes.jsp, TCLIENTES as "c")
 * through ManagerServlet and ActionsServlet, with the core's stand-in
 */
public class TransactionTest extends WebTestSupport {

	/**
	 * Looks the detail up again on every call, so it reflects the latest request.
	 */
	private static Detail det(Browser b) {
		return (Detail) ((DataManage) session(b).getAttribute("dm")).get("det");
	}

	/**
	 * The VALUE of the item of an ActionsServlet answer with the given ID
	 */
	private static String value(String pAnswer, String pId) {
		// Walks the parsed items array and returns the VALUE of the first item with that ID, or
		// null when no item has it.
		for (Object item : JSONObject.fromObject(pAnswer).getJSONArray("items")) {
			if (((JSONObject) item).getString("ID").equals(pId)) {
				return ((JSONObject) item).getString("VALUE");
			}
		}
		return null;
	}

	private static String manager(Browser b, String... pParams) throws Exception {
		// Puts location, clientes.jsp first, then the caller's alternating names and values.
		String[] params = new String[pParams.length + 2];
		params[0] = "location";
		params[1] = "clientes.jsp";
		System.arraycopy(pParams, 0, params, 2, pParams.length);
		return b.post("/ManagerServlet", params);
	}

	@Test
	public void queryFillsTheDetailAndActionsServletAnswersItsCode() throws Exception {
		Browser b = onExamplePage();
		// The first page holds 5 rows, and _record0 is the first of them.
		assertEquals(5, det(b).findTableByAlias("c").getRecordCount());
		assertEquals("Ana Torres", det(b).findTableByAlias("c").get("_record0").findFieldByName("NOMBRE").getValue());
		// ActionsServlet answers the last response code, 0 on success, in a fixed text layout.
		assertTrue(b.get("/ActionsServlet", "_action", "QUERY").startsWith("{ identifier: 'id',  items: [\t{ id:'1' ,code: '0',"));
		assertTrue(manager(b, "operation", "query").startsWith("/clientes.jsp"));
		assertTrue(b.get("/clientes.jsp").contains("value=\"Bruno"));
	}

	@Test
	public void saveSendsOnlyChangedRecordsWithTheCaptureAndRequeries() throws Exception {
		Browser b = onExamplePage();
		// Record 001 is changed directly in the core. The save must leave it alone, which shows
		// that only changed records are sent.
		Record other = core.find("TCLIENTES", "CCLIENTE", "001");
		other.findFieldByName("NOMBRE").setValue("Ana Torres de Paz");
		// Posted names follow dm.<detail>.<alias>.<record>.<field>.value, and _record2 is key 003.
		// __capture with __capture_name also stores the transaction as a frequent movement for the
		// user.
		manager(b, "operation", "save", "dm.det.c._record2.NOMBRE.value", "Carla Mena Ruiz", "__capture", "1", "__capture_name",
				"Mis clientes");
		assertEquals("Carla Mena Ruiz", core.find("TCLIENTES", "CCLIENTE", "003").findFieldByName("NOMBRE").getValue());
		assertEquals("Ana Torres de Paz", other.findFieldByName("NOMBRE").getValue());
		assertTrue(b.get("/clientes.jsp").contains("value=\"Carla Mena Ruiz\""));
		Record capture = core.find("TMOVIMIENTOSFRECUENTES", "CUSUARIO", "ADMIN");
		assertEquals("Mis clientes", capture.findFieldByName("NOMBRETRANSACCION").getValue());
		assertEquals("0101", capture.findFieldByName("CTRANSACCION").getValue());

		// a second screen keeps its transaction and detail under its own key
		session(b).setAttribute("det_otro", session(b).getAttribute(DataManage.TRN_DATA));
		Detail shown = det(b);
		manager(b, "operation", "save", "_detail_", "det_otro");
		assertNotNull(((DataManage) session(b).getAttribute("dm")).get("det_otro"));
		assertSame(shown, det(b));
	}

	@Test
	public void pagingGoesForwardAndBackUntilTheFirstPage() throws Exception {
		Browser b = onExamplePage();
		// next moves to the second page, which has two rows starting at 006.
		manager(b, "operation", "next");
		assertEquals("006", det(b).findTableByAlias("c").get("_record0").findFieldByName("CCLIENTE").getValue());
		assertEquals(2, det(b).findTableByAlias("c").getRecordCount());
		// PREV through ActionsServlet returns to the first page. A second prev from there fails,
		// and its message shows on the page.
		b.get("/ActionsServlet", "_action", "PREV");
		assertEquals("001", det(b).findTableByAlias("c").get("_record0").findFieldByName("CCLIENTE").getValue());
		manager(b, "operation", "prev");
		assertTrue(b.get("/clientes.jsp").contains("<p id=\"errorMessage\">Se encuentra en la primera Página</p>"));
	}

	@Test
	public void financialSendsTheCipheredPin() throws Exception {
		Browser b = onExamplePage();
		// A wrong PIN shows the core's message. The right PIN leaves code 0 and type MAN in the
		// detail.
		manager(b, "operation", "finantial", "dm.det.fPIN.value", "9999");
		assertTrue(b.get("/clientes.jsp").contains("<p id=\"errorMessage\">PIN INCORRECTO</p>"));
		manager(b, "operation", "finantial", "dm.det.fPIN.value", "1234");
		assertEquals("0", det(b).getResponse().getCode());
		assertEquals("MAN", det(b).getType());
	}

	@Test
	public void newRecordAddsABlankRecord() throws Exception {
		Browser b = onExamplePage();
		// _table names the alias. The blank record follows the five queried ones, so it is
		// _record5 with empty values.
		manager(b, "operation", "newRecord", "_table", "c");
		Record added = det(b).findTableByAlias("c").get("_record5");
		assertEquals("", added.findFieldByName("CCLIENTE").getValue());
		assertEquals("", added.findFieldByName("NOMBRE").getValue());
	}

	@Test
	public void goRecordsTheDetailAndTheCaptureAndTestWritesTheXml() throws Exception {
		Browser b = onExamplePage();
		// go redirects with a query string and stores the chosen detail name in the session. With
		// __capture it also writes the name into the first record of the mf table.
		assertTrue(manager(b, "operation", "go", "_detail_", "det", "__capture", "1", "__capture_name", "Consulta")
				.startsWith("/clientes.jsp?"));
		assertEquals("det", session(b).getAttribute("_detail_"));
		assertEquals("Consulta", det(b).findTableByAlias("mf").get("_record0").findFieldByName("NOMBRETRANSACCION").getValue());

		// test writes posted values into the detail and its XML into detXML. An index past the
		// five records (_record50) adds nothing, so the count stays 5.
		manager(b, "operation", "test", "dm.det.fDIRECCION.value", "12, Av. Amazonas", "dm.det.c._record50.NOMBRE.value", "X");
		assertEquals("12, Av. Amazonas", det(b).findFieldByName("DIRECCION").getValue());
		assertEquals(5, det(b).findTableByAlias("c").getRecordCount());
		String xml = (String) session(b).getAttribute("detXML");
		assertTrue(xml, xml.startsWith("<detail type=\"CON\" subsystem=\"02\" transaction=\"0101\""));
	}

	@Test
	public void actionsServletTrnRepCopyAndUnknown() throws Exception {
		Browser b = onExamplePage();
		// trn runs transaction 03/7002 version 01 with the other parameters as fields. The answer
		// echoes each field as an ID/VALUE item after _RESPONSE. The apostrophe checks that the
		// echoed value survives quoting, which is verified by parsing it back.
		String trn = b.get("/ActionsServlet", "_action", "trn", "sub", "03", "trn", "7002", "ver", "01", "CCLIENTE", "001", "NOMBRE",
				"D'Alessandro");
		assertEquals("D'Alessandro", value(trn, "NOMBRE"));
		assertTrue(trn, trn.startsWith("{identifier:\"ID\",items: [{ID:'_RESPONSE',VALUE:'0'},{ID:'_USER_MESSAGE',"));
		assertTrue(trn, trn.contains("{ID:'CCLIENTE',VALUE:'001'}"));
		// rep builds the report name from NAME and a lower-case TYPE, giving R020101.pdf, and also
		// stores it in the session as __REPNAME.
		String rep = b.get("/ActionsServlet", "_action", "rep", "NAME", "R020101", "TYPE", "PDF", "R_CCLIENTE", "001", "R_NOMBRE",
				"D'Alessandro");
		assertEquals("D'Alessandro", value(rep, "R_NOMBRE"));
		assertTrue(rep, rep.contains("{ID:'REPORTE',VALUE:'R020101.pdf'}"));
		assertEquals("R020101.pdf", session(b).getAttribute("__REPNAME"));

		// copy stores the DataManage object named by from under the name to. An unknown from gives
		// a not-found message, and an unknown _action gives code 1.
		assertTrue(b.get("/ActionsServlet", "_action", "copy", "from", "det", "to", "det_copia").contains("code: '0', message: 'OK'"));
		assertNotNull(((DataManage) session(b).getAttribute("dm")).get("det_copia"));
		assertTrue(b.get("/ActionsServlet", "_action", "copy", "from", "nada", "to", "x").contains("OBJETO NO ENCONTRADO"));
		assertTrue(b.get("/ActionsServlet", "_action", "XYZ").contains("code: '1', message: 'TIPO NO DEFINIDO'"));
	}
}
