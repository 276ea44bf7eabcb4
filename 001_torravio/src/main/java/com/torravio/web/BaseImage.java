/*
 * Fetches and streams a stored image. The constructor reads the num and optional sec request
 * parameters, sends an IMG message built on the session's dm header data through
 * BussinessDelegate, and throws the reply's user message unless the response code is "0". getImage
 * then copies the file named from num and sec, under the configured images path, to the given
 * stream.
 */
package com.torravio.web;

import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;

import java.io.FileInputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public class BaseImage {

    private HttpServletRequest request;

    private int num;

    private int sec;

    private Detail detail;

    public BaseImage(HttpServletRequest pRequest) throws Exception {
        request = pRequest;
        // num is required: a missing or non-numeric value makes parseInt throw before any message
        // is sent.
        num = Integer.parseInt(request.getParameter("num"));
        sec = 0;
        if (request.getParameter("sec") != null) {
            sec = Integer.parseInt(request.getParameter("sec"));
        }
        DataManage dm = (DataManage) request.getSession().getAttribute("dm");
        detail = new Detail();
        detail.setType(MessageTypes.IMG.name());
        detail.setSubsystem("01");
        detail.setTransaction("0001");
        detail.setVersion("01");
        dm.prepareHeaderData(detail, request);
        detail.findFieldByNameCreate("NUM").setValue(num);
        detail.findFieldByNameCreate("SEC").setValue(sec);

        BussinessDelegate bd = new BussinessDelegate();
        detail = bd.process(detail);
        if (detail.getResponse().getCode().compareTo("0") != 0) {
            throw new Exception(detail.getResponse().getUserMessage());
        }

    }

    public void getImage(OutputStream pOut) throws Exception {
        PropertiesHandler ph = new PropertiesHandler("images");
        // For num 7 and sec 0 the file read is IMG7_0 in the webapp.images.path directory; the
        // output stream is closed here, and the input stream is always closed in the finally
        // block.
        FileInputStream fin = new FileInputStream(ph.getStringValue("webapp.images.path") + "/IMG" + num + "_" + sec);
        try {
            byte[] b = new byte[999];
            int car = 0;
            do {
                car = fin.read(b);
                if (car > 0) {
                    pOut.write(b, 0, car);
                }
            } while (car > 0);
            pOut.close();
        } finally {
            fin.close();
        }
    }

}
