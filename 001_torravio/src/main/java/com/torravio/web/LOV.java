/*
 * Builds the HTML for one page of a list-of-values popup. The constructor reads the list name,
 * page and criteria parameters from the request and sends them as a query message through the
 * business delegate. On success it splits the returned semicolon-separated column settings into
 * parallel lists. getLOVData then joins the header (inline script, title, labels and criteria
 * inputs), one row per returned record, and the paging footer. getHeader must run before getData
 * because it fills the hidden map that getData reads; getLOVData keeps that order.
 */
package com.torravio.web;

import com.torravio.common.exception.TorravioException;
import com.torravio.common.helper.FormatDates;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Manage a List of values
 */
public class LOV {
    /**
     * Kept after construction because getHeader reads the cLov_ and pLov_ values again to prefill
     * the criteria inputs.
     */
    private HttpServletRequest request;

    private String lovName;

    /**
     * One-based page number. It stays 1 when _page_ is absent, and getFooter derives the Previous
     * and Next targets from it.
     */
    private int page = 1;

    /**
     * Criteria keyed by their cLov_ name. pLov_ names are renamed to cLov_, so both prefixes share
     * one key and whichever is enumerated last wins. getHeader later removes the keys of listed
     * columns, and the remaining entries are forwarded as fixed parameters.
     */
    private Map<String, String> parameters = new HashMap<String, String>();

    /**
     * Holds the outgoing message until process returns, then the response; the title, column
     * settings and result table are all read from the response.
     */
    private Detail detail = null;

    /**
     * Columns to load or query values
     */
    private List<String> columns = new ArrayList<String>();

    /**
     * Labels (header) for columns
     */
    private List<String> columnLabels = new ArrayList<String>();

    /**
     * Alignment of the column values
     */
    private List<String> columnAlign = new ArrayList<String>();

    /**
     * Indicating if shows query criteria inputs
     */
    private List<String> columnCriteria = new ArrayList<String>();

    /**
     * Indicating the type of values to show
     */
    private List<String> columnDataType = new ArrayList<String>();

    /**
     * Per-column pattern: manageValue uses it with SimpleDateFormat for D and T columns and with
     * DecimalFormat for N columns; "NULL" means no pattern.
     */
    private List<String> columnFormat = new ArrayList<String>();

    /**
     * Column width
     */
    private List<Integer> columnWidth = new ArrayList<Integer>();

    // Control Names
    public static final String LOV_NAME = "_lov_";

    /**
     * Page number parameter; it is appended by the footer buttons and parsed as an int in the
     * constructor.
     */
    public static final String LOV_PAGE = "_page_";

    public static final String LOV_TITLE_CTL = "LOV_TITLE";

    /**
     * This and the following control names are response fields holding semicolon-separated
     * per-column settings, which prepareColumns reads.
     */
    public static final String LOV_COLUMNS_CTL = "LOV_COLUMNS";

    public static final String LOV_COLUMN_LABELS_CTL = "LOV_COLUMN_LABELS";

    public static final String LOV_COLUMN_WIDTH_CTL = "LOV_COLUMN_WIDTHS";

    public static final String LOV_COLUMN_ALIGN_CTL = "LOV_COLUMN_ALIGN";

    public static final String LOV_COLUMN_CRITERIA_CTL = "LOV_COLUMN_CRITERIA";

    public static final String LOV_COLUMN_FORMAT_CTL = "LOV_COLUMN_FORMAT";

    public static final String LOV_COLUMN_DATATYPE_CTL = "LOV_COLUMN_DATATYPE";

    public static final String LOV_CODE_CTL = "LOV_CODE";

    /**
     * Response field that holds the alias of the result table read by getLOVData.
     */
    public static final String LOV_DATA_CTL = "LOV_DATA";

    /**
     * Used with StringTokenizer, which skips empty tokens: "A;;B" yields two entries, so such a
     * list can fail the count checks in prepareColumns.
     */
    public static final String VALUE_SEPARATOR = ";";

    /**
     * Names of columns whose width is 0, filled by getHeader; only the keys matter. getData paints
     * these cells white at 1px, so their values stay in the row without being visible.
     */
    private Map<String, String> hidden = new HashMap<String, String>();

