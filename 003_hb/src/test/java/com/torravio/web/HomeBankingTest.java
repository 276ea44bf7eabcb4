/*
 * Drives the home-banking handlers through ControladorWeb with a Browser that keeps its session.
 * Each test checks the JSON or redirect each call answers, the session attributes EntornoWeb
 * stores, and the core records read back with core.find. The flows covered are alias lookup, user
 * image, initial registration, coordinate-card and token login, switching those checks off,
 * unlocking by questions, recovery and sign-up requests.
 */
package com.torravio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torravio.web.db.TransporteDB;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

/**
 * The home-banking handlers of 003_hb through ControladorWeb, with the core's
 * stand-in
 */
public class HomeBankingTest extends WebTestSupport {

	/**
	 * Coordinate card values; for a token B2, the regex in the loop below keeps only "56", the two
	 * digits after "B2=".
	 */
	private static final String CARD = "A1=45,A2=46,A3=47,B1=55,B2=56,B3=57,C1=65,C2=66,C3=67";

	/**
	 * Sends a GET to /web/<path> with the name and value pairs in pParams, and parses the answer
	 * as one JSON object.
	 */
	private static JSONObject json(Browser b, String pPath, String... pParams) throws Exception {
		return JSONObject.fromObject(b.get("/web/" + pPath, pParams));
	}

	/**
	 * The whole answer is the failure message, so a wrong reply shows all its fields.
	 */
	private static void assertInfo(String pMessage, JSONObject pAnswer) {
		assertEquals(pAnswer.toString(), pMessage, pAnswer.getString("mensaje"));
		assertEquals("info", pAnswer.getString("messageType"));
	}

	private static DatosSesion datos(Browser b) {
		// Reads the session attribute directly, under the same key EntornoWeb uses for
		// DatosSesion.
		return (DatosSesion) session(b).getAttribute("__datosSesion");
	}

	/**
	 * The digits as the names of a new numpad of the session
	 */
	private static String numpad(Browser b, String pDigits) throws Exception {
		// The names call replaces the session's numpad, so each string built here is valid only
		// until the next numpad call.
		b.get("/web/names");
		Map<Integer, String> names = new HashMap<Integer, String>();
		for (Map.Entry<String, Integer> e : datos(b).getNumpadMap().entrySet()) {
			names.put(e.getValue(), e.getKey());
		}
		StringBuilder sb = new StringBuilder();
		for (char c : pDigits.toCharArray()) {
			// c - '0' turns the digit character into its int; each digit becomes one 8-letter
			// name, so "12" gives 16 letters that decodeNumpadValue reads back as "12".
			sb.append(names.get(c - '0'));
		}
		return sb.toString();
	}

	@Test
	public void consultaAliasAnswersTheFlagOfEachCode() throws Exception {
		Browser b = new Browser();
		assertTrue(json(b, "consultaalias", "tipoIdentificacion", "C", "identificacion", "1799999999", "usuario", "LIBRE")
				.getBoolean("solicitarUsuario"));
		assertTrue(json(b, "consultaalias", "tipoIdentificacion", "C", "identificacion", "1799999999", "usuario", "JPEREZ")
				.getBoolean("usuarioNoDisponible"));
		JSONObject registered = json(b, "consultaalias", "tipoIdentificacion", "C", "identificacion", "1700000001", "usuario", "X");
		assertTrue(registered.getBoolean("irIngreso"));
		assertFalse(registered.getBoolean("solicitarUsuario"));
	}

	@Test
	public void imagenShowsTheUserImageAndKeepsTheUserOnlyOnSec096() throws Exception {
		Browser b = new Browser();
		JSONObject ok = json(b, "imagen", "usuario", "JPEREZ");
		assertEquals("img/gato.png", ok.getString("imagen"));
		assertEquals("Bienvenido Juan", ok.getString("mensaje"));
		// A normal answer leaves the session's base user unset; only the must-register answer
		// below stores it.
		assertNull(((TransporteDB) session(b).getAttribute("__transporteBase")).getUser());

		assertEquals("USUARIO NO EXISTE", json(b, "imagen", "usuario", "NADIE").getString("mensajeUsuario"));
		assertNull(((TransporteDB) session(b).getAttribute("__transporteBase")).getUser());

		assertEquals("USUARIO DEBE REGISTRARSE", json(b, "imagen", "usuario", "TVERA").getString("mensajeUsuario"));
		assertEquals("TVERA", ((TransporteDB) session(b).getAttribute("__transporteBase")).getUser());
	}

