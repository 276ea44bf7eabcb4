<%@ page contentType="text/html; charset=UTF-8" import="com.torravio.web.*,com.torravio.dto.management.Detail,com.torravio.dto.management.Record,com.torravio.dto.management.Table" %>
<% DataManage dm = (DataManage) session.getAttribute("dm");
   // Metadatos de la transacción 02/0101: la tabla TCLIENTES (alias c), de 5 en 5
   Transaction trn = new Transaction("02", "0101", "01");
   Table table = new Table("TCLIENTES", "c");
   Record structure = new Record();
   for (String name : new String[] { "CCLIENTE", "NOMBRE", "CIUDAD", "SALDO" }) {
       structure.findFieldByNameCreate(name);
   }
   table.setStructure(structure);
   table.setRequestedRecords(5);
   trn.addTable(table);
   session.setAttribute(DataManage.TRN_DATA, trn);
   dm.setRequest(request);
   dm.setHttpSession(session);
   dm.get("requestData");
   dm.get("formatMessages");
   Detail det = (Detail) dm.get("det"); %>
<html><body>
<p id="errorMessage"><%= dm.get("errorMessage") %></p>
<form method="post" action="ManagerServlet">
<input type="hidden" name="location" value="clientes.jsp"/>
<table>
<% for (int i = 0; i < det.findTableByAlias("c").getRecordCount(); i++) {
       Record rec = det.findTableByAlias("c").get("_record" + i); %>
<tr><td><%= rec.get("CCLIENTE").getValue() %></td>
<td><input name="dm.det.c._record<%= i %>.NOMBRE.value" value="<%= rec.get("NOMBRE").getValue() %>"/></td>
<td><%= rec.get("CIUDAD").getValue() %></td></tr>
<% } %>
</table>
<button name="operation" value="save">Guardar</button>
<button name="operation" value="prev">Anterior</button>
<button name="operation" value="next">Siguiente</button>
</form>
<a href="ActionsServlet?_action=QUERY">Consultar (JSON)</a>
</body></html>
