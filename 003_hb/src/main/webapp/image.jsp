<%@ page trimDirectiveWhitespaces="true" import="com.torravio.web.BaseImage" %><%
   BaseImage image;
   try {
       image = new BaseImage(request);
   } catch (Exception e) {
       response.setContentType("text/plain; charset=UTF-8");
       out.print(e.getMessage());
       return;
   }
   response.setContentType(application.getMimeType("x.png"));
   image.getImage(response.getOutputStream()); %>