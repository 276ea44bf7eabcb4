/*
 * Builds a registration request for a new user from five HTTP parameters and sends it through
 * EnlaceUCI as transaction 01/0405. The parameters become one record of the TREGISTRO table in the
 * UCI detail. The reply is never returned: once the OK-code check passes, it is thrown as a
 * MensajeWeb, so callers receive the outcome as a message exception.
 */
package com.torravio.web.uci.procesos.hb;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.web.MessageTypes;
import com.torravio.web.ManejoExcepcion;
import com.torravio.web.annotations.Handler;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.db.TransporteDB;
import com.torravio.web.exceptions.MensajeWeb;
import com.torravio.web.uci.EnlaceUCI;
import com.torravio.web.uci.db.TransporteDBUCI;
import com.torravio.web.uci.procesos.CambioClave;

/**
 * Solicitud de registro de un nuevo usuario.
 *
 */
@Handler("solicitud")
public class Solicitud extends CambioClave
{
    @Override
    public RespuestaWeb procesar(PedidoWeb pedido)
    {
        // Parameters are copied into the record exactly as getValorRequestHttp returns them, with
        // no blank or format check in this method.
        String tipo = pedido
                .getValorRequestHttp("tipo");
        String cedula = pedido
                .getValorRequestHttp("identificacion");
        String nombre = pedido
                .getValorRequestHttp("nombre");
        String apellido = pedido
                .getValorRequestHttp("apellido");
        String email = pedido
                .getValorRequestHttp("email");
        pedido.getTransporteDB()
                .setMessageType(MessageTypes.SIG);
        pedido.getTransporteDB()
                .setSubsystem("01");
        pedido.getTransporteDB()
                .setTransaction("0405");
        pedido.getTransporteDB()
                .setVersion("01");
        // The cast requires the request's transport to be a TransporteDBUCI; any other type throws
        // ClassCastException here.
        Detail detail = ((TransporteDBUCI) pedido.getTransporteDB()).getDetail();
        detail.setUser("HBREGISTRO");
        Table tregistro = detail.findTableByExample(new Table("TREGISTRO", "TREGISTRO"));
        // Only one record is appended, so each call registers a single user.
        Record record = new Record(0);
        tregistro.addRecord(record);
        record.findFieldByNameCreate("CTIPOIDENTIFICACION")
                .setValue(tipo);
        record.findFieldByNameCreate("IDENTIFICACION")
                .setValue(cedula);
        record.findFieldByNameCreate("PRIMERNOMBRE")
                .setValue(nombre);
        record.findFieldByNameCreate("APELLIDOPATERNO")
                .setValue(apellido);
        record.findFieldByNameCreate("EMAIL")
                .setValue(email);
        // User type and FNACIMIENTO are fixed values because this method does not read either one
        // from the request.
        record.findFieldByNameCreate("CTIPOUSUARIO")
                .setValue("HBA");
        record.findFieldByNameCreate("FNACIMIENTO")
                .setValue("01-01-1900");
        detail.findFieldByNameCreate("PRODUCTS")
                .setValue("");
        RespuestaWeb respuesta = new EnlaceUCI().procesar(pedido);
        ManejoExcepcion.checkOkCodes(respuesta);
        // Reached only when checkOkCodes does not throw. The successful reply is still raised as a
        // MensajeWeb, so this method never returns normally.
        throw new MensajeWeb(respuesta);
    }

    @Override
    public void onError(PedidoWeb pedido,
            RespuestaWeb respuesta,
            String mensaje,
            String mensajeUsuario,
            String stackTrace,
            TransporteDB datos,
            Throwable t)
    {
    }
}
