/*
 * Sends HTTP requests described by IHttpClientRequest through one pooled Apache Commons HttpClient
 * and turns the library's result or failure into an HttpClientResponse. The constructor builds the
 * pool with default limits, init overrides them from Properties, and doExecute builds a method
 * object, hands it to sendHttpRequest, then copies status, headers and body or maps the exception
 * to a numeric status. sendHttpRequest adds headers, cookies and credentials, follows 3xx Location
 * redirects recursively, withholds Authorization and Cookie once the origin changes, and converts
 * the cookies collected for the hop. httpTrace logs each request and response with Authorization
 * values masked. close shuts the pool down and nulls the client, so it must be the last call.
 */
package com.belrito.http.apache;

import com.belrito.http.HttpClientResponse;
import com.belrito.http.HttpManager;
import com.belrito.http.interfaces.IHttpClientRequest;
import com.belrito.http.interfaces.IHttpClientResponse;
import com.belrito.http.interfaces.IHttpConstants;
import com.belrito.http.interfaces.IHttpManager;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.ConnectionPoolTimeoutException;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * Http manager backed by Apache MultiThreadedHttpConnectionManager.
 */

public class MultiThreadedHttpManager extends HttpManager {
	/**
	 * Pooled client shared by every request on this instance; sendHttpRequest reaches it through
	 * executeMethod, and close sets it to null.
	 */
	private HttpClient client = null;

	/**
	 * Defaults: 10 s connect timeout, 60 s socket read timeout, Nagle disabled, at most 2
	 * connections per host and 4 in total; init may override each of them.
	 */
	public MultiThreadedHttpManager() {
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = connectionManager.getParams();
		
		params.setConnectionTimeout(10000);
		params.setSoTimeout(60000);
		params.setTcpNoDelay(true);
		params.setDefaultMaxConnectionsPerHost(2);
		params.setMaxTotalConnections(4);
		client = new HttpClient(connectionManager);	    
	}

	/**
	 * Each call creates a separate manager with its own connection pool, then applies the
	 * properties to it.
	 */
	public static IHttpManager getInstance(Properties prop) {
		IHttpManager httpMngr = new MultiThreadedHttpManager();
		httpMngr.init(prop);
		return httpMngr;
	}

	/**
	 * A setting is changed only when its key is present; an integer value that fails to parse is
	 * dropped by the empty catch and the previous value stays. With null properties the defaults
	 * stay and are only logged.
	 */
	public void init(Properties prop) {
		// The cast relies on the constructor having installed a
		// MultiThreadedHttpConnectionManager.
		MultiThreadedHttpConnectionManager connectionManager = (MultiThreadedHttpConnectionManager)client.getHttpConnectionManager();
		HttpConnectionManagerParams params = connectionManager.getParams();
		
		if(prop != null){
			String val;
			log(Level.INFO,"Initialising HttpManagers");
			val = (String) prop.get("httpclient.connection.timeout");
			if(val != null){
				try{
					params.setConnectionTimeout(Integer.parseInt(val));
				} catch(Exception e){}
			}
			val = (String) prop.get("httpclient.socket.connection.timeout");
			if(val != null){
				try{
					params.setSoTimeout(Integer.parseInt(val));
				} catch(Exception e){}
			}
			val = (String) prop.get("httpclient.tcpnodelay");
			if(val != null){
				// Only the exact string "false" disables TCP no-delay; "FALSE", "no" or "0" all
				// enable it.
				params.setTcpNoDelay(!val.equals("false"));
			}
			val = (String) prop.get("httpclient.connectionperhost.max");
			if(val != null){
				try{
					params.setDefaultMaxConnectionsPerHost(Integer.parseInt(val));
				} catch(Exception e){}
			}
			val = (String) prop.get("httpclient.connection.max");
			if(val != null){
				try{
					params.setMaxTotalConnections(Integer.parseInt(val));
				} catch(Exception e){}
			}				
		}
		// The effective settings are logged whether or not any property was supplied.
		log(Level.INFO, "Connection Timeout : " + params.getConnectionTimeout());
		log(Level.INFO, "Socket Timeout : " + params.getSoTimeout());
		log(Level.INFO, "TCP No Delay : " + params.getTcpNoDelay());
		log(Level.INFO, "Max Connection Per Host : " + params.getDefaultMaxConnectionsPerHost());
		log(Level.INFO, "Max Connection : " + params.getMaxTotalConnections());
	}

