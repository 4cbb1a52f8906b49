/*
 * Stand-in for the ArenaDaemon ad server (a server not rebuilt here). It speaks the line
 * protocol of core/BDArenaAdvConnector: on connect it greets with "welcome to arena adv\n",
 * reads one JSON request ending in '\r' and answers one JSON reply ending in '\r'.
 * "auth" signs in a device of a known app key (stubs/data/arena.json) and gives it an access
 * token. Every request's method is recorded in order.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ArenaDaemonStandIn {

    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final ServerSocket serverSocket;
    private final Set<String> appKeys = new HashSet<>();
    private final Set<String> knownDevices = ConcurrentHashMap.newKeySet();

    ArenaDaemonStandIn(int port, JsonObject data) throws IOException {
        for (JsonElement key : data.getAsJsonArray("app_keys")) {
            appKeys.add(key.getAsString());
        }
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "arena-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket), "arena-standin-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            out.write("welcome to arena adv\n");
            out.flush();
            StringBuilder request = new StringBuilder();
            int c;
            while ((c = in.read()) != -1 && c != '\r') {
                request.append((char) c);
            }
            out.write(answer(JsonParser.parseString(request.toString()).getAsJsonObject()).toString());
            out.write('\r');
            out.flush();
        } catch (RuntimeException | IOException badRequest) {
            // the client sees the connection close without a reply
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private JsonObject answer(JsonObject request) {
        String method = request.get("method").getAsString();
        JsonObject params = request.getAsJsonObject("params");
        requests.add(method);
        if (method.equals("auth")) {
            return auth(params);
        }
        return failure(400, "Unknown method " + method);
    }

    private JsonObject auth(JsonObject params) {
        if (!appKeys.contains(string(params, "app_key"))) {
            return failure(401, "Unknown app key");
        }
        JsonObject player = new JsonObject();
        for (String field : new String[] {"device_system_name", "device_system_version", "device_model"}) {
            player.addProperty(field, string(params, field));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("response", "auth_ok");
        reply.addProperty("access_token", UUID.randomUUID().toString());
        reply.add("player", player);
        reply.addProperty("is_new_account", knownDevices.add(string(params, "udid")));
        return reply;
    }

    private static JsonObject failure(int code, String description) {
        JsonObject reply = new JsonObject();
        reply.addProperty("response", "error");
        reply.addProperty("error_code", code);
        reply.addProperty("description", description);
        return reply;
    }

    static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
