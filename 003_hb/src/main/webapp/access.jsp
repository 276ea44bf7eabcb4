<%@ page contentType="text/html; charset=UTF-8" import="com.torravio.web.DataManage,com.torravio.web.ResourceFit,com.torravio.dto.management.Detail,com.torravio.dto.management.Record" %>
<% DataManage dm = (DataManage) session.getAttribute("dm");
   if (dm == null || dm.get("sessionId") == null) {
       response.sendRedirect("login.jsp");
       return;
   }
   dm.setRequest(request);
   dm.setHttpSession(session);
   dm.get("menu");
   dm.get("formatMessages");
   Detail menu = (Detail) session.getAttribute("_menu");
   ResourceFit lan = (ResourceFit) session.getAttribute("lan"); %>
<html>
<head><title>Inicio</title></head>
<body>
<p><%= lan.get("user") %>: <span id="user"><%= dm.get("user") %></span> <%= lan.get("date") %>: <%= dm.get("date") %>
	<%= lan.get("branch") %>: <span id="branch"><%= dm.get("branchName") %></span>
	<%= lan.get("office") %>: <span id="office"><%= dm.get("officeName") %></span></p>
<p id="errorMessage"><%= dm.get("errorMessage") %></p>
<ul id="menu">
<% if (menu != null) {
       for (Record rec : menu.findTableByName("menudata").getRecords()) { %>
	<li><a href="jsp/menu.jsp?menuitem=<%= rec.get("SUB").getValue() %>"><%= rec.get("DES").getValue() %></a></li>
<%     }
   } %>
</ul>
<a id="logout" href="ManagerServlet?operation=logout&location=login.jsp"><%= lan.get("logout") %></a>
</body>
</html>
