/*
 * Checks how a URL string is split into request parts and how HttpManager.getURL joins them back.
 */
package com.belrito.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HttpClientRequestTest {

    @Test
    public void requestFromUrl() {
        // The first path segment becomes the context path and the rest the resource path; the IPv6
        // host keeps its brackets and "b=" yields "".
        HttpClientRequest request = new HttpClientRequest("https://[::1]:8443/app/res/item?a=1&b=");
        assertEquals("https", request.getProtocolScheme());
        assertEquals("[::1]", request.getHttpHost());
        assertEquals(8443, request.getHttpPort());
        assertEquals("app", request.getContextPath());
        assertEquals("res/item", request.getResourcePath());
        assertEquals("1", request.getParameter("a"));
        assertEquals("", request.getParameter("b"));

        request = new HttpClientRequest("http://h:8080");
        assertEquals("h", request.getHttpHost());
        assertEquals(8080, request.getHttpPort());
        assertNull(request.getResourcePath());
    }

    @Test
    public void queryValueRunsFromFirstEqualsToAmpersand() {
        // Only the first '=' splits name from value, so later '=' stay in it; a bare name yields
        // "".
        HttpClientRequest request = new HttpClientRequest("http://h/app/res?token=YWJj==&x");
        assertEquals("YWJj==", request.getParameter("token"));
        assertEquals("", request.getParameter("x"));
    }

    @Test
    public void urlOfRequest() {
        HttpClientRequest request = new HttpClientRequest();
        request.setHttpHost("::1");
        request.setHttpPort(8080);
        request.setContextPath("app");
        request.setResourcePath("res");
        request.addParameter("q", "a b&c");
        // A bare IPv6 host gets brackets, the unset scheme comes out http, and the value is
        // form-encoded.
        assertEquals("http://[::1]:8080/app/res?q=a+b%26c", HttpManager.getURL(request));
        // The parsed %20 is re-encoded as '+', and without a port none is written.
        assertEquals("http://h/app/res?q=a+b", HttpManager.getURL(new HttpClientRequest("http://h/app/res?q=a%20b")));
    }
}
