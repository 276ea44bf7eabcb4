/*
 * Builds a Detail with header fields, a response, three loose fields and a table with paging, a
 * criterion and one typed record. It turns the Detail into XML with toErrorXml, parses that text
 * back through XMLParser into a new Detail, and checks that each value comes back with its type.
 */
package com.torravio.dto.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torravio.common.helper.XMLParser;
import com.torravio.dto.GeneralResponse;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

import org.junit.Test;

public class DetailXmlTest {

	@Test
	public void roundTripKeepsHeaderTypesRecordsAndPaging() throws Exception {
		Detail det = new Detail();
		det.setType("CON");
		det.setSubsystem("04");
		det.setUser("ADMIN");
		det.setCompany(2);
		det.setAccountingdate(Date.valueOf("2026-12-17"));
		GeneralResponse gr = new GeneralResponse("0");
		// The message mixes <, &, > and double quotes, so the round trip only passes if the XML
		// text escapes and unescapes them.
		gr.setUserMessage("OK <&> \"bien\"");
		det.setResponse(gr);
		det.findFieldByNameCreate("NAME").setValue("linea1\nlinea2");
		det.findFieldByNameCreate("EMPTY").setValue("");
		// Created with no value, so after the round trip it must read as null, while EMPTY must
		// stay an empty string and NAME must keep its newline.
		det.findFieldByNameCreate("NULO");
		Table tab = new Table("TCUENTAS", "c");
		tab.setPageNumber(3);
		tab.setRequestedRecords(5);
		tab.setHasMorePages("1");
		tab.addCriterion(new Criterion("CCUENTA", "10"));
		Record rec = new Record();
		rec.findFieldByNameCreate("CCUENTA").setValue(7);
		rec.findFieldByNameCreate("SALDO").setValue(new BigDecimal("12.50"));
		rec.findFieldByNameCreate("FAPERTURA").setValue(Date.valueOf("2020-01-31"));
		rec.findFieldByNameCreate("FDESDE").setValue(Timestamp.valueOf("2026-12-17 10:11:12.5"));
		tab.addRecord(rec);
		det.addTable(tab);

		Detail back = new Detail(new XMLParser(det.toErrorXml()));

		assertEquals("CON", back.getType());
		assertEquals(Integer.valueOf(2), back.getCompany());
		assertEquals(Date.valueOf("2026-12-17"), back.getAccountingdate());
		assertNull(back.getPassword());
		assertEquals("OK <&> \"bien\"", back.getResponse().getUserMessage());
		assertEquals("linea1\nlinea2", back.findFieldByName("NAME").getValue());
		assertEquals("", back.findFieldByName("EMPTY").getValue());
		assertNull(back.findFieldByName("NULO").getValue());
		// The table is fetched by its alias "c", not by its name TCUENTAS.
		Table t = (Table) back.get("c");
		assertEquals(Integer.valueOf(3), t.getPageNumber());
		assertEquals(Integer.valueOf(5), t.getRequestedRecords());
		assertEquals("1", t.getHasMorePages());
		assertEquals("10", t.getCriteria().get(0).getValue());
		// The single record added to the table is expected back under the key _record0.
		Record r = t.get("_record0");
		assertEquals(Integer.valueOf(7), r.findFieldByName("CCUENTA").getValue());
		assertEquals(new BigDecimal("12.50"), r.findFieldByName("SALDO").getValue());
		assertTrue(r.findFieldByName("FAPERTURA").getValue() instanceof Date);
		assertEquals(Timestamp.valueOf("2026-12-17 10:11:12.5"), r.findFieldByName("FDESDE").getValue());
		// The datatype of a field is expected to be the full class name of its value.
		assertEquals("java.math.BigDecimal", r.findFieldByName("SALDO").getDatatype());
	}
}
