/*
 * Runs an HTTP server on a free loopback port and answers each request from a table of canned
 * replies keyed by path, filled through serve. Every request also records its headers so a test
 * can check what the client sent. Tests create it in try-with-resources so close stops it.
 */
package com.mivorio.dev651113.app913268;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on a free loopback port that serves the answers a test puts in it; any other
 * path gets 404.
 */
final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Keyed by path only; getPath drops any query, so "?x" variants get the same answer.
     */
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    /**
     * Overwritten by every request, so it holds only the latest request's headers, with lowercased
     * names and the first value of each.
     */
    final Map<String, String> lastRequestHeaders = new ConcurrentHashMap<>();

    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestHeaders().forEach((name, values) -> lastRequestHeaders.put(name.toLowerCase(), values.get(0)));
            Answer answer = answers.get(exchange.getRequestURI().getPath());
            if (answer == null) {
                // Paths never served fall back to an empty 404.
                answer = new Answer(404, "text/plain", new byte[0]);
            }

            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            // A length of -1 tells HttpServer to send no body; 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        });
        server.start();
    }

    /**
     * Serves the body at the path and returns its full url.
     */
    String serve(String path, int status, String contentType, byte[] body) {
        // Serving the same path again replaces its earlier answer.
        answers.put(path, new Answer(status, contentType, body));
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
