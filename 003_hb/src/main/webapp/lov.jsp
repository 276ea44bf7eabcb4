<%@ page contentType="text/html; charset=UTF-8" import="com.torravio.web.LOV" %>
<% try {
       out.print(new LOV(request).getLOVData());
   } catch (Exception e) {
       out.print(e.getMessage());
   } %>
