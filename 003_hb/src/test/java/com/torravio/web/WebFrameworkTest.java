/*
 * Runs ControladorWeb handlers under /web/ and MobileFilter as the web application maps them. Each
 * names call gives the session a new set of ten names, kept in a DatosSesion under "__datosSesion"
 * and each mapped to a numpad digit. img_tecla serves the image of a digit only for a name in that
 * map. JSON handlers report a message exception as info and any other exception as error. The last
 * test calls MobileFilter directly with proxy request and response objects to check the behaviour
 * under a context path.
 */
package com.torravio.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torravio.web.filters.MobileFilter;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The 002 processes through ControladorWeb (/web/<handler>) and MobileFilter
 * as web.xml joins them
 */
public class WebFrameworkTest extends WebTestSupport {

	/**
	 * A User-Agent that MobileFilter treats as mobile.
	 */
	private static final String MOBILE = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) Mobile/15E148";

	@Test
	public void namesAreTenNewOnEachCallAndKeptInTheSession() throws Exception {
		Browser b = new Browser();
		// The first call's names are kept to check that the second call replaces them.
		JSONArray first = JSONObject.fromObject(b.get("/web/names")).getJSONArray("names");
		HttpResponse<byte[]> res = b.send("GET", "/web/names");
		// JSON is sent as UTF-8 and marked not to be cached.
		assertEquals("application/json;charset=utf-8", res.headers().firstValue("Content-Type").get());
		assertEquals("no-cache, no-store", res.headers().firstValue("Cache-Control").get());
		JSONArray second = JSONObject.fromObject(new String(res.body(), "UTF-8")).getJSONArray("names");
		assertEquals(10, second.size());
		// The earlier first name is not among the new ten, and the session map holds exactly the
		// new ten.
		assertFalse(second.contains(first.get(0)));
		Map<String, Integer> numpad = ((DatosSesion) session(b).getAttribute("__datosSesion")).getNumpadMap();
		assertEquals(10, numpad.size());
		assertTrue(numpad.keySet().containsAll(second));
	}

	@Test
	public void imgTeclaServesTheDigitOfANameOnly() throws Exception {
		Browser b = new Browser();
		String name = JSONObject.fromObject(b.get("/web/names")).getJSONArray("names").getString(0);
		// This is the digit the session maps to the name. The PNG must equal the classpath
		// resource numpad/<digit>.png.
		int digit = ((DatosSesion) session(b).getAttribute("__datosSesion")).getNumpadMap().get(name);
		HttpResponse<byte[]> png = b.send("GET", "/web/img_tecla/" + name + ".png");
		assertEquals("image/png", png.headers().firstValue("Content-Type").get());
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("numpad/" + digit + ".png")) {
			assertArrayEquals(IOUtils.toByteArray(in), png.body());
		}
		// A name not in the map gets status 500 with a JSON body whose error flag is true.
		HttpResponse<byte[]> unknown = b.send("GET", "/web/img_tecla/zzzzzzzz.png");
		assertEquals(500, unknown.statusCode());
		assertTrue(JSONObject.fromObject(new String(unknown.body(), "UTF-8")).getBoolean("error"));
	}

	@Test
	public void jsonProcessAnswersAMessageAsInfoAndAnyOtherThrowAsError() throws Exception {
		// The property turns coordinate-card login off, so the handler answers error true with an
		// id above 0, the message and messageType info. finally clears the property so the next
		// call runs the normal path.
		System.setProperty("Ingreso.validarCoordenadas", "false");
		try {
			JSONObject info = JSONObject.fromObject(new Browser().get("/web/coordenadas"));
			assertTrue(info.getBoolean("error"));
			assertTrue(info.getLong("id") > 0);
			assertEquals("El login usando tarjeta de coordenadas está desactivado.", info.getString("mensajeUsuario"));
			assertEquals("info", info.getString("messageType"));
		} finally {
			System.clearProperty("Ingreso.validarCoordenadas");
		}
		// With the check on and no user, the exception's message comes back as messageType error.
		JSONObject error = JSONObject.fromObject(new Browser().get("/web/coordenadas"));
		assertEquals("USUARIO NO EXISTE", error.getString("mensajeUsuario"));
		assertEquals("error", error.getString("messageType"));
	}

	/**
	 * Returns the Location header without scheme and host, or "" when there is none.
	 */
	private static String location(HttpResponse<byte[]> pRes) {
		return pRes.headers().firstValue("Location").orElse("").replaceFirst("http://[^/]+", "");
	}

	@Test
	public void mobileFilterRedirectsMobileBrowsersToAnExistingVariant() throws Exception {
		Browser mobile = new Browser();
		mobile.userAgent = MOBILE;
		// A mobile browser asking for a page that has a -mobile variant is redirected to it. A
		// page with no variant, coordenadas.html, is served with 200.
		assertEquals("/ingreso-mobile.html", location(mobile.send("GET", "/ingreso.html")));
		assertEquals(200, mobile.send("GET", "/coordenadas.html").statusCode());
		Browser b = new Browser();
		assertEquals(200, b.send("GET", "/ingreso.html").statusCode());
		// The MOBILE_TEST property makes the filter treat an ordinary browser as mobile.
		System.setProperty("MobileFilter.MOBILE_TEST", "true");
		try {
			assertEquals("/ingreso-mobile.html", location(b.send("GET", "/ingreso.html")));
		} finally {
			System.clearProperty("MobileFilter.MOBILE_TEST");
		}
		// deployed under /hb: the variant is looked up without the context path, the redirect keeps it
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getRequestURI") ? "/hb/ingreso.html"
						: m.getName().equals("getContextPath") ? "/hb" : m.getName().equals("getHeader") ? (a[0].equals("User-Agent") ? MOBILE : null)
								: webapp.getServletContext().getRealPath((String) a[0]));
		// Whatever the filter passes to a response method, here the redirect target, lands in
		// sent[0]. The chain writes "served" instead when the filter lets the request through.
		String[] sent = new String[1];
		HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> sent[0] = (String) a[0]);
		new MobileFilter().doFilter(req, res, (q, r) -> sent[0] = "served");
		// The variant is found without /hb, and the redirect keeps /hb.
		assertEquals("/hb/ingreso-mobile.html", sent[0]);
	}
}
