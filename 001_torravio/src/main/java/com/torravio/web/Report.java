/*
 * Builds a report request from an HTTP request, runs it through the business delegate and renders
 * the answer as a JSON-like item list. The constructor copies the subsystem, transaction and
 * version of the session's current Detail. It lets DataManage fill the header, then adds NAME,
 * TYPE and the "R_" parameters before processing. It also stores the report name and type in the
 * session. getData reads the processed detail, so it is meaningful only after construction.
 */
package com.torravio.web;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class Report {

	private HttpServletRequest request;

	/**
	 * Trimmed request parameters by name. NAME and TYPE are read raw from the request instead.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();

	private Detail detail = null;

	public Report(HttpServletRequest pRequest) throws Exception {
		request = pRequest;

		Enumeration<String> param = request.getParameterNames();
		while (param.hasMoreElements()) {
			String paramName = param.nextElement();
			String val = request.getParameter(paramName).trim();
			parameters.put(paramName, val);
		}

		// The session must already hold a DataManage under "dm" whose "det" entry is the Detail
		// being reported on.
		DataManage dm = (DataManage) request.getSession().getAttribute("dm");

		Detail det = (Detail) dm.get("det");

		detail = new Detail();
		detail.setType(MessageTypes.REP.name());

		// se coloca el encabezado de la transaccion, y el original // INICIO
		detail.setSubsystem(det.getSubsystem());
		detail.setTransaction(det.getTransaction());
		detail.setVersion(det.getVersion());

		dm.prepareHeaderData(detail, request);

		// Campos que se recuperan al momento de crear el campo de
		// consulta
		detail.findFieldByNameCreate("NAME").setValue(request.getParameter("NAME"));
		detail.findFieldByNameCreate("TYPE").setValue(request.getParameter("TYPE"));

		// Se prepara la llamada con sus valores
		for (String key : parameters.keySet()) {
			// Prefix match: "R_DATE" is sent, "XR_DATE" is not.
			if (key.indexOf("R_") == 0)
				detail.findFieldByNameCreate(key).setValue(parameters.get(key));
		}
		
		BussinessDelegate bd = new BussinessDelegate();
		// The processed Detail replaces the request one, and getData reads its response and
		// fields.
		detail = bd.process(detail);

		request.getSession().setAttribute("__REPNAME", detail.findFieldByNameCreate("REPORTE").getValue());
		request.getSession().setAttribute("__REPTYPE", request.getParameter("TYPE"));
	}

	/**
	 * Two fixed items come first, so each field item can start with a comma. For example, code "0"
	 * and field NAME=X give {identifier:"ID",items:
	 * [{ID:'_RESPONSE',VALUE:'0'},{ID:'_USER_MESSAGE',VALUE:'...'},{ID:'NAME',VALUE:'X'}]}, and a
	 * null value prints as 'null'.
	 */
	public String getData() {
		String data = "{identifier:\"ID\",";
		data += "items: [";
		data += "{";
		data += "ID:'_RESPONSE'";
		data += ",VALUE:'" + detail.getResponse().getCode() + "'";
		data += "}";
		data += ",{";
		data += "ID:'_USER_MESSAGE'";
		data += ",VALUE:'" + LOV.escapeJs(String.valueOf(detail.getResponse().getUserMessage())) + "'";
		data += "}";

		for (Field field : detail.getFields()) {
			data += ",";
			data += "{";
			data += "ID:'" + LOV.escapeJs(field.getName()) + "'";
			data += ",VALUE:'" + LOV.escapeJs(String.valueOf(field.getValue())) + "'";
			data += "}";
		}
		
		return data + "]}";
	}

}
