/*
 * Mutable response: its setters store the status, headers, text or byte content and cookies, and
 * the read-only response interface returns them unchanged through the getters. Until set, fields
 * stay null, the status code stays 0 and the header map stays empty.
 */
package com.belrito.http;

import com.belrito.http.interfaces.IHttpClientResponse;
import com.belrito.http.interfaces.IHttpConstants;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

public class HttpClientResponse implements IHttpClientResponse {

    private IHttpConstants.HttpClientMethod httpMethod = null;
    private String statusLine = null;
    private int statusCode = 0;
    private String statusMsg = null;
    /**
     * Keys are stored as given, so getHeader is an exact, case-sensitive lookup; putting the same
     * key twice keeps the last value.
     */
    private Map<String, String> headers = new HashMap<String, String>(5);
    /**
     * Text and byte bodies are set independently, so either, both or neither may be null.
     */
    private String content = null;
    private byte[] byteContent = null;
    private HttpCookie[] cookies = null;

    public HttpClientResponse() {

    }

    public void setHttpMethod(IHttpConstants.HttpClientMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    @Override
    public IHttpConstants.HttpClientMethod getHttpMethod() {
        return this.httpMethod;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    @Override
    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    @Override
    public String getStatusMsg() {
        return statusMsg;
    }

    public void putHeader(String key, String value) {
        this.headers.put(key, value);
    }

    @Override
    public String getHeader(String key) {
        return this.headers.get(key);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the map itself, so a caller's changes show in later getHeader and getContentType
        // calls.
        return headers;
    }

    /**
     * Header names are matched ignoring case, as servers differ in how they write Content-Type.
     */
    @Override
    public String getContentType() {
        // Scans every entry because the map is case-sensitive; if keys differing only in case are
        // present, the one met first in HashMap order wins, and null comes back when none matches.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String getContent() {
        return this.content;
    }

    public void setByteContent(byte[] byteContent) {
        this.byteContent = byteContent;
    }

    @Override
    public byte[] getByteContent() {
        return this.byteContent;
    }

    public void setCookies(HttpCookie[] cookies) {
        this.cookies = cookies;
    }

    @Override
    public HttpCookie[] getCookies() {
        return this.cookies;
    }
}
