/*
 * Stand-in for the web office server, which can't be had here: java stubs/server/WebOfficeServer.java PORT VERSION
 * answers any request whose query has mode=getconfig with {"version": VERSION} and serves other
 * paths as files from site/ beside it, 404 for what is not there.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class WebOfficeServer {
    public static void main(String[] args) throws IOException {
        Path site = Path.of(System.getProperty("jdk.launcher.sourcefile")).resolveSibling("site").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            Path file = site.resolve("." + exchange.getRequestURI().getPath()).normalize();
            if (Files.isDirectory(file)) {
                file = file.resolve("index.html");
            }
            if (query != null && query.contains("mode=getconfig")) {
                send(exchange, 200, "application/json", "{\"version\": \"" + args[1] + "\"}");
            } else if (file.startsWith(site) && Files.isRegularFile(file)) {
                send(exchange, 200, "text/html; charset=utf-8", Files.readString(file));
            } else {
                send(exchange, 404, "text/html", "<title>Not found</title>");
            }
        });
        server.start();
        System.out.println("Serving " + site + " on http://127.0.0.1:" + args[0]);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
