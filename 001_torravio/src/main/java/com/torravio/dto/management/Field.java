package com.torravio.dto.management;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Campo de un mensaje: nombre, valor, valor anterior, tipo de dato y, para los
 * combos, códigos y etiquetas.
 */
public class Field implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String realName;

	private Object value;

	private Object oldValue;

	private String datatype;

	private List<String> comboCodes = new ArrayList<String>();

	private List<String> comboLabels = new ArrayList<String>();

	public Field(String pName, Object pValue) {
		name = pName;
		realName = pName;
		value = pValue;
	}

	public String getName() {
		return name;
	}

	/**
	 * Nombre tal como lo escribió el core
	 */
	public String getRealName() {
		return realName;
	}

	public void setRealName(String pRealName) {
		realName = pRealName;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object pValue) {
		value = pValue;
	}

	public Object getRealValue() {
		return value;
	}

	public void setRealValue(Object pValue) {
		value = pValue;
	}

	public void setOldValue(Object pOldValue) {
		oldValue = pOldValue;
	}

	/**
	 * @return true si el valor cambió respecto del valor anterior
	 */
	public boolean isChanged() {
		return !String.valueOf(value).equals(String.valueOf(oldValue));
	}

	public String getStringValue() {
		return value == null ? null : value.toString();
	}

	public Integer getIntegerValue() {
		if (value == null || value instanceof Integer) {
			return (Integer) value;
		}
		return Integer.valueOf(value.toString().trim());
	}

	/**
	 * La fecha en el formato de presentación (date.format)
	 */
	public String getDateValue() {
		if (value == null) {
			return null;
		}
		return new SimpleDateFormat(FormatProperties.getInstance().getStringValue("date.format")).format(value);
	}

	/**
	 * Tipo de dato declarado o, si no lo hay, la clase del valor
	 */
	public String getDatatype() {
		if (datatype != null) {
			return datatype;
		}
		return value == null ? String.class.getName() : value.getClass().getName();
	}

	public void setDatatype(String pDatatype) {
		datatype = pDatatype;
	}

	String getDeclaredDatatype() {
		return datatype;
	}

	public List<String> getComboCodes() {
		return comboCodes;
	}

	public List<String> getComboLabels() {
		return comboLabels;
	}
}
