/*
 * Sends a message detail through UCIClient and returns the reply, logging the elapsed time. The
 * EXCHANGE table is removed before sending when it exists and none of its records has a
 * VALORMONEDACUENTA real value, which includes an empty table. It is put back on the reply if the
 * reply lacks one.
 */
package com.torravio.web;

import com.torravio.common.helper.FormatDates;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.uci.client.UCIClient;

import java.sql.Date;
import java.util.Iterator;

public class BussinessDelegate {

    public Detail process(Detail pDetail) throws Exception {
        pDetail.setResponse(null);
        Table tbl = pDetail.findTableByAlias("EXCHANGE");
        boolean remove = true;
        if (tbl != null) {
            for (Iterator<Record> it = tbl.getRecords().iterator(); it.hasNext();) {
                Record rec = it.next();
                if (rec.findFieldByNameCreate("VALORMONEDACUENTA").getRealValue() != null) {
                    remove = false;
                    break;
                }
            }
        } else {
            remove = false;
        }
        if (remove) {
            pDetail.removeTable("EXCHANGE");
        }
        long ini = System.currentTimeMillis();
        Detail det = UCIClient.send(pDetail);
        if (remove && det.findTableByAlias("EXCHANGE") == null) {
            det.addTable(tbl);
        }
        TorravioLogger.getLogger().info(
                "Tiempo de Respuesta del mensaje " + det.getMessageid() + " "
                        + FormatDates.getInstance().getTimeCountFormat().format(new Date(System.currentTimeMillis() - ini)));

        return det;
    }

}
