/*
 * Sends HTTP requests through a pooled, thread-safe Apache HttpClient and turns each exchange into
 * a response object with status, headers, cookies and body. The constructor puts defaults into a
 * shared parameter set, init overrides them from properties, registers http and https schemes and
 * only then builds the client, so init must run before doExecute. doExecute builds the method for
 * the request type, adds credentials or an SSO header, and sends it through sendHttpRequest, which
 * follows 3xx responses itself. Failures become status codes in the 1600 range instead of
 * exceptions, and httpTrace logs each exchange.
 */
package com.belrito.http.apache;

import com.belrito.http.HttpClientResponse;
import com.belrito.http.HttpManager;
import com.belrito.http.interfaces.IHttpClientRequest;
import com.belrito.http.interfaces.IHttpClientResponse;
import com.belrito.http.interfaces.IHttpManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Http Client Apache implementation based on a thread safe connection manager.<br>
 * - uses httpmethod base (Get,Put,Post,Delete,Options,Head)<br>
 */
public class ThreadsafeClientHttpManager extends HttpManager {
    /**
     * Stays null until init builds it, and close sets it back to null, so requests are only valid
     * between those two calls.
     */
    private DefaultHttpClient client = null;
    /**
     * Shared by init and configureSSLConnections, which register the http and https schemes, and
     * then handed to the connection manager.
     */
    private SchemeRegistry registry = new SchemeRegistry();
    /**
     * One parameter set that the constructor fills, init overrides, and both the connection
     * manager and the client read.
     */
    private HttpParams params = new BasicHttpParams();

    public ThreadsafeClientHttpManager() {



        // HTTP/1.1 with UTF-8 content charset, and no Expect: 100-continue handshake, so request
        // bodies go out at once.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        // A browser-compatible cookie policy, so the client accepts the cookies that responses set
        // into the per-request store.
        params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);

        // default connection and socket (data) timeouts, overridable through init
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        // The socket (read) timeout is 60 * 1000 = 60000 ms, six times the 10000 ms connect
        // timeout.
        HttpConnectionParams.setSoTimeout(params, 60 * 1000 );
        HttpConnectionParams.setTcpNoDelay(params, true);