    private String errorMsg = "";

    /**
     * Set when the response code is not "0"; getLOVData then returns errorMsg instead of HTML.
     */
    private boolean error = false;

    /**
     * Query string built from the cLov_ parameters as received, with "_" kept. The footer appends
     * it to the list name so that paging repeats the original criteria.
     */
    private String url = "";

    /**
     * Constructor, process the LOV query. The LOV name is read from _lov_, the
     * page from _page_ and the query criteria from the cLov_ and pLov_
     * parameters.
     * 
     * @param pRequest
     * @throws Exception
     */
    public LOV(HttpServletRequest pRequest) throws Exception {

        this.request = pRequest;

        this.lovName = this.request.getParameter(LOV.LOV_NAME);

        // Without a list name there is nothing to query, so construction stops with code JSF001.
        if (this.lovName == null) {
            throw new TorravioException("JSF001", "LOV no definido", new Object[0]);
        }

        TorravioLogger.getLogger().debug(this.lovName);
        String aux = this.request.getParameter(LOV.LOV_PAGE);

        if (aux != null) {
            // A non-numeric page value throws NumberFormatException out of the constructor.
            this.page = Integer.parseInt(aux);
        }

        // Read the parameters
        Enumeration<String> param = this.request.getParameterNames();

        while (param.hasMoreElements()) {
            String paramName = param.nextElement();

            // indexOf matches the prefix anywhere in the name, not only at its start.
            if (!((paramName.indexOf("cLov_") >= 0 || paramName.indexOf("pLov_") >= 0))) {
                continue;
            }

            String val = this.request.getParameter(paramName).trim();
            if (paramName.indexOf("cLov_") >= 0) {
                // Only cLov_ parameters are carried into url, and this happens before "_" is
                // cleared, so paging resends the placeholder unchanged.
                this.url += "&" + paramName + "=" + val;
            }

            // A lone "_" stands for an empty criterion.
            if (val.compareTo("_") == 0) {
                val = "";
            }

            // The pattern has no regex metacharacters, so every "pLov_" in the name becomes
            // "cLov_".
            paramName = paramName.replaceAll("pLov_", "cLov_");
            this.parameters.put(paramName, val);
        }

        // A DataManage must be stored under "dm" in the session; the header preparation below uses
        // it.
        DataManage dm = (DataManage) request.getSession().getAttribute("dm");

        this.detail = new Detail();

        // A query message to subsystem 03, transaction 7003, version 01.
        this.detail.setType(MessageTypes.CON.name());
        this.detail.setSubsystem("03");
        this.detail.setTransaction("7003");
        this.detail.setVersion("01");
        dm.prepareHeaderData(this.detail, request);

        // NAME and PAGE select the list and the page; each criterion follows as a field named
        // cLov_<column>.
        this.detail.findFieldByNameCreate("NAME").setValue(this.lovName);
        this.detail.findFieldByNameCreate("PAGE").setValue(this.page);

        for (String key : this.parameters.keySet()) {
            this.detail.findFieldByNameCreate(key).setValue(this.parameters.get(key));
        }

        BussinessDelegate bd = new BussinessDelegate();
        Transaction tt = (Transaction) request.getSession().getAttribute("__trnData");

        // When the session holds a transaction under "__trnData", it is sent as
        // "subsystem:transaction", for example "04:1234".
        if (tt != null) {
            this.detail.setRealtransaction(tt.getSubsystem() + ":" + tt.getTransaction());
        }

        this.detail = bd.process(this.detail);

        // Error ?
        if (this.detail.getResponse().getCode().compareTo("0") != 0) {
            this.error = true;
            this.errorMsg = this.detail.getResponse().getUserMessage();
        } else {
            // Exceptions from prepareColumns leave the constructor.
            this.prepareColumns();
        }
    }

