/*
 * Checks sign-on, password change, sign-off, menus, error messages and a JSF page through
 * ManagerServlet and the pages, with each test using its own Browser. signOn and post return the
 * redirect target, so most checks look at where a request sends the browser and then at the text
 * of that page. The sign-off test also calls BussinessDelegate directly to show that the core
 * session id saved before logout is refused afterwards.
 */
package com.torravio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torravio.dto.management.Detail;

import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * Sign-on, password change, sign-off, menus, messages and JSF, through
 * ManagerServlet and the pages as web.xml joins them
 */
public class WebApplicationTest extends WebTestSupport {

	@Test
	public void signOn() throws Exception {
		Browser b = new Browser();
		// A correct sign-on redirects to access.jsp with operation and location, and that page
		// then shows the user and branch.
		assertEquals("/access.jsp?operation=login&location=login.jsp", b.signOn("ADMIN", "admin123"));
		String access = b.get("/access.jsp");
		assertTrue(access, access.contains("Usuario: <span id=\"user\">ADMIN</span>"));
		assertTrue(access, access.contains("Sucursal: <span id=\"branch\">Matriz</span>"));

		Browser wrong = new Browser();
		// A wrong password sends the browser back to login.jsp with a message. A two-letter user
		// name gets the same message.
		assertTrue(wrong.signOn("ADMIN", "mala").startsWith("/login.jsp"));
		assertTrue(wrong.get("/login.jsp").contains("<p id=\"loginMessage\">USUARIO O CLAVE INCORRECTOS</p>"));
		Browser shortName = new Browser();
		shortName.signOn("AB", "x");
		assertTrue(shortName.get("/login.jsp").contains("<p id=\"loginMessage\">USUARIO O CLAVE INCORRECTOS</p>"));
	}

	@Test
	public void passwordChange() throws Exception {
		Browser b = new Browser();
		// A user who must change the password is sent to changePassword.jsp at sign-on.
		assertTrue(b.signOn("NUEVO", "nuevo123").startsWith("/changePassword.jsp"));
		b.get("/changePassword.jsp");
		// The new password and its confirmation differ, so the browser stays on password.jsp with
		// the mismatch message.
		assertTrue(b.post("/ManagerServlet", "operation", "password", "location", "password.jsp", "dm.det.fPWDANTERIOR.value",
				"nuevo123", "dm.det.fPWDNUEVO.value", "clave456", "dm.det.fPWDCONFIRMAR.value", "otra").startsWith("/password.jsp"));
		assertTrue(b.get("/password.jsp").contains("LA NUEVA CLAVE Y SU CONFIRMACION NO COINCIDEN"));

		// When they match, the browser goes to login.jsp with a success message, and a new sign-on
		// with the new password reaches access.jsp.
		assertTrue(b.post("/ManagerServlet", "operation", "password", "location", "password.jsp", "dm.det.fPWDANTERIOR.value",
				"nuevo123", "dm.det.fPWDNUEVO.value", "clave456", "dm.det.fPWDCONFIRMAR.value", "clave456").startsWith("/login.jsp"));
		assertTrue(b.get("/login.jsp").contains("PASSWORD CAMBIADO SATISFACTORIAMENTE"));
		assertTrue(new Browser().signOn("NUEVO", "clave456").startsWith("/access.jsp"));
	}