	/**
	 * On success the status code is the server's HTTP code, 405 marks an unsupported method type,
	 * and codes 1600 to 1607 mark client-side failures. Failures thrown inside the try are caught
	 * and turned into a status rather than passed to the caller.
	 */
	public IHttpClientResponse doExecute(IHttpClientRequest httpClientRequest) {
		HttpMethod httpMethod = null;
		HttpClientResponse httpClientResponse = (HttpClientResponse)getNewHttpClientResponse();
		
		if (httpClientRequest != null) {
			try {
				httpMethod = getHttpMethod(httpClientRequest);
				// getHttpMethod yields null for any method type other than GET, POST, PUT and
				// DELETE. The early return skips the response trace, and finally has no method to
				// release.
				if (httpMethod == null) {
					httpClientResponse.setStatusLine("ERR 1600 InvalidMethodType");
					httpClientResponse.setStatusCode(405);
					httpClientResponse.setStatusMsg("Invalid Http Method - " + httpClientRequest.getHttpMethod().name());
					return httpClientResponse;
				}
				// The returned method can be the last redirect hop rather than the one built
				// above, so status, headers and body all come from the final response.
				httpMethod = sendHttpRequest(httpMethod, httpClientRequest, httpClientResponse);
				
				httpClientResponse.setHttpMethod(httpClientRequest.getHttpMethod());
				
				httpClientResponse.setStatusLine(httpMethod.getStatusLine().toString());
				httpClientResponse.setStatusCode(httpMethod.getStatusCode());
				httpClientResponse.setStatusMsg(httpMethod.getStatusText());
				Header headers[] = httpMethod.getResponseHeaders();
				for(Header header : headers) {
					httpClientResponse.putHeader(header.getName(), header.getValue());
				}
				// The body is read into a string here, before finally releases the connection back
				// to the pool; it could not be read after that.
				httpClientResponse.setContent(httpMethod.getResponseBodyAsString());
			} catch (ConnectionPoolTimeoutException e) {
				httpClientResponse.setStatusLine("ERR 1605 ConnectionPoolTimeOut");
				httpClientResponse.setStatusCode(1605);
				httpClientResponse.setStatusMsg("Request cannot be served currently due to unavailablity of Connection Resource");
				log(Level.WARNING, e.getMessage());			
			} catch (NoHttpResponseException e) {
				httpClientResponse.setStatusLine("ERR 1602 ResponseTimeOut");
				httpClientResponse.setStatusCode(1602);
				httpClientResponse.setStatusMsg("Request cannot be served currently, Please try later : " + e.getMessage());
			} catch (ConnectTimeoutException e) {
				httpClientResponse.setStatusLine("ERR 1604 ConnectTimeOut");
				httpClientResponse.setStatusCode(1604);
				httpClientResponse.setStatusMsg("Server Could not be connected : " + e.getMessage());
			} catch (HttpException e) {
				httpClientResponse.setStatusLine("ERR 1601 HttpException");
				httpClientResponse.setStatusCode(1601);
				httpClientResponse.setStatusMsg("Failed to serve requet or resource not found : " + e.getMessage());
			} catch (IOException e) {
				httpClientResponse.setStatusLine("ERR 1606 IOException");
				httpClientResponse.setStatusCode(1606);
				httpClientResponse.setStatusMsg("Service Not Available (got IO Exception at HTTP Socket)" + e.getMessage());
			} catch (Exception e) {
				httpClientResponse.setStatusLine("ERR 1607 InternalError");
				httpClientResponse.setStatusCode(1607);
				httpClientResponse.setStatusMsg("Client internal error or exception : " + e.getMessage());
			} catch (Throwable e) {
				httpClientResponse.setStatusLine("ERR 1600 HttpClientError");
				httpClientResponse.setStatusCode(1600);
				httpClientResponse.setStatusMsg("Client internal error or exception : " + e.getMessage());
				log(Level.WARNING, e.getMessage());
			} finally {
				// Runs on every path out of the try, so the pooled connection is returned even
				// after a failure; only the final hop's method is released here, earlier hops were
				// released in sendHttpRequest.
				if (httpMethod != null) {
					httpMethod.releaseConnection();
				}
			}
			// Traced after release, which is fine because the content is already buffered in the
			// response object.
			httpTrace(httpMethod, httpClientRequest, httpClientResponse, false, httpClientResponse.getHttpMethod(), httpClientResponse.getContent());
		} else {
			// No trace is written here, since httpTrace reads settings from the request.
			httpClientResponse.setStatusLine("ERR 1600INVALID INPUT");
			httpClientResponse.setStatusCode(1600);
			httpClientResponse.setStatusMsg("IHttpClientRequest is null");
		}
		return httpClientResponse;
	}

