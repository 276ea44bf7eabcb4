/*
 * Checks report output and mail for the example page. start compiles the jrxml into the .jasper
 * file that JSFServlet loads and starts a GreenMail SMTP server. stop stops the server and deletes
 * both the compiled report and the user's PDF, so every test here depends on that pair. Reports
 * are parsed with the PDF and POI libraries rather than compared byte for byte. Mail is checked
 * through the messages GreenMail has received, in arrival order.
 * reportMainWritesTheReportOfItsFiles runs Report.main on fixed absolute paths, and it creates and
 * removes those paths itself.
 */
package com.torravio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.torravio.report.Report;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reports (JSFServlet, Report.main) and mail (MailServlet) of the example
 * transaction, with the core's stand-in and an in-process mail server
 */
public class ReportsAndMailTest extends WebTestSupport {

	/**
	 * The test compiles the report to the place where JSFServlet reads it and deletes it after the
	 * class.
	 */
	private static final File REPORT = new File("src/main/webapp/rep/R02010101.jasper");

	/**
	 * Received messages accumulate for the life of the class, so the mail test reads them by
	 * index.
	 */
	private static GreenMail mail;

	@BeforeClass
	public static void start() throws Exception {
		JasperCompileManager.compileReportToFile(new File("src/test/resources/R02010101.jrxml").getPath(), REPORT.getPath());
		mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
	}

	@AfterClass
	public static void stop() {
		mail.stop();
		REPORT.delete();
		// This is the PDF named after the signed-on user, which MailServlet attaches as ADMIN.pdf.
		new File("src/main/webapp/rep/ADMIN.pdf").delete();
	}

	@Test
	public void reportIsAPdfOrAnXlsOfTheDetail() throws Exception {
		Browser b = onExamplePage();
		// With no parameters JSFServlet answers a PDF. The text of page 1 must hold the title and
		// 005, the last key of the first page.
		HttpResponse<byte[]> pdf = b.send("GET", "/JSFServlet");
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").get());
		String text = new PdfTextExtractor(new PdfReader(pdf.body())).getTextFromPage(1);
		assertTrue(text, text.contains("Clientes") && text.contains("005"));

		// type XLS with _detail_ det gives an Excel workbook. Every cell of the first sheet is
		// joined with '|', so a key and the name in the next cell read as one string.
		HttpResponse<byte[]> xls = b.send("GET", "/JSFServlet", "type", "XLS", "_detail_", "det");
		assertEquals("application/vnd.ms-excel", xls.headers().firstValue("Content-Type").get());
		try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(xls.body()))) {
			StringBuilder cells = new StringBuilder();
			for (org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0)) {
				row.forEach(cell -> cells.append(cell.toString()).append('|'));
			}
			assertTrue(cells.toString(), cells.toString().contains("002|Bruno"));
		}

		// operation test sets the detail's f_REPORT to a report with no file, so the next report
		// request fails.
		b.post("/ManagerServlet", "operation", "test", "location", "clientes.jsp", "dm.det.f_REPORT.value", "NOEXISTE");
		// JSFServlet closes the stream before its ServletException: no report, the error goes to the log
		assertEquals(0, b.send("GET", "/JSFServlet", "type", "PDF").body().length);
	}

	@Test
	public void mailServletMailsTheReportAndContactMessages() throws Exception {
		Browser b = onExamplePage();
		assertTrue(b.get("/MailServlet", "to", "cliente@example.com", "subject", "Su reporte", "message", "Adjunto")
				.contains("<center>Mail enviado</center>"));
		// Waits up to 5000 ms for the total received count to reach 1.
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage report = mail.getReceivedMessages()[0];
		assertEquals("cliente@example.com", report.getAllRecipients()[0].toString());
		assertEquals("Su reporte", report.getSubject());
		// The message is multipart: part 0 is the HTML body with the message text in a paragraph,
		// and part 1 is the attached report.
		Multipart parts = (Multipart) report.getContent();
		assertEquals("ADMIN.pdf", parts.getBodyPart(1).getFileName());
		assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("<p>Adjunto</p>"));

		// A contact request without sign-on, with empty subject and message, goes to the fixed
		// mailbox with a default subject and body instead of to the given address.
		assertTrue(new Browser().get("/MailServlet", "contact", "true", "to", "banco@example.com", "subject", "", "message", "")
				.contains("<p>Su mail ha sido enviado</p>"));
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		MimeMessage contact = mail.getReceivedMessages()[1];
		assertEquals("bancaenlinea@localhost", contact.getAllRecipients()[0].toString());
		assertEquals("Reporte Banca en Línea", contact.getSubject());
		// The body is read still in its transfer encoding, so the expected text keeps the encoded
		// form.
		assertTrue(GreenMailUtil.getBody(((Multipart) contact.getContent()).getBodyPart(0))
				.contains("<p>Adjunto encontrar=C3=A1 el reporte solicitado.</p>"));
	}

	@Test
	public void reportMainWritesTheReportOfItsFiles() throws Exception {
		// Report.main takes no arguments and reads and writes these fixed files: the XML detail,
		// the compiled report and the output.
		File xml = new File("/home/appuser/public/rs.xml");
		File jasper = new File("/app/iReport-2.0.5/bin/R02010101.jasper");
		File out = new File("/logs/a.xls");
		java.util.List<File> made = new java.util.ArrayList<File>();
		// Each missing directory is recorded, starting with the deepest. The delete in finally
		// therefore removes children before their parents. The test is skipped when a directory
		// cannot be made.
		for (File dir : new File[] { xml.getParentFile(), jasper.getParentFile(), out.getParentFile() }) {
			for (File d = dir; d != null && !d.exists(); d = d.getParentFile()) {
				made.add(d);
			}
			Assume.assumeTrue(dir.isDirectory() || dir.mkdirs());
		}
		try {
			// Files.copy fails if the target already exists.
			Files.copy(REPORT.toPath(), jasper.toPath());
			// This is a one-record detail with key 042. The output file, although named .xls, is
			// read back as a PDF, and the key must appear in its text.
			Files.write(xml.toPath(), ("<detail type=\"CON\" subsystem=\"02\" transaction=\"0101\" version=\"01\">"
					+ "<table name=\"TCLIENTES\" alias=\"c\"><record><field name=\"CCLIENTE\" type=\"S\">042</field>"
					+ "<field name=\"NOMBRE\" type=\"S\">Prueba</field></record></table></detail>").getBytes("UTF-8"));
			Report.main(new String[0]);
			String text = new PdfTextExtractor(new PdfReader(Files.readAllBytes(Paths.get(out.getPath())))).getTextFromPage(1);
			assertTrue(text, text.contains("042"));
		} finally {
			xml.delete();
			jasper.delete();
			out.delete();
			made.forEach(File::delete);
		}
	}
}
