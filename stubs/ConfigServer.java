// Stand-in for the game maker's config server, which can't be had here.
// Start: java stubs/ConfigServer.java PORT DIR
// Answers GET /archive/<package>/<versionCode> with the file DIR/<package>.json, and 404 where DIR holds none.
// The SDK reaches it through the JVM's proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ConfigServer {
    public static void main(String[] args) throws IOException {
        File dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/archive/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            File config = new File(dir, (parts.length == 4 ? parts[2] : "") + ".json");
            if (config.isFile()) {
                byte[] body = Files.readAllBytes(config.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }
}