	public HttpMethod sendHttpRequest(HttpMethod httpMethod, IHttpClientRequest httpClientRequest, HttpClientResponse httpClientResponse) throws HttpException, IOException {
		// Starts at redirect hop 0 with credentials and cookies allowed.
		return sendHttpRequest(httpMethod, httpClientRequest, httpClientResponse, true, 0);
	}

	/**
	 * sendAuth false strips Authorization and Cookie headers and skips cookies, user credentials
	 * and the SSO header; redirectCount is the number of redirects already followed.
	 */
	private HttpMethod sendHttpRequest(HttpMethod httpMethod, IHttpClientRequest httpClientRequest, HttpClientResponse httpClientResponse, boolean sendAuth, int redirectCount) throws HttpException, IOException {
		for(String key : httpClientRequest.getHeaderKeys()){
			if(!sendAuth && ("Authorization".equalsIgnoreCase(key) || "Cookie".equalsIgnoreCase(key))){
				continue;
			}
			httpMethod.addRequestHeader(key, httpClientRequest.getHeader(key));
		}

		// Cookies are joined as name=value pairs, each ending in a semicolon: cookies a=1 and b=2
		// give "a=1;b=2;". This header is added after any Cookie header copied from the request
		// headers.
		if(sendAuth && httpClientRequest.getCookies()!=null){
			String strCookies = "";
			for(HttpCookie cookie : httpClientRequest.getCookies()){
				strCookies += cookie.getName()+"="+cookie.getValue()+";";
			}
			httpMethod.addRequestHeader("Cookie", strCookies);
		}

		// A fresh HttpState per hop, so credentials and cookies received on one call or hop are
		// not carried into another.
		HttpState remoteSession = new HttpState();
		if(httpClientRequest.isSso() == false){
			if(sendAuth && httpClientRequest.getAuthUserName() != null){
				URI targetUri = httpMethod.getURI();
				String authHost = targetUri.getHost();
				int authPort = targetUri.getPort();
				// Credentials are scoped to the target URI's host and port, so the library offers
				// them only to that server.
				remoteSession.setCredentials(new AuthScope(authHost, authPort), new UsernamePasswordCredentials(httpClientRequest.getAuthUserName(), httpClientRequest.getAuthUserPassword()));
			}
			// Lets the library answer authentication challenges with credentials from
			// remoteSession.
			httpMethod.setDoAuthentication(true);
		}else if(sendAuth){
			// For SSO the token is sent directly in the Authorization header; when sendAuth is
			// false no SSO header is sent.
			httpMethod.addRequestHeader("Authorization", "BroadWorksSSO " + httpClientRequest.getSsoToken());
		}
		
		// The trace is written before execution, so it shows the headers as they are sent.
		httpTrace(httpMethod,httpClientRequest, null, true, httpClientRequest.getHttpMethod(), httpClientRequest.getBody() );

		client.executeMethod(httpMethod.getHostConfiguration(), httpMethod, remoteSession);

		// Only a 3xx response with a Location header is followed; a 3xx without one, or past the
		// limit, is returned to the caller as it stands.
		if (httpMethod.getStatusCode() >= 300 && httpMethod.getStatusCode() <= 399) {
			/*
			 * REMOTE HOST REDIRECTION IS ENABLED
			 */
			Header locationHeader = httpMethod.getResponseHeader("Location");
			// Falls back to 100 when the client parameters do not hold MAX_REDIRECTS.
			int maxRedirects = client.getParams().getIntParameter(HttpClientParams.MAX_REDIRECTS, 100);
			// With a limit of 100, hops 0 to 99 may redirect and the 3xx received on hop 100 is
			// returned with a warning.
			if (locationHeader != null && redirectCount >= maxRedirects) {
				log(Level.WARNING, "Maximum redirects (" + maxRedirects + ") exceeded");
			} else if (locationHeader != null) {
				// A relative Location is resolved against this hop's URI.
				String redirectLocation = new URI(httpMethod.getURI(), locationHeader.getValue(), true).getURI();
				// This hop's connection is released before the next request is issued; the method
				// object is still used afterwards only for its URI.
				httpMethod.releaseConnection();
				log(Level.INFO, "Redirecting rquest to " + redirectLocation);
				// The redirect keeps the original method type and body, so a POST is re-sent as a
				// POST with the same body.
				HttpMethod redirectMethod = getHttpMethod(redirectLocation, httpClientRequest);
				boolean sameOrigin = sendAuth && isSameOrigin(httpMethod.getURI(), redirectMethod.getURI());
				httpMethod = sendHttpRequest(redirectMethod, httpClientRequest, httpClientResponse, sameOrigin, redirectCount + 1);
			}
		}
		
		// Cookies received on this hop become HttpCookies; max-age is seconds until expiry,
		// truncated, so an expiry 90.5 s ahead gives 90 and a past expiry gives a negative value.
		Cookie [] cookies = remoteSession.getCookies();
		if(cookies != null && cookies.length > 0){
			HttpCookie[] httpCookies = new HttpCookie[cookies.length];
			for(int i=0; i<cookies.length; i++){
				Cookie cookie = cookies[i];
				HttpCookie httpCookie = new HttpCookie(cookie.getName(), cookie.getValue());
				if(cookie.getExpiryDate()!=null){
					httpCookie.setMaxAge((cookie.getExpiryDate().getTime() - System.currentTimeMillis()) / 1000);
				}
				httpCookie.setVersion(cookie.getVersion());
				httpCookie.setComment(cookie.getComment());
				httpCookie.setDomain(cookie.getDomain());
				httpCookie.setPath(cookie.getPath());
				httpCookie.setSecure(cookie.getSecure());
				httpCookies[i] = httpCookie;
			}
			// After a redirect, the deeper hop has already stored its cookies; if this hop also
			// received cookies, its array replaces them because it is written last.
			httpClientResponse.setCookies(httpCookies);		
		}
		return httpMethod;
	}

