// Stand-in licence server: answers every registration with a refusal and never grants a licence.
package com.rentevio.stub.licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Usage: java LicenceServer.java [port]  (default port 39200). The app finds it through the
 * setting com.rentevio.reg.LICENCE_SERVER, e.g. http://127.0.0.1:39200/register.
 */
public final class LicenceServer {
    public static final String REFUSAL = "Registration refused: this licence server grants no licence.";

    private LicenceServer() {
    }

    /**
     * Starts the server on the port (0 picks a free one) and returns it; stop it with stop(0).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + request);
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 39200;
        HttpServer server = start(port);
        System.out.println("Licence server (always refuses) on http://127.0.0.1:" + server.getAddress().getPort() + "/register");
    }
}
