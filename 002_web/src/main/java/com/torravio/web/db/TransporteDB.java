package com.torravio.web.db;

import com.torravio.web.MessageTypes;

import java.io.Serializable;

/**
 * Datos que lleva un mensaje al core: su tipo y transacción y los datos de la
 * sesión (usuario, ip, sesión del core...). La clase concreta que se usa es la
 * de ParametrosWeb EntornoWeb.transporte.
 */
public abstract class TransporteDB implements Serializable {

	private static final long serialVersionUID = 1L;

	private MessageTypes messageType;
	private String subsystem;
	private String transaction;
	private String version;
	private String user;
	private String ipAddress;
	private String sessionId;
	private String language;
	private String terminal;
	private Integer role;
	private Integer company;

	/**
	 * Copia los datos de sesión que tiene el otro transporte
	 */
	public void copiar(TransporteDB pOtro) {
		user = pOtro.user != null ? pOtro.user : user;
		ipAddress = pOtro.ipAddress != null ? pOtro.ipAddress : ipAddress;
		sessionId = pOtro.sessionId != null ? pOtro.sessionId : sessionId;
		language = pOtro.language != null ? pOtro.language : language;
		terminal = pOtro.terminal != null ? pOtro.terminal : terminal;
		role = pOtro.role != null ? pOtro.role : role;
		company = pOtro.company != null ? pOtro.company : company;
	}

	/**
	 * Código de respuesta del core
	 */
	public abstract String getResponseCode();

	/**
	 * Mensaje del core para el usuario
	 */
	public abstract String getMessage();

	public MessageTypes getMessageType() { return messageType; }
	public void setMessageType(MessageTypes pMessageType) { messageType = pMessageType; }
	public String getSubsystem() { return subsystem; }
	public void setSubsystem(String pSubsystem) { subsystem = pSubsystem; }
	public String getTransaction() { return transaction; }
	public void setTransaction(String pTransaction) { transaction = pTransaction; }
	public String getVersion() { return version; }
	public void setVersion(String pVersion) { version = pVersion; }
	public String getUser() { return user; }
	public void setUser(String pUser) { user = pUser; }
	public String getIpAddress() { return ipAddress; }
	public void setIpAddress(String pIpAddress) { ipAddress = pIpAddress; }
	public String getSessionId() { return sessionId; }
	public void setSessionId(String pSessionId) { sessionId = pSessionId; }
	public String getLanguage() { return language; }
	public void setLanguage(String pLanguage) { language = pLanguage; }
	public String getTerminal() { return terminal; }
	public void setTerminal(String pTerminal) { terminal = pTerminal; }
	public Integer getRole() { return role; }
	public void setRole(Integer pRole) { role = pRole; }
	public Integer getCompany() { return company; }
	public void setCompany(Integer pCompany) { company = pCompany; }
}
