package com.belrito.http.interfaces;

import java.util.logging.Level;

/**
 * Receives every log and trace message of a manager once set with IHttpManager.setCallBack.
 */
public interface IHttpCallBack {

    void log(Level level, String msg);
}
