/*
 * Exercises ThreadsafeClientHttpManager against TestServer, plus one check that
 * MultiThreadedHttpManager reads the same properties. Unlike the multi-threaded manager it sends
 * OPTIONS and HEAD to the server, picks text or byte content by Content-Type, and can accept a
 * self-signed HTTPS certificate when a property allows it. Each test builds its own server and
 * default manager and closes both afterwards.
 */
package com.belrito.http.apache;

import static org.junit.Assert.assertArrayEquals;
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

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpCookie;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ThreadsafeClientHttpManagerTest {
    private TestServer server;
    private IHttpManager manager;

    @Before
    public void start() throws Exception {
        server = new TestServer();
        manager = ThreadsafeClientHttpManager.getInstance(null);
    }

    @After
    public void stop() {
        manager.close();
        server.stop();
    }

    private IHttpClientRequest request(HttpClientMethod method, String url) {
        IHttpClientRequest request = new HttpClientRequest(url);
        request.setMethod(method);
        return request;
    }

    /**
     * Takes alternating keys and values; an odd count makes the last key read past the array end.
     */
    private static Properties properties(String... keysAndValues) {
        Properties prop = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            prop.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return prop;
    }

    @Test
    public void managersApplyAndLogProperties() {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures standard output, where each manager prints its settings, and restores it in
        // finally so a failing call cannot leave it redirected.
        System.setOut(new PrintStream(log, true));
        try {
            Properties prop = properties("httpclient.connection.timeout", "1234", "httpclient.connectionperhost.max", "7");
            ThreadsafeClientHttpManager.getInstance(prop).close();
            MultiThreadedHttpManager.getInstance(prop).close();
            // Passing null instead of properties gives the default settings checked below.
            ThreadsafeClientHttpManager.getInstance(null).close();
        } finally {
            System.setOut(out);
        }
        // Each manager prints the marker once, so three managers split the output into four parts,
        // the first being text before any marker.
        String[] managers = log.toString().split("Connection Timeout : ");
        assertEquals(4, managers.length);
        assertTrue(managers[1].startsWith("1234") && managers[1].contains("Max Connection Per Host : 7"));
        assertTrue(managers[2].startsWith("1234") && managers[2].contains("Max Connection Per Host : 7"));
        // Null properties fall back to a 10000 timeout and a per-host maximum of 10.
        assertTrue(managers[3].startsWith("10000") && managers[3].contains("Max Connection Per Host : 10"));
    }

    @Test
    public void badPerHostMaximumKeepsDefault() {
        IHttpManager bad = ThreadsafeClientHttpManager.getInstance(properties("httpclient.connectionperhost.max", "abc"));
        try {
            // A non-numeric per-host maximum must not stop the manager from working.
            assertEquals(200, bad.doExecute(request(HttpClientMethod.GET, server.url("/app/res"))).getStatusCode());
        } finally {
            bad.close();
        }
    }

    @Test
    public void sendsAllMethodsAndReadsBodiesByContentType() {
        IHttpClientResponse response = manager.doExecute(request(HttpClientMethod.GET, server.url("/app/res")));
        assertEquals(200, response.getStatusCode());
        assertEquals("HTTP/1.1 200 OK", response.getStatusLine());
        assertEquals("GET ", response.getContent());
        // application/json is read as text too.
        assertEquals("GET ", manager.doExecute(request(HttpClientMethod.GET, server.url("/app/res?type=application/json"))).getContent());
        response = manager.doExecute(request(HttpClientMethod.GET, server.url("/app/res?type=application/octet-stream")));
        // An octet-stream body leaves getContent null and arrives in getByteContent instead.
        assertNull(response.getContent());
        assertArrayEquals("GET ".getBytes(), response.getByteContent());

        IHttpClientRequest post = request(HttpClientMethod.POST, server.url("/app/res"));
        post.setByteEntity(new byte[] { 'a', 'b' });
        // A byte entity is sent as the body, echoed here as "ab".
        assertEquals("POST ab", manager.doExecute(post).getContent());
        IHttpClientRequest put = request(HttpClientMethod.PUT, server.url("/app/res"));
        put.setBody("payload");
        assertEquals("PUT payload", manager.doExecute(put).getContent());
        assertEquals("DELETE ", manager.doExecute(request(HttpClientMethod.DELETE, server.url("/app/res"))).getContent());
        // OPTIONS reaches the server here and is echoed like any other method.
        assertEquals("OPTIONS ", manager.doExecute(request(HttpClientMethod.OPTIONS, server.url("/app/res"))).getContent());
        assertEquals(200, manager.doExecute(request(HttpClientMethod.HEAD, server.url("/app/res"))).getStatusCode());
        // The echo sends no body for HEAD, so the method is checked on the server side.
        assertEquals("HEAD", server.method);
    }

    @Test
    public void cookiesBothWays() {
        IHttpClientRequest request = request(HttpClientMethod.GET, server.url("/cookie/res"));
        request.setCookies(new HttpCookie[] { new HttpCookie("a", "1") });
        HttpCookie cookie = manager.doExecute(request).getCookies()[0];
        // The outgoing cookie is formatted name=value; and the server's Set-Cookie comes back
        // parsed, with Max-Age turned into seconds left.
        assertEquals("a=1;", server.headers.getFirst("Cookie"));
        assertEquals("sid", cookie.getName());
        assertTrue(cookie.getMaxAge() > 3500 && cookie.getMaxAge() <= 3600);
    }

    @Test
    public void failuresComeBackAsResponses() throws Exception {
        assertEquals(1600, manager.doExecute(null).getStatusCode());
        // 1600 for a null request and 1606 for a port with no listener, both as responses.
        assertEquals(1606, manager.doExecute(request(HttpClientMethod.GET, TestServer.unreachableUrl())).getStatusCode());
    }

    @Test
    public void basicChallengeAndSsoWithMaskedTrace() {
        StringBuilder trace = new StringBuilder();
        manager.setCallBack((level, msg) -> trace.append(msg));
        server.secure("/secure", "user", "secret");
        IHttpClientRequest request = request(HttpClientMethod.GET, server.url("/secure/res"));
        request.setAuthUserName("user");
        request.setAuthUserPassword("secret");
        // With credentials set, the challenge is passed within one doExecute call.
        assertEquals("GET ", manager.doExecute(request).getContent());

        IHttpClientRequest sso = request(HttpClientMethod.GET, server.url("/app/res"));
        sso.setSso(true);
        sso.setSsoToken("token42");
        assertEquals(200, manager.doExecute(sso).getStatusCode());
        assertTrue(server.headers.getFirst("Authorization").endsWith(" token42"));
        // The trace shows the SSO marker with the token masked, and the token itself never
        // appears.
        assertTrue(trace.toString().contains("SSO *******"));
        assertFalse(trace.toString().contains("token42"));
    }

    @Test
    public void followsRedirectedPost() {
        server.redirect("/moved", server.url("/app/res"));
        IHttpClientRequest post = request(HttpClientMethod.POST, server.url("/moved"));
        post.setBody("payload");
        assertEquals("POST payload", manager.doExecute(post).getContent());
        // Two hits: the 302 on /moved and the POST that followed to /app/res.
        assertEquals(2, server.hits.get());

        // a relative Location, followed by the client (GET) and by the manager (POST)
        server.redirect("/relative", "/app/res");
        assertEquals("GET ", manager.doExecute(request(HttpClientMethod.GET, server.url("/relative"))).getContent());
        post.setContextPath("relative");
        assertEquals("POST payload", manager.doExecute(post).getContent());
    }

    @Test
    public void httpsWithSelfSignedCertificate() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loads the server's key and certificate from a PKCS12 test resource.
        keyStore.load(getClass().getResourceAsStream("/selfsigned.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only key managers are set, since the context just has to present the server's
        // certificate.
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        TestServer https = new TestServer(sslContext);
        IHttpManager trusting = ThreadsafeClientHttpManager.getInstance(properties("httpclient.allowselfsignedcerts", "true"));
        try {
            // With httpclient.allowselfsignedcerts true the call succeeds, while the default
            // manager gets 1606, the same code as an unreachable host.
            assertEquals("GET ", trusting.doExecute(request(HttpClientMethod.GET, https.url("/app/res"))).getContent());
            assertEquals(1606, manager.doExecute(request(HttpClientMethod.GET, https.url("/app/res"))).getStatusCode());
        } finally {
            trusting.close();
            https.stop();
        }
    }

    @Test
    public void closeReleasesConnections() {
        IHttpManager first = ThreadsafeClientHttpManager.getInstance(null);
        assertEquals(200, first.doExecute(request(HttpClientMethod.GET, server.url("/app/res"))).getStatusCode());
        first.close();
        // After close the manager stays usable as an object, but its next call returns 1607.
        assertEquals(1607, first.doExecute(request(HttpClientMethod.GET, server.url("/app/res"))).getStatusCode());
    }
}
