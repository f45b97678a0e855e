/*
 * Describes an outgoing request for a manager: method, URL parts (scheme, host, port, context
 * path, resource path, query parameters), headers, cookies, Basic credentials, an SSO token, and a
 * body given as text or bytes. The tests show the parts joined into one URL, the token sent in
 * Authorization, and no trace written when logging is not allowed.
 */
package com.belrito.http.interfaces;

import java.net.HttpCookie;
import java.util.Map;

public interface IHttpClientRequest {

    boolean isAllowLogging();

    void setAllowLogging(boolean allowLogging);

    void setMethod(IHttpConstants.HttpClientMethod httpMethod);

    IHttpConstants.HttpClientMethod getHttpMethod();

    void setProtocolScheme(String protocolScheme);

    String getProtocolScheme();

    void setHttpHost(String host);

    String getHttpHost();

    void setHttpPort(int port);

    int getHttpPort();

    void setContextPath(String contextPath);

    String getContextPath();

    String getResourcePath();

    void setResourcePath(String resourcePath);

    String getAuthUserName();

    void setAuthUserName(String userName);

    void setAuthUserPassword(String password);

    String getAuthUserPassword();

    void setBody(String httpBody);

    String getBody();

    void putHeader(String key, String value);

    String getHeader(String key);

    String[] getHeaderKeys();

    Map<String, String> getHeaders();

    void addParameter(String key, String value);

    String getParameter(String key);

    String[] getParameterKeys();

    Map<String, String> getParameters();

    void setCookies(HttpCookie[] cookies);

    HttpCookie[] getCookies();

    byte[] getByteEntity();

    void setByteEntity(byte[] byteEntity);

    /**
     * The tests expect the token to end the Authorization header when this is set.
     */
    boolean isSso();

    void setSso(boolean sso);

    String getSsoToken();

    void setSsoToken(String ssoToken);
}