	@Test
	public void registrationThenCoordinatesThenToken() throws Exception {
		Browser b = new Browser();
		json(b, "imagen", "usuario", "MLOPEZ");
		JSONObject datos = json(b, "datos_registro_inicial");
		assertEquals(5, datos.getJSONArray("preguntas").size());
		assertEquals(8, datos.getJSONArray("imagenes").size());
		assertInfo("Imagen no seleccionada", json(b, "registro_inicial"));
		// The post is compared with the page the handler redirects to; image 2 is the one the core
		// then stores for the user.
		assertEquals("/coordenadas.html", b.post("/web/registro_inicial", "imagen", "2", "respuesta0", "rex", "respuesta1", "azul",
				"respuesta2", "quito", "respuesta3", "rojo", "respuesta4", "loja"));
		assertEquals("img/sol.png", core.find("HBUSERS", "CUSUARIO", "MLOPEZ").findFieldByName("IMAGEN").getValue());

		JSONObject coordenadas = json(b, "coordenadas");
		JSONArray tokens = coordenadas.getJSONArray("tokens");
		assertEquals(3, tokens.size());
		assertTrue(coordenadas.getBoolean("tarjetaEnviada"));
		StringBuilder values = new StringBuilder();
		for (Object token : tokens) {
			values.append(CARD.replaceAll(".*" + token + "=(\\d\\d).*", "$1"));
		}
		// Each bad input gets its own info message: wrong values, an odd digit count, too few
		// coordinates, and nothing sent.
		assertInfo("COORDENADAS INCORRECTAS", json(b, "validar_coordenadas", "coordenadas", numpad(b, "999999")));
		assertInfo("Coordenadas inválidas. Se esperan dos dígitos por coordenada.",
				json(b, "validar_coordenadas", "coordenadas", numpad(b, "12345")));
		assertInfo("Se envió un número incorrecto de coordenadas.", json(b, "validar_coordenadas", "coordenadas", numpad(b, "1234")));
		assertInfo("No se enviaron coordenadas", json(b, "validar_coordenadas", "coordenadas", ""));
		// The right values log in: the base transport gets a user and a session id, and the
		// Contexto attribute is removed.
		assertEquals("/inicio.html", b.post("/web/validar_coordenadas", "coordenadas", numpad(b, values.toString())));
		TransporteDB base = (TransporteDB) session(b).getAttribute("__transporteBase");
		assertEquals("MLOPEZ", base.getUser());
		assertNotNull(base.getSessionId());
		assertNull(session(b).getAttribute("__contexto"));

		// A fresh Browser has no logged-in user, so token answers with messageType error.
		JSONObject sinUsuario = json(new Browser(), "token");
		assertEquals(sinUsuario.toString(), "error", sinUsuario.getString("messageType"));
		assertEquals("1", json(b, "token").getString("generado"));
		String token = (String) core.find("HBUSERS", "CUSUARIO", "MLOPEZ").findFieldByName("TOKEN").getValue();
		// Any six digits other than the real token are wrong, so 111111 is used when the token
		// happens to be 000000.
		assertInfo("TOKEN INCORRECTO", json(b, "validar_token", "token", numpad(b, token.equals("000000") ? "111111" : "000000")));
		assertInfo("No se envió un token", json(b, "validar_token", "token", ""));
		assertEquals("/inicio.html", b.post("/web/validar_token", "token", numpad(b, token)));
	}

