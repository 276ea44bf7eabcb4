/*
 * Drives the list-of-values, search, JSON-data and image pages through a signed-on Browser and
 * checks the returned markup or text against rows held by the shared core. signedOn gives each
 * test a new session, so paging and filter state stay within that test. jsonDataAnswersTheListRows
 * edits a core field and puts it back in finally, because later tests read the same core.
 */
package com.torravio.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torravio.dto.management.Field;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * The entry pages of LOV, Search, JSONData and BaseImage, with the core's
 * stand-in
 */
public class ListsAndImagesTest extends WebTestSupport {

	/**
	 * Each call builds a new Browser and so gets its own session after signing on as the
	 * administrative user.
	 */
	private static Browser signedOn() throws Exception {
		Browser b = new Browser();
		b.signOn("ADMIN", "admin123");
		return b;
	}

	@Test
	public void lovPagesAndFiltersTheList() throws Exception {
		Browser b = signedOn();
		// The first page ends at key 005 as link5. Previous is disabled and next is enabled, so
		// more rows follow.
		String first = b.get("/lov.jsp", "_lov_", "clientes");
		assertTrue(first, first.contains("class='lovKey'  id='link5'>005</a>"));
		assertTrue(first, first.contains("disabled='true'  name='previous'"));
		assertFalse(first, first.contains("name='next' disabled='true'"));
		// Page 2 holds two rows, so link2 is 007 and there is no link3. Next is disabled because
		// this is the last page.
		String second = b.get("/lov.jsp", "_lov_", "clientes", "_page_", "2");
		assertTrue(second, second.contains("id='link2'>007</a>") && !second.contains("id='link3'"));
		assertTrue(second, second.contains("name='next' disabled='true'"));
		// cLov_CIUDAD filters by the prefix "Qui", which leaves three rows. The page also renders
		// the script that carries each pLov_ field into the next query.
		String quito = b.get("/lov.jsp", "_lov_", "clientes", "cLov_CIUDAD", "Qui");
		assertTrue(quito, quito.contains("id='link3'>006</a>") && !quito.contains("id='link4'"));
		assertTrue(quito, quito.contains("queryLov(url+\"\" +(document.forms['lov'].pLov_CCLIENTE ?"));
		assertTrue(quito, quito.contains("'&pLov_CIUDAD='+document.forms['lov'].pLov_CIUDAD.value") && quito.contains("name='pLov_CIUDAD'"));

		// An unknown list name, or no _lov_ at all, gets a plain-text message instead of a page.
		assertEquals("LISTA DE VALORES NO DEFINIDA: nada", b.get("/lov.jsp", "_lov_", "nada").trim());
		assertEquals("LOV no definido", b.get("/lov.jsp").trim());
	}

	@Test
	public void searchAnswersRowsCombosAnonymousQueriesAndCoreErrors() throws Exception {
		Browser b = signedOn();
		// The answer uses unquoted keys and single-quoted values, so it is compared as a string
		// rather than parsed. _id names the identifier column.
		assertEquals("{identifier:\"CCLIENTE\",items: [{CCLIENTE:'004',NOMBRE:'Diego Ruiz',CIUDAD:'Cuenca',SALDO:'4100.00'}]}",
				b.get("/search.jsp", "_query", "clientes", "_id", "CCLIENTE", "cLov_CIUDAD", "Cue"));
		// An unknown query is answered as a single item with id -1 and error:true, not as an HTTP
		// error.
		assertEquals("{identifier:\"id\",items:[{id:-1,error:true, msg:\"LISTA DE VALORES NO DEFINIDA: nada\"}]}",
				b.get("/search.jsp", "_query", "nada", "_id", "X"));
		// Opening the page with _init_ and then running a query puts the CTL_CIUDAD combo list in
		// the session, where search.jsp finds it.
		b.get("/clientes.jsp", "_init_", "1");
		b.post("/ManagerServlet", "operation", "query", "location", "clientes.jsp");
		assertEquals("{identifier:\"ID\",items: [{ID:'UIO',LABEL:'Quito'},{ID:'GYE',LABEL:'Guayaquil'},{ID:'CUE',LABEL:'Cuenca'}]}",
				b.get("/search.jsp", "_query", "CTL_CIUDAD", "_id", "ID"));

		// A Browser that never signed on still gets the ciudades list.
		String anonymous = new Browser().get("/search.jsp", "_query", "ciudades", "_id", "CCIUDAD");
		assertTrue(anonymous, anonymous.startsWith("{identifier:\"CCIUDAD\",items: [{CCIUDAD:'UIO',DESCRIPCION:'Quito'}"));
	}

	@Test
	public void jsonDataAnswersTheListRows() throws Exception {
		assertEquals("{identifier:\"CCIUDAD\",items: [{CCIUDAD:\"GYE\",DESCRIPCION:\"Guayaquil\"}]}",
				signedOn().get("/jsondata.jsp", "_query", "ciudades", "_identifier", "CCIUDAD", "cLov_DESCRIPCION", "Gu"));
		// Adds double quotes to a description in the core. The answer must still parse as JSON and
		// give back the same text.
		Field city = core.find("TCIUDADES", "CCIUDAD", "UIO").findFieldByName("DESCRIPCION");
		city.setValue("Quito \"San Francisco\"");
		try {
			JSONObject quito = JSONObject.fromObject(signedOn().get("/jsondata.jsp", "_query", "ciudades", "cLov_DESCRIPCION", "Qui"));
			assertEquals("Quito \"San Francisco\"", quito.getJSONArray("items").getJSONObject(0).getString("DESCRIPCION"));
		} finally {
			city.setValue("Quito");
		}
	}

	@Test
	public void imageServesTheFileTheCoreKnows() throws Exception {
		Browser b = signedOn();
		// num and sec select the image, and the body must equal the file's bytes under images.
		HttpResponse<byte[]> image = b.send("GET", "/image.jsp", "num", "1", "sec", "0");
		assertEquals("image/png", image.headers().firstValue("Content-Type").get());
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/images/IMG1_0")), image.body());
		// An unknown number gets a plain-text message instead of an image.
		assertEquals("IMAGEN NO ENCONTRADA", b.get("/image.jsp", "num", "2"));
	}
}
