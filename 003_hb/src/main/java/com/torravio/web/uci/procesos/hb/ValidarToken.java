/*
 * Validates a login step made with a single token value and sends it as transaction 01/0409, only
 * if the validarToken parameter of Ingreso is on. The detail is emptied and then given only
 * HB_VALID_MESSAGE and TOKEN. The token is decoded from its numpad form after a blank check. Once
 * checkOkCodes accepts the reply, the base transport is taken from the current context, the
 * contexts are reset and the request is redirected to the configured uri.
 */
package com.torravio.web.uci.procesos.hb;

import com.torravio.dto.management.Detail;
import com.torravio.web.MessageTypes;
import com.torravio.web.DatosSesion;
import com.torravio.web.EntornoWeb;
import com.torravio.web.ManejoExcepcion;
import com.torravio.web.ParametrosWeb;
import com.torravio.web.Proceso;
import com.torravio.web.annotations.Handler;
import com.torravio.web.data.PedidoWeb;
import com.torravio.web.data.RespuestaWeb;
import com.torravio.web.db.TransporteDB;
import com.torravio.web.exceptions.MensajeWeb;
import com.torravio.web.uci.EnlaceUCI;
import com.torravio.web.uci.db.TransporteDBUCI;
import com.torravio.web.uci.procesos.Ingreso;

import org.apache.commons.lang.StringUtils;

@Handler("validar_token")
public class ValidarToken implements Proceso {

    @Override
    public RespuestaWeb procesar(PedidoWeb pedido)
    {
        if (!ParametrosWeb.getValueBoolean(Ingreso.class,
                "validarToken"))
            throw new MensajeWeb("El login usando tokens está desactivado.");
        // LLenado basico de transaccion
        TransporteDB transporte = pedido.getTransporteDB();
        // TODO: definir constantes para transacciones usadas por web
        transporte.setMessageType(MessageTypes.SIG);
        transporte.setSubsystem("01");
        transporte.setTransaction("0409");
        transporte.setVersion("01");
        Detail detail = ((TransporteDBUCI) pedido.getTransporteDB()).getDetail();
        // Tables and fields already in the detail are dropped, so nothing left from earlier
        // processing is sent with this transaction.
        detail.removeTables();
        detail.removeFields();
        detail.findFieldByNameCreate("HB_VALID_MESSAGE").setValue("0");
        String token = pedido.getValorRequestHttp("token");
        // Blankness is checked on the raw value before decodeNumpadValue runs, and the decoded
        // result is not checked again.
        if (StringUtils.isBlank(token))
            throw new MensajeWeb("No se envió un token");
        token = DatosSesion.decodeNumpadValue(token);
        detail.findFieldByNameCreate("TOKEN").setValue(token);
        RespuestaWeb respuesta = new EnlaceUCI().procesar(pedido);
        ManejoExcepcion.checkOkCodes(respuesta, true);
        // The base transport is read before resetContextos runs; swapping these two lines would
        // read it after the reset.
        EntornoWeb.setTransporteDBBase(EntornoWeb.getContexto().getTransporteDBBase());
        EntornoWeb.resetContextos();
        pedido.redireccionar(ParametrosWeb.getValueString(EntornoWeb.class, "uri"));
        return respuesta;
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
