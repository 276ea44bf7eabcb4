/*
 * Answers client actions from the _action parameter against the session's DataManage. "trn" and
 * "rep" hand off to Trn and the web Report class. QUERY, SAVE, NEXT and PREV run on the DataManage
 * and answer with the GeneralResponse of the Detail stored under "det". "copy" stores an object
 * under a second key. Results are sent as a small JavaScript object literal built by getResponse.
 */
package com.torravio.servlet;

import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Detail;
import com.torravio.web.ActionTypes;
import com.torravio.web.DataManage;
import com.torravio.web.FacesUtil;
import com.torravio.web.LOV;
import com.torravio.web.Report;
import com.torravio.web.Trn;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet que ejecuta las acciones solicitadas por el cliente
 *
 */
public class ActionsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	
	/**
	 * valueOf is case-sensitive, which is why service upper-cases the action first, e.g. "query"
	 * becomes QUERY and calls dm.query. An unknown name returns false so service can go on to the
	 * copy branch.
	 */
	private boolean evalAction(DataManage dm, String pAction, HttpServletRequest req)
	{
		ActionTypes action;
		try {
			action = ActionTypes.valueOf(pAction);
		} catch (IllegalArgumentException e) {
			return false;
		}
		// Any ActionTypes constant other than these four leaves the switch and returns false.
		switch (action) {
			case QUERY: 	{ dm.query(req); return true; } 
			case SAVE:  	{ dm.save(req);  return true; }
			case NEXT:  	{ dm.next(req);  return true; }
			case PREV:  	{ dm.prev(req);  return true; }
		}
		return false;
	}
	
	/**
	 * Returns null when the session has no "dm" attribute; a null DataManage then throws on first
	 * use and ends in the catch of service.
	 */
	public DataManage getDataManage(HttpServletRequest req)
	{
		return (DataManage) req.getSession().getAttribute("dm");
	}

	/**
	 * Arma la respuesta con el código y el mensaje especificados
	 * @param pCode
	 * @param pMessage
	 * @return
	 */
	private String getResponse(String pCode, String pMessage)
	{
		// For example getResponse("0", "OK") gives a single item with code '0' and message 'OK'.
		// String.valueOf turns a null message into the text null before escaping.
		return "{ identifier: 'id',  items: [\t{ id:'1' ,code: '"+ pCode +"', message: '" + LOV.escapeJs(String.valueOf(pMessage)) + "' }]}";
	}
	
	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public ActionsServlet() {
		super();
	}

    @Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/**
	 * Procesa la peticion del cliente
	 */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
			IOException {
		PrintWriter pw = resp.getWriter();
		try {
			DataManage dm = getDataManage(req);
			new FacesUtil(dm, req);
			String action = req.getParameter("_action");
			
			TorravioLogger.getLogger().debug("Action:|" + action + "|");
			String data = "";
			// A missing _action prints an empty body.
			if (action!=null)
			{
				// These two are matched trimmed and in any case, and are checked before the enum
				// actions.
				if (action.trim().toLowerCase().compareTo("trn")==0)
				{
					Trn trn = new Trn(req);
					data = trn.getData();
				} else if (action.trim().toLowerCase().compareTo("rep")==0)
				{
					Report rep = new Report(req);
					data = rep.getData();					
				} else if (evalAction(dm, action.toUpperCase(), req)) {
					// Code "2" reports a missing Detail or a Detail without a response.
					Detail det = (Detail) dm.get("det");
					if (det!=null)
					{
						GeneralResponse gr = det.getResponse();
						if (gr!=null)
							data = getResponse(gr.getCode(), gr.getUserMessage());
						else
							data = getResponse("2", "MENSAJE SIN RESPUESTA");
					} else 
						data = getResponse("2", "MENSAJE NO ENCONTRADO");
				} else if (action.compareToIgnoreCase("copy")==0)
				{
					String from = req.getParameter("from");
					String to = req.getParameter("to");
					if (from!=null && to!=null)
					{
						Object obj = dm.get(from);
						if (obj!=null)
						{
							dm.put(to, obj);
							data = getResponse("0", "OK");
						} else
							data = getResponse("1", "OBJETO NO ENCONTRADO");
					} else 
						data = getResponse("1", "FROM/TO NO VALIDO");
				} else 
					data = getResponse("1", "TIPO NO DEFINIDO");
			}
			pw.print(data);
		} catch(Exception e) {
			e.printStackTrace();
			pw.print(LOV.escapeJs(String.valueOf(e.getMessage())));
		} finally {
			pw.close();	
		}
	}	
	
}
