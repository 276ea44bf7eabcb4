/*
 * Routes each request to a process named by the first path segment, using the map RegistroHandlers
 * stores at startup; a missing map or name gives 404. The process runs with the request bound to
 * EntornoWeb. A RuntimeException goes to the process's onError and, if that leaves no content, to
 * a default JSON error. escribir then sends a redirect, bytes or JSON.
 */
package com.torravio.web;

import com.torravio.exception.ExceptionHandler;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.exceptions.MensajeWeb;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * Inicio de los procesos web: /&lt;handler&gt;/... llama al Proceso marcado con
 * ese @Handler y escribe su respuesta: JSON, bytes (con el tipo de la
 * extensión) o una redirección. Si el proceso falla, contesta lo que deje su
 * onError o, si no deja nada, el mensaje.
 */
public class ControladorWeb extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	@SuppressWarnings("unchecked")
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
		Map<String, Class<?>> handlers = (Map<String, Class<?>>) getServletContext().getAttribute(RegistroHandlers.ATRIBUTO);
		// Only the first segment names the handler, so "/names/x" looks up "names".
		Class<?> clase = handlers == null ? null : handlers.get(path.substring(1).split("/")[0]);
		if (clase == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Proceso no definido " + path);
			return;
		}
		// Bound before PedidoWeb or the process can reach the session; terminar in the finally
		// block unbinds it even when writing fails, so the thread does not keep this request.
		EntornoWeb.iniciar(req);
		try {
			PedidoWeb pedido = new PedidoWeb(req);
			Proceso proceso = (Proceso) clase.getDeclaredConstructor().newInstance();
			RespuestaWeb respuesta;
			try {
				respuesta = proceso.procesar(pedido);
			} catch (RuntimeException e) {
				respuesta = new RespuestaWeb(pedido);
				ExceptionHandler eh = new ExceptionHandler(e, "es");
				proceso.onError(pedido, respuesta, eh.getTechnicalMessage(), eh.getUserMessage(), eh.getStackTrace(),
						pedido.getTransporteDB(), e);
				// The default body is used only when onError set none: a MensajeWeb answers 200
				// with messageType info, anything else answers 500 with error, each with a new
				// sequence id.
				if (respuesta.getContenido() == null) {
					JSONObject json = new JSONObject();
					json.put("error", true);
					json.put("id", EntornoWeb.getSecuencia());
					json.put("mensaje", eh.getUserMessage());
					json.put("messageType", e instanceof MensajeWeb ? "info" : "error");
					respuesta.setContenido(json);
					resp.setStatus(e instanceof MensajeWeb ? HttpServletResponse.SC_OK : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
			escribir(req, resp, pedido, respuesta, path);
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		} finally {
			EntornoWeb.terminar();
		}
	}

	private void escribir(HttpServletRequest req, HttpServletResponse resp, PedidoWeb pedido, RespuestaWeb respuesta,
			String path) throws IOException {
		if (respuesta.isNoCachear()) {
			resp.setHeader("Cache-Control", "no-cache, no-store");
			resp.setHeader("Pragma", "no-cache");
			resp.setDateHeader("Expires", 0);
		}
		String pagina = pedido.getRedireccion();
		if (pagina != null) {
			// A redirect wins over any content; a relative page gets the context path, so "x.html"
			// under context "/app" becomes "/app/x.html".
			resp.sendRedirect(pagina.startsWith("/") || pagina.contains("://") ? pagina : req.getContextPath() + "/" + pagina);
		} else if (respuesta.getContenido() instanceof byte[]) {
			// The type is whatever the container maps to the request path's extension, with
			// application/octet-stream when it maps none.
			String tipo = getServletContext().getMimeType(path);
			resp.setContentType(tipo == null ? "application/octet-stream" : tipo);
			resp.getOutputStream().write((byte[]) respuesta.getContenido());
		} else if (respuesta.getContenido() != null) {
			resp.setContentType("application/json");
			resp.setCharacterEncoding("UTF-8");
			// Any other content is printed through its toString as UTF-8 JSON; null content with
			// no redirect leaves the body empty.
			resp.getWriter().print(respuesta.getContenido());
		}
	}
}
