package com.torravio.common;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Lectura y escritura de propiedades de un bean por nombre
 */
public final class BeanManager {

	private BeanManager() {
	}

	public static Object getBeanAttributeValue(Object pBean, String pName) throws Exception {
		return PropertyUtils.getProperty(pBean, pName);
	}

	public static void setBeanAttributeValue(Object pBean, String pName, Object pValue) throws Exception {
		PropertyUtils.setProperty(pBean, pName, pValue);
	}
}
