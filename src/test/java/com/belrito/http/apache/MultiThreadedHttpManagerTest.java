/*
 * Runs MultiThreadedHttpManager against a fresh TestServer per test and asserts on both the
 * response and what the server recorded. The cases fix its contract: methods, headers and cookies
 * sent; OPTIONS and HEAD refused locally; failures returned as responses with codes in the 1600s;
 * Basic and SSO authorization; redirect handling; masked tracing; and per-instance close.
 */
package com.belrito.http.apache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrito.http.HttpClientRequest;
import com.belrito.http.TestServer;
import com.belrito.http.interfaces.IHttpClientRequest;
import com.belrito.http.interfaces.IHttpClientResponse;
import com.belrito.http.interfaces.IHttpConstants.HttpClientMethod;
import com.belrito.http.interfaces.IHttpManager;

import java.net.HttpCookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MultiThreadedHttpManagerTest {
    private TestServer server;
    private IHttpManager manager;

    @Before
    public void start() throws Exception {
        server = new TestServer();
        // Each test gets its own manager, built with no properties.
        manager = MultiThreadedHttpManager.getInstance(null);
    }

    @After
    public void stop() {
        manager.close();
        server.stop();
    }

    private IHttpClientRequest request(HttpClientMethod method, String path) {
        // The URL is parsed into context and resource path, which later tests change to move the
        // same request.
        IHttpClientRequest request = new HttpClientRequest(server.url(path));
        request.setMethod(method);
        return request;
    }

    @Test
    public void sendsMethodsWithHeadersAndCookies() {
        IHttpClientRequest get = request(HttpClientMethod.GET, "/app/res");
        get.putHeader("X-Test", "yes");
        get.setCookies(new HttpCookie[] { new HttpCookie("a", "1") });
        IHttpClientResponse response = manager.doExecute(get);
        assertEquals(200, response.getStatusCode());
        assertEquals("HTTP/1.1 200 OK", response.getStatusLine());
        assertEquals("OK", response.getStatusMsg());
        assertTrue(response.getContentType().startsWith("text/plain"));
        // The echo is method, space and request body, so an empty GET gives "GET ".
        assertEquals("GET ", response.getContent());
        assertEquals("yes", server.headers.getFirst("X-Test"));
        // Cookies go out as name=value followed by ';'.
        assertEquals("a=1;", server.headers.getFirst("Cookie"));

        for (HttpClientMethod method : new HttpClientMethod[] { HttpClientMethod.POST, HttpClientMethod.PUT }) {
            IHttpClientRequest request = request(method, "/app/res");
            request.setBody("payload");
            // POST and PUT must carry the body through, e.g. "POST payload".
            assertEquals(method + " payload", manager.doExecute(request).getContent());
        }
        assertEquals("DELETE ", manager.doExecute(request(HttpClientMethod.DELETE, "/app/res")).getContent());
    }

    @Test
    public void optionsAndHeadAnswer405WithoutNetworkCall() {
        // This manager answers OPTIONS and HEAD itself with 405; the hit count of 0 shows no
        // request reached the server.
        assertEquals(405, manager.doExecute(request(HttpClientMethod.OPTIONS, "/app/res")).getStatusCode());
        assertEquals(405, manager.doExecute(request(HttpClientMethod.HEAD, "/app/res")).getStatusCode());
        assertEquals(0, server.hits.get());
    }

    @Test
    public void cookieMaxAgeIsSecondsLeft() {
        HttpCookie cookie = manager.doExecute(request(HttpClientMethod.GET, "/cookie/res")).getCookies()[0];
        assertEquals("42", cookie.getValue());
        // Max-Age=3600 was sent; the cookie is expected to report the seconds remaining, so a
        // value just under or equal to 3600.
        assertTrue(cookie.getMaxAge() > 3500 && cookie.getMaxAge() <= 3600);
    }

    @Test
    public void failuresComeBackAsResponses() throws Exception {
        StringBuilder trace = new StringBuilder();
        // Collects every trace line so the error message can be checked.
        manager.setCallBack((level, msg) -> trace.append(msg));
        // A null request yields a response with status 1600 rather than an exception.
        assertEquals(1600, manager.doExecute(null).getStatusCode());

        IHttpClientRequest unreachable = new HttpClientRequest(TestServer.unreachableUrl());
        unreachable.setMethod(HttpClientMethod.GET);
        // A closed port yields 1606.
        assertEquals(1606, manager.doExecute(unreachable).getStatusCode());

        // no method set: no HttpMethod can be made
        assertEquals(1607, manager.doExecute(new HttpClientRequest(server.url("/app/res"))).getStatusCode());
        assertTrue(trace.toString().contains("ERR 1607 InternalError"));
    }

    @Test
    public void basicChallengeAndSso() {
        server.secure("/secure", "user", "secret");
        IHttpClientRequest request = request(HttpClientMethod.GET, "/secure/res");
        // A 401 challenge comes back as an ordinary response; the same request object is then
        // reused with credentials.
        assertEquals(401, manager.doExecute(request).getStatusCode());
        request.setAuthUserName("user");
        request.setAuthUserPassword("secret");
        assertEquals("GET ", manager.doExecute(request).getContent());

        IHttpClientRequest sso = request(HttpClientMethod.GET, "/app/res");
        sso.setSso(true);
        sso.setSsoToken("token42");
        assertEquals(200, manager.doExecute(sso).getStatusCode());
        // Only the end of the header is checked, so the word in front of the token is left open.
        assertTrue(server.headers.getFirst("Authorization").endsWith(" token42"));
    }

    @Test
    public void redirectKeepsAuthorizationOnlyWithinOrigin() throws Exception {
        TestServer other = new TestServer();
        try {
            server.redirect("/same", server.url("/app/res"));
            server.redirect("/away", other.url("/app/res"));
            IHttpClientRequest request = request(HttpClientMethod.POST, "/same");
            request.setBody("payload");
            request.putHeader("Authorization", "Bearer abc");
            // Same-origin 302: the POST body and the Authorization header reach the target.
            assertEquals("POST payload", manager.doExecute(request).getContent());
            assertEquals("Bearer abc", server.headers.getFirst("Authorization"));

            server.redirect("/relative", "/app/res");
            // Changing the context path sends the same request to the relative-redirect path,
            // which is treated as same origin.
            request.setContextPath("relative");
            assertEquals("POST payload", manager.doExecute(request).getContent());
            assertEquals("Bearer abc", server.headers.getFirst("Authorization"));

            request.setResourcePath(null);
            request.setContextPath("away");
            request.setCookies(new HttpCookie[] { new HttpCookie("a", "1") });
            // Cross-origin 302 to a second server: the body still arrives, but Authorization and
            // Cookie are dropped.
            assertEquals("POST payload", manager.doExecute(request).getContent());
            assertNull(other.headers.getFirst("Authorization"));
            assertNull(other.headers.getFirst("Cookie"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void redirectStopsAtMaxRedirects() {
        server.redirect("/loop", server.url("/loop"));
        // A redirect to itself stops the chain; the last 302 is returned, and 101 hits means the
        // first call plus 100 followed redirects.
        assertEquals(302, manager.doExecute(request(HttpClientMethod.DELETE, "/loop")).getStatusCode());
        assertEquals(101, server.hits.get());
    }

    @Test
    public void traceMasksAuthorizationAndHonoursAllowLogging() {
        StringBuilder trace = new StringBuilder();
        manager.setCallBack((level, msg) -> trace.append(msg));
        IHttpClientRequest request = request(HttpClientMethod.PUT, "/app/res");
        request.setBody("payload");
        request.putHeader("Authorization", "Basic dXNlcjpzZWNyZXQ=");
        manager.doExecute(request);
        // The trace holds the method and full URL, shows the Authorization scheme but masks its
        // value, and includes the response part.
        assertTrue(trace.toString().contains("PUT " + server.url("/app/res")));
        assertTrue(trace.toString().contains("Authorization: Basic *******"));
        assertFalse(trace.toString().contains("dXNlcjpzZWNyZXQ="));
        assertTrue(trace.toString().contains("Http Response Trace"));

        trace.setLength(0);
        // With logging disallowed on the request, nothing at all reaches the callback.
        request.setAllowLogging(false);
        manager.doExecute(request);
        assertEquals("", trace.toString());
    }

    @Test
    public void closeShutsDownOnlyThisManager() {
        IHttpManager first = MultiThreadedHttpManager.getInstance(null);
        // getInstance returns separate managers: closing this one makes its next call fail with
        // 1607 while the per-test manager still answers 200.
        assertEquals(200, first.doExecute(request(HttpClientMethod.GET, "/app/res")).getStatusCode());
        first.close();
        assertEquals(1607, first.doExecute(request(HttpClientMethod.GET, "/app/res")).getStatusCode());
        assertEquals(200, manager.doExecute(request(HttpClientMethod.GET, "/app/res")).getStatusCode());
    }
}
