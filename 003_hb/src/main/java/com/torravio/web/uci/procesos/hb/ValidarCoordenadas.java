/*
 * Validates a login step made with a coordinate card and sends it as transaction 01/0407, only if
 * the validarCoordenadas parameter of Ingreso is on. Each pair of digits the user sent is matched
 * with the token at the same position in the session list. The checks run in this order: tokens
 * present, input not blank, then after decoding an even length and one pair per token. Any failed
 * check throws MensajeWeb before anything is sent. On an OK reply, the base transport is taken
 * from the current context, the contexts are reset and the request is redirected to the configured
 * uri.
 */
package com.torravio.web.uci.procesos.hb;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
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

import java.util.List;

import org.apache.commons.lang.StringUtils;

@Handler("validar_coordenadas")
public class ValidarCoordenadas implements Proceso {

    @Override
    public RespuestaWeb procesar(PedidoWeb pedido)
    {
        if (!ParametrosWeb.getValueBoolean(Ingreso.class,
                "validarCoordenadas"))
            throw new MensajeWeb("El login usando tarjeta de coordenadas está desactivado.");
        // LLenado basico de transaccion
        TransporteDB transporte = pedido.getTransporteDB();
        // TODO: definir constantes para transacciones usadas por web
        transporte.setMessageType(MessageTypes.SIG);
        transporte.setSubsystem("01");
        transporte.setTransaction("0407");
        transporte.setVersion("01");
        Detail detail = ((TransporteDBUCI) pedido.getTransporteDB()).getDetail();
        Table tablaTokens = new Table("TOKENS", "tokens");
        // The table is marked special and added to the detail before its rows are filled. Each row
        // holds a TOKEN name and its VALOR.
        tablaTokens.setSpecial(true);
        detail.addTable(tablaTokens);
        List<String> tokens = EntornoWeb.getDatosSesion().getTokens();
        if (tokens.isEmpty())
            throw new MensajeWeb("Tokens no guardados en la sesión!");
        String coordenadas = pedido.getValorRequestHttp("coordenadas");
        if (StringUtils.isBlank(coordenadas))
            throw new MensajeWeb("No se enviaron coordenadas");
        coordenadas = DatosSesion.decodeNumpadValue(coordenadas);
        // Both length checks run on the decoded string. With three session tokens, "123456" passes
        // both checks (6 is even and 6 / 2 = 3), "12345" fails the parity check, and "1234" fails
        // the count check.
        if (coordenadas.length() % 2 != 0)
            throw new MensajeWeb("Coordenadas inválidas. Se esperan dos dígitos por coordenada.");
        if (coordenadas.length() / 2 != tokens.size())
            throw new MensajeWeb("Se envió un número incorrecto de coordenadas.");
        // Cada par de dígitos es el valor del token en la misma posición
        for (int i = 0, contador = 0; i < coordenadas.length(); contador++) {
            // i moves two characters at a time and contador counts pairs, so pair n always goes
            // with tokens.get(n). For example, "123456" gives 12, 34 and 56 for tokens 0, 1 and 2.
            String coord = coordenadas.substring(i, i + 2);
            Record record = new Record();
            record.addField(new Field("TOKEN", tokens.get(contador)));
            record.addField(new Field("VALOR", coord));
            tablaTokens.addRecord(record);
            i += 2;
        }
        // TIPOTRANSACCION takes the token type stored in the session, not a value from the
        // request.
        detail.findFieldByNameCreate("TIPOTRANSACCION").setValue(
                EntornoWeb.getDatosSesion().getTipoTokens());
        RespuestaWeb respuesta = new EnlaceUCI().procesar(pedido);
        ManejoExcepcion.checkOkCodes(respuesta, true);
        // Runs only when checkOkCodes accepts the reply. The base transport is read from the
        // current context first, and only then are the contexts reset.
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
