/*
 * Holds one message exchanged with the core and converts it to and from XML. Header values sit in
 * plain fields, and named fields and alias-keyed tables sit in two insertion-ordered maps, with an
 * optional response. toErrorXml writes a detail element whose attributes are the header values,
 * followed by the response, the fields and then each table. Each table carries its structure,
 * criteria and records, and the XMLParser constructor reads that same shape back. Every value
 * carries a one-letter type attribute from typeOf, so parse can rebuild its Java type. Null values
 * are left out of the XML so they read back as null.
 */
package com.torravio.dto.management;

import com.torravio.common.helper.XMLParser;
import com.torravio.dto.GeneralResponse;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Mensaje que se intercambia con el core: cabecera, campos de control, tablas
 * y respuesta. Como mapa, <code>get(clave)</code> da el campo de ese nombre o
 * la tabla de ese alias. Viaja como XML (toErrorXml / Detail(XMLParser)).
 */
public class Detail extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private String type;
	private String subsystem;
	private String transaction;
	private String version;
	private String realtransaction;
	private String user;
	private String password;
	private String ipaddress;
	private String sessionid;
	private String language;
	private String terminal;
	private String channel;
	private Integer role;
	private Integer company;
	private Integer originbranch;
	private Integer originoffice;
	private Integer securitylevel;
	private Date accountingdate;
	private String area;
	private String messageid;
	private GeneralResponse response;

	/**
	 * Keyed by field name; the linked map keeps insertion order, which is the order toErrorXml
	 * writes the fields in. A field added under an existing name replaces the old one but keeps
	 * its original position.
	 */
	private Map<String, Field> fields = new LinkedHashMap<String, Field>();

	/**
	 * Keyed by table alias, not by table name, and kept in insertion order for writing.
	 */
	private Map<String, Table> tables = new LinkedHashMap<String, Table>();

	public Detail() {
		super();
	}

	/**
	 * Lee el detalle escrito por toErrorXml
	 */
	public Detail(XMLParser pParser) throws Exception {
		// The root element's tag name is not checked; only its attributes and child elements are
		// read.
		Element root = pParser.getDocument().getDocumentElement();
		type = attr(root, "type");
		subsystem = attr(root, "subsystem");
		transaction = attr(root, "transaction");
		version = attr(root, "version");
		realtransaction = attr(root, "realtransaction");
		user = attr(root, "user");
		password = attr(root, "password");
		ipaddress = attr(root, "ipaddress");
		sessionid = attr(root, "sessionid");
		language = attr(root, "language");
		terminal = attr(root, "terminal");
		channel = attr(root, "channel");
		// A missing attribute gives null, while text that is not a valid integer makes
		// Integer.valueOf throw NumberFormatException.
		role = (Integer) parse("I", attr(root, "role"));
		company = (Integer) parse("I", attr(root, "company"));
		originbranch = (Integer) parse("I", attr(root, "originbranch"));
		originoffice = (Integer) parse("I", attr(root, "originoffice"));
		securitylevel = (Integer) parse("I", attr(root, "securitylevel"));
		accountingdate = (Date) parse("D", attr(root, "accountingdate"));
		area = attr(root, "area");
		messageid = attr(root, "messageid");
		// Children with any other tag are ignored, and a second response element replaces the
		// first.
		for (Element el : children(root)) {
			if (el.getTagName().equals("response")) {
				response = new GeneralResponse(attr(el, "code"));
				response.setUserMessage(attr(el, "message"));
			} else if (el.getTagName().equals("field")) {
				addField(readField(el));
			} else if (el.getTagName().equals("table")) {
				addTable(readTable(el));
			}
		}
	}

	/**
	 * Looks up the field of that name first and falls back to the table with that alias, so a
	 * field hides a table that shares the key.
	 */
	@Override
	public Object get(Object pKey) {
		Object value = fields.get(pKey);
		if (value == null) {
			value = tables.get(pKey);
		}
		return value;
	}

	// Campos

	public Field findFieldByName(String pName) {
		return fields.get(pName);
	}

	public Field findFieldByNameCreate(String pName) {
		// Creates and registers a field with a null value when none exists, so the caller always
		// gets a field it can set.
		Field field = fields.get(pName);
		if (field == null) {
			field = new Field(pName, null);
			fields.put(pName, field);
		}
		return field;
	}

	public List<Field> getFields() {
		// Returns a new list, so adding to or removing from it does not change the detail.
		return new ArrayList<Field>(fields.values());
	}

	public void addField(Field pField) {
		fields.put(pField.getName(), pField);
	}

	public void removeFields() {
		fields.clear();
	}

	// Tablas

	public Table findTableByAlias(String pAlias) {
		return tables.get(pAlias);
	}

	public Table findTableByName(String pName) {
		// Scans in insertion order; when several aliases share one table name, the first table
		// added wins.
		for (Table table : tables.values()) {
			if (table.getName().equals(pName)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * La tabla con el alias del ejemplo; si no existe se agrega el ejemplo
	 */
	public Table findTableByExample(Table pTable) {
		// The example object itself is stored, not a copy, so later changes to it show up in the
		// detail.
		Table table = findTableByAlias(pTable.getAlias());
		if (table == null) {
			addTable(pTable);
			table = pTable;
		}
		return table;
	}

	public void addTable(Table pTable) {
		tables.put(pTable.getAlias(), pTable);
	}

	public void removeTable(String pAlias) {
		tables.remove(pAlias);
	}

	public void removeTables() {
		tables.clear();
	}

	public List<Table> getTables() {
		return new ArrayList<Table>(tables.values());
	}

	public boolean hasFinancialRequest() {
		// Returns true as soon as one table's isFinancial holds, that is, one table has the alias
		// FINANCIERO.
		for (Table table : tables.values()) {
			if (table.isFinancial()) {
				return true;
			}
		}
		return false;
	}

	// XML

	/**
	 * El detalle completo como texto XML
	 */
	public String toErrorXml() {
		// Example: a detail with only transaction 0001 and one Integer field amount = 5 gives
		// <detail transaction="0001"><field name="amount" type="I">5</field></detail>.
		StringBuilder sb = new StringBuilder("<detail");
		attr(sb, "type", type);
		attr(sb, "subsystem", subsystem);
		attr(sb, "transaction", transaction);
		attr(sb, "version", version);
		attr(sb, "realtransaction", realtransaction);
		attr(sb, "user", user);
		attr(sb, "password", password);
		attr(sb, "ipaddress", ipaddress);
		attr(sb, "sessionid", sessionid);
		attr(sb, "language", language);
		attr(sb, "terminal", terminal);
		attr(sb, "channel", channel);
		attr(sb, "role", role);
		attr(sb, "company", company);
		attr(sb, "originbranch", originbranch);
		attr(sb, "originoffice", originoffice);
		attr(sb, "securitylevel", securitylevel);
		attr(sb, "accountingdate", accountingdate);
		attr(sb, "area", area);
		attr(sb, "messageid", messageid);
		sb.append('>');
		if (response != null) {
			sb.append("<response");
			attr(sb, "code", response.getCode());
			attr(sb, "message", response.getUserMessage());
			sb.append("/>");
		}
		for (Field field : fields.values()) {
			writeField(sb, field);
		}
		for (Table table : tables.values()) {
			sb.append("<table");
			attr(sb, "name", table.getName());
			attr(sb, "alias", table.getAlias());
			attr(sb, "readonly", table.isReadonly());
			attr(sb, "special", table.isSpecial());
			attr(sb, "page", table.getPageNumber());
			attr(sb, "requested", table.getRequestedRecords());
			attr(sb, "hasMorePages", table.getHasMorePages());
			sb.append('>');
			// The structure record is written before the criteria and records, and readTable tells
			// it apart from the records only by its tag name.
			if (table.getStructure() != null) {
				writeRecord(sb, "structure", table.getStructure());
			}
			for (Criterion cri : table.getCriteria()) {
				sb.append("<criterion");
				attr(sb, "name", cri.getName());
				// Criteria use the same type letters as fields, so each criterion value comes back
				// with its Java type.
				attr(sb, "type", typeOf(cri.getValue()));
				sb.append('>').append(escape(format(cri.getValue()), false)).append("</criterion>");
			}
			for (Record rec : table.getRecords()) {
				writeRecord(sb, "record", rec);
			}
			sb.append("</table>");
		}
		return sb.append("</detail>").toString();
	}

	private static void writeRecord(StringBuilder sb, String pTag, Record pRecord) {
		sb.append('<').append(pTag).append('>');
		for (Field field : pRecord.values()) {
			writeField(sb, field);
		}
		sb.append("</").append(pTag).append('>');
	}

	private static void writeField(StringBuilder sb, Field pField) {
		sb.append("<field");
		attr(sb, "name", pField.getName());
		// realName is written only when it differs from name; when it is absent on reading, it
		// stays equal to name as set by the Field constructor.
		if (!pField.getName().equals(pField.getRealName())) {
			attr(sb, "realName", pField.getRealName());
		}
		// Only a datatype set explicitly is written, not the one getDatatype derives from the
		// value's class.
		attr(sb, "datatype", pField.getDeclaredDatatype());
		attr(sb, "type", typeOf(pField.getValue()));
		// Options are written as empty elements after the value text, so they add nothing to the
		// getTextContent that readField uses to get the value.
		sb.append('>').append(escape(format(pField.getValue()), false));
		// Expects comboLabels to hold at least as many entries as comboCodes; the i-th code and
		// the i-th label form one option.
		for (int i = 0; i < pField.getComboCodes().size(); i++) {
			sb.append("<option");
			attr(sb, "code", pField.getComboCodes().get(i));
			attr(sb, "label", pField.getComboLabels().get(i));
			sb.append("/>");
		}
		sb.append("</field>");
	}

	private static Table readTable(Element pEl) throws Exception {
		Table table = new Table(attr(pEl, "name"), attr(pEl, "alias"));
		// Any value other than the exact text true reads as false, including a missing attribute.
		table.setReadonly("true".equals(attr(pEl, "readonly")));
		table.setSpecial("true".equals(attr(pEl, "special")));
		table.setPageNumber((Integer) parse("I", attr(pEl, "page")));
		table.setRequestedRecords((Integer) parse("I", attr(pEl, "requested")));
		table.setHasMorePages(attr(pEl, "hasMorePages"));
		// Every child other than criterion is read as a record of field elements. A structure tag
		// becomes the structure, and any other tag is appended as a record, numbered _record0,
		// _record1 in document order.
		for (Element el : children(pEl)) {
			if (el.getTagName().equals("criterion")) {
				table.addCriterion(new Criterion(attr(el, "name"), parse(attr(el, "type"), el.getTextContent())));
			} else {
				Record rec = new Record();
				for (Element f : children(el)) {
					rec.addField(readField(f));
				}
				if (el.getTagName().equals("structure")) {
					table.setStructure(rec);
				} else {
					table.addRecord(rec);
				}
			}
		}
		return table;
	}

	private static Field readField(Element pEl) throws Exception {
		Object value = parse(attr(pEl, "type"), pEl.getTextContent());
		Field field = new Field(attr(pEl, "name"), value);
		// Setting the old value to the value just read makes isChanged false until the caller
		// changes the field.
		field.setOldValue(value);
		if (pEl.hasAttribute("realName")) {
			field.setRealName(attr(pEl, "realName"));
		}
		field.setDatatype(attr(pEl, "datatype"));
		for (Element opt : children(pEl)) {
			field.getComboCodes().add(attr(opt, "code"));
			field.getComboLabels().add(attr(opt, "label"));
		}
		return field;
	}

	/**
	 * Letra que conserva el tipo Java del valor en el XML
	 */
	private static String typeOf(Object pValue) {
		if (pValue == null) {
			return null;
		}
		if (pValue instanceof Integer) {
			return "I";
		}
		if (pValue instanceof Long) {
			return "L";
		}
		if (pValue instanceof BigDecimal) {
			return "N";
		}
		// java.sql.Timestamp is not a subclass of java.sql.Date, so this check and the next one
		// never overlap.
		if (pValue instanceof Timestamp) {
			return "T";
		}
		if (pValue instanceof Date) {
			return "D";
		}
		// Any other class, such as String, Boolean or java.util.Date, is marked S and comes back
		// from parse as its toString text.
		return "S";
	}

	private static String format(Object pValue) {
		return pValue == null ? "" : pValue.toString();
	}

	private static Object parse(String pType, String pText) {
		// A null value is written with no type attribute and empty text, so it reads back as null.
		// An empty String gets type S and reads back as an empty string.
		if (pType == null || pText == null) {
			return null;
		}
		// Only the first letter counts, and an unknown letter keeps the text as a String. T and D
		// parse the toString forms of Timestamp and java.sql.Date that format wrote.
		switch (pType.charAt(0)) {
			case 'I': return Integer.valueOf(pText);
			case 'L': return Long.valueOf(pText);
			case 'N': return new BigDecimal(pText);
			case 'T': return Timestamp.valueOf(pText);
			case 'D': return Date.valueOf(pText);
			default: return pText;
		}
	}

	private static void attr(StringBuilder sb, String pName, Object pValue) {
		// Null values produce no attribute at all, which the reading side turns back into null.
		if (pValue != null) {
			sb.append(' ').append(pName).append("=\"").append(escape(pValue.toString(), true)).append('"');
		}
	}

	private static String attr(Element pEl, String pName) {
		// DOM getAttribute returns an empty string for a missing attribute, so hasAttribute is
		// checked first to tell missing apart from empty.
		return pEl.hasAttribute(pName) ? pEl.getAttribute(pName) : null;
	}

	private static List<Element> children(Element pEl) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = pEl.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			// Skips whitespace text and any other non-element nodes between tags.
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				list.add((Element) nl.item(i));
			}
		}
		return list;
	}

	/**
	 * In attributes, quotes, newlines and tabs become character references, because XML parsers
	 * turn literal newlines and tabs in attribute values into spaces; in element text they can
	 * stay literal. Carriage returns are always escaped, because line-end normalization would
	 * otherwise drop them. For example, a"b plus a newline in an attribute becomes a&quot;b&#10;.
	 */
	private static String escape(String pText, boolean pAttribute) {
		StringBuilder sb = new StringBuilder();
		for (char c : pText.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append(pAttribute ? "&quot;" : "\""); break;
				case '\r': sb.append("&#13;"); break;
				case '\n': sb.append(pAttribute ? "&#10;" : "\n"); break;
				case '\t': sb.append(pAttribute ? "&#9;" : "\t"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Cabecera

	public String getType() { return type; }
	public void setType(String pType) { type = pType; }
	public String getSubsystem() { return subsystem; }
	public void setSubsystem(String pSubsystem) { subsystem = pSubsystem; }
	public String getTransaction() { return transaction; }
	public void setTransaction(String pTransaction) { transaction = pTransaction; }
	public String getVersion() { return version; }
	public void setVersion(String pVersion) { version = pVersion; }
	public String getRealtransaction() { return realtransaction; }
	public void setRealtransaction(String pRealtransaction) { realtransaction = pRealtransaction; }
	public String getUser() { return user; }
	public void setUser(String pUser) { user = pUser; }
	public String getPassword() { return password; }
	public void setPassword(String pPassword) { password = pPassword; }
	public String getIpaddress() { return ipaddress; }
	public void setIpaddress(String pIpaddress) { ipaddress = pIpaddress; }
	public String getSessionid() { return sessionid; }
	public void setSessionid(String pSessionid) { sessionid = pSessionid; }
	public String getLanguage() { return language; }
	public void setLanguage(String pLanguage) { language = pLanguage; }
	public String getTerminal() { return terminal; }
	public void setTerminal(String pTerminal) { terminal = pTerminal; }
	public String getChannel() { return channel; }
	public void setChannel(String pChannel) { channel = pChannel; }
	public Integer getRole() { return role; }
	public void setRole(Integer pRole) { role = pRole; }
	public Integer getCompany() { return company; }
	public void setCompany(Integer pCompany) { company = pCompany; }
	public Integer getOriginbranch() { return originbranch; }
	public void setOriginbranch(Integer pOriginbranch) { originbranch = pOriginbranch; }
	public Integer getOriginoffice() { return originoffice; }
	public void setOriginoffice(Integer pOriginoffice) { originoffice = pOriginoffice; }
	public Integer getSecuritylevel() { return securitylevel; }
	public void setSecuritylevel(Integer pSecuritylevel) { securitylevel = pSecuritylevel; }
	public Date getAccountingdate() { return accountingdate; }
	public void setAccountingdate(Date pAccountingdate) { accountingdate = pAccountingdate; }
	public String getArea() { return area; }
	public void setArea(String pArea) { area = pArea; }
	public String getMessageid() { return messageid; }
	public void setMessageid(String pMessageid) { messageid = pMessageid; }
	public GeneralResponse getResponse() { return response; }
	public void setResponse(GeneralResponse pResponse) { response = pResponse; }
}
