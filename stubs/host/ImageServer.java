/*
 * Stand-in for the image server (the CGI that posted images go to): a small HTTP server on this
 * machine. A POST to /save stores the body and answers the new file name on the first line; a
 * GET of /show?filename=...&type=... serves the stored bytes.
 * Start: java -cp target/classes host.ImageServer PORT
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class ImageServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        int port = server.getAddress().getPort();
        System.out.println("save URL: http://localhost:" + port + "/save");
        System.out.println("show URL: http://localhost:" + port + "/show");
    }

    /**
     * Starts the server on the loopback address.
     *
     * @param port the port, 0 for a free one
     * @return the running server
     */
    public static HttpServer start(int port) throws IOException {
        final Map images = new HashMap();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/save", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    body.write(buf, 0, n);
                }
                String name;
                synchronized (images) {
                    name = "image" + (images.size() + 1);
                    images.put(name, body.toByteArray());
                }
                answer(ex, 200, "text/plain", (name + "\n").getBytes("US-ASCII"));
            }
        });
        server.createContext("/show", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String name = null, type = "png";
                String query = ex.getRequestURI().getQuery();
                String[] params = (query != null) ? query.split("&") : new String[0];
                for (int i = 0; i < params.length; ++i) {
                    if (params[i].startsWith("filename=")) {
                        name = params[i].substring("filename=".length());
                    } else if (params[i].startsWith("type=")) {
                        type = params[i].substring("type=".length());
                    }
                }
                byte[] image;
                synchronized (images) {
                    image = (byte[])images.get(name);
                }
                if (image == null) {
                    answer(ex, 404, "text/plain", ("No image " + name + "\n").getBytes("US-ASCII"));
                } else {
                    answer(ex, 200, "image/" + type, image);
                }
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
