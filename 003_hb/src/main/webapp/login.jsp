<%@ page contentType="text/html; charset=UTF-8" import="com.torravio.web.DataManage" %>
<% DataManage dm = (DataManage) session.getAttribute("dm");
   Object message = dm == null ? null : dm.get("loginMessage"); %>
<html>
<head><title>Ingreso</title></head>
<body>
<form method="post" action="ManagerServlet">
	<input type="hidden" name="operation" value="login"/>
	<input type="hidden" name="location" value="login.jsp"/>
	Usuario <input type="text" name="dm.user"/>
	Clave <input type="password" name="dm.password"/>
	<input type="submit" value="Ingresar"/>
</form>
<p id="loginMessage"><%= message == null ? "" : message %></p>
</body>
</html>
