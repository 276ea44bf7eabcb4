/*
 * Requests the menu from the server with a SIG message to subsystem 01, transaction 0001.
 * getSubMenu turns the response into a JavaScript array of entries; query returns the response
 * with its menu text rewritten plus a parsed "menudata" table. Session attributes _mmenuitem,
 * _msubsystem and _mLevel choose the submenu level, and the site path from "u_site" prefixes
 * generated links.
 */
package com.torravio.web;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Recupera e interpreta el menu de una opción.
 */
public class MenuLoader {
    private DataManage dm;

    private ServletRequest request;

    private HttpSession session;

    private String context = "";

    public MenuLoader(DataManage pDM, ServletRequest pRequest, HttpSession pSession) {
        this.dm = pDM;
        this.request = pRequest;
        this.session = pSession;
        // The site path comes from the DataManage session, not the session passed in; null becomes
        // "".
        this.context = (String) this.dm.getHttpSession().getAttribute("u_site");

        if (this.context == null) {
            this.context = "";
        }
    }

    /**
     * Carga el submenu de una opcion
     * 
     * @return Una cadena con el submenu como un arreglo de JS
     * @throws Exception
     */
    public String getSubMenu() throws Exception {
        try {
            String menuitem = (String) this.session.getAttribute("_mmenuitem");
            String subsystem = (String) this.session.getAttribute("_msubsystem");
            // Which of these three attributes are set decides what each toolbar record turns into.
            String level = (String) this.session.getAttribute("_mLevel");
            Detail detail = new Detail();

            dm.prepareHeaderData(detail, this.request);

            detail.setSubsystem("01");
            detail.setTransaction("0001");
            detail.setVersion("01");
            detail.setType(MessageTypes.SIG.name());

            detail.findFieldByNameCreate("MENUITEM").setValue(menuitem);
            detail.findFieldByNameCreate("SUBSISTEMA").setValue(subsystem);
            detail.findFieldByNameCreate("NIVEL").setValue(level);
            // Asks for the submenu instead of the whole menu.
            detail.findFieldByNameCreate("_SUBMENU_").setValue("1");

            BussinessDelegate bd = new BussinessDelegate();
            detail = bd.process(detail);

            // The full response is stored before checking for the toolbar table, even when no
            // array is returned.
            session.setAttribute("_submenuD", detail);

            Table table = detail.findTableByName("TOOLBAR");

            if (table == null) {
                return "";
            }

            String items = "var menuItems = [\n";

            for (Record record : table.getRecords()) {
                String code = (String) record.findFieldByNameCreate("CODE").getValue();
                String name = (String) record.findFieldByNameCreate("NAME").getValue();
                String page = (String) record.findFieldByNameCreate("PAGE").getValue();
                String base = (String) record.findFieldByNameCreate("BASE").getValue();
                String param = "";

                // Menu item only: links to menu.jsp with subsystem set to the code. Menu item and
                // subsystem: links with level set to the code. All three: a showPage call. Any
                // other combination adds nothing, giving "var menuItems = [\n];".
                if ((menuitem != null) && (subsystem == null) && (level == null)) {
                    param = "menuitem=" + menuitem + "&subsystem=" + code;
                    // The URL lands in the ninth slot, index 8, of the entry array; transformMenu
                    // reads that same position.
                    items += "[\"" + code + " " + name + "\",\"\",,,,,,,\"" + this.context + "/jsp/menu.jsp?" +
                            param + "\",]," + "\n";
                } else if ((menuitem != null) && (subsystem != null) && (level == null)) {
                    param = "menuitem=" + menuitem + "&subsystem=" + subsystem + "&level=" + code;
                    items += "[\"" + name + "\",\"\",,,,,,,\"" + this.context + "/jsp/menu.jsp?" +
                            param + "\",]," + "\n";
                } else if ((menuitem != null) && (subsystem != null) && (level != null)) {
                    param = code;
                    items += "[\"" + code + " " + name + "\",\"javascript:top.showPage('" + page + "','" +
                            base + "','" + subsystem + "','" + code + "');\"],\n";
                }
            }

            items += "];";

            return items;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * No menu item fields are sent, so the server answers with the top-level menu.
     */
    public Detail query() throws Exception {
        Detail det = new Detail();

        this.dm.prepareHeaderData(det, this.request);

        det.setSubsystem("01");
        det.setTransaction("0001");
        det.setVersion("01");
        det.setType(MessageTypes.SIG.name());

        BussinessDelegate bd = new BussinessDelegate();
        Detail detail = bd.process(det);

        Field menu = detail.findFieldByNameCreate("MENU");
        String value = menu.getValue() + "";
        // With site path "/app", each "jsp/menu.jsp" becomes "/app/jsp/menu.jsp"; the backslashes
        // escape the slashes in the replacement text.
        value = value.replaceAll("jsp\\/menu.jsp", "\\" + this.context + "\\/" + "jsp\\/menu.jsp");

        detail.addTable(this.transformMenu(value));

        menu.setValue(value);

        return detail;
    }

    private Table transformMenu(String pData) throws Exception {
        // Keeps only the entries that contain the seven-comma run, removes quotes, then splits
        // them on "[". Field 0 becomes DES and the text after the first "=" in field 8 becomes
        // SUB. For example, A with URL "menu.jsp?menuitem=5" gives DES "A" and SUB "5".
        String[] menu = pData.split("\\]");
        pData = "";

        for (String str : menu) {
            if (str.indexOf(",,,,,,,") >= 0) {
                pData += str.replaceAll("\"", "");
            }
        }

        menu = pData.split("\\[");

        Table tbl = new Table("menudata", "menudata");
        Record rec;

        for (String str : menu) {
            if (str.indexOf(",,,,,,,") >= 0) {
                String[] tmp = str.split(",");
                String[] tmp1 = tmp[8].split("=");
                rec = new Record();
                rec.findFieldByNameCreate("DES").setValue(tmp[0]);
                rec.findFieldByNameCreate("SUB").setValue(tmp1[1]);

                tbl.addRecord(rec);
            }
        }

        return tbl;
    }
}
