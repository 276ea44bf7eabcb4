<%@ include file="password.jsp" %>
