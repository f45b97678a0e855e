/*
 * Read-only result of an exchange: status line, code and message, headers, text or byte content,
 * and cookies.
 */
package com.belrito.http.interfaces;

import java.net.HttpCookie;
import java.util.Map;

public interface IHttpClientResponse {

    IHttpConstants.HttpClientMethod getHttpMethod();

    String getStatusLine();

    int getStatusCode();

    String getStatusMsg();

    Map<String, String> getHeaders();

    String getHeader(String key);

    String getContentType();

    String getContent();

    byte[] getByteContent();

    HttpCookie[] getCookies();
}
