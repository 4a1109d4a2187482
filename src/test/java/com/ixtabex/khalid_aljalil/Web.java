/*
 * Runs a JDK HttpServer on a free loopback port with one handler. The handler answers every
 * request from the current field values and records the requested path. Tests change the reply
 * with serve() and read lastPath to see what the code under test asked for.
 */
package com.ixtabex.khalid_aljalil;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A tiny HTTP server on 127.0.0.1 for the tests: serves one body under every path, with a status and content type.
 */
final class Web implements AutoCloseable {
    final HttpServer server;
    /**
     * These fields are volatile because the server's handler thread reads them while the test
     * thread writes them.
     */
    volatile int status = 200;
    volatile String contentType = "audio/x-wav";
    volatile byte[] body = new byte[0];
    volatile String lastPath;

    Web() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastPath = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked
            // reply of unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    Web serve(final String type, final String text) {
        contentType = type;
        body = text.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for exchanges that are still open.
        server.stop(0);
    }
}
