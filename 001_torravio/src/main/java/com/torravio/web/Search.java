/*
 * Answers named lookup queries for web pages. The constructor reads the query name (_query), the
 * identifier column (_id) and the cLov_/pLov_ parameters. executeQuery builds a consultation
 * Detail. It then either fills a combo table locally for "CTL_" queries or sends the Detail
 * through the business delegate. manageResponse turns the result into a JSON-like item list or an
 * error item. Header data comes from the session's DataManage unless the json properties set the
 * query's security to "false"; in that case, per-query values from those properties are used.
 */
package com.torravio.web;

import com.torravio.common.crypto.Decrypt;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import java.sql.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Search {

	public static final String PARAM_QUERY = "_query";

	public static final String PARAM_ID = "_id";

	/**
	 * Shared by all instances: created by the first constructor that finds it null and reused
	 * afterwards.
	 */
	public static PropertiesHandler jsonProp = null;

	private HttpServletRequest request;
	private HttpSession session;
	private DataManage dm;
	private String query;
	private String tableId;

	private String security;

	private Map<String, String> parameters = new HashMap<String, String>();

	/**
	 * Result formatted by jsonQueryData and returned by manageResponse.
	 */
	private String data = "";

	public Search(HttpServletRequest pRequest) throws Exception {
		request = pRequest;
		session = request.getSession();
		dm = (DataManage) session.getAttribute("dm");

		query = request.getParameter(PARAM_QUERY);
		tableId = request.getParameter(PARAM_ID);

		if (jsonProp == null) {
			jsonProp = new PropertiesHandler("json");
		}

		// A "trnPage" query resets the session's _responseCode to "0".
		if (query != null && query.compareTo("trnPage") == 0) {
			session.setAttribute("_responseCode","0");
		}

		Enumeration<String> param = request.getParameterNames();
		while (param.hasMoreElements()) {
			String paramName = param.nextElement();
			// Substring match anywhere in the name. pLov_ is rewritten to cLov_, so "pLov_A" and
			// "cLov_A" share one key and the later one enumerated wins. A value of "_" is sent as
			// an empty string.
			if (paramName.indexOf("cLov_") >= 0 || paramName.indexOf("pLov_") >= 0) {
				
				String val = request.getParameter(paramName).trim();
				if (val.compareTo("_") == 0)
					val = "";
				paramName = paramName.replaceAll("pLov_", "cLov_");
				
				parameters.put(paramName, val);
			}
		}
	}

	public String executeQuery() throws Exception {

		Detail det = prepareDetail();

		// query is dereferenced here, so the request must carry _query.
		if (query.indexOf("CTL_") == 0) {
			det = prepareCombo(det, query);
		} else {
			BussinessDelegate bd = new BussinessDelegate();
			det = bd.process(det);
		}
		return manageResponse(det);
	}

	/**
	 * Writes {identifier:"pId",items:[...]} with the identifier value first in each item. Then
	 * come either the listed pFields or every field, with '.' and '+' in real names turned into
	 * '_'. Single quotes in values are backslash-escaped. Dates go through getDateValue and fall
	 * back to their plain text if that throws. Example: pId "CODE" with CODE=A'B and NAME=x gives
	 * {CODE:'A\'B',NAME:'x'}.
	 */
	private String formatDataFinal(Iterable<Record> pData, String pId, String[] pFields) {

		String data = "{identifier:\"" + LOV.escapeJs(String.valueOf(pId)) + "\",";
		data += "items: [";
		// Puts a comma before every record except the first.
		boolean first = true;
		for (Record record : pData) {
			if (first)
				first = false;
			else
				data += ",";
			data += "{";
			String aux = "" + record.findFieldByNameCreate(pId).getValue();			
			data += LOV.escapeJs(String.valueOf(pId)) + ":'" + aux.replace("'", "\\\'") + "'";
			if (pFields != null) {
				for (String field : pFields) {
					Field f = record.findFieldByNameCreate(field);
					Object val = f.getValue();
					if (val instanceof java.sql.Date)
					{
						try{
						data += "," + field + ":'" + f.getDateValue() + "'";
						}catch(Exception e){
							data += "," + field + ":'" + val + "'";
						}
					}
					else
					{
						aux = "" + val;
						data += "," + field + ":'" + aux.replace("'", "\\\'") + "'";
					}
				}
			} else {
				for (Field field : record.getFields()) {
					String fname = field.getRealName();
					fname = fname.replace('.', '_');
					fname = fname.replace('+', '_');
					// Skips the identifier column because it was already written at the start of
					// the item.
					if (fname.compareTo(pId) == 0)
						continue;
					aux = "" + field.getValue();					
					data += "," + fname + ":'" + aux.replace("'", "\\\'") + "'";

				}
			}
			data += "}";
		}
		return data + "]}";

	}

	private boolean jsonQueryData(Detail pDetail) throws Exception {
		// LOV_DATA names the alias of the result table; prepareCombo sets it to "combo".
		Table table = pDetail.findTableByAlias((String) pDetail.findFieldByNameCreate("LOV_DATA").getValue()); // SELECCION
		// An empty table yields a single error item whose msg is "OK".
		if (table.getRecordCount() <= 0) {
			data = "{identifier:\"id\",";
			data += "items:[{id:-1,error:true, msg:\"OK\"}]}";
			return true;
		}
		// Null field list, so every column of each record is emitted.
		data = formatDataFinal(table.getRecords(), tableId, null);
		return true;
	}

	private String manageResponse(Detail pDet) throws Exception {
		// Any code other than "0" becomes one error item carrying the user message.
		if (pDet.getResponse().getCode().compareTo("0") != 0) {
			String data = "{identifier:\"id\",";
			data += "items:[{id:-1,error:true, msg:\"" + pDet.getResponse().getUserMessage() + "\"}]}";
			return data;
		} else {

			if (jsonQueryData(pDet))
				return data;

			throw new Exception("Consulta " + query + " no implementada");
		}
	}

	/**
	 * The name after "CTL_" is either a field of the session's Detail or "TABLE|FIELD", a field of
	 * the structure record of that table alias in pDetail. For example, "CTL_ACC|STATUS" reads
	 * STATUS from table ACC. Each code/label pair becomes a record with ID and LABEL in a
	 * read-only table aliased "combo". With _id=ID, an item looks like {ID:'code',LABEL:'label'}.
	 */
	private Detail prepareCombo(Detail pDetail, String pQuery) throws Exception {
		pDetail.findFieldByNameCreate("LOV_DATA").setValue("combo");
		Table table = new Table("COMBO", "combo");
		table.setReadonly(true);

		Detail det = (Detail) dm.get("det");
		String field = pQuery.substring(4);
		Field f = null;
		if (field.indexOf("|") < 0)
			f = det.findFieldByNameCreate(field);
		else
			try {
				// formato TABLA|CAMPO
				String[] dir = field.split("\\|");
				TorravioLogger.getLogger().debug(">>>Direccion " + dir[0] + " " + dir[1]);
				Table t = pDetail.findTableByAlias(dir[0]);
				Record r = t.getStructure();
				f = r.findFieldByName(dir[1]);
			} catch (Exception er) {
				throw new Exception("Error al encontrar el campo de combo " + field, er);
			}		
		
		try {
			List<String> codes = f.getComboCodes();
			List<String> labels = f.getComboLabels();
			// Codes and labels are paired by index, so their counts must match.
			if (codes.size() != labels.size())
				throw new Exception("CODIGOS Y ETIQUETAS DIFERENTES");

			for (int i = 0; i < codes.size(); i++) {
				String code = codes.get(i);
				String label = labels.get(i);
				Record rec = new Record();
				rec.findFieldByNameCreate("ID").setValue(code);
				rec.findFieldByNameCreate("LABEL").setValue(label);
				table.addRecord(rec);
			}
			
			pDetail.addTable(table);
			// Sets code "0" so manageResponse formats the combo table instead of an error.
			pDetail.setResponse(new GeneralResponse("0"));
			return pDetail;
		} catch (Exception e) {
			throw new Exception(e.getMessage() + " "  + f.getName(), e);
		}
	}

	private Detail prepareDetail() throws Exception {
		Detail det = new Detail();
		
		// Looks up the property "json.<query>.security"; only the exact value "false" skips the
		// logged-in header.
		security = jsonProp.getStringValue("json." + query + ".security");
		try {
			if (security != null && security.compareTo("false") == 0) {
				prepareHeaderDataWithoutLogIn(det);
			} else
				dm.prepareHeaderData(det, request);
		} catch (Exception e) {
			// Any header failure, including one from unparsable properties, is reported as the
			// user not being logged in.
			throw new Exception("EL USUARIO NO ESTA INGRESADO ", e);
		}

		// Campos que se recuperan al momento de crear el campo de consulta
		det.setType(MessageTypes.CON.name());
		det.setSubsystem("03");
		det.setTransaction("7003");
		det.setVersion("01");

		det.findFieldByNameCreate("NAME").setValue(query);

		// Every collected cLov_ parameter becomes a field next to NAME.
		for (String key : parameters.keySet()) {
			det.findFieldByNameCreate(key).setValue(parameters.get(key));
		}
		return det;
	}

	/**
	 * Fills the header from "json.<query>.*" properties. The password is set, encrypted, only when
	 * isWebencrypt is false. The numeric properties are parsed with new Integer, so a missing or
	 * non-numeric value throws here. The accounting date is the current day.
	 */
	private void prepareHeaderDataWithoutLogIn(Detail pDetail) throws Exception {
		pDetail.setUser(jsonProp.getStringValue("json." + query + ".user"));
		Decrypt de = new Decrypt();
		if (!de.isWebencrypt())
			pDetail.setPassword(de
					.encrypt(jsonProp.getStringValue("json." + query + ".password")));
		pDetail.setIpaddress("0.0.0.0");
		pDetail.setSessionid(jsonProp.getStringValue("json." + query + ".sessionId"));
		pDetail.setLanguage(jsonProp.getStringValue("json." + query + ".language"));
		pDetail.setTerminal(jsonProp.getStringValue("json." + query + ".terminal"));
		pDetail.setChannel(jsonProp.getStringValue("json." + query + ".channel"));

		pDetail.setRole(new Integer(jsonProp.getStringValue("json." + query + ".rol")));
		pDetail.setCompany(new Integer(jsonProp.getStringValue("json." + query + ".company")));		
		pDetail.setOriginbranch(new Integer(jsonProp.getStringValue("json." + query + ".originbranch")));
		pDetail.setOriginoffice(new Integer(jsonProp.getStringValue("json." + query + ".originoffice")));
		pDetail.setSecuritylevel(new Integer(jsonProp.getStringValue("json." + query + ".securitylevel")));
		pDetail.setAccountingdate(new java.sql.Date(System.currentTimeMillis()));
		pDetail.findFieldByNameCreate("_AUTOLOTE").setValue(1);
	}

}