        // At most 20 pooled connections in total; init can replace this with
        // httpclient.connection.max.
        ConnManagerParams.setMaxTotalConnections(params, 20);
        // The route argument is ignored, so every host gets the same limit of 10, half the total
        // of 20.
        ConnPerRoute connPerRoute = new ConnPerRoute() {

            @Override
            public int getMaxForRoute(HttpRoute route) {
                return 10;
            }
        };

        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

    }

    /**
     * Initializes and returns the INSTANCE.
     *
     * @param prop
     * @return
     */
    public static IHttpManager getInstance(Properties prop) {
        // Construction and init together, so a caller gets a manager whose client is already
        // built.
        IHttpManager httpMngr = new ThreadsafeClientHttpManager();
        httpMngr.init(prop);
        return httpMngr;
    }

    /**
     * Initialize the httpclient specific properties <br>
     * Configure httpclient connection parameters <br>
     * Configure https connection properties <br>
     * Build the http client.
     *
     * @param prop
     */
    @Override
    public void init(final Properties prop) {



        /** Initialise HttpClients **/


            if (prop != null) {

                // Each key below is optional, and a missing key leaves the constructor default in
                // place.
                log(Level.INFO,"Initialising HttpManagers");

                /** Apply required settings based on the property file **/
                String val = (String) prop.get("httpclient.connection.timeout");
                // A value that is not an integer, such as "10s", makes parseInt throw, and the
                // empty catch keeps the previous timeout.
                if (val != null) {
                    try {
                        HttpConnectionParams.setConnectionTimeout(params, Integer.parseInt(val));
                    } catch (Exception e) {
                    }
                }
                val = (String) prop.get("httpclient.socket.connection.timeout");
                if (val != null) {
                    try {
                        // Sets the read timeout in milliseconds; 0 would mean no timeout for the
                        // socket.
                        HttpConnectionParams.setSoTimeout(params, Integer.parseInt(val));
                    } catch (Exception e) {
                    }
                }

                val = (String) prop.get("httpclient.tcpnodelay");
                if (val != null) {
                    // Only the exact lowercase string "false" turns no-delay off; "FALSE", "no" or
                    // "0" all leave it on, because equals is case-sensitive.
                    HttpConnectionParams.setTcpNoDelay(params, !val.equals("false"));
                }

                val = (String) prop.get("httpclient.connectionperhost.max");
                if (val != null) {

                    try {
                        // Final so the anonymous ConnPerRoute below can capture it; the one number
                        // then applies to every route.
                        final int maxPerHost = Integer.parseInt(val);
                        ConnPerRoute connPerRoute = new ConnPerRoute() {

                            @Override
                            public int getMaxForRoute(HttpRoute route) {
                                return maxPerHost;
                            }
                        };
                        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
                    } catch (Exception e) {

                    }
                }

                val = (String) prop.get("httpclient.connection.max");
                if (val != null) {
                    try {
                        // Replaces the total of 20; a bad number is ignored, as with the other
                        // keys.
                        ConnManagerParams.setMaxTotalConnections(params, Integer.parseInt(val));

                    } catch (Exception e) {

                    }
                }
            }

            // Plain http always goes to port 80 by default, whether or not properties were given.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));


            // A null property set means false; parseBoolean gives true only for "true" in any
            // case, so "TRUE" enables it and "yes" does not.
            Boolean allowSelfSignedCerts = prop != null && Boolean.parseBoolean((String) prop.get("httpclient.allowselfsignedcerts"));
            log(Level.INFO,"Allow Self Signed Certificates : "+allowSelfSignedCerts);

            // Must come before the connection manager is created, since the manager is built over
            // this same registry.
            configureSSLConnections(allowSelfSignedCerts);

            log(Level.INFO,"Connection Timeout : "+HttpConnectionParams.getConnectionTimeout(params));
            log(Level.INFO,"Socket Timeout : "+HttpConnectionParams.getSoTimeout(params));
            log(Level.INFO,"TCP No Delay : "+HttpConnectionParams.getTcpNoDelay(params));
            // A null route is passed because the configured ConnPerRoute returns its fixed number
            // for any route.
            log(Level.INFO,"Max Connection Per Host : "+ConnManagerParams.getMaxConnectionsPerRoute(params).getMaxForRoute(null));
            log(Level.INFO,"Max Connection : "+ConnManagerParams.getMaxTotalConnections(params));

            // The pool and the client both use the parameters as they stand now, so changes made
            // after this line are not part of the setup.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, registry);
            client = new DefaultHttpClient(cm, params);
            // Redirects the client follows on its own pass through CustomRedirectHandler, which
            // escapes spaces in Location.
            client.setRedirectHandler(new CustomRedirectHandler());

    }

    /**
     * Configures SSL socket connection implementation. If allowSelfSignedCerts is set to true, a self-signed server
     * certificate is accepted besides those the default trust accepts, and any host name is accepted; otherwise the
     * default SSL socket factory is used.
     *
     * @param allowSelfSignedCerts
     */
    private void configureSSLConnections(Boolean allowSelfSignedCerts) {
        // True uses CustomSocketFactory, which accepts a lone certificate and leaves longer chains
        // to the platform trust.
        if (allowSelfSignedCerts) {

            // Create SSLContext that authorizes self-signed certificates for HTTPClient Apache implementation.
            try {
                // create TrustStore
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // A KeyStore must be loaded before use; null stream and password give an empty
                // store just for the superclass constructor.
                trustStore.load(null, null);

                CustomSocketFactory sf = new CustomSocketFactory(trustStore);
                // Host names are not matched against the certificate on this path.
                sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                // Port 443 is the default for https URLs that give no port.
                registry.register(new Scheme("https", sf, 443));
            } catch (Exception e) {
                // If the factory cannot be built, no https scheme is registered, and https
                // requests then have no scheme to connect with.
                e.printStackTrace();
            }

        } else {
            // The library's default factory, which checks the chain against the platform trust and
            // verifies the host name.
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        }
    }

    /**
     * Execute the Client Request based on the method type. <br>
     * The method type could either Get,Post,Delete,Put,Options or Head.
     *
     * @param httpClientRequest
     * @return
     */
    @Override
    public IHttpClientResponse doExecute(IHttpClientRequest httpClientRequest) {

        // One response object for every call; each failure path below fills it in instead of
        // throwing, so a caller always gets one back.
        HttpClientResponse httpClientResponse = (HttpClientResponse) getNewHttpClientResponse();
        // Kept outside the try so httpTrace can still log whatever was reached before a failure.
        HttpResponse httpResponse = null;
        HttpRequestBase httpMethod = null;

        // A null request skips everything and gets status 1600 with the message
        // "IHttpClientRequest is null".
        if (httpClientRequest != null) {

            try {

                // based on the method type , get the corresponding http method implementation
                httpMethod = getHttpMethod(httpClientRequest);

                // construct and execute the http method for valid http method
                if (httpMethod != null) {

                    // initialise the http container and context
                    BasicCookieStore store = new BasicCookieStore();
                    // A fresh cookie store per call, so cookies set by one response, including
                    // those along its redirects, are not sent on the next call.
                    HttpContext localContext = new BasicHttpContext();
                    // The same context goes to every hop of a redirect, so the store collects
                    // cookies from all of them.
                    localContext.setAttribute(ClientContext.COOKIE_STORE, store);


                    // check for authentication flag
                    if (!httpClientRequest.isSso()) {

                        // if username not available, assume no authentication required,
                        // else add it to the credential provider in the header
                        if (httpClientRequest.getAuthUserName() != null) {

                            // AuthScope.ANY lets the client answer a challenge from any host or
                            // realm with these credentials.
                            BasicCredentialsProvider basicCredentialsProvider = new BasicCredentialsProvider();
                            basicCredentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(httpClientRequest.getAuthUserName(),
                                    httpClientRequest.getAuthUserPassword()));

                            // Credentials are only used when a server sends a challenge; no
                            // Authorization header is added up front here.
                            localContext.setAttribute(ClientContext.CREDS_PROVIDER, basicCredentialsProvider);
                        }
                    } else {
                        // SSO requests skip username and password and send the token in an
                        // Authorization header with an SSO scheme word.
                        httpMethod.addHeader("Authorization", "BroadWorksSSO " + httpClientRequest.getSsoToken());
                    }

                    // Send the http request to the server, execute the http method
                    httpResponse = sendHttpRequest(httpMethod, httpClientRequest, localContext);

                    // set the http response, status line , status message, headers, cookies, content type, content
                    // encoding,response stream
                    // write to the http response object
                    httpClientResponse.setHttpMethod(httpClientRequest.getHttpMethod());
                    // The response status, headers, cookies and body are copied into the response
                    // object after the last redirect hop returns.
                    httpClientResponse.setStatusLine(httpResponse.getStatusLine().toString());
                    httpClientResponse.setStatusCode(httpResponse.getStatusLine().getStatusCode());
                    httpClientResponse.setStatusMsg(httpResponse.getStatusLine().getReasonPhrase());

                    for (Header header : httpResponse.getAllHeaders()) {
                        // putHeader is called once per header, so with repeated names, such as
                        // several Set-Cookie headers, the map's own rules decide which value
                        // stays.
                        httpClientResponse.putHeader(header.getName(), header.getValue());
                    }

                    // Populate Cookies for HttpCookie type
                    List<Cookie> cookies = store.getCookies();
                    if (cookies != null) {
                        // The array has one slot per stored cookie, filled in order.
                        int noOfCookies = cookies.size();
                        HttpCookie[] httpCookies = new HttpCookie[noOfCookies];

                        for (int cookieIndex = 0; cookieIndex < noOfCookies; cookieIndex++) {
                            Cookie cookie = cookies.get(cookieIndex);
                            HttpCookie httpCookie = new HttpCookie(cookie.getName(), cookie.getValue());
                            httpCookie.setVersion(cookie.getVersion());
                            httpCookie.setComment(cookie.getComment());
                            httpCookie.setCommentURL(cookie.getCommentURL());
                            httpCookie.setDomain(cookie.getDomain());
                            httpCookie.setPath(cookie.getPath());
                            httpCookie.setSecure(cookie.isSecure());
                            if (cookie.getExpiryDate() != null) {
                                try {

                                    // The expiry becomes seconds left: a cookie that expires 90000
                                    // ms from now gets max-age 90, and one already past gets a
                                    // negative value.
                                    httpCookie.setMaxAge((cookie.getExpiryDate().getTime() - System.currentTimeMillis()) / 1000);
                                } catch (Exception e) {

                                    // If the conversion throws, the cookie falls back to 60
                                    // seconds so it is still returned.
                                    httpCookie.setMaxAge(60);
                                    log(Level.WARNING,
                                            "Failed to copy cookie.setMaxAge() for Cookie " + cookie.getName()
                                                    + " due to " + e.getMessage()
                                                    + ". \n Default 60 second is applied.");
                                }

                            }
                            httpCookies[cookieIndex] = httpCookie;
                        }

                        httpClientResponse.setCookies(httpCookies);
                    }

                    // Fetch the content entity to set the content and response stream
                    HttpEntity entity = httpResponse.getEntity();
                    // Responses with no entity, such as HEAD or 204, leave content and byte
                    // content unset.
                    if (entity != null) {
                        // based on contenttype, set the content
                        if (httpClientResponse.getContentType() != null
                                && (httpClientResponse.getContentType().startsWith("text/")
                                || httpClientResponse.getContentType().startsWith("application/xml") || httpClientResponse
                                .getContentType().startsWith("application/json"))) {

                            // read the stream and set the content
                            String encoding = getResponseEncoding(entity.getContentType().getValue());

                            if (encoding == null) {
                                // When there is no "=" in the header, UTF-8 is assumed.
                                encoding = "UTF-8";
                            }

                            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(),
                                    encoding));

                            try {

                                StringBuffer inputBuffer = new StringBuffer();
                                // Reads in 100-char chunks; read returns -1 at end of stream,
                                // which ends the loop.
                                int sizeOfBuffer = 100;
                                char[] cbuf = new char[sizeOfBuffer];
                                int chars = 0;
                                while ((chars = reader.read(cbuf)) >= 0) {
                                    // Only the chars actually read are appended, so a short last
                                    // chunk adds no stale chars from an earlier read.
                                    inputBuffer.append(cbuf, 0, chars);
                                }

                                httpClientResponse.setContent(inputBuffer.toString());

                            } catch (Exception ex) {
                                log(Level.WARNING, "Error Occured while reading the content [ " + ex.getMessage()
                                        + " ]");
                            } finally {

                                try {
                                    // Consuming the entity drains what is left so the connection
                                    // can go back to the pool, and it runs even when reading
                                    // failed.
                                    entity.consumeContent();
                                    reader.close();
                                } catch (Exception e) {
                                    log(Level.WARNING,
                                            "Error while closing the response stream [ " + e.getMessage() + " ]");
                                }
                            }

                        } else {

                            InputStream inputStream = null;
                            try {
                                inputStream = entity.getContent();

                                // writes to the buffer object
                                ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();

                                int c = 0;
                                // Copies the raw body one byte at a time until -1.
                                while ((c = inputStream.read()) != -1) {
                                    byteOutStream.write(c);
                                }

                                httpClientResponse.setByteContent(byteOutStream.toByteArray());
                                byteOutStream.close();
                            } catch (Exception e) {
                                log(Level.WARNING, "Error while parsing http response " + e.getMessage());
                                // The rethrow reaches the catch chain below, so an IOException
                                // while reading becomes status 1606.
                                throw e;
                            }
                        }
                    }

                } else {
                    // The status line reads ERR 1600 while the code is 405; the message names the
                    // request's method type.
                    httpClientResponse.setStatusLine("ERR 1600 InvalidMethodType");
                    httpClientResponse.setStatusCode(405);
                    httpClientResponse.setStatusMsg("Invalid Http Method - "
                            + httpClientRequest.getHttpMethod().name());
                }

            } catch (ConnectionPoolTimeoutException e) {
                // ConnectionPoolTimeoutException, NoHttpResponseException and
                // ConnectTimeoutException are all IOException subtypes, so these catches must come
                // before the IOException catch or Java will not compile them.
                log(Level.FINEST, "Request cannot be served currently due to unavailablity of Connection Resource : ["
                        + getStackTrace(e) + "]");
                // 1605 means no pooled connection became free in time, for example when all 10
                // per-host slots are busy.
                httpClientResponse.setStatusLine("ERR 1605 ConnectionPoolTimeOut");
                httpClientResponse.setStatusCode(1605);
                httpClientResponse
                        .setStatusMsg("Request cannot be served currently due to unavailablity of Connection Resource");
                log(Level.WARNING, e.getMessage());

            } catch (NoHttpResponseException e) {
                log(Level.FINEST, "Request cannot be served currently, Please try later : [" + getStackTrace(e) + "]");
                // 1602 is used when the server closed the connection without sending a response.
                httpClientResponse.setStatusLine("ERR 1602 ResponseTimeOut");
                httpClientResponse.setStatusCode(1602);
                httpClientResponse.setStatusMsg("Request cannot be served currently, Please try later : "
                        + e.getMessage());

            } catch (ConnectTimeoutException e) {
                log(Level.FINEST, "Server Could not be connected : [" + getStackTrace(e) + "]");
                // 1604 is used when the TCP connect did not finish within the connection timeout.
                httpClientResponse.setStatusLine("ERR 1604 ConnectTimeOut");
                httpClientResponse.setStatusCode(1604);
                httpClientResponse.setStatusMsg("Server Could not be connected : " + e.getMessage());

            } catch (HttpException e) {
                log(Level.FINEST, "Failed to serve requet or resource not found : [" + getStackTrace(e) + "]");
                httpClientResponse.setStatusLine("ERR 1601 HttpException");
                httpClientResponse.setStatusCode(1601);
                httpClientResponse.setStatusMsg("Failed to serve requet or resource not found : " + e.getMessage());

            } catch (IOException e) {
                log(Level.FINEST, "IO Exception at HTTP Socket : [ " + getStackTrace(e) + " ]");
                // 1606 covers the other socket and stream failures, including read timeouts.
                httpClientResponse.setStatusLine("ERR 1606 IOException");
                httpClientResponse.setStatusCode(1606);
                httpClientResponse.setStatusMsg("IO Exception at HTTP Socket [" + e.getMessage() + "]");
            } catch (Exception e) {
                log(Level.FINEST, "Client internal error or exception : [" + getStackTrace(e) + "]");
                // 1607 covers runtime failures such as a null pointer met during the exchange.
                httpClientResponse.setStatusLine("ERR 1607 InternalError");
                httpClientResponse.setStatusCode(1607);
                httpClientResponse.setStatusMsg("Client internal error or exception : [" + e.getMessage() + "]");
            } catch (Throwable e) {
                log(Level.FINEST, "Client internal error or exception : [" + getStackTrace(e) + "]");
                // 1600 covers Errors and anything else that is not an Exception.
                httpClientResponse.setStatusLine("ERR 1600 HttpClientError");
                httpClientResponse.setStatusCode(1600);
                httpClientResponse.setStatusMsg("Client internal error or exception : [" + e.getMessage() + "]");
            } finally {

                if (httpMethod != null) {
                    // Abort runs on every path and releases the connection held for this method,
                    // even when the byte branch did not consume the entity.
                    httpMethod.abort();
                }
            }
        } else {
            httpClientResponse.setStatusLine("ERR 1600INVALID INPUT");
            httpClientResponse.setStatusCode(1600);
            httpClientResponse.setStatusMsg("IHttpClientRequest is null");
        }

        // trace the http request and response
        httpTrace(httpMethod, httpResponse, httpClientRequest, httpClientResponse);

        return httpClientResponse;
    }

    /**
     * Execute and process the http method. Construct the http client method with parameters <br>
     * Set Cookies if exits. Follow the re-direction urls by abstracting and sending the request.
     *
     * @param httpMethod
     * @param httpClientRequest
     * @param localContext
     * @return
     * @throws HttpException
     * @throws IOException
     */
    public HttpResponse sendHttpRequest(HttpRequestBase httpMethod, IHttpClientRequest httpClientRequest,
            HttpContext localContext)
            throws HttpException, IOException {

        HttpResponse response = null;
        // copy the request headers to the http method
        for (String key : httpClientRequest.getHeaderKeys()) {
            // Headers are copied fresh onto each method, so a method rebuilt for a redirect gets
            // them again.
            httpMethod.addHeader(key, httpClientRequest.getHeader(key));
        }

        /* Request cookies if any set */
        if (httpClientRequest.getCookies() != null) {

            // The cookies are joined as name=value pairs, each ending in ";": cookies a=1 and b=2
            // give "a=1;b=2;".
            String strCookies = "";
            for (HttpCookie cookie : httpClientRequest.getCookies()) {

                strCookies += cookie.getName() + "=" + cookie.getValue() + ";";
            }

            httpMethod.addHeader("Cookie", strCookies);
        }

        response = client.execute(httpMethod, localContext);
        // The client's redirect handler may already have followed some redirects; any 3xx with a
        // Location that still comes back is followed here.
        if (response.getStatusLine().getStatusCode() >= 300 && response.getStatusLine().getStatusCode() <= 399) {
            Header locationHeader = response.getFirstHeader("Location");
            if (locationHeader != null) {
                String redirectLocation = locationHeader.getValue();
                // The location is resolved against the current URI with spaces as %20: from /a/b,
                // "c d" becomes /a/c%20d on the same host.
                redirectLocation = httpMethod.getURI().resolve(redirectLocation.replaceAll(" ", "%20")).toString();

                // Aborting frees the connection of the 3xx response before the next hop uses the
                // pool.
                httpMethod.abort();
                log(Level.INFO, "Redirecting rquest to " + redirectLocation);
                // The new method has the same type and body as the original request, so a POST
                // redirect is sent again as a POST.
                httpMethod = getHttpMethod(redirectLocation, httpClientRequest);
                // The recursive call adds headers and cookies again and uses the same context, so
                // the final response is the last hop's.
                response = sendHttpRequest(httpMethod, httpClientRequest, localContext);
            }
        }

        return response;
    }

    /**
     *
     * @param httpClientRequest
     * @return
     * @throws UnsupportedEncodingException
     */
    protected HttpRequestBase getHttpMethod(IHttpClientRequest httpClientRequest) throws UnsupportedEncodingException {

        // getURL comes from the parent class; the URL it builds goes to the overload below.
        String url = getURL(httpClientRequest);
        return getHttpMethod(url, httpClientRequest);
    }

    /**
     *
     * @param url
     * @param httpClientRequest
     * @return
     * @throws UnsupportedEncodingException
     */
    protected HttpRequestBase getHttpMethod(String url, IHttpClientRequest httpClientRequest)
            throws UnsupportedEncodingException {

        HttpRequestBase method = null;

        if (httpClientRequest.getHttpMethod() != null) {
            switch (httpClientRequest.getHttpMethod()) {

                case GET:
                    method = new HttpGet(url);
                    break;

                case POST:
                    method = new HttpPost(url);
                    // A string body is encoded with the request's "charset" header as its charset.
                    if (httpClientRequest.getBody() != null) {
                        ((HttpPost) method).setEntity(new StringEntity(httpClientRequest.getBody(),
                                httpClientRequest.getHeader("charset")));
                    }
                    // When a byte entity is also given, it replaces the string entity, because
                    // setEntity is called a second time.
                    if (httpClientRequest.getByteEntity() != null) {
                        ((HttpPost) method).setEntity(new ByteArrayEntity(httpClientRequest.getByteEntity()));
                    }

                    break;

                case PUT:
                    method = new HttpPut(url);
                    if (httpClientRequest.getBody() != null) {
                        ((HttpPut) method).setEntity(new StringEntity(httpClientRequest.getBody(),
                                httpClientRequest.getHeader("charset")));
                    }
                    if (httpClientRequest.getByteEntity() != null) {
                        ((HttpPut) method).setEntity(new ByteArrayEntity(httpClientRequest.getByteEntity()));
                    }
                    break;

                case DELETE:
                    method = new HttpDelete(url);
                    break;

                case OPTIONS:
                    method = new HttpOptions(url);
                    break;

                case HEAD:
                    method = new HttpHead(url);
                    break;

                default:
                    // Any other method type leaves method null, which doExecute reports as status
                    // 405.
                    break;
            }
        } else {
            // If user has not specified method type, use get
            method = new HttpGet(url);
        }

        return method;
    }

    /**
     * clean up the http client include the connection manager.
     */
    @Override
    public void close() {


        // Closes idle connections that have expired, then shuts down the pool itself.
        client.getConnectionManager().closeExpiredConnections();
        client.getConnectionManager().shutdown();
        // After this, init must run again before the manager can send anything.
        client = null;
    }

    /**
     * Trace logs. both request and response for debugging purpose.
     *
     * @param method
     * @param httpResponse
     * @param request
     * @param response
     */
    protected void httpTrace(HttpRequestBase method, HttpResponse httpResponse, IHttpClientRequest request,
            IHttpClientResponse response) {

        // Logging is opt-in per request; a null request is also skipped, since its body and URL
        // are read below.
        if (request == null || !request.isAllowLogging()) {
            return;
        }

        StringBuilder debugTrace = new StringBuilder();

        // Two traces are built: the INFO one holds only the request line and status, and the
        // FINEST one adds headers and bodies.
        StringBuilder infoTrace = new StringBuilder();
        debugTrace.append("\r\n********************Http Request/ Response Trace************************\r\n");
        debugTrace.append("\r\n------------------------- Http Request -------------------------\r\n");

        infoTrace.append("\r\n********************Http Request/ Response Trace************************\r\n");
        infoTrace.append("\r\n------------------------- Http Request -------------------------\r\n");

        if (method != null) {

            Header[] headers = method.getAllHeaders();

            // After a redirect, the method passed in is the first hop's, so the logged URI is the
            // original one.
            debugTrace.append(method.getMethod() + " " + method.getURI().toString() + " "
                    + method.getProtocolVersion().toString() + "\r\n");
            infoTrace.append(method.getMethod() + " " + method.getURI().toString() + " "
                    + method.getProtocolVersion().toString() + "\r\n");

            for (Header header : headers) {
                if ("Authorization".equalsIgnoreCase(header.getName())) {
                    String authToken = header.getValue();
                    // Only the scheme word is kept: "Basic xyz" logs as "Basic *******", the SSO
                    // scheme keeps its word, and an unknown scheme logs just "*******".
                    authToken = authToken.startsWith("Basic ")
                            ? "Basic *******" : (authToken.startsWith("Digest ")
                            ? "Digest *******" : (authToken.startsWith("BroadWorksSSO ") ? "BroadWorksSSO *******"
                            : "*******"));
                    debugTrace.append(header.getName() + ": " + authToken + "\r\n");
                } else {
                    debugTrace.append(header.getName() + ": " + header.getValue() + "\r\n");
                }
            }

        } else {
            // With no method, the URL the request would have used is logged so failed lookups can
            // still be traced.
            debugTrace.append("Http Method could not be formed against the URI " + getURL(request) + "\r\n");
        }

        debugTrace.append("\r\n");
        if (request.getBody() != null) {
            debugTrace.append(request.getBody());
        }

        debugTrace.append("\r\n\r\n");
        debugTrace.append("\r\n------------------------- Http Response -------------------------\r\n");
        debugTrace.append(response.getStatusLine() + "[status message : " + response.getStatusMsg() + " ]\r\n");

        infoTrace.append("\r\n------------------------- Http Response -------------------------\r\n");
        infoTrace.append(response.getStatusLine() + "[status message : " + response.getStatusMsg() + " ]\r\n");

        Set<String> keySet = response.getHeaders().keySet();
        for (String key : keySet) {
            // Response headers come from the response object's map, so they are logged only after
            // doExecute has filled it.
            debugTrace.append(key + ": " + response.getHeader(key) + "\r\n");
        }
        debugTrace.append("\r\n");
        if (response.getContent() != null) {
            debugTrace.append(response.getContent());
        }

        debugTrace
                .append("\n********************End Http Request/Response Trace************************\n\n");

        log(Level.INFO, infoTrace.toString());
        // Headers and bodies go only to FINEST, so with INFO logging they stay out of the log.
        log(Level.FINEST, debugTrace.toString());
    }

    /**
     * Parses and fetches the response Encoding from the content type <br>
     * where content type is in the form of Type/subType;name=value <br>
     * where value could something of CharSet.
     *
     * @param contentType
     * @return
     */
    private String getResponseEncoding(String contentType) {

        // search for =
        int index = contentType.indexOf("=");
        // With no "=" the result is null, and doExecute then falls back to UTF-8.
        if (index == -1) {
            return null;
        }

        // Everything after the first "=" is taken, so a later parameter stays in the result:
        // "text/plain; charset=UTF-8; x=1" gives "UTF-8; x=1".
        return contentType.substring(index + 1);
    }

    /**
     * Encodes spaces in the Location header before building the redirect URI.
     */
    private static class CustomRedirectHandler extends DefaultRedirectHandler {

        /**
         * The client calls this to find a redirect target; it returns null when there is no
         * Location header.
         */
        public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {

            URI uri = null;

            Header locationHeader = response.getFirstHeader("Location");
            if (locationHeader != null) {
                String redirectLocation = locationHeader.getValue();
                // Spaces are escaped first, because URI.create and resolve throw on a raw space.
                redirectLocation = redirectLocation.replaceAll(" ", "%20");
                try {
                    // a relative location is resolved against the request's target
                    HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                    HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
                    // The host URI, then the request path, then the Location are resolved in turn:
                    // path /a/b with Location "c d" gives /a/c%20d on the same host.
                    uri = URI.create(target.toURI()).resolve(request.getRequestLine().getUri()).resolve(redirectLocation);
                } catch (Exception e) {
                    // Any parse failure, or a missing target or request in the context, becomes a
                    // ProtocolException, which the client reports as an error.
                    throw new ProtocolException("Invalid redirect location " + redirectLocation, e);
                }
            }

            return uri;
        }
    }

    /**
     * An SSL socket factory whose sockets come from its own TLS context, using the relaxed trust
     * manager built in the constructor.
     */
    private class CustomSocketFactory extends SSLSocketFactory {

        /**
         * This initializer throws NoSuchAlgorithmException, which Java allows only because the
         * constructor declares it; it runs after super and before the constructor body.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public CustomSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            // The superclass is given the empty trust store, but the createSocket overrides below
            // use sslContext, not that store.
            super(truststore);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store, whose
            // first trust manager is taken as the X.509 one.
            tmf.init((KeyStore) null);
            final X509TrustManager defaultTrust = (X509TrustManager) tmf.getTrustManagers()[0];
            TrustManager tm = new X509TrustManager() {

                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                // A chain of exactly one certificate is accepted without any check; every other
                // chain length goes to the default trust manager, which throws if it rejects the
                // chain.
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // a lone certificate is the self-signed case; any other chain needs the default trust
                    if (chain.length != 1) {
                        defaultTrust.checkServerTrusted(chain, authType);
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            // No key managers, so no client certificate is sent; a null random source lets the
            // platform choose one.
            sslContext.init(null, new TrustManager[] { tm }, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
                UnknownHostException {
            // Wraps an already connected socket in TLS for the given host and port; this is the
            // layered path.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Gives an unconnected socket from the same context; the caller connects it
            // afterwards.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
