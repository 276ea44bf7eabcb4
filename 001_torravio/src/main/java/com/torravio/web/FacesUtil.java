/*
 * Gives web handlers access to request parameters, the session and JSF navigation around a
 * DataManage instance. Construction first sorts the parameters into sendingParams and a ParamMap
 * stored under dm "param". Unless binding is turned off, it then lets BindHelper write the dm.*
 * parameters into dm; bind errors are only printed. Parameters come from the stored servlet
 * request, or from the current FacesContext when none was given, and getParameterString falls back
 * to the "param" map. Other members capture the form into an mf table record, add user messages to
 * dm, register redirect navigation cases and fetch transaction metadata from the session.
 */
package com.torravio.web;

import com.torravio.common.ApplicationDates;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.exception.ExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.myfaces.config.RuntimeConfig;
import org.apache.myfaces.config.impl.digester.elements.NavigationCase;
import org.apache.myfaces.config.impl.digester.elements.NavigationRule;

public class FacesUtil {

    private DataManage dm;

    private ServletRequest request;

    private Map<String, String> sendingParams = new HashMap<String, String>();

    public FacesUtil() {

    }

    public FacesUtil(DataManage pDataManager, ServletRequest pRequest) {
        request = pRequest;
        dm = pDataManager;
        prepareParameters();
        try {
            bindData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a request argument, every parameter read goes through getRequest to the current
     * FacesContext.
     */
    public FacesUtil(DataManage pDataManager) {
        this(pDataManager, true);

    }

    public FacesUtil(DataManage pDataManager, boolean pBind) {
        dm = pDataManager;
        prepareParameters();
        try {
            if (pBind) {
                bindData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getRequestParametersData() throws Exception {
        Set<String> paramName = getParameterNames();
        String data = "";

        for (String name : paramName) {
            // Concatenates every parameter as [name]value with no separator, so a parameter a with
            // value 1 adds [a]1.
            data += "[" + name + "]" + getParameterString(name);
        }
        return data;
    }

    protected void addErrorMessage(Throwable pError) {
        // Application exceptions show their own message. A RemoteException is unwrapped to its
        // cause, then the error is logged and turned into a user message by ExceptionHandler for
        // language "es".
        if (pError instanceof TorravioException) {
            TorravioException res = (TorravioException) pError;
            addMessage(res.getMessage());
            return;
        }

        if (pError instanceof RemoteException) {
            pError = pError.getCause();

        }

        TorravioLogger.getLogger().error("ERROR>>>>>", pError);

        ExceptionHandler eh = new ExceptionHandler(pError, "es");
        addMessage(eh.getUserMessage());
    }

    protected void addMessage(String pData) {
        try {
            // The fixed success text and calls made without dm are dropped, and any failure, such
            // as a null message, is ignored.
            if (dm != null && pData.compareTo("TRANSACCION REALIZADA CORRECTAMENTE") != 0) {
                dm.getMessages().add(pData);
            }
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unchecked")
    private void prepareParameters() {
        prepareParameters(request);
    }

    @SuppressWarnings("unchecked")
    private void prepareParameters(ServletRequest req) {
        // Names come from getRequest(), so the stored request is used when set and the current JSF
        // request otherwise.
        Enumeration<String> en = getRequest().getParameterNames();
        ParamMap param = new ParamMap(dm, getRequest());
        while (en.hasMoreElements()) {
            String key = en.nextElement();
            if (!validateParamKey(key)) {
                continue;
            }
            // A p_x key is kept in sendingParams as x and an e_x key under its full name; both
            // still go into the param map, while dm.* keys are left for BindHelper.
            if (key.indexOf("p_") == 0) {
                String val = getParameterString(key);
                sendingParams.put(key.substring(2), val);
            }
            if (key.indexOf("e_") == 0) {
                String val = getParameterString(key);
                sendingParams.put(key, val);
            }
            if (key.indexOf("dm.") == 0) {
                continue;
            }
            param.put(key, getParameterString(key));
        }
        // Stored in dm as "param", where getParameterString looks when the request lacks a key.
        dm.put("param", param);

    }

    @SuppressWarnings("unchecked")
    private void bindData() throws Exception {
        new BindHelper(this);
    }

    /**
     * Keys containing a colon, or equal after trimming to an entry of the hbparam list
     * json.capture.exclude, are rejected; if that list cannot be read, only the colon rule
     * applies.
     */
    private boolean validateParamKey(String pKey) {
        if (pKey.indexOf(":") > -1) {
            return false;
        }
        List<String> list=new ArrayList<String>();
        try {
            list=HBParam.getInstance().getList("json.capture.exclude");
        } catch (Exception e) {
            list=new ArrayList<String>();
        }
        for (String key : list) {
            if (key.trim().compareTo(pKey)==0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Emits an object literal with identifier 'name' and one {name:'k',value:'v'} item per
     * accepted parameter, with commas between items; single quotes in values are
     * backslash-escaped, so O'B is written O\'B.
     */
    public String captureData() throws Exception {
        String data = "";
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bout);
        ps.println("{ identifier:'name', items: [");
        Set<String> keys = getParameterNames();
        boolean first = true;
        for (String key : keys) {
            if (!validateParamKey(key)) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                ps.println(",");
            }
            String val = getParameterString(key);
            val = val.replaceAll("'", "\\\\'");
            ps.print("{");
            ps.print("name:'" + key + "',");
            ps.print("value:'" + val + "'");
            ps.print("}");
        }
        ps.println("]}");
        data = new String(bout.toByteArray());
        return data;
    }

    public void capture(Detail det) throws Exception {
        // Runs only when __capture is "1". An existing mf table is emptied, and without
        // __capture_name the method stops there. Otherwise one record is added holding the user,
        // the name, the transaction identity, validity from now to the default expiry date and the
        // captured parameter text, and the table is attached to det.
        String capture = getParameterString("__capture");
        if (capture != null && capture.compareTo("1") == 0) {
            String data = captureData();
            String captureName = getParameterString("__capture_name");
            Table tbl = det.findTableByAlias("mf");
            // A new table is created as TMOVIMIENTOSFRECUENTES with alias mf; when no capture name
            // is given it is never attached.
            if (tbl == null) {
                tbl = new Table("TMOVIMIENTOSFRECUENTES", "mf");
            } else {
                tbl.clearRecords();
            }
            if (captureName == null || captureName.compareTo("") == 0) {
                return;
            }

            Record rec = new Record();
            tbl.addRecord(rec);

            rec.findFieldByNameCreate("CUSUARIO").setRealValue(det.getUser());
            rec.findFieldByNameCreate("NOMBRETRANSACCION").setRealValue(captureName);
            rec.findFieldByNameCreate("CSUBSISTEMA").setRealValue(det.getSubsystem());
            rec.findFieldByNameCreate("CTRANSACCION").setRealValue(det.getTransaction());
            rec.findFieldByNameCreate("VERSIONTRANSACCION").setRealValue(det.getVersion());
            rec.findFieldByNameCreate("FHASTA").setRealValue(ApplicationDates.getDefaultExpiryDate());
            rec.findFieldByNameCreate("FDESDE").setRealValue(new Timestamp(System.currentTimeMillis()));
            rec.findFieldByNameCreate("DATOS").setRealValue(data);
            det.addTable(tbl);
        }
    }

    public void setRequest(ServletRequest request) {
        this.request = request;
    }

    public void createNavigationRule(String pName, String pNamepage) throws Exception {
        // Returns at once if any existing case already handles outcome pName. Otherwise the new
        // case joins the first rule found with a case that has no from-action, or a new rule for
        // every view ("*"). It redirects to pNamepage, with a leading slash added when absent, and
        // the rules are flagged as changed.
        ExternalContext externalContext = getExternalContext();
        RuntimeConfig runtimeConfig = RuntimeConfig.getCurrentInstance(externalContext);
        Iterator itrule = runtimeConfig.getNavigationRules().iterator();
        NavigationRule nr = null;
        while (itrule.hasNext()) {
            NavigationRule nrule = (NavigationRule) itrule.next();
            Iterator<NavigationCase> itrcase = nrule.getNavigationCases().iterator();
            while (itrcase.hasNext()) {
                NavigationCase ncase = itrcase.next();
                if (pName.equals(ncase.getFromOutcome())) {
                    return;
                }
                TorravioLogger.getLogger().debug(
                        "<><><><><><><>" + ncase.getFromAction() + "   " + ncase.getFromOutcome() + " " + ncase.getToViewId());
                if (ncase.getFromAction() == null && nr == null) {
                    nr = nrule;
                }
            }
        }
        if (nr == null) {
            nr = new NavigationRule();
            nr.setFromViewId("*");
            runtimeConfig.addNavigationRule(nr);
        }
        NavigationCase nc = new NavigationCase();
        nc.setRedirect();
        nc.setFromOutcome(pName);
        nc.setToViewId(pNamepage);
        if (pNamepage.charAt(0) != '/') {
            nc.setToViewId("/" + pNamepage);
        }

        nr.addNavigationCase(nc);
        TorravioLogger.getLogger().debug("************" + nc.getFromAction() + "   " + nc.getFromOutcome() + " " + nc.getToViewId());
        runtimeConfig.setNavigationRulesChanged(true);

    }

    public HttpSession getSession() {
        return dm.getHttpSession();
    }

    public ServletRequest getRequest() {
        if (request != null) {
            return request;
        }
        // With no stored request, the current JSF request is used, which needs an active
        // FacesContext.
        return (HttpServletRequest) getExternalContext().getRequest();
    }

    public String getSessionString(String pKey) {
        return (String) getSession().getAttribute(pKey);
    }

    public Integer getSessionInteger(String pKey) {
        return (Integer) getSession().getAttribute(pKey);
    }

    public String getParameterString(String pKey) {
        return getParameterString(pKey, true);
    }

    @SuppressWarnings("unchecked")
    private Map getRequestParameterMap() {
        if (request != null) {
            return request.getParameterMap();
        } else {
            return getExternalContext().getRequestParameterMap();
        }
    }

    public String getParameterString(String pKey, boolean pRecheck) {
        try {
            // The JSF parameter map holds strings, but a servlet parameter map holds String
            // arrays, so the cast fails there and the catch returns the first value. A null from
            // either map triggers the param fallback when pRecheck is set.
            String val = (String) getRequestParameterMap().get(pKey);
            if (val == null && pRecheck) {
                ParamMap param = (ParamMap) dm.get("param");
                if (param != null) {
                    val = param.get(pKey);
                }
            }
            return val;
        } catch (ClassCastException e) {
            TorravioLogger.getLogger().debug("Parametro con Error " + pKey);
            return ((String[]) getRequestParameterMap().get(pKey))[0];
        }
    }

    @SuppressWarnings("unchecked")
    public Set<String> getParameterNames() {
        // Names come from the same map getParameterString reads, so keys found only in the param
        // map are not included.
        return getRequestParameterMap().keySet();
    }

    public ExternalContext getExternalContext() {
        return FacesContext.getCurrentInstance().getExternalContext();
    }

    public Transaction getTransactionMetaData() {
        // The session key comes from the _detail_ request parameter, then the _detail_ session
        // attribute, then __trnData; empty strings count as absent.
        String key = "__trnData";
        String paramKey = getParameterString("_detail_");
        if (paramKey != null && paramKey.compareTo("") != 0) {
            key = paramKey;
        } else {
            paramKey = getSessionString("_detail_");

            if (paramKey != null && paramKey.compareTo("") != 0) {
                key = paramKey;
            }
        }
        return (Transaction) getSession().getAttribute(key);
    }

    public DataManage getDm() {
        return dm;
    }

    public void setDm(DataManage dm) {
        this.dm = dm;
    }

    /**
     * @return the sendingParams
     */
    public Map<String, String> getSendingParams() {
        return sendingParams;
    }

}
