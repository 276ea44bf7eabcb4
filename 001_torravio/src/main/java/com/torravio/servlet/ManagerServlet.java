package com.torravio.servlet;

import com.torravio.common.logger.TorravioLogger;
import com.torravio.web.DataManage;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Esta clase contiene la implementación del servlet controlador que ejecuta
 * la operación solicitada sobre el objeto DataManage de la sesión y redirige
 * a la página devuelta por la operación o a la ubicación indicada.
 * 
 * 
 */
public class ManagerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Clave para guardar el objeto DataManage en la sesión
	 */
	public static final String KEY = "dm";

	
	private ServletConfig servletConfig;
	
	/**
	 * Obtiene el método con el nombre solicitado, solo los que no tienen parámetro
	 * de entrada
	 * @param action Nombre de la acción
	 * @return
	 * @throws Exception 
	 */
	private Method getMethod(String action) throws Exception {
		Method[] methods = DataManage.class.getMethods();
		for (Method m: methods) {
			if (m.getName().compareTo(action) == 0 && (m.getParameterTypes()==null || m.getParameterTypes().length==0))      
				return m;
		}
		throw new Exception("No se ha encontrado el método " + action);
	}

	/**
	 * Indica si la ubicación es una página de esta aplicación: sin esquema ni
	 * servidor, y fuera de WEB-INF y META-INF
	 * @param location Ubicación solicitada
	 * @return
	 */
	private boolean isApplicationPage(String location) {
		try {
			URI uri = new URI(location);
			return uri.getScheme() == null && uri.getAuthority() == null
					&& !uri.normalize().getPath().matches("(?is)(.*/)?(WEB|META)-INF\\b.*");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Constructor predeterminado
	 */
	public ManagerServlet() {
		super();
	}

	/**
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
    public void init(ServletConfig config) throws ServletException {
		this.servletConfig = config;
		super.init(config);
	}

	/**
	 * Procesa el requerimiento del cliente
	 * 
	 * @param req
	 * @param resp
	 */
	@Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) {
		String location = null;
		try {
			//Ubicación a la que se redirige si la operación no devuelve una
			location = req.getParameter("location");
			if (location != null && !isApplicationPage(location)) {
				location = null;
				throw new Exception("Ubicaci\u00f3n fuera de la aplicaci\u00f3n");
			}
			//Obtener el objeto de la sesión
			DataManage dm = (DataManage) req.getSession().getAttribute("dm");
			//Prepara el objeto en relación a la petición
			if (dm==null) 
				dm = new DataManage();
			dm.setRequest(req);
			dm.setHttpSession(req.getSession());
			//Obtener la operación a llamar
			String action = req.getParameter("operation");
			//Obtiene el metodo a ejecutar
			Method method = getMethod(action);
			String answer = (String)method.invoke(dm, null);
			//Guardar el objeto en la sesión antes de redirigir
			req.getSession().setAttribute("dm", dm);
			//Reenvía los parámetros recibidos, excepto los enlazados con "dm."
			Enumeration<String> en = req.getParameterNames();
			String param = "";
			boolean first = true;
			while (en.hasMoreElements()) {
				String p = en.nextElement();
				if (p.indexOf("dm.")==0) {
					TorravioLogger.getLogger().debug("Bind>>>>" + p + "=" + req.getParameter(p));
					continue;
				} 
				String add = "";
				if (first) { 
					first = false;
				} else {
					add = "&";
				}
				param += add + URLEncoder.encode(p, "UTF-8") + "=" + URLEncoder.encode(req.getParameter(p), "UTF-8");
			}
			
			if (answer.compareTo("")==0)
			{
				location += (location.indexOf("?")>-1?"&":"?") + param;
				resp.sendRedirect(location);	
			} else {
				answer += (answer.indexOf("?")>-1?"&":"?") + param;
				resp.sendRedirect(answer);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				req.getRequestDispatcher(location).forward(req, resp);
			} catch (Exception ex) {
				ex.printStackTrace();
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
}
