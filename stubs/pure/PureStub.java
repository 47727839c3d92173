/*
 * Stand-in for the Pure research portal's web service, which can't be had here; used by the tests
 * and the example only. It serves GET .../portal-urls on 127.0.0.1 from a data file with one record
 * a line, "prefix/local;url;description", answering with the records whose handle matches the
 * prefix and handle parameters (the prefix alone when handle is absent), and 401 when the apiKey,
 * or the Basic auth it was started with, does not match.
 *
 * Start: java stubs/pure/PureStub.java PORT APIKEY DATAFILE [USERNAME PASSWORD]
 */
package pure;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PureStub {

    public static void main(String[] args) throws IOException {
        boolean auth = args.length >= 5;
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]), auth ? args[3] : null, auth ? args[4] : null);
        System.out.println("Pure stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, String apiKey, Path dataFile, String username, String password) throws IOException {
        List<String> records = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        String authorization = username == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            if (!exchange.getRequestURI().getPath().endsWith("/portal-urls")) {
                send(exchange, 404, "");
            } else if (!apiKey.equals(params.get("apiKey"))
                    || (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))) {
                send(exchange, 401, "");
            } else {
                String prefix = params.get("prefix");
                String wanted = prefix + "/" + params.getOrDefault("handle", prefix);
                StringBuilder xml = new StringBuilder("<portalUrls>");
                for (String record : records) {
                    String[] fields = record.split(";", 3);
                    if (fields.length == 3 && fields[0].equals(wanted)) {
                        xml.append("<portalUrl><url>").append(escape(fields[1])).append("</url><description>")
                                .append(escape(fields[2])).append("</description></portalUrl>");
                    }
                }
                send(exchange, 200, xml.append("</portalUrls>").toString());
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
