/*
 * Holds a transaction's subsystem, transaction and version together with its tables keyed by alias
 * and its control fields keyed by name.
 */
package com.torravio.web;

import com.torravio.dto.management.Field;
import com.torravio.dto.management.Table;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Transaction {

	private String subsystem;
	private String transaction;
	private String version;
	
	/**
	 * Adding a table whose alias is already present replaces the earlier one; getTables returns
	 * the map's values in no set order.
	 */
	private Map<String, Table> tables = new HashMap<String, Table>();

	/**
	 * Keyed by field name, so a second field with the same name replaces the first.
	 */
	private Map<String, Field> control = new HashMap<String, Field>();
	
	public Transaction(String pSub, String pTrn, String pVer) {
		this.subsystem = pSub;
		this.transaction = pTrn;
		this.version = pVer;
	}
	
	public String getSubsystem() {
		return subsystem;
	}

	public void setSubsystem(String subsystem) {
		this.subsystem = subsystem;
	}

	public String getTransaction() {
		return transaction;
	}

	public void setTransaction(String transaction) {
		this.transaction = transaction;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void addTable(Table pTable) {
		tables.put(pTable.getAlias(), pTable);
	}

	public Collection<Table> getTables() {
		return tables.values();
	}
	
	public void addControl(Field pField) {
		control.put(pField.getName(), pField);
	}

	public Collection<Field> getControlFields() {
		return control.values();
	}

	
}