	@Test
	public void registrationWithCoordinatesOffEndsTheSession() throws Exception {
		// A system property overrides parametrosweb through ParametrosWeb; the finally block
		// clears it so later tests see the file value.
		System.setProperty("Ingreso.validarCoordenadas", "false");
		try {
			Browser b = new Browser();
			json(b, "imagen", "usuario", "RSALAS");
			json(b, "datos_registro_inicial");
			String before = session(b).getId();
			assertEquals("/ingreso.html", b.post("/web/registro_inicial", "imagen", "0", "respuesta0", "a", "respuesta1", "b",
					"respuesta2", "c", "respuesta3", "d", "respuesta4", "e"));
			// The session that existed before the post no longer exists after it.
			assertNull(webapp.getSessionHandler().getSession(before));
			assertEquals("ACTIVO", core.find("HBUSERS", "CUSUARIO", "RSALAS").findFieldByName("ESTADO").getValue());
		} finally {
			System.clearProperty("Ingreso.validarCoordenadas");
		}
	}

	@Test
	public void coordinatesAndTokenSwitchedOff() throws Exception {
		System.setProperty("Ingreso.validarCoordenadas", "false");
		System.setProperty("Ingreso.validarToken", "false");
		try {
			Browser b = new Browser();
			String coordenadas = "El login usando tarjeta de coordenadas está desactivado.";
			assertEquals(coordenadas, json(b, "coordenadas").getString("mensajeUsuario"));
			// With the check off, the message comes back as info whatever value is sent.
			assertInfo(coordenadas, json(b, "validar_coordenadas", "coordenadas", "x"));
			assertEquals("El login usando tokens está desactivado.", json(b, "token").getString("mensajeUsuario"));
			assertInfo("El login usando tokens está desactivado.", json(b, "validar_token", "token", "x"));
		} finally {
			System.clearProperty("Ingreso.validarCoordenadas");
			System.clearProperty("Ingreso.validarToken");
		}
	}

	@Test
	public void unlockAnswersTheQuestions() throws Exception {
		Map<String, String> answers = new HashMap<String, String>();
		answers.put("¿Nombre de su primera mascota?", "toby");
		answers.put("¿Color de su primer auto?", "rojo");
		answers.put("¿Ciudad de su escuela?", "loja");
		Browser b = new Browser();
		assertEquals("USUARIO BLOQUEADO, RESPONDA SUS PREGUNTAS", json(b, "imagen", "usuario", "PBLOQ").getString("mensajeUsuario"));
		JSONObject preguntas = json(b, "names_preguntas");
		assertEquals(10, preguntas.getJSONArray("names").size());
		assertEquals(3, preguntas.getJSONArray("preguntas").size());
		assertInfo("RESPUESTAS INCORRECTAS", json(b, "desbloquear", "respuesta0", "x", "respuesta1", "y", "respuesta2", "z"));

		// The questions are fetched again and answered by looking up each question text in
		// answers, so their order does not matter.
		JSONArray asked = json(b, "names_preguntas").getJSONArray("preguntas");
		assertEquals("/ingreso.html", b.post("/web/desbloquear", "respuesta0", answers.get(asked.getString(0)), "respuesta1",
				answers.get(asked.getString(1)), "respuesta2", answers.get(asked.getString(2))));
		// A new session sees the user unlocked, since imagen answers with a welcome message again.
		assertEquals("Bienvenido Pedro", json(new Browser(), "imagen", "usuario", "PBLOQ").getString("mensaje"));
	}

	@Test
	public void recoveryAndRequestAnswerTheCoreMessage() throws Exception {
		Browser b = new Browser();
		assertInfo("SE ENVIO UNA CLAVE TEMPORAL AL CORREO DE JPEREZ", json(b, "recuperar", "usuario", "JPEREZ"));
		// A blank user gets an info message from the handler, while an unknown user gets an error.
		assertInfo("Usuario no ingresado", json(b, "recuperar", "usuario", " "));
		assertEquals("error", json(b, "recuperar", "usuario", "NADIE").getString("messageType"));

		assertInfo("SOLICITUD REGISTRADA, RECIBIRA UN CORREO EN luis@example.com", json(b, "solicitud", "tipo", "C", "identificacion",
				"1700000010", "nombre", "Luis", "apellido", "Vega", "email", "luis@example.com"));
		// Missing fields give a message under "mensaje".
		assertEquals("IDENTIFICACION Y EMAIL SON REQUERIDOS", json(b, "solicitud", "tipo", "C").getString("mensaje"));
	}
}
