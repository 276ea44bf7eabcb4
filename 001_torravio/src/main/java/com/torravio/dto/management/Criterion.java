package com.torravio.dto.management;

import java.io.Serializable;

/**
 * Criterio de consulta que una tabla lleva al core: el campo y el valor
 * con el que empieza
 */
public class Criterion implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private Object value;

	public Criterion(String pName, Object pValue) {
		name = pName;
		value = pValue;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
