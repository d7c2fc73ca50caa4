/*
 * Stand-ins for the account server (https://api.example/ads/purchase) and the runtime download
 * server (https://downloads.example/<file>), run in-process on 127.0.0.1:443; stubs/hosts points
 * both names there. TLS uses the default key store, which the build makes and the tests trust.
 * The account server keeps its players in memory.
 */
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StandInServers {
    private static HttpsServer server;

    /** Starts both stand-ins; the download server serves the files of downloadFolder. */
    public static synchronized void start(final File downloadFolder) throws Exception {
        stop();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(downloadFolder, new File(exchange.getRequestURI().getPath()).getName());
                if (!file.isFile()) {
                    respond(exchange, 404, new byte[0]);
                } else {
                    respond(exchange, 200, Files.readAllBytes(file.toPath()));
                }
            }
        });
        server.createContext("/ads/purchase", new AccountHandler());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * action=login&snsID=… answers the player {"id", "name", "access_token"}, making "USER_<id>" for
     * an unknown snsID; action=edit_name&accessToken=…&name=…&snsID=… renames the player whose token
     * matches and answers {"name"}, else 403.
     */
    private static class AccountHandler implements HttpHandler {
        private final Map<String, JSONObject> players = new HashMap<String, JSONObject>();

        public synchronized void handle(HttpExchange exchange) throws IOException {
            Map<String, String> query = new HashMap<String, String>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }

            try {
                JSONObject player = players.get(query.get("snsID"));
                JSONObject answer;
                if ("login".equals(query.get("action"))) {
                    if (player == null) {
                        int id = players.size() + 1;
                        player = new JSONObject().put("id", id).put("name", "USER_" + id)
                                .put("access_token", UUID.randomUUID().toString());
                        players.put(query.get("snsID"), player);
                    }
                    answer = player;
                } else if ("edit_name".equals(query.get("action")) && player != null
                        && player.getString("access_token").equals(query.get("accessToken"))) {
                    player.put("name", query.get("name"));
                    answer = new JSONObject().put("name", player.getString("name"));
                } else {
                    respond(exchange, 403, new byte[0]);
                    return;
                }
                respond(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                respond(exchange, 500, new byte[0]);
            }
        }
    }
}