	private static boolean isSameOrigin(URI first, URI second) throws URIException {
		// Schemes and hosts compare without regard to case, a null matches only another null, and
		// ports must be equal.
		return equalsIgnoreCaseOrNull(first.getScheme(), second.getScheme())
			&& equalsIgnoreCaseOrNull(first.getHost(), second.getHost())
			&& first.getPort() == second.getPort();
	}

	private static boolean equalsIgnoreCaseOrNull(String a, String b) {
		return (a == null) ? b == null : a.equalsIgnoreCase(b);
	}

	protected HttpMethod getHttpMethod(IHttpClientRequest httpClientRequest) {
		// The URL comes from getURL in the parent class.
		String url = getURL(httpClientRequest);
		return getHttpMethod(url, httpClientRequest);
	}

	/**
	 * Only POST and PUT carry the request body; any other method type returns null.
	 */
	protected HttpMethod getHttpMethod(String url,IHttpClientRequest httpClientRequest) {
		HttpMethod method = null;
		switch(httpClientRequest.getHttpMethod()){
			case GET:
				method = new GetMethod(url);
				break;
			case POST:
				method = new PostMethod(url);
				((PostMethod)method).setRequestBody(httpClientRequest.getBody());
				break;
			case PUT:
				method = new PutMethod(url);
			((PutMethod)method).setRequestBody(httpClientRequest.getBody());
				break;
			case DELETE:
				method = new DeleteMethod(url);		
				break;
			default:;
		}
		return method;
	}

