/*
 * Stand-in for the web server that Status reads the beacon status file from
 * (www.ncdxf.org/beacon/IBPStatus.csv), which can't be reached here. It serves the CSV file that its
 * caller gives at that path on 127.0.0.1:80, and 404 everywhere else.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class StatusServer implements AutoCloseable {
    public static final String PATH = "/beacon/IBPStatus.csv";
    private final HttpServer server;

    public StatusServer(Path csv) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!exchange.getRequestURI().getPath().equals(PATH)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(csv);
                exchange.getResponseHeaders().set("Content-Type", "text/csv");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
