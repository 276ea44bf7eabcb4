<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.torravio.web.Search" %>
<%= new Search(request).executeQuery() %>
