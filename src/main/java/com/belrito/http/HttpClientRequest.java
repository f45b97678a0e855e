/*
 * Holds the parts of one outgoing HTTP request as plain mutable fields set through the interface's
 * setters: method, scheme, host, port, context and resource paths, query parameters, headers,
 * cookies, text or byte body, login details, an SSO flag and token, and a logging switch. The URL
 * constructor splits a URL string with one regular expression and stores each non-blank part
 * through the same setters, so host bracketing and parameter storage treat parsed and hand-set
 * values alike. HttpManager.getURL reads these parts back to rebuild the URL string.
 */
package com.belrito.http;

import com.belrito.http.interfaces.IHttpClientRequest;
import com.belrito.http.interfaces.IHttpConstants;

import java.net.HttpCookie;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpClientRequest implements IHttpClientRequest {

    /**
     * Stays null until setMethod is called; neither constructor sets it.
     */
    private IHttpConstants.HttpClientMethod httpMethod = null;
    private String protocolScheme = "http";
    private String httpHost = null;
    /**
     * -1 means no port; java.net.URI leaves the port out of the URL for -1, so getURL builds a URL
     * without a port.
     */
    private int httpPort = -1;
    /**
     * First path segment after the host; everything after the next "/" goes to resourcePath.
     */
    private String contextPath = null;
    private String resourcePath = null;
    private String authenticationUserName = null;
    private String authenticationPassword = null;
    private String httpBody = null;
    private byte[] byteEntity = null;
	/**
	 * Logging is on unless a caller turns it off.
	 */
	private boolean allowLogging=true;
    
    @Override
    public boolean isAllowLogging()
	{
		return allowLogging;
	}
	
	@Override
	public void setAllowLogging(boolean allowLogging)
	{
		this.allowLogging=allowLogging;
	}
	
	/**
	 * Header names are matched exactly, case included, and putHeader with an existing name
	 * replaces its value.
	 */
	private Map<String, String> headers = new HashMap<String, String>(5);
    /**
     * Field initializers run before any constructor body, so this map already exists when the URL
     * constructor calls addParameter.
     */
    private Map<String, String> parameters = new HashMap<String, String>(2);
    private HttpCookie[] cookies = null;
	
    /**
     * Leaves every field at its default; callers fill the request through the setters.
     */
    public HttpClientRequest() {

    }

    static Pattern patternURL = Pattern.compile("((http[s]?)://)?(\\[.*?\\]|.*?)(:(.*?))?(?:/|(?=\\?)|$)(.*?)(/(.*?))?(\\?(.*)?|$)", Pattern.CASE_INSENSITIVE);
    
    public HttpClientRequest(String url) {
        Matcher matcher = patternURL.matcher(url);
        String group = null;
        // A group that is null or only whitespace is skipped, so the field keeps its default, for
        // example scheme "http" and port -1.
        if (matcher.find()) {
            if ((group = matcher.group(2)) != null && group.trim().length() > 0) {
                setProtocolScheme(group);
            }
            if ((group = matcher.group(3)) != null && group.trim().length() > 0) {
                setHttpHost(group);
            }
            if ((group = matcher.group(5)) != null && group.trim().length() > 0) {
                // A port text that is not a plain integer makes Integer.parseInt throw
                // NumberFormatException out of the constructor.
                setHttpPort(Integer.parseInt(group));
            }
            if ((group = matcher.group(6)) != null && group.trim().length() > 0) {
                setContextPath(group);
            }
            if ((group = matcher.group(8)) != null && group.trim().length() > 0) {
                setResourcePath(group);
            }
            if ((group = matcher.group(10)) != null && group.trim().length() > 0) {
                // Query values are stored URL-decoded, as getURL encodes them again; a value that
                // is not valid encoding is stored as written. A pair with no "=" gets an empty
                // value, a value runs from the first "=" to the "&", and a repeated key keeps its
                // last value.
                String urlParameterArray[] = group.split("&");
                for (String parameterStr : urlParameterArray) {
                    String parts[] = parameterStr.split("=", 2);
                    String value = parts.length < 2 ? "" : parts[1];
                    try {
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (Exception e) {
                    }
                    addParameter(parts[0], value);
                }
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#setMethod(com.belrito.http.interfaces.IHttpConstants.HttpClientMethod)
     */
    @Override
    public void setMethod(IHttpConstants.HttpClientMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getHttpMethod()
     */
    @Override
    public IHttpConstants.HttpClientMethod getHttpMethod() {
        return this.httpMethod;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#setProtocolScheme(java.lang.String)
     */
    @Override
    public void setProtocolScheme(String protocolScheme) {
        this.protocolScheme = protocolScheme;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getProtocolScheme()
     */
    @Override
    public String getProtocolScheme() {
        return protocolScheme;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#setHttpHost(java.lang.String)
     */
    @Override
    public void setHttpHost(String host) {
        // Any host with a ":" is taken as IPv6 and wrapped in brackets, missing ones added one
        // side at a time: "::1" becomes "[::1]", and "[::1]" from the parser stays as is.
        if (host != null && host.contains(":")) {//IPv6
            if (!host.startsWith("[")) {
                host = "[" + host;
            }
            if (!host.endsWith("]")) {
                host = host + "]";
            }
        }
        this.httpHost = host;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getHttpHost()
     */
    @Override
    public String getHttpHost() {
        return httpHost;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#setHttpPort(int)
     */
    @Override
    public void setHttpPort(int port) {
        this.httpPort = port;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getHttpPort()
     */
    @Override
    public int getHttpPort() {
        return httpPort;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#setContextPath(java.lang.String)
     */
    @Override
    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getContextPath()
     */
    @Override
    public String getContextPath() {
        return this.contextPath;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getResourcePath()
     */
    @Override
    public String getResourcePath() {
        return resourcePath;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#setResourcePath(java.lang.String)
     */
    @Override
    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getAuthUserName()
     */
    @Override
    public String getAuthUserName() {
        return authenticationUserName;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#setAuthUserName(java.lang.String)
     */
    @Override
    public void setAuthUserName(String userName) {
        this.authenticationUserName = userName;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#setAuthUserPassword(java.lang.String)
     */
    @Override
    public void setAuthUserPassword(String password) {
        this.authenticationPassword = password;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getAuthUserPassword()
     */
    @Override
    public String getAuthUserPassword() {
        return authenticationPassword;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#setBody(java.lang.String)
     */
    @Override
    public void setBody(String httpBody) {
        this.httpBody = httpBody;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getBody()
     */
    @Override
    public String getBody() {
        return this.httpBody;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#putHeader(java.lang.String, java.lang.String)
     */
    @Override
    public void putHeader(String key, String value) {
        // Stores the value under the exact key given, replacing any earlier value for that key.
        this.headers.put(key, value);
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getHeader(java.lang.String)
     */
    @Override
    public String getHeader(String key) {
        return this.headers.get(key);
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getHeaderKeys()
     */
    @Override
    public String[] getHeaderKeys() {
        // Copies the names into a new array, so changing the array does not change the headers;
        // the order follows the HashMap and is unspecified.
        ArrayList<String> keys = new ArrayList<String>();
        if (headers != null) {
            Set<String> keySet = headers.keySet();
            for (String key : keySet) {
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getHeaders()
     */
    @Override
    public Map<String, String> getHeaders() {
        // Returns the map held by this request, so changes made through it change the request's
        // headers.
        return headers;
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#addParameter(java.lang.String, java.lang.String)
     */
    @Override
    public void addParameter(String key, String value) {
        // A repeated key replaces the earlier value, so each key keeps one value.
        this.parameters.put(key, value);
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getParameter(java.lang.String)
     */
    @Override
    public String getParameter(String key) {
        return this.parameters.get(key);
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getParameterKeys()
     */
    @Override
    public String[] getParameterKeys() {
        // The order comes from the HashMap and is unspecified, which also sets the order of pairs
        // in the query built by getURL.
        return parameters.keySet().toArray(new String[0]);
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpClientRequest#getParameters()
     */
    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }
    

    @Override
    public void setCookies(HttpCookie[] cookies) {
    	this.cookies=cookies;
    }

    @Override
    public HttpCookie[] getCookies() {
        return this.cookies;
    }
    
    @Override
    public byte[] getByteEntity() {
        return this.byteEntity;
    }

    @Override
    public void setByteEntity(byte[] byteEntity) {
        this.byteEntity = byteEntity;
    }
    
    /**
     * Off by default; read and written only through isSso and setSso.
     */
    private boolean sso = false;

	@Override
	public boolean isSso()
	{
		return sso;
	}

	@Override
	public void setSso(boolean sso)
	{
		this.sso=sso;
	}

	@Override
	public String getSsoToken()
	{
		return ssoToken;
	}

	@Override
	public void setSsoToken(String ssoToken)
	{
		this.ssoToken=ssoToken;
	}

	/**
	 * Null until setSsoToken is called.
	 */
	private String ssoToken = null;

}
