/*
 * Holds one record's fields keyed by name in insertion order, which is the order Detail writes
 * them to XML. Adding a field under an existing name replaces the earlier one in place.
 */
package com.torravio.dto.management;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Registro: mapa de nombre de campo a campo
 */
public class Record extends LinkedHashMap<String, Field> {

	private static final long serialVersionUID = 1L;

	public Record() {
		super();
	}

	public Record(int pSize) {
		super();
	}

	public Field findFieldByName(String pName) {
		return get(pName);
	}

	public Field findFieldByNameCreate(String pName) {
		Field field = get(pName);
		if (field == null) {
			field = new Field(pName, null);
			put(pName, field);
		}
		return field;
	}

	public List<Field> getFields() {
		return new ArrayList<Field>(values());
	}

	public void addField(Field pField) {
		put(pField.getName(), pField);
	}
}
