/*
 * Builds and sends an HTML mail with optional file attachments. The constructor and setters only
 * store the subject, body, recipients and attachment paths. send() reads the server and sender
 * settings from HBParam on each call and assembles a multipart message, with the HTML body first
 * and then one part per attachment in the order added. It then hands the message to Transport.
 */
package com.torravio.common;

import com.torravio.web.HBParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Mensaje de correo HTML enviado por SMTP al servidor de hbparam
 * (mail.smtp.host, mail.smtp.port, mail.from)
 */
public class MailMessage {

	private String subject;
	private String content;
	private String to;
	/**
	 * Each entry is a pair {display name, file path}; the file on disk is read when send() runs,
	 * not when it is added.
	 */
	private List<String[]> attachments = new ArrayList<String[]>();

	public MailMessage(String pSubject, String pContent, String pTo) {
		subject = pSubject;
		content = pContent;
		to = pTo;
	}

	public void setTo(String pTo) {
		to = pTo;
	}

	public void addAttachment(String pName, String pPath) {
		attachments.add(new String[] { pName, pPath });
	}

	public void send() throws Exception {
		HBParam param = HBParam.getInstance();
		Properties props = new Properties();
		props.put("mail.smtp.host", param.getStringValue("mail.smtp.host"));
		props.put("mail.smtp.port", param.getStringValue("mail.smtp.port"));
		MimeMessage msg = new MimeMessage(Session.getInstance(props));
		msg.setFrom(new InternetAddress(param.getStringValue("mail.from")));
		// The recipient string may hold several comma-separated addresses; an address that cannot
		// be parsed makes this throw before anything is sent.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		msg.setSubject(subject, "UTF-8");
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(content, "text/html; charset=UTF-8");
		multipart.addBodyPart(body);
		for (String[] att : attachments) {
			MimeBodyPart part = new MimeBodyPart();
			part.setDataHandler(new DataHandler(new FileDataSource(att[1])));
			part.setFileName(att[0]);
			multipart.addBodyPart(part);
		}
		msg.setContent(multipart);
		Transport.send(msg);
	}
}
