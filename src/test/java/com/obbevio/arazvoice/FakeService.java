package com.obbevio.arazvoice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * A tiny HTTP server for one test class (127.0.0.1, any free port): it records every request and
 * passes it on to the web services stand-in, or gives the canned answer the test set.
 */
final class FakeService {
    record Request(String path, String body) {}

    /** A canned answer; status 0 drops the connection without one. */
    record Answer(int status, String body) {}

    final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Requests answered so far. */
    final List<Request> answered = new CopyOnWriteArrayList<>();
    /** The answer to the next requests; null passes them on. */
    volatile Answer answer;
    /** Requests whose body holds this text wait for {@link #release()}. */
    volatile String hold;
    /**
     * Counted down once: after release, every held request goes through, later ones too.
     */
    private final CountDownLatch released = new CountDownLatch(1);
    private final HttpClient http = HttpClient.newHttpClient();
    private final HttpServer server;
    private volatile String target;

    FakeService() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Each request has its own thread, so a held one does not stall the rest.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    String url() {
        // Unlike CannedServer, this has no trailing slash; callers add the path.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Where requests without a canned answer go: the stand-in's address. */
    FakeService passTo(String url) {
        target = url;
        return this;
    }

    void release() {
        released.countDown();
    }

    long count(String path) {
        return requests.stream().filter(r -> r.path().equals(path)).count();
    }

    /** The body of the latest request to the path. */
    String last(String path) {
        return requests.stream().filter(r -> r.path().equals(path)).reduce((a, b) -> b).orElseThrow().body();
    }

    /** A chat completion whose message is the given text. */
    static Answer reply(String content) {
        var message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        var choice = new JsonObject();
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        var body = new JsonObject();
        var choices = new JsonArray();
        choices.add(choice);
        body.add("choices", choices);
        return new Answer(200, body.toString());
    }

    /** An OpenAI-form error. */
    static Answer error(int status, String code, String message) {
        return new Answer(status, "{\"error\": {\"message\": \"" + message + "\", \"type\": \"invalid_request_error\", \"code\": \"" + code + "\"}}");
    }

    /** An address where nothing listens. */
    static String deadAddress() {
        // The port is freed when the socket closes, so nothing listens there afterwards, unless
        // something else takes the port.
        try (var socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        var request = new Request(ex.getRequestURI().getPath(), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // Recorded before any hold or canned answer, so dropped requests are counted too.
        requests.add(request);
        // The exchange is closed on every path, including a drop with no response.
        try (ex) {
            var held = hold;
            if (held != null && request.body().contains(held)) released.await();
            // Read once, so a change during the request cannot mix two answers.
            var canned = answer;
            if (canned != null && canned.status() == 0) return;
            int status;
            byte[] body;
            if (canned != null) {
                status = canned.status();
                body = canned.body().getBytes(StandardCharsets.UTF_8);
            } else {
                // The path and query go on the target from passTo; the body is sent again as text.
                var forward = HttpRequest.newBuilder(URI.create(target + ex.getRequestURI()))
                        .method(ex.getRequestMethod(), HttpRequest.BodyPublishers.ofString(request.body()));
                // Only these headers are forwarded.
                for (var name : List.of("Authorization", "xi-api-key", "Content-Type")) {
                    var value = ex.getRequestHeaders().getFirst(name);
                    if (value != null) forward.header(name, value);
                }
                var response = http.send(forward.build(), HttpResponse.BodyHandlers.ofByteArray());
                status = response.statusCode();
                body = response.body();
                response.headers().firstValue("Content-Type").ifPresent(t -> ex.getResponseHeaders().set("Content-Type", t));
            }
            // A length of -1 tells HttpServer there is no body.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) ex.getResponseBody().write(body);
            // Only requests that got a full response are added here.
            answered.add(request);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the server thread.
            Thread.currentThread().interrupt();
        }
    }
}
