<%@ page contentType="text/html; charset=UTF-8" import="com.torravio.web.DataManage" %>
<% DataManage dm = (DataManage) session.getAttribute("dm");
   if (dm == null || dm.get("sessionId") == null) {
       response.sendRedirect(request.getContextPath() + "/login.jsp");
       return;
   }
   // Las opciones elegidas, que MenuLoader lee de la sesión
   String[][] options = { { "menuitem", "_mmenuitem" }, { "subsystem", "_msubsystem" }, { "level", "_mLevel" } };
   for (String[] option : options) {
       if (request.getParameter(option[0]) == null) {
           session.removeAttribute(option[1]);
       } else {
           session.setAttribute(option[1], request.getParameter(option[0]));
       }
   }
   dm.setRequest(request);
   dm.setHttpSession(session);
   dm.get("submenu"); %>
<html>
<head><title>Men&uacute;</title></head>
<body>
<script>
<%= session.getAttribute("_submenu") %>
function showPage(page, base, subsystem, transaction) {
	location.href = '<%= request.getContextPath() %>/' + page + '?sub=' + subsystem + '&trn=' + transaction;
}
for (var i = 0; i < menuItems.length; i++) {
	document.write('<a href="' + (menuItems[i][8] || menuItems[i][1]) + '">' + menuItems[i][0] + '</a><br/>');
}
</script>
</body>
</html>
