/*
 * Stand-in for the app's two servers, which can't be had here: the panel that answers the DNS request
 * (the app's licence check, which this stand-in always refuses) and the IPTV server that answers the
 * account request (a sign-in service). Run alone: java stubs/ServerStandIn.java [port] [username] [password]
 * (default 8080, the port of AppConfig.portalUrl, and the account demo / demo). The tests compile it too.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class ServerStandIn {

    private final HttpServer server;
    private final String username, password;

    // The account's status; only a test's own call makes it anything but "Expired"
    public String status = "Expired";

    public ServerStandIn(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dns", exchange -> answer(exchange, "{\"result\":\"status suspended\"}"));
        server.createContext("/player_api.php", this::login);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        if (!username.equals(query.get("username")) || !password.equals(query.get("password"))) {
            answer(exchange, "{\"user_info\":{\"auth\":0}}");
            return;
        }
        answer(exchange, "{\"user_info\":{\"auth\":1,\"status\":\"" + status + "\",\"username\":\"" + username
                + "\",\"password\":\"" + password + "\",\"is_trial\":\"0\",\"active_cons\":\"0\",\"max_connections\":\"1\","
                + "\"allowed_output_formats\":[\"ts\"]},\"server_info\":{\"url\":\"localhost\",\"port\":\"" + port()
                + "\",\"server_protocol\":\"http\",\"timezone\":\"" + TimeZone.getDefault().getID() + "\"}}");
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ServerStandIn standIn = new ServerStandIn(port, args.length > 1 ? args[1] : "demo", args.length > 2 ? args[2] : "demo");
        System.out.println("Stand-in servers on http://localhost:" + standIn.port() + "/");
    }
}
