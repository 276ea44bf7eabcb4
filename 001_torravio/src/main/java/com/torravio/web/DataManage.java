/*
 * Holds one web user's session data in a map and runs an action when certain keys are read:
 * querying, paging, saving, and logging in or out through a business delegate. Each action gets
 * the current Detail through getDetailKey and getDetail. It fills the header from values that
 * login stored in the map, sends the detail through process, and stores the reply back under the
 * same detail key. process is shared by the query, save, logout and finantial paths: it prepares
 * the detail when needed, assigns a message id, calls the delegate and throws through
 * validateResponse on any response code other than "0". login and password call the delegate
 * directly and report through the "loginMessage" entry instead of throwing.
 */
package com.torravio.web;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Clonador;
import com.torravio.common.Uid;
import com.torravio.common.crypto.Decrypt;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.helper.FormatDates;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.GeneralResponse;
import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Manejador de Datos para aplicacion JSF<br>
 * <ul>
 * <li>Como un Map para manejar las entradas de sesion y de sistema
 * </ul>
 */
public class DataManage extends HashMap<Object, Object>
{
    
    private static final long     serialVersionUID = 1L;
    
    /**
     * Default session attribute name under which getPrepareData looks for the Transaction when the
     * detail key is DETAIL_KEY; a custom detail key is used as the attribute name instead.
     */
    public static final String    TRN_DATA         = "__trnData";
    
    public static final String    KEY              = "dm";
    
    /**
     * Map key of the current Detail when neither the caller, the "_detail_" request parameter nor
     * the "_detail_" session attribute names another one.
     */
    public static final String    DETAIL_KEY        = "det";
    
    /**
     * Control field whose value "true" tells process that the header, tables and control fields
     * are already in place, so prepareDetail is skipped; getDetail sets it on every detail it
     * finds in the map.
     */
    public static final String    PREPARED_CTL     = "__prep__";
    
    /**
     * Control field holding the aliases of the tables that next and prev move; each alias is
     * tested by substring search in this value, and a null or empty value lets every eligible
     * table move.
     */
    public static final String    PAGING_TABLE_CTL     = "_paging_";
    
    /**
     * Request parameter that, when "1", makes save add a row of the captured screen data to the
     * "mf" table.
     */
    public static final String    PARAM_CAPTURE     = "__capture";
    
    /**
     * Request parameter giving the name stored with that captured row.
     */
    public static final String    PARAM_CAPTURE_NAME     = "__capture_name";

    /**
     * Lista de mensajes de error recibidos en respuestas al ejecutar operaciones.
     */
    public List<String>           messages         = new ArrayList<String>();
    
    /**
     * Request handed to every FacesUtil built here; the no-argument constructor leaves it null, so
     * it has to be set through setRequest before any action runs.
     */
    public ServletRequest         request;
    
    /**
     * Only read and written through its getter and setter; the actions reach the session through
     * FacesUtil instead.
     */
    private HttpSession           httpSession;
    
    public DataManage()
    {
        super();
    }
    
    /**
     * Apunta el apuntador del request del JSFServlet para ser usado
     * en la interface con
     * @param pRequest
     */
    public DataManage( ServletRequest pRequest )
    {
        this.request = pRequest;
    }
  
    /**
     * Sends the current detail as a maintenance (MAN) message and returns the page chosen by go.
     * When the web layer doesn't encrypt, the "PIN" field is encrypted first. Any failure becomes
     * an error message and yields "".
     */
    public String finantial()
    {
        FacesUtil util = new FacesUtil(this,this.request);
        try
        {
            Detail det = getDetail();
            det.setType( MessageTypes.MAN.name() );
            Decrypt de = new Decrypt();
            if ( !de.isWebencrypt() ) 
            {
                String pin = (String) det.findFieldByNameCreate( "PIN" ).getValue();
                det.findFieldByNameCreate( "PIN" ).setValue( de.encrypt( pin ) );
            }
            // process throws on a response code other than "0", so go only runs after a successful
            // reply.
            this.process( det, this.request );
            return this.go();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            util.addErrorMessage( e );
        }
        return "";
    }
    

    /**
     * Moves the collected messages into the "errorMessage" entry. One message is stored as it is;
     * otherwise each message is followed by " \n", so ["A","B"] gives "A \nB \n" and no messages
     * give "". The list is cleared afterwards, so the next call starts empty.
     */
    public void formatMessages() throws Exception
    {
        if(this.getMessages().size()==1)
        {
            this.put( "errorMessage", this.getMessages().get( 0 ) );
        }
        else
        {
            String format = "";
            for(String s:this.getMessages() )
            {
                format += ( s  + " \n");
            } 
            this.put( "errorMessage", format );
        }
        this.getMessages().clear();
    }
    
    

    
    
