/*
 * Serves canned answers on a free loopback port and takes apart each request body. It reads the
 * body as ISO-8859-1, pulls out the multipart "language" field and the bytes after the WAV part
 * header, and records them. It answers with the queued bodies in order, and the last one repeats,
 * all with the status given at construction.
 */
package com.obbevio.arazvoice;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A tiny service on the loopback that answers every request with a canned body (the last one
 * repeats) and keeps what it was sent: the path, a multipart "language" field and the uploaded file.
 */
final class CannedServer implements AutoCloseable {
    /**
     * language and file are null when the request has no such field or part.
     */
    record Call(String path, String language, byte[] file) {}

    private static final Pattern LANGUAGE = Pattern.compile("name=\"language\"\r\n\r\n([^\r]*)");
    private static final String FILE = "Content-Type: audio/wav\r\n\r\n";

    final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Deque<String> bodies;
    private final HttpServer server;

    CannedServer(int status, String... bodies) {
        this.bodies = new ArrayDeque<>(Arrays.asList(bodies));
        try {
            // Port 0 lets the system pick any free port.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one char, so the substring turned back into bytes gives
            // the uploaded WAV exactly.
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Matcher language = LANGUAGE.matcher(request);
            int file = request.indexOf(FILE);
            // The file runs from the end of the audio/wav header to the last "\r\n--", the closing
            // boundary, so it must be the last part.
            calls.add(new Call(exchange.getRequestURI().getPath(), language.find() ? language.group(1) : null,
                    file < 0 ? null : request.substring(file + FILE.length(), request.lastIndexOf("\r\n--"))
                            .getBytes(StandardCharsets.ISO_8859_1)));
            String body;
            synchronized (this.bodies) {
                // With bodies A and B, the first call gets A and every later one gets B.
                body = this.bodies.size() > 1 ? this.bodies.poll() : this.bodies.peek();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** The address, ending in "/" as the settings want it. */
    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