	public void close(){
		// Only this instance's connection manager is shut down. After close, this manager cannot
		// execute requests because client is null.
		((MultiThreadedHttpConnectionManager)client.getHttpConnectionManager()).shutdown();
		// A doExecute after this reaches the null client inside its try and ends as a 1607
		// internal-error response.
		client = null;
	}

	/**
	 * Builds one text block and logs it at INFO: for a request the request line, masked headers,
	 * cookies and, for POST and PUT, the body; for a response the status line, headers, cookies
	 * and body. Nothing is written when the request disallows logging.
	 */
	protected void httpTrace(HttpMethod method, IHttpClientRequest request, IHttpClientResponse response, boolean isRequest, IHttpConstants.HttpClientMethod methodType, String body) {

		if(!request.isAllowLogging()) {
			return;
		}
		
		StringBuilder strTrace = new StringBuilder();
		if(isRequest){
			strTrace.append("\n********************Http Request Trace************************\n");
		}else{
			strTrace.append("\n********************Http Response Trace************************\n");
		}
		String version = "";
		String uri = "";
		try{
			// If no method was made or its URI cannot be rendered, the trace line shows an empty
			// URI instead of failing.
			uri = (method == null) ? "" : method.getURI().getURI();
		}catch(URIException e){}
		Header[] headers = null;
		// Response mode needs a non-null response; the request-mode call passes null.
		if(!isRequest){ //HttpResponse
			strTrace.append(response.getStatusLine() + "\r\n");
			Set<String> keySet = response.getHeaders().keySet();
			for(String key : keySet){
				strTrace.append(key + ": " + response.getHeader(key) + "\r\n");
			}
			strTrace.append("\r\n");
			if(response.getCookies()!=null){
				for(HttpCookie httpCookie : response.getCookies()){
					strTrace.append(httpCookie.toString() + "\r\n");
				}
			}
			strTrace.append("\r\n");
			if(body != null) {
				strTrace.append(body);
			}
		}else{ //HttpRequest
			// Each case casts the method to the class getHttpMethod builds for that method type,
			// so methodType must match the method object.
			switch(methodType){
				case GET:
					GetMethod get = (GetMethod)method;
					version = (get.isHttp11()) ? "HTTP/1.1" : "HTTP/1.0";
					strTrace.append("GET " + uri + " " + version + "\r\n");
					headers = get.getRequestHeaders();
					for(Header header : headers) {
						if("Authorization".equalsIgnoreCase(header.getName())){
							String authToken = header.getValue();
							// Only the scheme is kept: "Basic abc" logs as "Basic *******", while
							// an unrecognised value such as "Bearer x" logs as "*******".
							authToken = authToken.startsWith("Basic ") ? "Basic *******" : 
								authToken.startsWith("Digest ") ? "Digest *******" : 
								authToken.startsWith("BroadWorksSSO ") ? "BroadWorksSSO *******" : "*******";
							strTrace.append(header.getName() + ": " + authToken + "\r\n");
						}else{
							strTrace.append(header.getName() + ": " + header.getValue() + "\r\n");
						}
					}
					strTrace.append("\r\n");
					if(request.getCookies()!=null){
						for(HttpCookie httpCookie : request.getCookies()){
							strTrace.append(httpCookie.toString() + "\r\n");
						}
						strTrace.append("\r\n");
					}
					break;
				case POST:
					PostMethod post = (PostMethod)method;
					version = (post.isHttp11()) ? "HTTP/1.1" : "HTTP/1.0";
					strTrace.append("POST " + uri + " " + version + "\r\n");
					headers = post.getRequestHeaders();
					for(Header header : headers) {
						if("Authorization".equalsIgnoreCase(header.getName())){
							String authToken = header.getValue();
							authToken = authToken.startsWith("Basic ") ? "Basic *******" : 
								authToken.startsWith("Digest ") ? "Digest *******" : 
								authToken.startsWith("BroadWorksSSO ") ? "BroadWorksSSO *******" : "*******";
							strTrace.append(header.getName() + ": " + authToken + "\r\n");
						}else{
							strTrace.append(header.getName() + ": " + header.getValue() + "\r\n");
						}
					}
					strTrace.append("\r\n");
					if(request.getCookies()!=null){
						for(HttpCookie httpCookie : request.getCookies()){
							strTrace.append(httpCookie.toString() + "\r\n");
						}
						strTrace.append("\r\n");
					}
					if(body != null) {
						strTrace.append(body);
					}
					break;
				case PUT:
					PutMethod put = (PutMethod)method;
					version = (put.isHttp11()) ? "HTTP/1.1" : "HTTP/1.0";
					strTrace.append("PUT " + uri + " " + version + "\r\n");
					headers = put.getRequestHeaders();
					for(Header header : headers) {
						if("Authorization".equalsIgnoreCase(header.getName())){
							String authToken = header.getValue();
							authToken = authToken.startsWith("Basic ") ? "Basic *******" : 
								authToken.startsWith("Digest ") ? "Digest *******" : 
								authToken.startsWith("BroadWorksSSO ") ? "BroadWorksSSO *******" : "*******";
							strTrace.append(header.getName() + ": " + authToken + "\r\n");
						}else{
							strTrace.append(header.getName() + ": " + header.getValue() + "\r\n");
						}
					}
					strTrace.append("\r\n");
					if(request.getCookies()!=null){
						for(HttpCookie httpCookie : request.getCookies()){
							strTrace.append(httpCookie.toString() + "\r\n");
						}
						strTrace.append("\r\n");
					}
					if(body != null) {
						strTrace.append(body);
					}
					break;
				case DELETE:
					DeleteMethod delete = (DeleteMethod)method;
					version = (delete.isHttp11()) ? "HTTP/1.1" : "HTTP/1.0";
					strTrace.append("DELETE " + uri + " " + version + "\r\n");
					headers = delete.getRequestHeaders();
					for(Header header : headers) {
						if("Authorization".equalsIgnoreCase(header.getName())){
							String authToken = header.getValue();
							authToken = authToken.startsWith("Basic ") ? "Basic *******" : 
								authToken.startsWith("Digest ") ? "Digest *******" : 
								authToken.startsWith("BroadWorksSSO ") ? "BroadWorksSSO *******" : "*******";
							strTrace.append(header.getName() + ": " + authToken + "\r\n");
						}else{
							strTrace.append(header.getName() + ": " + header.getValue() + "\r\n");
						}
					}
					strTrace.append("\r\n");
					if(request.getCookies()!=null){
						for(HttpCookie httpCookie : request.getCookies()){
							strTrace.append(httpCookie.toString() + "\r\n");
						}
						strTrace.append("\r\n");
					}
					break;
				default:
					break;
			}
		}
		if(isRequest){
			strTrace.append("\n********************End Http Request Trace************************\n\n");
		}else{
			strTrace.append("\n********************End Http Response Trace************************\n\n");
		}
		// The whole trace goes out as a single log record, so its lines are not interleaved with
		// other log output.
		log(Level.INFO,strTrace.toString());
	}
}
