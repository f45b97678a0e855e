/*
 * Runs the JDK's built-in HTTP or HTTPS server for tests. Handlers run on the server's own thread
 * and leave the request they saw in public fields that test code reads after doExecute returns;
 * redirect and secure register further contexts on the running server, and the longest matching
 * context prefix picks the handler.
 */
package com.belrito.http;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

/**
 * Test helper: a server on 127.0.0.1 that counts requests, keeps the last one and answers 200
 * with its method and body, in the Content-Type given by a "type" query value (text by default);
 * under /cookie it also sets the cookie sid=42 for an hour.
 */
public class TestServer {
    public final HttpServer server;
    /**
     * Written on the server's thread and read on the test thread, hence atomic and volatile
     * fields.
     */
    public final AtomicInteger hits = new AtomicInteger();
    public volatile String method;
    public volatile String body;
    public volatile Headers headers;

    public TestServer() throws IOException {
        this(null);
    }

    public TestServer(SSLContext sslContext) throws IOException {
        // Port 0 lets the system pick a free port; url() reads the real one back from the bound
        // address.
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (sslContext == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        }
        // "/cookie" is the longer prefix, so /cookie/... goes to the cookie handler and all else
        // to echo.
        server.createContext("/", this::echo);
        server.createContext("/cookie", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "sid=42; Max-Age=3600");
            echo(exchange);
        });
        server.start();
    }

    public String url(String path) {
        String scheme = (server instanceof HttpsServer) ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A URL on 127.0.0.1 where nothing listens. */
    public static String unreachableUrl() throws IOException {
        // Binds a free port and closes the socket on return, leaving a port with no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/app/res";
        }
    }

    /** Answers every request on path with a 302 to location. */
    public void redirect(String path, String location) {
        server.createContext(path, exchange -> {
            record(exchange);
            exchange.getResponseHeaders().set("Location", location);
            // Length -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
    }

    /** Puts path behind a Basic challenge that only user and password pass. */
    public void secure(String path, String user, String password) {
        // Requests without matching Basic credentials get 401 from the authenticator and never
        // reach echo.
        server.createContext(path, this::echo).setAuthenticator(new BasicAuthenticator("test") {
            @Override
            public boolean checkCredentials(String name, String pass) {
                return user.equals(name) && password.equals(pass);
            }
        });
    }

    public void stop() {
        // Delay 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    private void echo(HttpExchange exchange) throws IOException {
        record(exchange);
        String query = exchange.getRequestURI().getQuery();
        // Only a query that starts with "type=" sets the type, taken whole after those five
        // characters, e.g. ?type=application/json gives application/json.
        String type = (query != null && query.startsWith("type=")) ? query.substring(5) : "text/plain; charset=UTF-8";
        // A GET with no body echoes "GET " with the trailing space.
        byte[] bytes = (method + " " + body).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            // HEAD gets the same headers but -1 length, so no body is written.
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private void record(HttpExchange exchange) throws IOException {
        hits.incrementAndGet();
        method = exchange.getRequestMethod();
        headers = exchange.getRequestHeaders();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        // Reads to end of stream so the whole request body is consumed before replying.
        for (int c; (c = in.read()) != -1;) {
            bytes.write(c);
        }
        body = bytes.toString("UTF-8");
    }
}