	@Test
	public void signOffEndsBothSessions() throws Exception {
		Browser b = new Browser();
		b.signOn("ADMIN", "admin123");
		b.get("/access.jsp");
		// The HttpSession is held before logout so its attributes can be read afterwards.
		HttpSession session = session(b);
		// This is the core's session id, which is kept so it can be tried again after logout.
		String coreSession = (String) ((DataManage) session.getAttribute("dm")).get("sessionId");

		assertTrue(b.post("/ManagerServlet", "operation", "logout", "location", "login.jsp").startsWith("/login.jsp"));
		// Logout clears the menu, the language and the core session id. A later access.jsp request
		// is redirected to login.jsp; the host part of the absolute Location header is stripped
		// before comparing.
		assertNull(session.getAttribute("_menu"));
		assertNull(session.getAttribute("lan"));
		assertNull(((DataManage) session.getAttribute("dm")).get("sessionId"));
		assertEquals("/login.jsp", b.send("GET", "/access.jsp").headers().firstValue("Location").get().replaceFirst("http://[^/]+", ""));

		// Builds a SIG request for subsystem 01, transaction 0001, using the ended core session.
		// The core answers SEC001.
		Detail menu = new Detail();
		menu.setType("SIG");
		menu.setSubsystem("01");
		menu.setTransaction("0001");
		menu.setUser("ADMIN");
		menu.setSessionid(coreSession);
		assertEquals("SEC001", new BussinessDelegate().process(menu).getResponse().getCode());
	}

	@Test
	public void mainMenuAndItsThreeLevels() throws Exception {
		Browser b = new Browser();
		b.signOn("ADMIN", "admin123");
		assertTrue(b.get("/access.jsp").contains("<a href=\"jsp/menu.jsp?menuitem=02\">02 Cuentas</a>"));
		// The menu has three levels. menuitem lists subsystems, adding subsystem lists levels, and
		// adding level lists transactions as showPage calls. Entries are script array literals
		// with empty slots.
		String subsystems = b.get("/jsp/menu.jsp", "menuitem", "01");
		assertTrue(subsystems, subsystems.contains("[\"03 Empresas\",\"\",,,,,,,\"/jsp/menu.jsp?menuitem=01&subsystem=03\",]"));
		String levels = b.get("/jsp/menu.jsp", "menuitem", "01", "subsystem", "02");
		assertTrue(levels, levels.contains("[\"Mantenimiento\",\"\",,,,,,,\"/jsp/menu.jsp?menuitem=01&subsystem=02&level=2\",]"));
		String transactions = b.get("/jsp/menu.jsp", "menuitem", "01", "subsystem", "02", "level", "2");
		assertTrue(transactions, transactions.contains("javascript:top.showPage('clientes.jsp','cli','02','0201');"));

		// Without a session, menu.jsp redirects to login.jsp.
		assertEquals("/login.jsp", new Browser().send("GET", "/jsp/menu.jsp").headers().firstValue("Location").get()
				.replaceFirst("http://[^/]+", ""));
	}

	@Test
	public void failedOperationShowsItsMessage() throws Exception {
		Browser b = new Browser();
		b.signOn("ADMIN", "admin123");
		// newRecord without _table fails. Its message appears on the next access.jsp render and is
		// empty on the render after that, so it is shown once.
		assertTrue(b.post("/ManagerServlet", "operation", "newRecord", "location", "access.jsp").startsWith("/access.jsp"));
		assertTrue(b.get("/access.jsp").contains("<p id=\"errorMessage\">Tabla no definida</p>"));
		assertTrue(b.get("/access.jsp").contains("<p id=\"errorMessage\"></p>"));
	}

	@Test
	public void jsfPageSharesTheBeanAndNavigationRuleRedirects() throws Exception {
		Browser b = new Browser();
		b.signOn("ADMIN", "admin123");
		// The JSF page reads the same user bean as the JSP pages, and outcome and page set where
		// the form navigates.
		String page = b.get("/faces/jsf.jsp", "outcome", "menu", "page", "jsp/menu.jsp");
		assertTrue(page, page.contains("Usuario: <span id=\"user\">ADMIN</span> Oficina: Principal"));
		// Pulls the ViewState hidden value out of the page with a regex that spans lines. The
		// postback needs it so JSF can restore the view.
		String viewState = page.replaceAll("(?s).*name=\"javax.faces.ViewState\" id=\"javax.faces.ViewState\" value=\"([^\"]*)\".*", "$1");
		// Posting the nav form's button returns the navigation rule's redirect target.
		String to = b.post("/faces/jsf.jsp", "nav:go", "Ir", "nav_SUBMIT", "1", "javax.faces.ViewState", viewState);
		assertEquals("/faces/jsp/menu.jsp", to);
	}
}
