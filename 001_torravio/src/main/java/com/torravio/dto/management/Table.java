/*
 * Holds a table's records in insertion order under generated keys, along with its name, alias,
 * optional structure record, read-only and special flags, paging values and query criteria. Detail
 * stores tables by alias and writes all of these to XML and reads them back.
 */
package com.torravio.dto.management;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Tabla de un mensaje: mapa cuyas claves _record0, _record1... dan sus
 * registros, con la paginación y los criterios de consulta.
 */
public class Table extends LinkedHashMap<String, Record> {

	private static final long serialVersionUID = 1L;

	public static final String RECORD_KEY = "_record";

	private String name;

	private String alias;

	private Record structure;

	private boolean readonly;

	private boolean special;

	/**
	 * The defaults hold until set: page 1, 10 requested records and hasMorePages "0". Detail's
	 * reader sets them to null when the XML lacks those attributes.
	 */
	private Integer pageNumber = 1;

	private Integer requestedRecords = 10;

	private String hasMorePages = "0";

	private List<Criterion> criteria = new ArrayList<Criterion>();

	public Table(String pName, String pAlias) {
		name = pName;
		alias = pAlias;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public List<Record> getRecords() {
		return new ArrayList<Record>(values());
	}

	public int getRecordCount() {
		return size();
	}

	public void addRecord(Record pRecord) {
		// The key uses the count before adding, so a table already holding two records stores the
		// next one under _record2.
		put(RECORD_KEY + size(), pRecord);
	}

	public void clearRecords() {
		clear();
	}

	/**
	 * Quita los registros en los que ningún campo cambió
	 */
	public void clearUnchangedRecords() {
		// Copies the records first, then empties the map and re-adds the kept ones, so they are
		// renumbered from _record0. Of three records where only the second changed, that one ends
		// up alone under _record0. A record with no fields is always dropped.
		List<Record> records = getRecords();
		clear();
		for (Record rec : records) {
			for (Field field : rec.values()) {
				if (field.isChanged()) {
					addRecord(rec);
					break;
				}
			}
		}
	}

	public Record getStructure() {
		return structure;
	}

	public void setStructure(Record pStructure) {
		structure = pStructure;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean pReadonly) {
		readonly = pReadonly;
	}

	/**
	 * La tabla de la parte financiera de una transacción
	 */
	public boolean isFinancial() {
		// Matches the alias exactly and case-sensitively; the table name plays no part.
		return "FINANCIERO".equals(alias);
	}

	public boolean isSpecial() {
		return special;
	}

	public void setSpecial(boolean pSpecial) {
		special = pSpecial;
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(Integer pPageNumber) {
		pageNumber = pPageNumber;
	}

	public Integer getRequestedRecords() {
		return requestedRecords;
	}

	public void setRequestedRecords(Integer pRequestedRecords) {
		requestedRecords = pRequestedRecords;
	}

	public List<Criterion> getCriteria() {
		return criteria;
	}

	public void addCriterion(Criterion pCriterion) {
		criteria.add(pCriterion);
	}

	public String getHasMorePages() {
		return hasMorePages;
	}

	public void setHasMorePages(String pHasMorePages) {
		hasMorePages = pHasMorePages;
	}
}