    /**
     * Resuelve las claves especiales ejecutando la operacion correspondiente;
     * las demas claves se leen del mapa.
     */
    @Override
    public Object get( Object key )
    {
        FacesUtil util = new FacesUtil();
        util.setDm( this );
        util.setRequest( this.request );
        // Session id stored by login. "logout" and "menu" do nothing without it, while "submenu"
        // blanks its session attribute before checking.
        Object sessionId = super.get( "sessionId" );
        // Each special key below runs an action and returns its result, usually a page name or "".
        // When "requestData" or "formatMessages" throws, the read falls through to the plain map
        // lookup at the end. Keys are cast to String here.
        if ( ( (String) key ).compareTo( "requestDataOnly" ) == 0 )
        {
            return this.getRequestDataOnly();
        }
        if ( ( (String) key ).compareTo( "requestDataForce" ) == 0 )
        {
            return this.getRequestDataForce();
        }
        if ( ( (String) key ).compareTo( "requestData" ) == 0 )
        {
            try
            {
                return this.getRequestData();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
        if ( ( (String) key ).compareTo( "removeLoginMessage" ) == 0 )
        {
            this.getRemoveLoginMessage();
            return "";
        }
        if ( ( (String) key ).compareTo( "prepareData" ) == 0 )
        {
            try
            {
                return this.getPrepareData();
            }
            catch ( Exception e )
            {
                return e.getMessage();
            }
        }
        if ( ( (String) key ).compareTo( "logout" ) == 0 )
        {
            if ( sessionId == null )
            {
                return "";
            }
            try
            {
                // Both the map and the HTTP session must carry a session id, so a second logout
                // ends quietly with "".
                if ( util.getSession().getAttribute( "sessionId" ) == null )
                {
                    return "";
                }
                return this.logout();
            }
            catch ( Exception e )
            {
                return "";
            }
            
        }
        if ( ( (String) key ).compareTo( "menu" ) == 0 )
        {
            if ( sessionId == null )
            {
                return "";
            }
            // Bajamos el menu
            MenuLoader ml = new MenuLoader( this, util.getRequest(), util.getSession() );
            try
            {
                Detail det = ml.query();
                util.getSession().setAttribute( "_menu", det );
            }
            catch ( Exception e )
            {
                util.addErrorMessage( e );
            }
            return "";
        }
        if ( ( (String) key ).compareTo( "submenu" ) == 0 )
        {
            // Blanked before the session check, so without a session the attribute stays empty.
            util.getSession().setAttribute( "_submenu", "" );
            if ( sessionId == null )
            {
                return "";
            }
            // Bajamos el menu
            MenuLoader ml = new MenuLoader( this, this.request, util.getSession() );
            try
            {
                util.getSession().setAttribute( "_submenu", ml.getSubMenu() );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                util.addErrorMessage( e );
            }
            return "";
        }
        if ( ( (String) key ).compareTo( "go" ) == 0 )
        {
            return this.go();
        }
        if ( ( (String) key ).compareTo( "next" ) == 0 )
        {
            return this.next();
        }
        if ( ( (String) key ).compareTo( "prev" ) == 0 )
        {
            return this.prev();
        }
        if ( ( (String) key ).compareTo( "query" ) == 0 )
        {
            return this.query();
        }
        if ( ( (String) key ).compareTo( "save" ) == 0 )
        {
            return this.save();
        }
        if ( ( (String) key ).compareTo( "finantial" ) == 0 )
        {
            return this.finantial();
        }
        if ( ( (String) key ).compareTo( "formatMessages" ) == 0 )
        {
            try
            {
                this.formatMessages();
                return "";
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }

        // Any other key, including detail keys and login data, is a plain map read.
        return super.get( key );
    }
  
    
    /**
     * Obtiene el detalle actual
     * @return
     * @throws Exception
     */
    private Detail getDetail() throws Exception
    {
     return getDetail(null);
    }
    
    /**
     * Returns the detail stored under the resolved key. When none is stored, a new one is prepared
     * from the transaction metadata and stored. If there is no metadata, an empty Detail is
     * returned without being stored. A detail already in the map gets PREPARED_CTL set to "true",
     * so process won't rebuild its header and tables.
     */
    private Detail getDetail(String pKey) throws Exception
    {

        FacesUtil util = new FacesUtil();
        util.setDm( this );
        util.setRequest( this.request );
        String key = getDetailKey(pKey);
        Detail det = (Detail) this.get( key );
        if ( det == null )
        {
            det = new Detail();
            Transaction trn = util.getTransactionMetaData();
            if ( trn != null )
            {
                this.prepareDetail( det, trn );
                this.put( key, det );
            }
        }
        else
        {
            det.findFieldByNameCreate( PREPARED_CTL ).setValue( "true" );
        }
        return det;
    }
    
    /**
     * Resolves the map key of the current detail in this order: pKey if given, then a non-empty
     * "_detail_" request parameter, then a non-empty "_detail_" session attribute, otherwise
     * DETAIL_KEY. For example, with no pKey, no parameter and the session holding "det_2", the
     * result is "det_2". Any exception while reading them yields DETAIL_KEY.
     */
    public String getDetailKey(String pKey)
    {
        try
        {
            FacesUtil util = new FacesUtil();
            util.setDm( this );
            util.setRequest( this.request );
            // Obtenemos la llave de Detalle
            String key = pKey;
            if(key==null)
            {
                key=DETAIL_KEY;
                String paramKey = util.getParameterString( "_detail_" );
                if ( ( paramKey == null ) || ( paramKey.compareTo( "" ) == 0 ) )
                {
                    paramKey = (String) util.getSession().getAttribute( "_detail_" );
                    if ( ( paramKey == null ) || ( paramKey.compareTo( "" ) == 0 ) )
                    {
                    }
                    else
                    {
                        key = paramKey;
                    }
                }
                else
                {
                    key = paramKey;
                }
            }
            return key;
        }
        catch(Exception e)
        {
            return DETAIL_KEY;
        }
    }
    

    public HttpSession getHttpSession()
    {
        return this.httpSession;
    }
    

    public List<String> getMessages()
    {
        return this.messages;
    }
    
    /**
     * A "_init_" parameter of any value, even empty, discards old details before getDetail finds
     * or builds the current one.
     */
    public String getPrepareData() throws Exception
    {
        FacesUtil util=new FacesUtil(); 
        util.setDm(this); 
        util.setRequest(this.request); 
        String init = util.getParameterString( "_init_" );
        if ( init != null)
        {
            this.removeOldData();
        }
        Detail det1 = getDetail();
        if ( det1 != null)
        {
           return "";
        }
        
        // When the resolved detail key differs from DETAIL_KEY, that same key doubles as the
        // session attribute name of the Transaction to prepare from.
        String key = DETAIL_KEY; 
        String trnKey = TRN_DATA; 
        String paramKey = getDetailKey( null );
        if ( key.compareTo( paramKey ) != 0 )
        {
            key = paramKey;
            trnKey = paramKey; 
        }
        
        Transaction trn = (Transaction) util.getSession().getAttribute( trnKey );
        Detail det = new Detail();
        this.prepareDetail( det, trn );
        this.put( key, det );
        return "";
    }

    
    /**
     * Clears the login message; reached through the "removeLoginMessage" key.
     */
    public void getRemoveLoginMessage()
    {
        super.put( "loginMessage", "" );
    }
    
    /**
     * Obtiene los datos que corresponden al Detalle<br>
     * viene por paramtros que estan en sesion <br>
     * Por parametros se obtiene:<br>
     * _detail_
     * 
     * @return String
     */
    public String getRequestData()
    {

        // Runs on page load. A return from an export ("_exp" present) and any "_init_" other than
        // "1" leave the data as it is. A value of "1" discards old details and queries again.
        FacesUtil util=new FacesUtil(this,this.request); 
        String init = util.getParameterString( "_init_" );
        String exp = util.getParameterString( "_exp" );
        
        // Volvio de una exportacion
        if(exp!=null)
        {
            return "";
        }
        
        if ( init != null)
        {
            if ( init.compareTo( "1" ) == 0)
            {
                this.removeOldData(); 
                try{
                    // Checks the LAST_OPERATION control field, which process sets to "MAN" after a
                    // maintenance; if it is set, the field is reset to "" and no query runs. A
                    // null value throws inside the try and falls through to the query.
                    String lastOperation=(String) this.getDetail().findFieldByNameCreate( "LAST_OPERATION" ).getValue();
                    if(lastOperation.compareTo( MessageTypes.MAN.name()) ==0)
                    {
                       Detail det=this.getDetail();
                       det.findFieldByNameCreate( "LAST_OPERATION" ).setValue( "" );
                       return "";
                    } 
                }catch(Exception e){}
                
                return this.query();
            }else
            {  
                return "";
            }
        } 
        return "";
        
    }

    
    /**
     * Always discards old details and queries again, whatever the request parameters.
     */
    public String getRequestDataForce()
    { 
        this.removeOldData();  
        return this.query(); 
    }
    
    
    /**
     * Queries only when the current detail isn't marked prepared. Because getDetail marks any
     * detail it finds in the map, this mostly means a detail built during this call. Errors lead
     * to "error.jsp".
     */
    public String getRequestDataOnly() 
    { 
        
        try
        {

            Detail det = getDetail();

            String prepared_ctl = (String) det.findFieldByNameCreate( PREPARED_CTL ).getValue();
            if ( prepared_ctl != null && prepared_ctl.compareTo( "true" ) == 0 )
            {
                return "";
            }
            return this.query();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            return "error.jsp";
        } 
        
    }
    

    /**
     * Captures the request values into a detail, then navigates. The detail key for the capture
     * comes from "_det_capture", or from the usual resolution when that parameter is absent. A
     * non-empty "_detail_" is saved in the session first, so later requests resolve the same
     * detail.
     */
    public String go()
    {
        FacesUtil util = new FacesUtil( this, this.request );
        try
        {
            String page = util.getParameterString( "_page" );
            TorravioLogger.getLogger().debug( "Página " + page );
            String det = util.getParameterString( "_det_capture" );
            String detail = util.getParameterString( "_detail_" );
            //Coloco el detalle en sesión, sino lo toca no lo coloca...
            if(detail!=null && detail.compareTo( "" )!=0)
            {
                util.getSession().setAttribute( "_detail_",detail );    
            }
        
            Detail oDetail = this.getDetail( det );
           
            
            util.capture( oDetail );
            if ( page == null )
            {
                return "";
            }
            
            // The page name loses every dot and slash, so "/main/home.jsp" becomes "mainhomejsp".
            // Without a "_page" parameter the values are still captured and "" is returned.
            String name = page.replaceAll( "\\.", "" ).replaceAll( "\\/", "" );
            TorravioLogger.getLogger().debug( ">>" + name );
            
            // The user message of the detail's last response, if any, is shown with the new page.
            if ( oDetail != null && oDetail.getResponse() != null  )
            {
                util.addMessage( oDetail.getResponse().getUserMessage() );
            }
            
            return name;
        }
        catch ( Throwable e )
        {
            
            util.addErrorMessage( e );
        }
        return "";
    }
    
    

    /**
     * Signs the user in with a SIG message for subsystem "01", transaction "0000", built from the
     * "user" and "password" entries. A "0" response stores the header values that
     * prepareHeaderData later reads and goes to "access.jsp". Code "000001" stores a partial set
     * and goes to "changePassword.jsp". Any other code or an exception returns "login.jsp", with
     * the reason in "loginMessage" or as an error message.
     */
    public String login()
    {
        FacesUtil util = new FacesUtil( this, this.request );
        try
        {
            Detail det = getDetail();
            det.findFieldByNameCreate( PREPARED_CTL ).setValue( "true" );
            // Recuperamos los datos
            det.setSubsystem( "01" ); // Login
            det.setTransaction( "0000" );
            det.setVersion( "01" );
            det.setCompany( 2 );
            det.setUser( (String) this.get( "user" ) );
            det.setAccountingdate( new Date( System.currentTimeMillis() ) );
            Decrypt de = new Decrypt();
            if ( !de.isWebencrypt() ) 
            {
                det.setPassword( de.encrypt( (String) this.get( "password" ) ) );
            }
            det.setIpaddress( util.getRequest().getRemoteAddr() );
            det.setType( MessageTypes.SIG.name() );
            // The message id is padded to 30 characters with the start of the user name followed
            // by zeros. For example, a 20-character id for user "abc" gets the prefix
            // "abc0000000"; ids of 30 or more characters are used unchanged.
            String message = Uid.getString();
            int tamanio = message.length();
            if(tamanio<30)
            {
                message = ( det.getUser() + "0".repeat( 30 ) ).substring( 0, 30 - tamanio ) + message;
            } 
            det.setMessageid( message );
            det.setChannel( "PC" );
            // The old session id is dropped and "LOGIN" is sent instead. The whole map is then
            // cleared before the call, so the user and password must already be in the detail by
            // this point.
            this.remove( "sessionId" );
            det.setSessionid( "LOGIN" );
            BussinessDelegate bd = new BussinessDelegate();
            this.clear();
            det = bd.process( det );
            //valida la respuesta
            GeneralResponse resp = det.getResponse();
            if ( resp.getCode().compareTo( "0" ) != 0 )
            {
                if ( resp.getCode().compareTo( "000001" ) == 0 )
                {
                    super.put( "loginMessage", "" );
                    super.put( "user", det.getUser() );
                    super.put( "password", det.getPassword() );
                    super.put( "sessionId", det.getSessionid() );
                    super.put( "language", det.getLanguage() );
                    //i18n pongo manual el locale
                    util.getSession().setAttribute( "i18n", det.getLanguage().toLowerCase() );
                    Locale locale = new Locale(det.getLanguage().toLowerCase());
                    ResourceBundle res = ResourceBundle.getBundle( "i18n", locale);
                    ResourceFit resourceFit = new ResourceFit(res);
                    util.getSession().setAttribute( "lan", resourceFit); 
                    super.put( "terminal", det.getTerminal() );
                    return "changePassword.jsp";
                }
                else
                {
                    super.put( "loginMessage", resp.getUserMessage() );
                    return "login.jsp";
                }
            }
            else
            {
                super.put( "loginMessage", "" );
                // Actualiza los datos
                super.put( "user", det.getUser() );
                super.put( "password", det.getPassword() );
                super.put( "sessionId", det.getSessionid() );
                super.put( "language", det.getLanguage() );
                //i18n pongo manual el locale
                util.getSession().setAttribute( "i18n", det.getLanguage().toLowerCase() );
                Locale locale = new Locale(det.getLanguage().toLowerCase());
                ResourceBundle res = ResourceBundle.getBundle( "i18n", locale);
                ResourceFit resourceFit = new ResourceFit(res);
                util.getSession().setAttribute( "lan", resourceFit);
               
                super.put( "terminal", det.getTerminal() );
                super.put( "channel", "PC" );
                super.put( "profile", det.getRole() );
                super.put( "company", det.getCompany() );
                super.put( "originBranch", det.getOriginbranch() );
                super.put( "originOffice", det.getOriginoffice() );
                super.put( "securityLevel", det.getSecuritylevel() );
                super.put( "accountingDate", det.getAccountingdate() );
                super.put( "area", det.getArea() );
                //Fechas para mostrar en pantalla
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                super.put( "date", sdf.format(new java.util.Date()) );
                super.put( "time", new java.util.Date() );
               
                // Branch, office, area and role names come back as response control fields; query
                // copies them into the detail again for subsystem "03", transaction "7002".
                super.put( "branchName", det.findFieldByNameCreate( "_BranchName" ).getValue() );
                super.put( "officeName", det.findFieldByNameCreate( "_OfficeName" ).getValue() );
                super.put( "areaName", det.findFieldByNameCreate( "_AreaName" ).getValue() );
                super.put( "roleName", det.findFieldByNameCreate( "_RoleName" ).getValue() );
                util.getSession().setAttribute( "CPERSONA", det.findFieldByNameCreate("CPERSONA").getValue() );
                // Mueve a la pagina inicial
                return "access.jsp";
            }
        }
        catch ( Exception e )
        {
            util.addErrorMessage( e );
        }
        return "login.jsp";
    }
    

    /**
     * Ends the session with a maintenance message for subsystem "01", transaction "9999" carrying
     * the user's TUSUARIOSESIONES row. The map and every session attribute are cleared only on a
     * "0" response. Errors become error messages, and the result is "" in every case.
     */
    public String logout()
    {
        FacesUtil util = new FacesUtil( this, this.request );
        try
        {
            Detail logoutDet = new Detail();

            // Header values are read from the map before it is cleared. PREPARED_CTL keeps process
            // from preparing this hand-built detail from transaction metadata.
            this.prepareHeaderData( logoutDet, util.getRequest() );
            logoutDet.setSubsystem( "01" );
            logoutDet.setTransaction( "9999" );
            logoutDet.setVersion( "01" );
            logoutDet.findFieldByNameCreate( PREPARED_CTL ).setValue( "true" );

            // Creamos la Tabla
            Table tab = new Table( "TUSUARIOSESIONES", "TUSUARIOSESIONES" );
            Record rec = new Record();
            tab.addRecord( rec );
            rec.findFieldByNameCreate( "CUSUARIO" ).setValue( logoutDet.getUser() );
            rec.findFieldByNameCreate( "FHASTA" ).setValue( FormatDates.getDefaultExpiryTimestamp() );
            rec.findFieldByNameCreate( "SESION" ).setValue( logoutDet.getSessionid() );
            rec.findFieldByNameCreate( "VERSIONCONTROL" ).setValue( "-1" );
            logoutDet.addTable( tab );
            logoutDet.setType( MessageTypes.MAN.name() );
            logoutDet = this.process( logoutDet, this.request );
            if ( logoutDet.getResponse().getCode().compareTo( "0" ) == 0 )
            {
                this.clear();
                HttpSession session = util.getSession();
                // Names are copied into a list first, so attributes are removed after the
                // enumeration is finished rather than while walking it.
                Enumeration<String> e = session.getAttributeNames();
                List<String> n = new ArrayList<String>();
                while ( e.hasMoreElements() )
                {
                    n.add( e.nextElement() );
                }
                for ( int i = 0; i < n.size(); i++ )
                {
                    session.removeAttribute( n.get( i ) );
                }
            }
            return "";
        }
        catch ( Exception e )
        {
            util.addErrorMessage( e );
        }

        return "";
    }
    

     /**
      * Merges a save reply (pDetail) into the detail held before the save (det). The reply's
      * FINANCIERO table replaces the stored one when both have it, and control fields present in
      * both take the reply's values. The merged detail is stored under the current detail key,
      * replacing the reply that process just stored there. A null det leaves the map untouched.
      */
     private void manageFinanResponse(Detail pDetail, Detail det)
     {
        if(det==null) return ;
         Table fin = det.findTableByAlias( "FINANCIERO" );
         Table fin1 = pDetail.findTableByAlias( "FINANCIERO" );
         if (fin != null && fin1 != null)
         {
             det.removeTable( "FINANCIERO" );
             det.addTable( fin1 );
         }
         for ( Field f :  det.getFields() )
         {
             Field f1 = pDetail.findFieldByName( f.getName() );
             if ( f1 != null )
             {
                 f.setValue( f1.getValue() );
             }
         }
         super.put( getDetailKey( null ),  det );
     }
    
    /**
     * Appends an empty row to the table named by the "_table" parameter. The row is a clone of
     * that table's "_record0" row with each field's value, old value and real value blanked. A
     * missing parameter, table or template row becomes an error message, and the result is always
     * "".
     */
    public String newRecord()
    {
        FacesUtil util = new FacesUtil( this, this.request );
        try
        {
            String tableAlias = util.getParameterString( "_table" );
            if ( tableAlias == null )
            {
                throw new Exception( "Tabla no definida" );
            }

            Detail oDetail = this.getDetail();

            Table table = oDetail.findTableByAlias( tableAlias );
            if ( table == null )
            {
                throw new Exception( "Tabla " + tableAlias + " no encontrada" );
            }

            Record rec = table.get( "_record0" );
            if ( rec == null )
            {
                throw new Exception( "Tabla " + tableAlias
                        + " tiene estructura de Registro" );
            }
            // Clonamos desde el original
            rec = (Record) Clonador.clonar( rec );
            List<Field> fields = rec.getFields();
            for ( Field field : fields )
            {
                field.setValue( "" );
                field.setOldValue( "" ); // IMPORTANTE
                field.setRealValue( "" );
            }

            table.addRecord( rec );

        }
        catch ( Throwable e )
        {
            util.addErrorMessage( e );
        }
        return "";
    }
    
    
    /**
     * Mueve a la siguiente pagina de las tablas paginables
     */
  
    public String next()
    {  
      return this.next(this.request); 
    }
    
    /**
     * Moves every paging table forward one page and queries again. Financial tables, "__origin"
     * and "EXCHANGE" are skipped, as are tables whose alias isn't contained in PAGING_TABLE_CTL
     * when that field is set. A table whose hasMorePages is "0" stops the move with an error
     * message, while a null flag still lets it advance.
     */
    public String next(ServletRequest pReq)
    {
        FacesUtil util = new FacesUtil( this, pReq );
        try{
            Detail det = getDetail();
            String pagingTables= (String) det.findFieldByNameCreate( PAGING_TABLE_CTL ).getValue();
            // An empty control value counts as no restriction, the same as null.
            if(pagingTables!=null && pagingTables.compareTo( "" ) == 0)
            {
                pagingTables=null;
            } 
            for (Table table: det.getTables())
            {
                
                if( (pagingTables!=null && pagingTables.indexOf( table.getAlias())<0) || table.isFinancial() || table.getAlias().compareTo("__origin")==0|| table.getAlias().compareTo("EXCHANGE")==0)
                {
                    continue;//tabla sin paginacion
                } 
                String has = table.getHasMorePages(); 
                if (has != null && has.compareTo( "0" )==0)
                {
                    throw new Exception("Se encuentra en la Ultima Página ");
                }
                table.setPageNumber( table.getPageNumber().intValue() + 1 );
            }
            return this.query();
         } 
         catch ( Exception e )
         {
             util.addErrorMessage( e );
         }
        return "";
    } 
    
    
    /**
     * Changes the password through transaction "0201", sent as a maintenance message straight to
     * the delegate rather than through process. A "0" response returns "login.jsp" with a success
     * notice in "loginMessage". Any other code or an exception returns "password.jsp" with the
     * reason there.
     */
    public String password()
    {
        FacesUtil util = new FacesUtil(this,this.request);
        try
        { 
            Detail det = getDetail();
            det.findFieldByNameCreate( PREPARED_CTL ).setValue( "true" );
            // Recuperamos los datos
            det.setSubsystem( "01" ); // Login
            det.setTransaction( "0201" );
            det.setVersion( "01" );
            det.setCompany( 2 );
            det.setUser( (String) this.get( "user" ) );
            det.setAccountingdate( new Date( System.currentTimeMillis() ) );
            det.setIpaddress( util.getRequest().getRemoteAddr() );
            det.setType( MessageTypes.MAN.name() );
            det.setMessageid(Uid.getString());
            det.setChannel( "PC" );
            this.remove( "sessionId" );
            det.setSessionid( "LOGIN" );
            det.setType( MessageTypes.MAN.name() );
            // Si la web no cifra las claves, se cifran aqui
            Decrypt de = new Decrypt();
            if ( !de.isWebencrypt() ) 
            {
                // The old, new and confirmation passwords are encrypted from the values captured
                // into the detail, and USUARIO is filled from the detail's user.
                String pwdAnterior = (String) det.findFieldByNameCreate( "PWDANTERIOR" ).getValue();
                String pwdNuevo = (String) det.findFieldByNameCreate( "PWDNUEVO" ).getValue();
                String pwdConfirmar = (String) det.findFieldByNameCreate( "PWDCONFIRMAR" ).getValue();
                det.findFieldByNameCreate( "PWDANTERIOR" ).setValue( de.encrypt( pwdAnterior ) );
                det.findFieldByNameCreate( "PWDNUEVO" ).setValue( de.encrypt( pwdNuevo ) );
                det.findFieldByNameCreate( "PWDCONFIRMAR" ).setValue( de.encrypt( pwdConfirmar ) );
                det.findFieldByNameCreate( "USUARIO" ).setValue( det.getUser() );
            }
            det.findFieldByNameCreate( "_AUTOLOTE" ).setValue( "1" );//autolote
            BussinessDelegate bd = new BussinessDelegate();
            det = bd.process( det ); // OK codigo de respuesta
            //valida pwd
            GeneralResponse resp = det.getResponse();
            if ( resp.getCode().compareTo( "0" ) != 0 )
            {
                // Manda a visualizar un error
                super.put( "loginMessage", resp.getUserMessage() );
                return "password.jsp";// confirma password
            }
            else
            {
                super.put( "loginMessage", "PASSWORD CAMBIADO SATISFACTORIAMENTE" );
                return "login.jsp";//ir a pagina de login
            }
        }
        catch ( Exception e )
        { 
            e.printStackTrace();
            super.put( "loginMessage", e.getMessage() );
            return "password.jsp";// confirma password
        }
    }
    
    
    
    /**
     * Fills a detail from transaction metadata: its identity, the header data from the map, and
     * the metadata's tables and control fields. The first record of each table is also kept under
     * "_tempRec_" plus the alias, which query falls back to when a table has nothing to send. pTrn
     * must not be null, since its getters are called unconditionally.
     */
    public void prepareDetail(Detail pDetail, Transaction pTrn) throws Exception
    {
        FacesUtil util = new FacesUtil();
        util.setDm( this );
        util.setRequest( this.request );
        pDetail.setSubsystem( pTrn.getSubsystem() );
        pDetail.setTransaction( pTrn.getTransaction() );
        pDetail.setVersion( pTrn.getVersion() );
        prepareHeaderData( pDetail, util.getRequest() );
        Iterator<Table> it = pTrn.getTables().iterator();
        while (it.hasNext())
        {
            Table table = it.next();
            pDetail.addTable( table );
            Iterator<Record> it1 = table.getRecords().iterator();
            if (it1.hasNext())
            {
                this.put( "_tempRec_" + table.getAlias(), it1.next() );
            }
        }
        Iterator<Field> itctl = pTrn.getControlFields().iterator();
        while (itctl.hasNext())
        {
            pDetail.addField( itctl.next() );
        }
    }

    
    /**
     * Copies the session values that login stored into the detail header. The numeric entries are
     * cast to Integer, so they must hold Integers or be absent. The password is encrypted here
     * only when the web layer doesn't encrypt, and an unreadable remote address is logged instead
     * of failing the call.
     */
    public void prepareHeaderData(Detail pDetail,ServletRequest pRequest) throws Exception
    {
        pDetail.setUser( (String) this.get( "user" ) );
        Decrypt de = new Decrypt();
        if ( !de.isWebencrypt() ) 
        {
            pDetail.setPassword( de.encrypt( (String) this.get( "password" ) ) );
        }
      
        try
        {
            pDetail.setIpaddress( pRequest.getRemoteAddr() );
        }catch(Exception e)
        { 
            TorravioLogger.getLogger().warn("Al obtener el IP: "+e.getMessage());
        } 
        pDetail.setSessionid( (String) this.get( "sessionId" ) );
        pDetail.setLanguage( (String) this.get( "language" ) );

        pDetail.setTerminal( (String) this.get( "terminal" ) );
        pDetail.setChannel( (String) this.get( "channel" ) );
        pDetail.setRole( (Integer) this.get( "profile" ) );
        pDetail.setCompany( (Integer) this.get( "company" ) );
        pDetail.setOriginbranch( (Integer) this.get( "originBranch" ) );
        pDetail.setOriginoffice( (Integer) this.get( "originOffice" ) );
        pDetail.setSecuritylevel( (Integer) this.get( "securityLevel" ) );

        // Without a stored accounting date, the current date is used.
        if ( this.get( "accountingDate" ) == null )
        {
            pDetail.setAccountingdate( new Date( System.currentTimeMillis() ) );
        }
        else
        {
            pDetail.setAccountingdate( (Date) this.get( "accountingDate" ) );
        }

        pDetail.setArea( (String) this.get( "area" ) );
    }
    

    /**
     * Mueve a la anterior pagina de las tablas paginables
     */
   
    public String prev()
    {
        return this.prev(this.request);
    }
    /**
     * Moves every paging table back one page and queries again, filtering tables the same way as
     * next. Any table on page 1 or lower stops the move with an error message.
     */
    public String prev(ServletRequest pReq)
    {
        FacesUtil util = new FacesUtil( this, pReq );
        try{
            Detail det = getDetail();
            String pagingTables= (String) det.findFieldByNameCreate( PAGING_TABLE_CTL ).getValue();
            if(pagingTables!=null && pagingTables.compareTo( "" ) == 0)
            {
                pagingTables=null;
            } 
            for (Table table: det.getTables())
            {
                if( table.isFinancial() || table.getAlias().compareTo("__origin")==0|| table.getAlias().compareTo("EXCHANGE")==0||(pagingTables!=null && pagingTables.indexOf( table.getAlias())<0))
                {
                    continue;//tabla sin paginacion
                } 
                int page = table.getPageNumber(); 
                if (page > 1 )
                {
                    table.setPageNumber( table.getPageNumber().intValue() - 1 );
                }else
                {
                    throw new Exception("Se encuentra en la primera Página");
                }
            }
            return  this.query();
         } 
         catch ( Exception e )
         {
             util.addErrorMessage( e );
         }
        
        return "";
    }
    
    /**
     * Send path shared by query, save, logout and finantial. It prepares the detail when
     * PREPARED_CTL isn't "true", sets the message id and calls the delegate. It then records the
     * operation type and stores the reply under the detail key resolved before the call. A code
     * other than "0" throws from validateResponse first, so the stored detail is replaced only
     * after success.
     */
    private Detail process(Detail pDetail,ServletRequest pRequest)  throws Exception 
    {
        FacesUtil util = new FacesUtil();       
        util.setRequest( pRequest );
        util.setDm(this);
        // trn may be null; it is only used when the detail still needs preparing.
        Transaction trn = util.getTransactionMetaData();
        String val = (String)pDetail.findFieldByNameCreate( PREPARED_CTL ).getValue();
        if (  val == null || val.compareTo( "true" )!=0)
        {
           prepareDetail(pDetail, trn); 
        } 
        //llave en sesion reenvio o nueva
        String realMSG = util.getSessionString( "_REAL_MSG" );
        if(realMSG!=null)
        {
            pDetail.setMessageid( realMSG );
            util.getSession().removeAttribute( "_REAL_MSG" );
        }else
        {
            pDetail.setMessageid(Uid.getString());
        } 
        BussinessDelegate bd = new BussinessDelegate();
        // Guarda..
        String key = getDetailKey(null);
       boolean __origin=false; 
        // For queries, the "__origin" table is marked read-only during the delegate call, and the
        // reply's "__origin" table is made writable again afterwards. query passes read-only
        // tables through unchanged.
        if(pDetail.getType().compareTo( MessageTypes.CON.name())==0)
        {   
            Table ori =  pDetail.findTableByAlias( "__origin" );
            if(ori!=null)
            {
                ori.setReadonly( true );
                __origin=true;
            }
        }
        pDetail=bd.process(pDetail);
        if(__origin)
        {
            Table ori =  pDetail.findTableByAlias( "__origin" );
            if(ori!=null)
            {
                ori.setReadonly( false );
            }
        } 
        // "lastOperation" holds the type of the latest message. Maintenance replies also get
        // LAST_OPERATION "MAN", which getRequestData checks.
        this.put( "lastOperation", pDetail.getType()  );
        
        if(pDetail.getType().compareTo( MessageTypes.MAN.name())==0)
        {
            pDetail.findFieldByNameCreate( "LAST_OPERATION" ).setValue( "MAN" );
        }
        this.validateResponse(pDetail.getResponse(),pRequest);
        //Refresca los valores//
        this.put( key, pDetail );
        return pDetail;
    }
    

    
    /**
     * Consulta los datos para Mantenimientos con parametros del HTTP REQUEST <br>
     * pueden algunos datos a cambiar , opciones de detalle , parametros de consulta
     * etc vienen de la pagina. <br>
     * 
     */
   
    public String query()
    {
       return this.query(this.request); 
    }
    
    
    /**
     * Builds a consultation (CON) message from the current detail and sends it through process,
     * which stores the reply as the new current detail. Read-only tables go as they are. Other
     * tables are rebuilt with their structure, requested-record count, page number and criteria,
     * plus one record naming the fields to return with null real values. Errors become error
     * messages, and the result is always "".
     */
    public String query(ServletRequest pRequest)
    {
        long ini=System.currentTimeMillis();
        FacesUtil util = new FacesUtil( this, pRequest );
        try
        {
            Detail det = this.getDetail();
            //En la 03/7002 se copian como campos de control los parametros enviados por la pagina
            if ( det.getSubsystem().compareTo( "03" )== 0 && det.getTransaction().compareTo( "7002" )==0)
            {
                // For subsystem "03", transaction "7002", every sending parameter from the page
                // and the branch, office, area and role names from login are copied into the
                // detail as control fields.
                Map<String, String> m = util.getSendingParams();
                for(String key: m.keySet())
                {
                    det.findFieldByNameCreate( key ).setValue( m.get( key ) );
                }
                det.findFieldByNameCreate( "_BranchName" ).setValue( super.get( "branchName" ) );
                det.findFieldByNameCreate( "_OfficeName" ).setValue( super.get( "officeName" ) );
                det.findFieldByNameCreate( "_AreaName" ).setValue( super.get( "areaName" ) );
                det.findFieldByNameCreate( "_RoleName" ).setValue( super.get( "roleName" ) );
                
            }
            Detail qryDet = new Detail();
            this.prepareHeaderData( qryDet, util.getRequest() );
            qryDet.setSubsystem( det.getSubsystem() );
            qryDet.setTransaction( det.getTransaction() );
            qryDet.setVersion( det.getVersion() );
            //Control fields
            for(Field ctl:det.getFields())
            {
                qryDet.addField( ctl );
            }
            //Buscamos las tuplas
            for (Table table: det.getTables())
            {
                if(table.isReadonly())
                {
                    qryDet.addTable( table );
                    continue;
                }
                Table tab = new Table(table.getName(),table.getAlias());
                tab.setStructure( table.getStructure() );
                qryDet.addTable( tab );
                tab.setRequestedRecords( table.getRequestedRecords() );
                tab.setPageNumber( table.getPageNumber() );
                //Criterios
                for(Criterion cri: table.getCriteria())
                {
                    tab.addCriterion( cri );
                }
                // With a structure, the request record is built from the structure's field names;
                // otherwise the table's first record is sent after its real values are set to
                // null.
                if ( tab.getStructure() != null )
                {
                   Record rec = new Record();
                   tab.clearRecords();
                   List<Field> fields = tab.getStructure().getFields();
                   for (Field field : fields)
                   {
                       rec.findFieldByNameCreate( field.getName() ).setRealValue( null );
                   }
                   tab.addRecord( rec );
                }else
                {
                    Iterator<Record> rec = table.getRecords().iterator();
                    if (rec.hasNext())
                    {
                        Record record = rec.next();
                        List<Field> fields = record.getFields();
                        for (Field field : fields)
                        {
                            field.setRealValue( null );
                        }
                        tab.addRecord( record  );
                    } 
                }
                
                // A table with neither a structure nor records gets the first record saved by
                // prepareDetail, if there is one.
                if ( tab.getRecordCount() == 0 )
                {//Sin registros: se usa el registro guardado al preparar el detalle
                    Record rec = (Record) this.get( "_tempRec_" + table.getAlias() );
                    if ( rec != null )
                    {
                        tab.addRecord( rec );
                    }
                }
            }
            qryDet.setType( MessageTypes.CON.name() );
            this.process( qryDet, pRequest );
            // The elapsed milliseconds are formatted as a Date through the time-count format for
            // the timing log.
            TorravioLogger.getLogger().info( "Tiempo de Consulta de la transaccion  "+ qryDet.getSubsystem() + "/" +  qryDet.getTransaction() + "/"
                    + qryDet.getVersion() +" "+ FormatDates.getInstance().getTimeCountFormat().format( new Date(System.currentTimeMillis()-ini )) );
            return "";
        }
        catch ( Exception e )
        {
            util.addErrorMessage( e );
        }
        return "";
    }
    
    /**
     * Drops every Detail, Record and Table entry whose key doesn't start with "det_", so details
     * kept under such keys survive a new screen. Keys are copied first, so the map isn't changed
     * while its key set is being iterated.
     */
    private void removeOldData()
    {
        FacesUtil util=new FacesUtil();
        util.setDm( this );
        util.setRequest( this.request );
        Set<Object> k = this.keySet();
        List<Object> keys = new ArrayList<Object>();
        for(Object key : k)
        {
            keys.add( key );
        } 
        for(Object key :keys) 
        {
            Object obj =  this.get( key ) ;
            if((obj instanceof Detail) || (obj instanceof Record) || (obj instanceof Table))
            {
                String sKey = "" + key;
                if( sKey.indexOf("det_")!=0)
                {
                    this.remove( key );  
                }
            } 
        }
        // A "_detail_set_" of "1" means "_detail_" was just set for another detail, so the flag is
        // consumed and "_detail_" is kept. Otherwise "_detail_" is blanked, and getDetailKey falls
        // back to DETAIL_KEY.
        String detailSet = (String) util.getSession().getAttribute( "_detail_set_" ); 
        if(detailSet!=null && detailSet.compareTo( "1" ) ==0)
        {
            //Ya lo seteo en atributos es para otro DET diferente
            util.getSession().setAttribute( "_detail_set_", "" );
        }else
        {
            util.getSession().setAttribute( "_detail_",""); //Nulo que de DETAIL_KEY
        }
        // A new ParamMap bound to this map is stored under "param" on every reset.
        this.put( "param",new ParamMap(this)); 
    }
    
    /**
     * Guarda los cambios <br>
     */
   
    public String save()
    {
        return this.save(this.request); 
    }
    
    /**
     * Sends a clone of the current detail as a maintenance message, keeping only changed records
     * and dropping tables left empty; financial, read-only and "EXCHANGE" tables are not pruned.
     * After success the reply is merged into the stored detail. A non-financial save is then
     * followed by a new query unless the reply's "_NOCONSULTA" control field is "1". A code other
     * than "0" or any other failure becomes an error message and returns "".
     */
    public String save(ServletRequest pReq)
    {
        FacesUtil util = new FacesUtil( this, pReq );
        try
        {
            Detail detail = getDetail();
            // Records are pruned on the clone, so the stored detail keeps all its rows until
            // manageFinanResponse merges the reply into it.
            Detail det = (Detail) Clonador.clonar( detail );
            det.setType( MessageTypes.MAN.name() );
            String capture =  util.getParameterString( PARAM_CAPTURE );
            // With capture on, the captured screen data goes into a single new row of the "mf"
            // table, which is created if absent and emptied otherwise. The row also holds the
            // user, the chosen name, the transaction identity, and validity from now to the
            // default expiry date.
            if(capture!=null && capture.compareTo( "1" )==0 )
            {
                String data= util.captureData();
                String captureName =  util.getParameterString( PARAM_CAPTURE_NAME );
                Table tbl = det.findTableByAlias( "mf" );
                if(tbl==null)
                {
                    tbl = new Table("TMOVIMIENTOSFRECUENTES","mf");
                }
                else
                {
                    tbl.clearRecords();
                }
                Record rec = new Record();
                tbl.addRecord( rec );
                rec.findFieldByNameCreate( "CUSUARIO" ).setRealValue( det.getUser() );
                rec.findFieldByNameCreate( "NOMBRETRANSACCION" ).setRealValue( captureName );
                rec.findFieldByNameCreate( "CSUBSISTEMA" ).setRealValue(  det.getSubsystem());
                rec.findFieldByNameCreate( "CTRANSACCION" ).setRealValue( det.getTransaction());
                rec.findFieldByNameCreate( "VERSIONTRANSACCION" ).setRealValue( det.getVersion());
                rec.findFieldByNameCreate( "FHASTA" ).setRealValue( ApplicationDates.getDefaultExpiryDate() );
                rec.findFieldByNameCreate( "FDESDE" ).setRealValue( new Timestamp( System.currentTimeMillis()) );
                rec.findFieldByNameCreate( "DATOS" ).setRealValue( data );
                det.addTable( tbl );
            }
            // Empty tables are collected and removed after the loop, so the table collection isn't
            // changed while it is being iterated.
            List<String> e=new ArrayList<String>();
            for (Table tbl: det.getTables())
            {
               if(tbl.isFinancial() || tbl.isReadonly()|| tbl.getAlias().compareTo("EXCHANGE")==0){continue;}
               tbl.clearUnchangedRecords();
               if(tbl.getRecordCount()==0)
               {
                   e.add(tbl.getAlias());
               }
            }
            for(String alias: e)
            {
                det.removeTable(alias);
            }
            Detail det1 = this.process( det, pReq ); 
            // The response code is also kept in the session as "_responseCode".
            util.getSession().setAttribute( "_responseCode",det1.getResponse().getCode() ); 
            this.manageFinanResponse(det1, detail);
            // Mantenimiento con consulta.. Solo Financieros.. En los no financieros
            // con cadena de control
            String finan = det1.hasFinancialRequest() ? "1" : "0";
            String noconsulta = (String) det1.findFieldByNameCreate( "_NOCONSULTA" ).getValue();
            if ( noconsulta == null ) noconsulta = "0"; 
            // Si la respuesta es correcta, no es financiero y no se pidio omitir la consulta,
            // se consulta nuevamente
            if ( det1.getResponse().getCode().compareTo( "0" ) == 0
                    && finan.compareTo("1") != 0 
                    && noconsulta.compareTo("1")!=0 )
            {
               TorravioLogger.getLogger().debug( "Mantenimiento previo a una consulta" );
               return this.query(); 
            }
            return "";
        }
        catch ( Exception e )
        { 
            e.printStackTrace();
            util.addErrorMessage( e );
        }
        return "";
    }
    public void setHttpSession( HttpSession httpSession )
    {
        this.httpSession = httpSession;
    }

    public void setRequest( ServletRequest pRequest )
    { 
        this.request = pRequest;
    }

    /**
     * Diagnostic action that stores the current detail as error XML in the "detXML" session
     * attribute and reports "Bind OK".
     */
    public String test()
    {
        FacesUtil util = new FacesUtil( this, this.request );
        try
        {
            Detail det = this.getDetail();
            util.getSession().setAttribute( "detXML", det.toErrorXml());
            util.addMessage( "Bind OK" );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            util.addErrorMessage( e );
        }
        return "";
    }
    
    
    
    /**
     * Accepts only code "0". Any other code is stored in the session as "_responseCode" and thrown
     * as a TorravioException carrying the user message, which the calling action catches and turns
     * into an error message. On success the user message goes to the "errorMSG" attribute and to
     * the page messages.
     */
    protected void validateResponse(GeneralResponse pResponse,ServletRequest pRequest) throws TorravioException
    {        
        FacesUtil util = new FacesUtil();
        util.setRequest( pRequest);
        util.setDm( this );  
        
        if ( pResponse.getCode().compareTo( "0" ) != 0 )
        { 
            util.getSession().setAttribute( "_responseCode",pResponse.getCode() );  
            throw new TorravioException(pResponse.getCode(), pResponse.getUserMessage(), new Object[0]);
        }else
        {
            util.getSession().setAttribute( "errorMSG", pResponse.getUserMessage());
            //Cargamos a mapa..
            util.addMessage (pResponse.getUserMessage());
        }
    }
}
