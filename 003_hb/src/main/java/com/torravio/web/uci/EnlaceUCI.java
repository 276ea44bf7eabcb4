/*
 * Copies the header of the request's transport into its Detail, sends it through
 * BussinessDelegate, and stores the answer back in the same transport. When the answer is a
 * success carrying a session id different from the one sent, its session data go to the current
 * Contexto's base transport. EntornoWeb.nuevoTransporte then merges that base into later
 * transports.
 */
package com.torravio.web.uci;

import com.torravio.common.Uid;
import com.torravio.dto.management.Detail;
import com.torravio.web.BussinessDelegate;
import com.torravio.web.EntornoWeb;
import com.torravio.web.ManejoExcepcion;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.db.TransporteDB;
import com.torravio.web.exceptions.ErrorWeb;
import com.torravio.web.uci.db.TransporteDBUCI;

import java.sql.Date;

/**
 * Envía al core el Detail del transporte del pedido, con la cabecera del
 * transporte, y responde con el Detail del core. Los datos de sesión de una
 * respuesta de ingreso (una sesión nueva) pasan al transporte base del
 * contexto actual.
 */
public class EnlaceUCI {

	public RespuestaWeb procesar(PedidoWeb pedido) {
		// The cast holds only when EntornoWeb.transporte names TransporteDBUCI or a subclass of
		// it.
		TransporteDBUCI transporte = (TransporteDBUCI) pedido.getTransporteDB();
		Detail detail = transporte.getDetail();
		// The caller must set the message type; a null one throws NullPointerException here.
		detail.setType(transporte.getMessageType().name());
		detail.setSubsystem(transporte.getSubsystem());
		detail.setTransaction(transporte.getTransaction());
		detail.setVersion(transporte.getVersion());
		// A user already put in the Detail is kept.
		if (detail.getUser() == null) {
			detail.setUser(transporte.getUser());
		}
		// Without a session IP, the client's remote address is sent.
		detail.setIpaddress(transporte.getIpAddress() != null ? transporte.getIpAddress()
				: pedido.getHttpServletRequest().getRemoteAddr());
		detail.setSessionid(transporte.getSessionId());
		detail.setLanguage(transporte.getLanguage());
		detail.setTerminal(transporte.getTerminal());
		detail.setRole(transporte.getRole());
		detail.setCompany(transporte.getCompany());
		detail.setChannel("WEB");
		detail.setAccountingdate(new Date(System.currentTimeMillis()));
		detail.setMessageid(Uid.getString());
		Detail answer;
		try {
			answer = new BussinessDelegate().process(detail);
		} catch (Exception e) {
			throw new ErrorWeb(e);
		}
		// From here on, getResponseCode and getMessage read the core's answer.
		transporte.setDetail(answer);
		// A new session id on a success marks a login answer.
		if (!ManejoExcepcion.isError(transporte.getResponseCode()) && answer.getSessionid() != null
				&& !answer.getSessionid().equals(transporte.getSessionId())) {
			TransporteDB base = EntornoWeb.getContexto().getTransporteDBBase();
			base.setUser(answer.getUser());
			base.setSessionId(answer.getSessionid());
			base.setIpAddress(answer.getIpaddress());
			base.setLanguage(answer.getLanguage());
			base.setTerminal(answer.getTerminal());
			base.setRole(answer.getRole());
			base.setCompany(answer.getCompany());
		}
		RespuestaWeb respuesta = new RespuestaWeb(pedido);
		respuesta.setTransporteDB(transporte);
		return respuesta;
	}
}
