/*
 * Parses an XML string into a DOM document once, in the constructor, and keeps that document for
 * later reads.
 */
package com.torravio.common.helper;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Documento XML leído de un texto
 */
public class XMLParser {

	private Document document;

	public XMLParser(String pXml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// A document containing any DOCTYPE declaration is rejected, so parse throws; the feature
		// name is specific to Xerces-based parsers.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		document = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(pXml)));
	}

	public Document getDocument() {
		return document;
	}
}
