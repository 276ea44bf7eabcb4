package com.torravio.web;

import com.torravio.stubs.uci.UCIStub;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

/**
 * The war as web.xml joins it, in an embedded Jetty, with the core's stand-in
 * and the README's example page (src/test/webapp);
 * both started once for all the tests of this JVM. A Browser keeps its cookies.
 */
public abstract class WebTestSupport {

	protected static UCIStub core;

	protected static WebAppContext webapp;

	private static int port;

	@BeforeClass
	public static synchronized void startApplication() throws Exception {
		if (webapp != null) {
			return;
		}
		core = UCIStub.start(0, "/uci");
		System.setProperty("uci.url", "http://localhost:" + core.getPort() + "/uci");
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		server.addConnector(connector);
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		webapp = new WebAppContext();
		webapp.setContextPath("/");
		// the war's pages and the README's example transaction page
		webapp.setBaseResource(new ResourceCollection(new String[] { "src/main/webapp", "src/test/webapp" }));
		webapp.setParentLoaderPriority(true);
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*/apache-jsp-[^/]*\\.jar$|.*/myfaces-impl-[^/]*\\.jar$|.*/torravio-web-[^/]*\\.jar$|.*/target/classes/?$");
		server.setHandler(webapp);
		server.start();
		port = connector.getLocalPort();
	}

	/**
	 * A browser signed on as ADMIN on the README's example page (clientes.jsp)
	 */
	protected static Browser onExamplePage() throws Exception {
		Browser b = new Browser();
		b.signOn("ADMIN", "admin123");
		b.get("/clientes.jsp", "_init_", "1");
		return b;
	}

	/**
	 * The HTTP session of a browser's cookie
	 */
	protected static HttpSession session(Browser pBrowser) {
		for (java.net.HttpCookie cookie : pBrowser.cookies.getCookieStore().getCookies()) {
			if (cookie.getName().equals("JSESSIONID")) {
				return webapp.getSessionHandler().getSession(cookie.getValue().replaceAll("\\..*", ""));
			}
		}
		return null;
	}

	/**
	 * A browser that keeps its cookies and does not follow redirects
	 */
	public static class Browser {

		final CookieManager cookies = new CookieManager();

		String userAgent = "Mozilla/5.0 (X11; Linux x86_64)";

		private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

		public HttpResponse<byte[]> send(String pMethod, String pPath, String... pParams) throws Exception {
			StringBuilder query = new StringBuilder();
			for (int i = 0; i < pParams.length; i += 2) {
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(pParams[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(pParams[i + 1], "UTF-8"));
			}
			String url = "http://localhost:" + port + pPath;
			HttpRequest.Builder req;
			if (pMethod.equals("GET")) {
				req = HttpRequest.newBuilder(URI.create(query.length() == 0 ? url : url + "?" + query)).GET();
			} else {
				req = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString(query.toString()));
			}
			return client.send(req.header("User-Agent", userAgent).build(), HttpResponse.BodyHandlers.ofByteArray());
		}

		public String get(String pPath, String... pParams) throws Exception {
			return new String(send("GET", pPath, pParams).body(), "UTF-8");
		}

		/**
		 * Posts the form and answers where it redirects to (path and query)
		 */
		public String post(String pPath, String... pParams) throws Exception {
			HttpResponse<byte[]> res = send("POST", pPath, pParams);
			return res.headers().firstValue("Location").map(l -> l.replaceFirst("http://localhost:\\d+", "")).orElse(null);
		}

		public String signOn(String pUser, String pPassword) throws Exception {
			return post("/ManagerServlet", "operation", "login", "location", "login.jsp", "dm.user", pUser, "dm.password", pPassword);
		}
	}
}
