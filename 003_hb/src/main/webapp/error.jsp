<%@ page contentType="text/html; charset=UTF-8" import="com.torravio.web.DataManage" %>
<% DataManage dm = (DataManage) session.getAttribute("dm");
   if (dm != null) {
       dm.get("formatMessages");
   } %>
<html>
<head><title>Error</title></head>
<body>
<p id="errorMessage"><%= dm == null ? "" : dm.get("errorMessage") %></p>
<a href="login.jsp">Ingreso</a>
</body>
</html>
