/*
 * Base class for HTTP managers: it hands out new request and response objects, rebuilds a URL
 * string from a request's scheme, host, port, paths and parameters, and sends log messages to a
 * registered callback or, when none is set, to standard output.
 */
package com.belrito.http;

import com.belrito.http.interfaces.IHttpCallBack;
import com.belrito.http.interfaces.IHttpClientConfigKeys;
import com.belrito.http.interfaces.IHttpClientRequest;
import com.belrito.http.interfaces.IHttpClientResponse;
import com.belrito.http.interfaces.IHttpConstants;
import com.belrito.http.interfaces.IHttpManager;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.logging.Level;

public abstract class HttpManager implements IHttpManager, IHttpConstants, IHttpClientConfigKeys {

    /**
     * Null until setCallBack is called; log checks it on every call.
     */
    IHttpCallBack callBack;
    
    public HttpManager() {
    }

    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpManager#getNewHttpClientRequest()
     */
    @Override
    public IHttpClientRequest getNewHttpClientRequest() {
        // Each call returns a new request with default fields, so requests share no state.
        return new HttpClientRequest();
    }

    public IHttpClientResponse getNewHttpClientResponse() {
        return new HttpClientResponse();
    }
    
    /* (non-Javadoc)
     * @see com.belrito.http.interfaces.IHttpManager#setCallBack(com.belrito.http.interfaces.IHttpCallBack)
     */
    @Override
    public void setCallBack(IHttpCallBack callBack) {
        this.callBack = callBack;
    }
    
    /**
     * Returns URL from IHttp Request
     * 
     * @param httpReq
     *            Client web request interface
     * @return the URL, or "http://" if it cannot be built
     */
    public static String getURL(IHttpClientRequest httpReq) {
        if (httpReq == null) {
            return "http://";
        }

        // Context and resource paths each get a leading "/" if they lack one and are then joined:
        // "app" and "api/items" give "/app/api/items".
        String contextPath = "";
        if (httpReq.getContextPath() != null && httpReq.getContextPath().length() > 0) {
            contextPath = httpReq.getContextPath().startsWith("/") ? httpReq.getContextPath() : "/" + httpReq.getContextPath();
        }
        String path = "";
        if (httpReq.getResourcePath() != null && httpReq.getResourcePath().length() > 0) {
            path = httpReq.getResourcePath();
            path = path.startsWith("/") ? path : "/" + path;
        }

        String queryString = "";
        String[] keys = httpReq.getParameterKeys();
        if (keys != null && keys.length > 0) {
            // With two or more keys each pair is followed by "&", so {a=1, b=2} gives "a=1&b=2&";
            // with one key no "&" is added. URLEncoder writes a space as "+", which URLDecoder in
            // the request's URL constructor reads back as a space.
            boolean moreThanOneKey = keys.length > 1;
            for (String key : keys) {
                try {
                    queryString = queryString + key + "=" + URLEncoder.encode(httpReq.getParameter(key), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    queryString = queryString + key + "=" + URLEncoder.encode(httpReq.getParameter(key));
                }
                queryString = queryString + (moreThanOneKey ? "&" : "");
            }
        }
        contextPath += path;
        try {
            // The multi-argument URI constructor quotes characters not allowed in the path. A port
            // of -1 is left out, and failures such as a bad host or a null scheme fall to the
            // catch. The "?" is added even when the query is empty.
            String uri = new URI(httpReq.getProtocolScheme(), null, httpReq.getHttpHost(), httpReq.getHttpPort(), contextPath, null, null).toURL().toString();
            return uri + "?" + queryString;
        } catch (Exception ex) {
            return "http://";
        }
    }

    /**
     * Without a callback the level is ignored and only the message text is printed.
     */
    public void log(Level level, String msg) {
        if(callBack!=null) {
            callBack.log(level, msg);
        } else {
            System.out.println(msg);
        }
    }

    /**
     * Static function to convert Throwable to String object
     * 
     * @param t the throwable to describe
     * @return the class name followed by the stack trace lines
     */
    public static String getStackTrace(Throwable t) {
        // The class name is written first, then one line per stack frame, each ending in CRLF.
        StringBuilder builder = new StringBuilder();
        StackTraceElement[] stackTraces = t.getStackTrace();
        builder.append(t.getClass().getName());
        for (StackTraceElement stackTraceEle : stackTraces) {
            builder.append(stackTraceEle.toString() + "\r\n");
        }
        return builder.toString();
    }
}
