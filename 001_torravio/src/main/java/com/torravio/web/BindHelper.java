/*
 * Copies submitted form values into the session's DataManage object. Each parameter whose name
 * starts with "dm." is split on dots into a path. getObject resolves every step but the last from
 * dm, creating missing fields and table records on the way, and the last step is written as a map
 * entry or bean property. Numbers with thousands commas are normalised and date-box values
 * reformatted before writing. A failure on one parameter is logged and skips only that parameter.
 */
package com.torravio.web;

import com.torravio.common.BeanManager;
import com.torravio.common.Clonador;
import com.torravio.common.helper.FormatDates;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.FormatProperties;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;

public class BindHelper {

    private DataManage dm;

    private ServletRequest request;

    private FacesUtil util;

    public BindHelper(FacesUtil pUtil) throws Exception {
        util = pUtil;
        dm = util.getDm();
        request = util.getRequest();
        // Binding runs inside the constructor, so creating the helper performs the whole operation
        // and callers can discard the instance.
        bind();

    }

    @SuppressWarnings("unchecked")
    private void bind() throws Exception {
        Enumeration<String> keys = request.getParameterNames();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            try {
                // Only keys that begin with dm. are bound; a key containing it at any later
                // position is skipped.
                if (key.indexOf("dm.") != 0) {
                    continue;
                }
                TorravioLogger.getLogger().debug("key:" + key);
                List<String> address = getAddress(key);
                Object last = getLast(address);
                String lastAtt = address.get(address.size() - 1);
                // Parameters whose last path step is value_displayed_ are never written.
                if (lastAtt.compareTo("value_displayed_") == 0) {
                    continue;
                }
                String val = correctValue(request.getParameter(key));
                TorravioLogger.getLogger().debug(key + "=" + val);
                if (last instanceof Field) {
                    String datatype = ((Field) last).getDatatype();
                    if (datatype != null && datatype.compareTo("dijit.form.DateTextBox") == 0) {

                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat(FormatProperties.getInstance().getStringValue("date.format"));
                            // Only a value whose last hyphen sits at index 5, such as text of two
                            // digits, a hyphen, two digits, a hyphen and more, is parsed with
                            // date.format and rewritten in transport format; any parse failure
                            // leaves the value as submitted.
                            if (val.lastIndexOf("-") == 5) {
                                Date dVal = sdf.parse(val);
                                val = FormatDates.getInstance().getTransportDateFormat().format(dVal);
                            }
                        } catch (Exception e) {
                        }

                    }
                }
                // The final step is a map key when the resolved parent is a Map, and otherwise a
                // bean property set by name.
                if (last instanceof Map) {
                    Map m = (Map)last;
                    m.put(lastAtt, val);
                } else {

                    BeanManager.setBeanAttributeValue(last, lastAtt, val);
                }
            } catch (Exception e) {
                TorravioLogger.getLogger().warn("Campo con error "+key+" "+e.getMessage());
            }
        }

    }

    /**
     * Values that contain a comma and are shaped like a signed number with grouping are parsed
     * with English symbols, so "1,234.50" becomes "1234.5" and "1,234" becomes "1234"; anything
     * else, null included, comes back unchanged.
     */
    private String correctValue(String pVal) {
        try {
            String val = pVal;
            try {
                if (pVal.trim().indexOf(",") > -1 && pVal.trim().matches("-?[\\d,]+(\\.\\d*)?")) {
                    DecimalFormatSymbols dfs = new DecimalFormatSymbols(new Locale("en"));
                    DecimalFormat df1 = new DecimalFormat("###,###,###,###,##0.00", dfs);
                    BigDecimal v = new BigDecimal(df1.parse(pVal) + "");
                    val = v.toString();
                }
            } catch (Exception e1) {
                val = pVal;
            }

            return val;
        } catch (Exception e) {
            return pVal;
        }
    }

    /**
     * A single-step address names something on dm itself, so dm is the parent; longer addresses
     * are walked one step at a time, and the last step is left for the caller.
     */
    private Object getLast(List<String> pAddress) throws Exception {
        Object last = dm;
        if (pAddress.size() == 1) {
            return last;
        }
        for (int i = 0; i < pAddress.size() - 1; i++) {
            last = getObject(last, pAddress.get(i));
        }
        return last;
    }

    /**
     * Splits on dots and drops a leading dm, so dm.fNAME.value yields [fNAME, value].
     */
    private List<String> getAddress(String pKey) {
        List<String> data = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(pKey, ".");
        boolean first = true;
        while (st.hasMoreElements()) {
            String val = (String) st.nextElement();
            if (first && val.compareTo("dm") == 0) {
                first = false;
                continue;
            }
            data.add(val);
        }
        return data;
    }

    /**
     * A step may carry an index such as items[2], which selects element 2 of the value found under
     * items and fails unless that value is a List.
     */
    private Object getObject(Object pParent, String pChild) throws Exception {
        Object value = null;
        boolean array = pChild.indexOf("[") > -1;
        int index = 0;
        if (array) {
            index = Integer.parseInt(pChild.substring(pChild.indexOf("[") + 1, pChild.indexOf("]")));
            pChild = pChild.substring(0, pChild.indexOf("["));
        }
        if (pParent instanceof Map) {
            if (pParent instanceof Detail) {
                Detail det = (Detail) pParent;
                value = det.get(pChild);
                // When a Detail has nothing under the step name, the first character is stripped
                // and the lookup retried; a leading f also creates the field, so fNAME resolves
                // the NAME field.
                if (value == null) {
                    char car = pChild.charAt(0);
                    pChild = pChild.substring(1);
                    if (car == 'f') {
                        det.findFieldByNameCreate(pChild);
                    }
                    value = det.get(pChild);
                }
            } else if (pParent instanceof Table) {
                Table table = (Table) pParent;
                value = table.get(pChild);
                // A missing _recordN entry is filled by appending records until the table holds
                // N+1; with one record and _record3 requested, three are added. Each new record
                // copies _record0 with its real values cleared, or is empty when there is no
                // _record0.
                if (value == null && pChild.indexOf("_record") == 0) {
                    int rec = Integer.parseInt(pChild.replaceAll("_record", "")) + 1;
                    // A form adds at most one record for each parameter it sends
                    if (rec > table.getRecordCount() + request.getParameterMap().size()) {
                        throw new Exception("Registro fuera de rango: " + pChild);
                    }
                    while (table.getRecordCount() < rec) {
                        Record r0=table.get("_record0");
                        Record r = new Record();
                        if (r0!=null) {
                            r = (Record) Clonador.clonar(r0);
                            List<Field> fs = r.getFields();
                            for (Field field : fs) {
                                field.setRealValue(null);
                            }
                        }
                        table.addRecord(r);

                    }
                    value = table.get(pChild);
                }
            } else if (pParent instanceof Record) {
                Record rec = (Record) pParent;
                value = rec.findFieldByNameCreate(pChild);
            } else {
                Map m=(Map)pParent;
                value = m.get(pChild);
            }

        } else {
            // Parents that are not maps are read through BeanManager by property name.
            value = BeanManager.getBeanAttributeValue(pParent, pChild);
        }
        if (array) {
            if (!(value instanceof List)) {
                throw new Exception("No es un arreglo: " + pChild);
            }
            value = ((List<?>) value).get(index);
        }
        return value;
    }

}
