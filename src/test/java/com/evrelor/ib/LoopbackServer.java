/*
 * Runs an in-process HTTP server on the loopback address so tests can download from real URLs
 * without a network. Chained serve calls each register a path with a fixed content type and body,
 * and url turns a path into an address on the server's port. Closing it stops the server at once,
 * and a URL kept after that gets a refused connection.
 */
package com.evrelor.ib;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on loopback for the tests: each path answers with its content type and body. */
final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default. The
        // server starts right away, so url works before any path is served.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    LoopbackServer serve(String path, String contentType, byte[] body) {
        // HttpServer matches a request to the context with the longest matching path prefix, and a
        // path with no context gets a 404.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // Status 200 with the exact body length as Content-Length; closing the body stream
            // then ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    LoopbackServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    String url(String path) {
        // Built from the bound address, so it holds the port the system picked.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Zero delay: exchanges still in progress are not waited for.
        server.stop(0);
    }
}
