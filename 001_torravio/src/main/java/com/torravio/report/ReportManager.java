/*
 * Fills a compiled JasperReports report, read from its input stream, with the collected parameters
 * and exports the result to the given output stream. Call putParameter for every parameter before
 * evalReport, which passes the map as it stands at that moment.
 */
package com.torravio.report;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;

/**
 * Llena un reporte compilado de JasperReports con sus parámetros (la consulta
 * XPath del reporte lee XML_DATA_DOCUMENT) y lo exporta en el formato pedido.
 */
public class ReportManager {

	private InputStream report;
	private OutputStream out;
	private ReportTypes type;
	/**
	 * Passed to the fill step as the report's parameter map; a later put under the same name
	 * replaces the earlier value.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();

	public ReportManager(InputStream pReport, OutputStream pOut, ReportTypes pType) {
		report = pReport;
		out = pOut;
		type = pType;
	}

	public void putParameter(String pName, Object pValue) {
		parameters.put(pName, pValue);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void evalReport() throws JRException {
		JasperPrint print = JasperFillManager.fillReport(report, parameters);
		// XLS selects the Excel exporter; any other type, including null, produces PDF.
		Exporter exporter = type == ReportTypes.XLS ? new JRXlsExporter() : new JRPdfExporter();
		exporter.setExporterInput(new SimpleExporterInput(print));
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
		exporter.exportReport();
	}
}
