/*
 * Serves one fixed body with status 200 on loopback for every path, because the context is "/".
 * Port 0 lets the system pick a free port, which url reads back from the bound address; close
 * stops at once.
 */
package support;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** One path on loopback that answers with a given body and keeps the last request body. */
public class FakeEndpoint implements AutoCloseable {
    private final HttpServer server;
    /**
     * Volatile because the handler writes it on the server's thread while the test reads it on its
     * own.
     */
    public volatile String lastRequest;

    public FakeEndpoint(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
