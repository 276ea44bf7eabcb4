/*
 * Runs a named query and renders its result as an object literal. The request constructor collects
 * cLov_ and pLov_ parameters and sends a CON message (subsystem 03, transaction 7003) with NAME
 * set to _query and one field per collected parameter. It keeps the reply, and getJsonData turns
 * the reply's lov table into an object holding the identifier and one item per record.
 */
package com.torravio.web;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class JSONData {

    private HttpServletRequest request;

    private String identifier = "code";

    private Detail detail;

    private String query;

    private String table = "lov";

    @SuppressWarnings("unchecked")
    private Map<String, String> parameters = new HashMap<String, String>();

    public JSONData(HttpServletRequest pRequest) throws Exception {
        request = pRequest;
        query = request.getParameter("_query");
        if (request.getParameter("_identifier") != null) {
            identifier = request.getParameter("_identifier");
        }

        Enumeration<String> param = request.getParameterNames();
        while (param.hasMoreElements()) {
            String paramName = param.nextElement();
            // Markers are matched anywhere in the name, not only as prefixes, and every occurrence
            // of either is removed, so cLov_CODE becomes field CODE.
            if (paramName.indexOf("cLov_") < 0 && paramName.indexOf("pLov_") < 0) {
                continue;
            }
            String val = request.getParameter(paramName).trim();
            // A value of "_" after trimming is sent as an empty string.
            if (val.compareTo("_") == 0) {
                val = "";
            }

            paramName = paramName.replaceAll("cLov_", "");
            paramName = paramName.replaceAll("pLov_", "");
            parameters.put(paramName, val);
        }

        DataManage dm = (DataManage) request.getSession().getAttribute("dm");

        detail = new Detail();
        detail.setType(MessageTypes.CON.name());
        detail.setSubsystem("03");
        detail.setTransaction("7003");
        detail.setVersion("01");
        dm.prepareHeaderData(detail, request);
        detail.findFieldByNameCreate("NAME").setValue(query);
        for (String key : parameters.keySet()) {
            detail.findFieldByNameCreate(key).setValue(parameters.get(key));
        }

        BussinessDelegate bd = new BussinessDelegate();
        // Unlike BaseImage, a non-zero response code does not throw here; the reply is kept as it
        // is.
        detail = bd.process(detail);
    }

    @SuppressWarnings("unchecked")
    public JSONData(Map<String, Object> pParam) {

    }

    public String getJsonData() throws Exception {
        Table lov = detail.findTableByAlias(table);

        return formatData(lov.getRecords());

    }

    private String formatData(Iterable<Record> pData) {
        // Output is a JavaScript object literal rather than strict JSON: item keys are unquoted,
        // while the identifier and every value are escaped with LOV.escapeJs and double-quoted.
        String data = "{identifier:\"" + LOV.escapeJs(identifier) + "\",";
        data += "items: [";
        boolean first = true;
        for (Record record : pData) {
            if (first) {
                first = false;
            } else {
                data += ",";
            }
            data += "{";
            data += record2Json(record);
            data += "}";
        }

        return data + "]}";
    }

    private String record2Json(Record pRecord) {

        String data = "";
        boolean first = true;
        for (String key : pRecord.keySet()) {
            if (first) {
                first = false;
            } else {
                data += ",";
            }

            data += key + ":\"" + LOV.escapeJs(String.valueOf(pRecord.get(key).getValue())) + "\"";
        }
        return data;
    }

}
