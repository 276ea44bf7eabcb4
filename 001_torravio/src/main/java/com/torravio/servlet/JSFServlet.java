package com.torravio.servlet;

import com.torravio.dto.management.Detail;
import com.torravio.report.Report;
import com.torravio.report.ReportTypes;
import com.torravio.web.DataManage;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet que genera el reporte del detalle en el formato solicitado
 * 
 * 
 */
public class JSFServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private String path;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public JSFServlet() {
		super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		path = config.getServletContext().getRealPath("/") + "/rep";
		super.init(config);
	}

	/**
	 * Procesa la peticion del cliente
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setHeader("Pragma", "no-cache");
		resp.setHeader("Cache-Control", "no-cache");
		OutputStream out = resp.getOutputStream();
		try {
			//Obtiene el tipo de salida
			String type = req.getParameter("type");
			if (type == null)
				type = "PDF";
			ReportTypes rType = ReportTypes.valueOf(type.toUpperCase());
			//Escribe el tipo en el header
			resp.setContentType(rType.getContentType());			
			//Obtiene la información
			DataManage dm = (DataManage) req.getSession().getAttribute("dm");
			String key = getDetailKey(req);
			Detail detail = (Detail) dm.get(key);
			Report rep = new Report(detail, path, rType);
			rep.executeReport(out);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			out.close();
		}
	}

	/**
	 * Obtiene la clave de detalle a Utilizar, primero se pregunta si en los
	 * parametros se encuentra la variable _detail_ y en caso de no existir se
	 * pregunta en el atributo de la sesión
	 * 
	 * @param req
	 * @return
	 */
	public String getDetailKey(HttpServletRequest req) {
		String key = "det";
		String paramKey = req.getParameter("_detail_");
		if (paramKey != null && paramKey.compareTo("") != 0)
			key = paramKey;
		else {
			paramKey = (String) req.getSession().getAttribute("_detail_");
			if (paramKey != null && paramKey.compareTo("") != 0)
				key = paramKey;
		}
		return key;
	}

}