    /**
     * Returns the error message, the page HTML, or the message of any exception raised while
     * rendering; the caller receives each of these as plain text.
     */
    public String getLOVData() throws Exception {
        try {
            if (this.error) {
                return this.errorMsg;
            }

            String data = "";
            // The header goes first because it fills hidden, which getData reads.
            data += this.getHeader((String) this.detail.findFieldByName(LOV.LOV_TITLE_CTL).getValue());

            String alias = (String) this.detail.findFieldByName(LOV.LOV_DATA_CTL).getValue();
            data += this.getData(this.detail.findTableByAlias(alias).getRecords());

            String has = this.detail.findTableByAlias(alias).getHasMorePages();
            // Next is enabled only when the table reports "1"; null counts as no further pages.
            data += this.getFooter(has != null ? has.compareTo("1") == 0 : false);

            return data;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Opens the form and the table; getFooter closes both. Removing the listed columns' keys from
     * parameters is a side effect of this method.
     */
    private String getHeader(String pTitle) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        pw.println("<form name='lov'>");

        // Java Script
        pw.println("<script>");
        pw.println(" function executeQueryLov(url){");
        String par = "";
        int i = 0;

        // par is a JavaScript expression that appends each column's current input value when that
        // input exists; for example, column CODE adds "&pLov_CODE=" plus the box contents.
        for (String col : this.columns) {
            // The criteria inputs are named pLov_<column>; hidden columns have none
            par += "+(document.forms['lov'].pLov_" + col + " ? '&pLov_" + col + "='+document.forms['lov'].pLov_" + col +
                    ".value : '')";

            // Listed columns are sent from their live inputs, so only criteria without a column
            // stay in parameters.
            if (this.parameters.containsKey("cLov_" + col)) {
                this.parameters.remove("cLov_" + col);
            }
        }

        String sParameters = "";

        // For example, parameters {cLov_CODE=1, cLov_TYPE=A} with columns [CODE, NAME] gives
        // "&cLov_TYPE=A".
        for (String key : this.parameters.keySet()) {
            sParameters += "&" + key + "=" + this.parameters.get(key);
        }

        // The table width is the sum of the column widths, or 0 when no widths are configured.
        int total = 0;

        for (int colW : this.columnWidth) {
            total += colW;
        }

        // The fixed parameters are escaped with escapeJs because they are placed inside a
        // JavaScript string literal.
        pw.println(" queryLov(url+\"" + LOV.escapeJs(sParameters) + "\" " + par + ");");

        pw.println("}");
        pw.println("</script>");
        pw.println("  <table width='" + total + "'  class='simple'>");
        pw.println("  <tr><td colspan='" + this.columns.size() + "'>");
        pw.println(pTitle);
        pw.println("</td></tr>");
        pw.println(" <tr>");

        i = 0;

        for (String label : this.columnLabels) {
            // prepareColumns empties the width list unless it matches the column count, so the
            // else branch is the case with no widths.
            if (this.columnWidth.size() == this.columnLabels.size()) {
                int width = this.columnWidth.get(i);

                // A width of 0 hides the column: the header stays empty and the column is recorded
                // in hidden.
                if (width == 0) {
                    this.hidden.put(this.columns.get(i), "");
                }

                pw.println("  <th width='" + width + "'  >" + (width == 0 ? "" : label) + "</th>");
            } else {
                pw.println("  <th  >" + label + "</th>");
            }

            i++;
        }

        pw.println("</tr><tr>");
        i = 0;

        for (String col : this.columns) {
            // The cLov_ value takes precedence over pLov_ when prefilling the input.
            String value = this.request.getParameter("cLov_" + col);

            if (value == null) {
                value = this.request.getParameter("pLov_" + col);
            }

            if ((value == null) || (value.compareTo("_") == 0)) {
                value = "";
            }

            // Escape the request value before writing it into the HTML attribute
            value = value.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;")
                    .replace("<", "&lt;").replace(">", "&gt;");

            // A visible column with criteria enabled gets an input; a column with criteria
            // disabled gets a grey empty cell; a hidden column with criteria enabled gets a plain
            // empty cell.
            if (!this.hidden.containsKey(col) && this.showCriteria(i)) {
                pw.println(
                        "<th   class='sortable'><input  type='text' name='pLov_" + col + "' id='pLov_" + col + "' " +
                                "style='width:100%' value='" + value + "'/></th>");
            } else if (!this.showCriteria(i)) {
                pw.println("<th   class='sortable' bgcolor='#eeeeee'></th>");
            } else {
                pw.println("<th   class='sortable'></th>");
            }

            i++;
        }

        pw.println("</tr>");
        pw.close();

        return sw.toString();
    }

    /**
     * Only "1" enables criteria. A missing entry, which happens when the list is empty, makes get
     * throw, and that case counts as enabled.
     */
    private boolean showCriteria(int pIndex) {
        try {
            return (this.columnCriteria.get(pIndex).compareTo("1") == 0);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Uses the configured alignment. For "NULL" or a missing entry, values shorter than 4
     * characters are centred: "AB" is centred and "ABCD" gets no attribute.
     */
    private String getAlign(int pIndex, String pVal) {
        try {
            String align = this.columnAlign.get(pIndex);

            if (align.compareTo("NULL") == 0) {
                if (pVal.length() < 4) {
                    return "align='center'";
                }

                return "";
            }

            return "align='" + align + "'";
        } catch (Exception e) {
            if (pVal.length() < 4) {
                return "align='center'";
            }

            return "";
        }
    }

    /**
     * Each button calls executeQueryLov with the list name plus url, and the previous and next
     * buttons also add a page.
     */
    private String getFooter(boolean hasMore) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        pw.println("<tr><td colspan='" + this.columns.size() + "'>");
        pw.println("<table width='100%'>");
        pw.println("<tr>");

        // For list "X", url "&cLov_A=1" and page 3, prev is "X&cLov_A=1&_page_=2" and next ends
        // with "&_page_=4". On page 1 prev has no page parameter and its button is disabled.
        String prev = this.lovName + this.url + ((this.page == 1) ? "" : "&" + LOV.LOV_PAGE + "=" + (this.page - 1));

        String next = this.lovName + this.url + "&" + LOV.LOV_PAGE + "=" + (this.page + 1);

        pw.println(" <td width='30%'><input type='button'  " + ((this.page == 1) ? "disabled='true'" : "") +
                "  name='previous' id='previous' value='Anterior' " +
                "onclick=\"executeQueryLov('" + LOV.escapeJs(prev) +
                "');return false\" /></td>");
        pw.println(" <td width='30%'><input type='button'  name='query' id='query' value='Consultar' " +
                "onclick=\"executeQueryLov('" +
                LOV.escapeJs(this.lovName + this.url) + "');return false\" /></td>");
        pw.println(" <td width='30%'><input type='button'  name='next' " +
                ((!hasMore) ? "disabled='true'" : "") +
                "  id='next' value='Siguiente' onclick=\"executeQueryLov('" +
                LOV.escapeJs(next) + "');return false\"/></td>");
        pw.println(" </tr></table></td></tr></table></form>");
        pw.close();

        return sw.toString();
    }

    public static String escapeJs(String pValue) {
        StringBuilder sb = new StringBuilder(pValue.length());

        for (char c : pValue.toCharArray()) {
            if (c < 0x20 || c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' ||
                    c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Row ids run lovtr1, lovtr2 and so on, in record order. Cell values are written as
     * manageValue returns them.
     */
    private String getData(Iterable<Record> pData) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Field f;
        String align;
        int row = 0;
        boolean first;

        for (Record record : pData) {
            row++;
            pw.println("   <tr  onmouseover=\"this.className='sel'\" onmouseout=\"this.className=''\" id='lovtr" +
                    row + "'>");

            int index = -1;
            first = true;

            for (String col : this.columns) {
                index++;
                // Fields are looked up by column name, so the record's field order does not
                // matter.
                f = record.findFieldByName(col);

                String value = this.manageValue(index, f.getValue());
                String style = "style='";

                if (this.hidden.containsKey(col)) {
                    style += "background-color:#FFFFFF; color:#FFFFFF;font-size: 1px;";
                }

                style += "'";
                align = this.getAlign(index, value);

                // A BigDecimal field is always right-aligned, whatever getAlign returned.
                if (f.getDatatype().compareTo("java.math.BigDecimal") == 0) {
                    align = "align='right'";
                }

                // Only the first column is a link; it passes its whole row to selectLovRecord,
                // while the other cells pass themselves.
                if (first) {
                    first = false;
                    pw.println("<td " + style + " " + align + "><a href='javascript:selectLovRecord($(\"lovtr" +
                            row + "\"));' class='lovKey'  id='link" + row + "'>" + value + "</a></td>");
                } else {
                    pw.println("<td " + style + " " + align + " onclick='selectLovRecord(this);'>" + value +
                            "</td>");
                }
            }

            pw.println("   </tr>");
        }

        pw.close();

        return sw.toString();
    }

    /**
     * Formats by the column's one-letter type: C, D, N or T. A missing type or one of another
     * length takes the last branch, where a BigDecimal of 1234567.891 becomes "1,234,567.89" and
     * any other value uses its string form. Null always gives "".
     */
    private String manageValue(int index, Object pValue) {
        String value = "";

        if (pValue == null) {
            return "";
        }

        String datatype = "";
        String format = "";

        try {
            datatype = this.columnDataType.get(index);
        } catch (Exception e) {
            datatype = "NULL";
        }

        try {
            format = this.columnFormat.get(index);
        } catch (Exception e) {
            format = "NULL";
        }

        Date date;
        Timestamp tstamp;
        BigDecimal bdVal;
        SimpleDateFormat df;

        // The length check sends "NULL" and longer type names to the untyped branch.
        if (datatype.compareTo("NULL") != 0 && datatype.length() == 1) {
            switch (datatype.charAt(0)) {
            // Just only format
            case 'C': {
                value = pValue + "";

                break;
            }

            case 'D': {
                try {
                    date = null;

                    if (pValue instanceof String) {
                        // String dates are parsed with the transport date format, and a parse
                        // failure falls to the catch, which returns the raw text.
                        date = new Date(FormatDates.getInstance().getTransportDateFormat().parse(pValue + "").getTime());
                    }

                    if (pValue instanceof Date) {
                        date = (Date) pValue;
                    }

                    if (format.compareTo("NULL") == 0) {
                        if (pValue instanceof String) {
                            value = (String) pValue;
                        }

                        value = date + "";

                        break;
                    }

                    df = new SimpleDateFormat(format);
                    value = df.format(date);
                } catch (Exception e) {
                    value = pValue + "";
                }

                break;
            }

            case 'N': {
                // Non-numeric text throws NumberFormatException here, uncaught; getLOVData then
                // returns its message.
                bdVal = new BigDecimal(pValue + "");

                if (format.compareTo("NULL") == 0) {
                    // Without a pattern the number is truncated to a long: 1234.9 shows as "1234".
                    value = bdVal.longValue() + "";

                    break;
                }

                // With the pattern "#,##0.00", 1234.5 becomes "1,234.50".
                DecimalFormat df1 = new DecimalFormat(format);
                value = df1.format(bdVal.doubleValue());

                break;
            }

            case 'T': {
                try {
                    tstamp = null;

                    if (pValue instanceof String) {
                        // String timestamps are parsed with the transport timestamp format and
                        // handled like the date case.
                        tstamp = new Timestamp(FormatDates.getInstance().getTransportTimestampFormat()
                                .parse(pValue + "").getTime());
                    }

                    if (pValue instanceof Timestamp) {
                        tstamp = (Timestamp) pValue;
                    }

                    if (format.compareTo("NULL") == 0) {
                        if (pValue instanceof String) {
                            value = (String) pValue;
                        }

                        value = tstamp + "";

                        break;
                    }

                    df = new SimpleDateFormat(format);
                    value = df.format(tstamp);
                } catch (Exception e) {
                    value = pValue + "";
                }

                break;
            }

            // Unknown single letters, such as 'X', use the value's string form.
            default: {
                value = pValue + "";

                break;
            }
            }
        } else {
            if (pValue instanceof java.math.BigDecimal) {
                DecimalFormat df1 = new DecimalFormat("###,###,###,###,##0.00");
                value = df1.format(((java.math.BigDecimal) pValue).doubleValue());
            } else {
                value = pValue + "";
            }
        }

        return value;
    }

    /**
     * Columns and labels are required and must have the same count. Each optional list is parsed
     * only when present and is reset to empty when its count differs, so indexed lookups fall back
     * to their defaults.
     */
    private void prepareColumns() throws Exception {
        String data = (String) this.detail.findFieldByName(LOV.LOV_COLUMNS_CTL).getValue();

        if ((data == null) || (data.compareTo("") == 0)) {
            throw new Exception("Lista de valores no Tiene Columnas Definidas");
        }

        // Create columns
        this.columns = new ArrayList<String>();

        StringTokenizer st = new StringTokenizer(data, LOV.VALUE_SEPARATOR);

        while (st.hasMoreElements()) {
            this.columns.add((String) st.nextElement());
        }

        // Labels
        data = (String) this.detail.findFieldByName(LOV.LOV_COLUMN_LABELS_CTL).getValue();

        if ((data == null) || (data.compareTo("") == 0)) {
            throw new Exception("Lista de valores no Tiene Columnas Definidas");
        }

        this.columnLabels = new ArrayList<String>();
        st = new StringTokenizer(data, LOV.VALUE_SEPARATOR);

        while (st.hasMoreElements()) {
            this.columnLabels.add((String) st.nextElement());
        }

        if (this.columnLabels.size() != this.columns.size()) {
            throw new Exception(
                    "El n\u00ef\u00bf\u00bdmero de elementos en la Lista de columnas y etiquetas no " +
                            "son iguales");
        }

        // The width field is read without being created. Each entry must parse as an int; for
        // example, "80" for two columns is discarded, and the headers then get no widths.
        data = (String) this.detail.findFieldByName(LOV.LOV_COLUMN_WIDTH_CTL).getValue();

        if ((data != null) && (data.compareTo("") != 0)) {
            this.columnWidth = new ArrayList<Integer>();
            st = new StringTokenizer(data, LOV.VALUE_SEPARATOR);

            while (st.hasMoreElements()) {
                this.columnWidth.add(Integer.parseInt((String) st.nextElement()));
            }

            if (this.columnWidth.size() != this.columns.size()) {
                this.columnWidth = new ArrayList<Integer>();
            }
        }

        // This field and the remaining optional ones are created empty when absent, which leaves
        // their lists empty.
        data = (String) this.detail.findFieldByNameCreate(LOV.LOV_COLUMN_ALIGN_CTL)
                .getValue();

        if ((data != null) && (data.compareTo("") != 0)) {
            this.columnAlign = new ArrayList<String>();
            st = new StringTokenizer(data, LOV.VALUE_SEPARATOR);

            while (st.hasMoreElements()) {
                this.columnAlign.add((String) st.nextElement());
            }

            if (this.columnAlign.size() != this.columns.size()) {
                this.columnAlign = new ArrayList<String>();
            }
        }

        data = (String) this.detail.findFieldByNameCreate(LOV.LOV_COLUMN_CRITERIA_CTL)
                .getValue();

        if ((data != null) && (data.compareTo("") != 0)) {
            this.columnCriteria = new ArrayList<String>();
            st = new StringTokenizer(data, LOV.VALUE_SEPARATOR);

            while (st.hasMoreElements()) {
                this.columnCriteria.add((String) st.nextElement());
            }

            if (this.columnCriteria.size() != this.columns.size()) {
                this.columnCriteria = new ArrayList<String>();
            }
        }

        data = (String) this.detail.findFieldByNameCreate(LOV.LOV_COLUMN_FORMAT_CTL)
                .getValue();

        if ((data != null) && (data.compareTo("") != 0)) {
            this.columnFormat = new ArrayList<String>();
            st = new StringTokenizer(data, LOV.VALUE_SEPARATOR);

            while (st.hasMoreElements()) {
                this.columnFormat.add((String) st.nextElement());
            }

            if (this.columnFormat.size() != this.columns.size()) {
                this.columnFormat = new ArrayList<String>();
            }
        }

        data = (String) this.detail.findFieldByNameCreate(LOV.LOV_COLUMN_DATATYPE_CTL)
                .getValue();

        if ((data != null) && (data.compareTo("") != 0)) {
            this.columnDataType = new ArrayList<String>();
            st = new StringTokenizer(data, LOV.VALUE_SEPARATOR);

            while (st.hasMoreElements()) {
                this.columnDataType.add((String) st.nextElement());
            }

            if (this.columnDataType.size() != this.columns.size()) {
                this.columnDataType = new ArrayList<String>();
            }
        }
    }
}
