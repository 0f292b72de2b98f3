/*
 * Runs a local HTTP server on a free port for the browser tests. Handlers are registered by path,
 * and each request whose path matches exactly is logged with its full URI and headers. Tests build
 * the server with chained page or handle calls, read its address with url, and inspect requests or
 * count afterwards; close stops it. The requests list is written by the server's pool threads
 * while test threads read it, which is why it is a copy-on-write list.
 */
package de.torrono.browser;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Serves the pages of a test on 127.0.0.1 and records each request's path and headers.
 */
public class TestServer implements AutoCloseable {

    /**
     * path holds the request URI in string form, query included, so count("/answer?ok=ja") matches
     * a request that carried that query.
     */
    public record Request(String path, Headers headers) {
    }

    protected final HttpServer server;
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    public TestServer() throws IOException {
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    /**
     * Subclasses may pass an HttpsServer that is already configured. The cached pool handles
     * concurrent browser requests in parallel. The server starts here, so contexts that page or
     * handle add later are served from the moment they are added.
     */
    protected TestServer(HttpServer server) {
        this.server = server;
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        // The scheme follows the server's class, so the HttpsServer that PageTest builds yields
        // https URLs.
        return (server instanceof com.sun.net.httpserver.HttpsServer ? "https" : "http")
                + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public TestServer page(String path, String html) {
        return handle(path, exchange -> respond(exchange, "text/html; charset=utf-8", html));
    }

    /**
     * createContext matches by path prefix, so a context for /start also receives /start/x. Only a
     * request whose path equals the registered one is recorded, but the handler answers both.
     * Registering the same path twice makes createContext throw.
     */
    public TestServer handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            if (exchange.getRequestURI().getPath().equals(path)) {
                requests.add(new Request(exchange.getRequestURI().toString(), exchange.getRequestHeaders()));
            }
            handler.handle(exchange);
        });
        return this;
    }

    /**
     * Compares the whole recorded URI, so a bare path does not match requests that carried a query
     * string.
     */
    public long count(String path) {
        return requests.stream().filter(r -> r.path().equals(path)).count();
    }

    /**
     * Answers with status 200 and uses the byte length of the UTF-8 body as the content length, so
     * multibyte characters are counted correctly. An empty body gives a length of 0, which makes
     * HttpExchange use chunked encoding.
     */
    public static void respond(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
