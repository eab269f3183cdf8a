/*
 * Stand-in for the PiX server and its passport sign-in service, which can't be had here. One account
 * (EMAIL, PASSWORD) on 127.0.0.1, under any path prefix:
 *   .../passport/ws/login.ctrl?actionxml=X  checkPW answers a new passport key for the account's email
 *       and password, an answer without a key for any other; getValues the account's passport id.
 *   .../security/validate?credentials=K      answers whether K is a key that it issued.
 *   any other path                           the file of that path under FOLDER (chunked), or 404;
 *       401 when basic authentication names other credentials than the account's.
 * Run: java stubs/PixServer.java PORT EMAIL PASSWORD FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class PixServer {

    public final String passportId = UUID.randomUUID().toString();
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    private final String email;
    private final String password;
    private final Path folder;
    private final HttpServer server;

    public PixServer(int port, String email, String password, Path folder) throws IOException {
        this.email = email;
        this.password = password;
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (path.endsWith("/passport/ws/login.ctrl")) {
                send(exchange, 200, login(parameter(query, "actionxml")));
            } else if (path.endsWith("/security/validate")) {
                send(exchange, 200, "<validate valid=\"" + keys.contains(parameter(query, "credentials"))
                        + "\"/>");
            } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"PiX\"");
                send(exchange, 401, "Unauthorized");
            } else {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (file.startsWith(folder) && Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(200, 0);
                    Files.copy(file, exchange.getResponseBody());
                } else {
                    send(exchange, 404, "Not found: " + path);
                }
            }
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private String login(String actionXml) throws Exception {
        Element request = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(actionXml.getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement().getElementsByTagName("*").item(0);
        boolean account = email.equals(request.getAttribute("email"));
        String name = request.getTagName();
        System.out.println("PixServer: " + name + " for " + request.getAttribute("email"));
        if (name.equals("checkPW") && account && password.equals(request.getAttribute("current_pw"))) {
            String key = UUID.randomUUID().toString();
            keys.add(key);
            return "<passport><checkPW><PassportKey>" + key + "</PassportKey></checkPW></passport>";
        } else if (name.equals("getValues") && account) {
            return "<passport><getValues><PassportID>" + passportId + "</PassportID></getValues></passport>";
        }
        return "<passport><" + name + "><error>Unknown email or wrong password</error></" + name
                + "></passport>";
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return true;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                StandardCharsets.UTF_8);
        return credentials.equals(email + ":" + password);
    }

    private static String parameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        PixServer server = new PixServer(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
        System.out.println("PixServer: http://127.0.0.1:" + server.port() + "/ serving " + args[3]);
    }
}
