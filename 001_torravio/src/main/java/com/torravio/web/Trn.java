/*
 * Runs a transaction named by the sub, trn and ver request parameters. DataManage in the session
 * fills the header data. Every request parameter, including sub, trn and ver, becomes a field with
 * its trimmed value. The Detail returned by the business delegate replaces the request one, and
 * its _REAL_MSG field is copied into the session or removed from it. getData renders _RESPONSE,
 * _USER_MESSAGE and one item per processed field.
 */
package com.torravio.web;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class Trn {

	private HttpServletRequest request;

	private Map<String, String> parameters = new HashMap<String, String>();

	private Detail detail = null;

	public Trn(HttpServletRequest pRequest) throws Exception {
		request = pRequest;		
		
		Enumeration<String> param = request.getParameterNames();
		while (param.hasMoreElements()) {
			String paramName = param.nextElement();
			// Field values are trimmed, while sub, trn and ver are set on the header untrimmed.
			String val = request.getParameter(paramName).trim();
			parameters.put(paramName, val);
		}

		DataManage dm = (DataManage) request.getSession().getAttribute("dm");
		detail = new Detail();
		detail.setType(MessageTypes.CON.name());

		// se coloca el encabezado de la transaccion, y el original // INICIO
		detail.setSubsystem(request.getParameter("sub"));
		detail.setTransaction(request.getParameter("trn"));
		detail.setVersion(request.getParameter("ver"));

		dm.prepareHeaderData(detail, request);

		// Se prepara la llamada con sus valores
		for (String key : parameters.keySet()) {
			detail.findFieldByNameCreate(key).setValue(parameters.get(key));
		}
		
		BussinessDelegate bd = new BussinessDelegate();
		detail = bd.process(detail);
		
		// The value must be a String or null.
		String realMSG = (String) detail.findFieldByNameCreate("_REAL_MSG").getValue();
		
		if (realMSG != null) {
			request.getSession().setAttribute("_REAL_MSG", realMSG);
		} else {
			// Removing the attribute when no message came back keeps a message from an earlier
			// call from staying in the session.
			request.getSession().removeAttribute("_REAL_MSG");
		}
		
	}

	/**
	 * Same layout as the report output: two fixed items first, then one escaped ID/VALUE item per
	 * field in getFields order.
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
