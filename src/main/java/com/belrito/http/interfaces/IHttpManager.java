/*
 * Configures via init, runs requests into responses, reports logs to a callback, and closes.
 */
package com.belrito.http.interfaces;

import java.util.Properties;

public interface IHttpManager {

    IHttpClientRequest getNewHttpClientRequest();

    void setCallBack(IHttpCallBack callBack);

    void init(Properties prop);

    IHttpClientResponse doExecute(IHttpClientRequest httpClientRequest);

    void close();
}
