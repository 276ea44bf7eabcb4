<%@ page contentType="text/html; charset=UTF-8" import="com.torravio.web.*,com.torravio.dto.management.Field" %>
<% DataManage dm = (DataManage) session.getAttribute("dm");
   if (dm == null) {
       response.sendRedirect("login.jsp");
       return;
   }
   // Metadatos de la transacción 01/0201: los campos de control que la forma enlaza en el detalle
   Transaction trn = new Transaction("01", "0201", "01");
   trn.addControl(new Field("PWDANTERIOR", null));
   trn.addControl(new Field("PWDNUEVO", null));
   trn.addControl(new Field("PWDCONFIRMAR", null));
   session.setAttribute(DataManage.TRN_DATA, trn);
   dm.setRequest(request);
   dm.setHttpSession(session);
   dm.remove(DataManage.DETAIL_KEY);
   dm.get("prepareData");
   Object message = dm.get("loginMessage"); %>
<html>
<head><title>Cambio de clave</title></head>
<body>
<form method="post" action="ManagerServlet">
	<input type="hidden" name="operation" value="password"/>
	<input type="hidden" name="location" value="password.jsp"/>
	Clave anterior <input type="password" name="dm.det.fPWDANTERIOR.value"/>
	Clave nueva <input type="password" name="dm.det.fPWDNUEVO.value"/>
	Confirmar <input type="password" name="dm.det.fPWDCONFIRMAR.value"/>
	<input type="submit" value="Cambiar"/>
</form>
<p id="loginMessage"><%= message == null ? "" : message %></p>
</body>
</html>
