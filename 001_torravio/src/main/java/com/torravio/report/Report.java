/*
 * Fills a compiled Jasper report with a Detail's error XML and writes the formatted result to a
 * caller-supplied stream. getReport picks the template file and executeReport passes it to
 * ReportManager with the path, logo and parsed XML as parameters, then calls evalReport.
 */
package com.torravio.report;

import com.torravio.common.FileHelper;
import com.torravio.common.helper.XMLParser;
import com.torravio.dto.management.Detail;
import com.torravio.web.HBParam;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import net.sf.jasperreports.engine.util.JRXmlUtils;

import org.xml.sax.InputSource;

public class Report {

	private Detail detail;
	private String path;
	private ReportTypes type;
	
	public Report(Detail pDetail, String pPath, ReportTypes pType) throws Exception
	{
		detail = pDetail;
		path = pPath;
		type = pType;
	}
	
	/**
	 * Construye y ejecuta el reporte colocando el resultado
	 * en el <code>OutputStream</code> especificado
	 * @param 	pOut		Flujo hacia donde se va enviar el reporte ya formateado
	 * @throws	Exception 	Surge cualquier error de manipulación del reporte
	 */
	public void executeReport(OutputStream pOut) throws Exception 
	{
		// The template is opened before the try, so a failed open leaves nothing to close; once
		// open, finally closes it even if evaluation throws. pOut is never closed here, so the
		// caller owns it.
		InputStream report = getReport();
		try {
			ReportManager rm = new ReportManager(report, pOut, type); 
			//Params
			rm.putParameter("path", path);
			rm.putParameter("logo", HBParam.getInstance().getStringValue("report.header.logo"));
			//Data
			rm.putParameter("XML_DATA_DOCUMENT", JRXmlUtils.parse(new InputSource(new StringReader( detail.toErrorXml()))));
			rm.evalReport();
		} finally {
			report.close();			
		}
	}
	
	private InputStream getReport() throws Exception 
	{
		// A _REPORT field that is null or empty makes the name from subsystem, transaction and
		// version, e.g. "SB", "100", "2" give RSB1002, read from path + "/RSB1002.jasper".
		String reportName = (String) detail.findFieldByNameCreate("_REPORT").getValue();
		if (reportName==null || reportName.compareTo("")==0)
			reportName = "R" + detail.getSubsystem() + detail.getTransaction() + detail.getVersion();
		return new FileInputStream(path + "/" + reportName + ".jasper");
	}

	/**
	 * Runs one report from fixed local files as a manual check, closing the output file in finally
	 * even if the report fails.
	 */
	public static void main(String args[]) 
	{
		try {
			FileOutputStream fout = new FileOutputStream("/logs/a.xls");
			try {
				String data = FileHelper.readFile("/home/appuser/public/rs.xml");
				XMLParser xml = new XMLParser(data);
				Detail detail = new Detail(xml);
				Report rep = new Report(detail, "/app/iReport-2.0.5/bin", ReportTypes.PDF);
				rep.executeReport(fout);
			} finally {
				fout.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
