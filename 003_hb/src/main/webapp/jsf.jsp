<%@ page contentType="text/html; charset=UTF-8" import="com.torravio.web.*" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>JSF</title></head>
<body>
<p>Usuario: <h:outputText id="user" value="#{dm.user}"/> Oficina: <h:outputText value="#{dm.officeName}"/></p>
<% if (request.getParameter("outcome") != null) {
       new FacesUtil((DataManage) session.getAttribute("dm"), false).createNavigationRule(
               request.getParameter("outcome"), request.getParameter("page")); %>
<p id="rule">Regla <%= request.getParameter("outcome") %> -&gt; <%= request.getParameter("page") %></p>
<% } %>
<h:form id="nav">
	<h:commandButton id="go" action="menu" value="Ir"/>
</h:form>
</body>
</html>
</f:view>
