package com.torravio.servlet;

import com.torravio.common.MailMessage;
import com.torravio.dto.management.Detail;
import com.torravio.report.Report;
import com.torravio.report.ReportTypes;
import com.torravio.web.DataManage;
import com.torravio.web.HBParam;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: MailServlet
 * 
 * 
 */
public class MailServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private String path;

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public MailServlet() {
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
		resp.setCharacterEncoding("iso88591");
		resp.setContentType("text/html; charset=windows-1252");

		PrintWriter out = resp.getWriter();
		try {
			String contact = req.getParameter("contact");
			if (contact != null && contact.compareTo("true") == 0) {
				// Obtiene el subject del mensaje
				String subject = getParameterName(req, "subject",
						HBParam.getInstance().getStringValue(
								"mail.subject"));
				// Obtener el mensaje por parametros
				String content = HBParam.getInstance().getStringValue(
						"mail.content");
				String message = getParameterName(req, "message", HBParam
						.getInstance().getStringValue("mail.message"));
				content = MessageFormat.format(content, message);
				// El contacto se envía al banco, no a destinatarios del pedido
				String to = HBParam.getInstance().getStringValue("mail.contact.to");
				MailMessage mm = new MailMessage(subject, content, to);
				mm.setTo(to);
				// Envia el mail
				mm.send();
				out.println(MessageFormat.format(HBParam.getInstance().getStringValue("mail.content"), "Su mail ha sido enviado"));
			} else {
				MailData data = prepareReport(req);
				// Obtiene el subject del mensaje
				String subject = getParameterName(req, "subject",
						HBParam.getInstance().getStringValue(
								"mail.subject"));
				// Obtener el mensaje por parametros
				String content = HBParam.getInstance().getStringValue(
						"mail.content");
				String message = getParameterName(req, "message", HBParam
						.getInstance().getStringValue("mail.message"));
				content = MessageFormat.format(content, message);
				// Obtiene la lista de destinatarios
				String to = req.getParameter("to");
				MailMessage mm = new MailMessage(subject, content, to);
				mm.setTo(to);
				mm.addAttachment(data.getName(), data.getPath());
				// Envia el mail
				mm.send();
				out.println("<center>Mail enviado</center>");
				out.println("<script>top._mail.hide();</script>");
			}
		} catch (Exception e) {
			out.println("<center>" + e.getMessage() + "</center>");
			e.printStackTrace();
		} finally {
			out.close();
		}
	}

	/**
	 * Obtiene un parametro del request, si el parametro es vacio o nulo,
	 * reemplaza por el valor requerido
	 * @param req
	 * @param pName
	 * @param pDefault
	 * @return
	 */
	private String getParameterName(HttpServletRequest req, String pName, String pDefault) {
		String val = req.getParameter(pName);
		if (val==null || val.compareTo("")==0)
			val = pDefault;
		return val;
	}
	
	/**
	 * Genera el reporte PDF que se envía como adjunto
	 * @param req
	 * @return
	 * @throws Exception
	 */
	private MailData prepareReport(HttpServletRequest req) throws Exception {
		// Obtiene el tipo de documento
		ReportTypes rType = ReportTypes.PDF;
		// Obtiene la información
		DataManage dm = (DataManage) req.getSession().getAttribute("dm");
		String key = getDetailKey(req);
		Detail detail = (Detail) dm.get(key);
		Report rep = new Report(detail, path, rType);
		// Crea el documento
		String pdfPath = path + "/" + detail.getUser() + ".pdf";
		OutputStream out = new FileOutputStream(pdfPath);
		try {
			rep.executeReport(out);
		} finally {
			out.close();
		}
		return new MailData(pdfPath, detail.getUser() + ".pdf");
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
