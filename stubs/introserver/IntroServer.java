// Stand-in for the app's intro server, for runs on this machine: answers every request on the
// loopback address with the JSON file it was given.
package introserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class IntroServer {
    private IntroServer() {
    }

    /** Starts serving [json] on the loopback address; port 0 picks a free port. */
    public static HttpServer start(int port, File json) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            byte[] body = Files.readAllBytes(json.toPath());
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Arguments: the JSON file, then the port. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[1]), new File(args[0]));
        System.out.println("intro server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
