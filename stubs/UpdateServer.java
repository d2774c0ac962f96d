// Stand-in for the program's update server (http://routes.example/data/<city>/<file>), which
// cannot be had here. A plain HTTP server that answers GET with the file under <folder> named by
// the request's path (proxy-form requests included): 200 with Content-Length, or 404.
// Start: java stubs/UpdateServer.java <port> <folder>
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        File root = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("UpdateServer on port " + server.getAddress().getPort());
    }
}
