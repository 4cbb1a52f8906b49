/*
 * Stand-in for the ArenaDaemon ad server (a server not rebuilt here). It speaks the line
 * protocol of core/BDArenaAdvConnector: on connect it greets with "welcome to arena adv\n",
 * reads one JSON request ending in '\r' and answers one JSON reply ending in '\r'.
 * "auth" signs in a device of a known app key (stubs/data/arena.json) and gives it an access
 * token and the frequency cap settings; "get_ad" for a ghost-over answers a tag list whose VAST
 * lies on its HTTP side (port 80, under /ghostover/): a wrapper, the inline VAST 2.0 with its
 * tracking, click-throughs and two media files (gomap JSON for a tall and a wide screen), and the
 * .ghostover media of each orientation, made from placeholder PNG frames. Every request's method
 * is recorded in order; the tracking calls are in the HTTP request log.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ArenaDaemonStandIn {

    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final ServerSocket serverSocket;
    private final JsonObject data;
    private final Map<String, byte[]> ghostOverMedia = new ConcurrentHashMap<>();
    private final Set<String> appKeys = new HashSet<>();
    private final Set<String> knownDevices = ConcurrentHashMap.newKeySet();

    ArenaDaemonStandIn(int port, JsonObject data) throws IOException {
        this.data = data;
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
        if (!appKeys.contains(string(params, "app_key"))) {
            return failure(401, "Unknown app key");
        }
        if (method.equals("auth")) {
            return auth(params);
        }
        if (method.equals("get_ad")) {
            return getAd(params);
        }
        return failure(400, "Unknown method " + method);
    }

    private JsonObject auth(JsonObject params) {
        JsonObject player = new JsonObject();
        for (String field : new String[] {"device_system_name", "device_system_version", "device_model"}) {
            player.addProperty(field, string(params, field));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("response", "auth_ok");
        reply.addProperty("access_token", UUID.randomUUID().toString());
        reply.add("player", player);
        reply.addProperty("is_new_account", knownDevices.add(string(params, "udid")));
        reply.add("frequency_cap_settings", data.get("frequency_cap_settings"));
        reply.addProperty("frequency_cap_checksum", Integer.toHexString(data.get("frequency_cap_settings").hashCode()));
        return reply;
    }

    /** A ghost-over: its tag list, base64 twice over as the connector reads it. */
    private JsonObject getAd(JsonObject params) {
        JsonObject reply = new JsonObject();
        if (!string(params, "ad_type").equals("ghostover")) {
            reply.addProperty("response", "no_ad_available");
            return reply;
        }
        JsonObject tag = new JsonObject();
        tag.addProperty("vast_url", MEDIA_BASE + "wrapper");
        JsonArray tags = new JsonArray();
        tags.add(tag);
        Base64.Encoder base64 = Base64.getEncoder();
        reply.addProperty("response", "ad_received");
        reply.addProperty("data", base64.encodeToString(base64.encode(tags.toString().getBytes(StandardCharsets.UTF_8))));
        return reply;
    }

    static final String MEDIA_BASE = "http://adv.arenadaemon.example/ghostover/";

    /** The HTTP side: the VAST documents, gomaps, media and tracking of the ghost-over. */
    void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/ghostover/".length());
        JsonObject ad = data.getAsJsonObject("ghostover");
        switch (name) {
            case "wrapper":
                StandInHttp.send(exchange, 200, "text/xml", StandInHttp.utf8("<VAST version=\"2.0\"><Ad id=\"w1\"><Wrapper>"
                        + "<AdSystem>ArenaDaemon</AdSystem><VASTAdTagURI><![CDATA[" + MEDIA_BASE + "vast]]></VASTAdTagURI>"
                        + "<Impression><![CDATA[" + MEDIA_BASE + "track?event=wrapper_impression]]></Impression>"
                        + "<Creatives><Creative><Linear><TrackingEvents>" + tracking("complete", "wrapper_complete")
                        + "</TrackingEvents></Linear></Creative></Creatives></Wrapper></Ad></VAST>"));
                return;
            case "vast":
                StringBuilder events = new StringBuilder();
                for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "mute", "unmute"}) {
                    events.append(tracking(event, event));
                }
                JsonObject action = ad.getAsJsonObject("action");
                StandInHttp.send(exchange, 200, "text/xml", StandInHttp.utf8("<VAST version=\"2.0\"><Ad id=\"g1\"><InLine>"
                        + "<AdSystem>ArenaDaemon</AdSystem><AdTitle>Ricettario</AdTitle>"
                        + "<Impression><![CDATA[" + MEDIA_BASE + "track?event=impression]]></Impression>"
                        + "<Creatives><Creative><Linear><Duration>00:00:04</Duration><TrackingEvents>" + events + "</TrackingEvents>"
                        + "<VideoClicks><ClickThrough><![CDATA[" + string(ad, "click_through") + "]]></ClickThrough>"
                        + "<ClickTracking><![CDATA[" + MEDIA_BASE + "track?event=click]]></ClickTracking></VideoClicks>"
                        + "<MediaFiles>" + mediaFile(16, 9) + mediaFile(9, 16) + "</MediaFiles></Linear></Creative></Creatives>"
                        + "<Extensions><Extension type=\"ghostoverAction\"><ActionClick id=\"" + string(action, "id") + "\">"
                        + "<ClickThrough><![CDATA[" + string(action, "click_through") + "]]></ClickThrough>"
                        + "<ClickTracking><![CDATA[" + MEDIA_BASE + "track?event=action_click]]></ClickTracking>"
                        + "</ActionClick></Extension></Extensions></InLine></Ad></VAST>"));
                return;
            case "gomap":
                StandInHttp.send(exchange, 200, "application/json", StandInHttp.utf8(gomap(ad).toString()));
                return;
            case "track":
                StandInHttp.send(exchange, 200, "text/plain", new byte[0]);
                return;
            default:
                String orientation = name.replace(".ghostover", "");
                if (!ad.getAsJsonObject("media").has(orientation)) {
                    StandInHttp.send(exchange, 404, "text/plain", StandInHttp.utf8("not found"));
                    return;
                }
                StandInHttp.send(exchange, 200, "application/octet-stream", media(ad, orientation));
        }
    }

    private static String tracking(String event, String name) {
        return "<Tracking event=\"" + event + "\"><![CDATA[" + MEDIA_BASE + "track?event=" + name + "]]></Tracking>";
    }

    private static String mediaFile(int width, int height) {
        return "<MediaFile delivery=\"progressive\" type=\"application/json\" width=\"" + width * 80 + "\" height=\"" + height * 80
                + "\"><![CDATA[" + MEDIA_BASE + "gomap?ratio=" + width + "x" + height + "]]></MediaFile>";
    }

    private JsonObject gomap(JsonObject ad) throws IOException {
        JsonObject files = new JsonObject();
        JsonArray orientations = new JsonArray();
        for (Map.Entry<String, JsonElement> media : ad.getAsJsonObject("media").entrySet()) {
            JsonObject file = new JsonObject();
            file.add("frame_width", media.getValue().getAsJsonObject().get("frame_width"));
            file.add("frame_height", media.getValue().getAsJsonObject().get("frame_height"));
            file.addProperty("md5sum", md5(media(ad, media.getKey())));
            file.addProperty("content_url", MEDIA_BASE + media.getKey() + ".ghostover");
            files.add(media.getKey(), file);
            orientations.add(media.getKey());
        }
        JsonObject ghostOver = new JsonObject();
        ghostOver.addProperty("version", "1.0");
        ghostOver.addProperty("show_mute_button", true);
        ghostOver.addProperty("is_initially_muted", false);
        ghostOver.addProperty("pause_on_unsupported_rotation", false);
        ghostOver.addProperty("pause_on_unsupported_rotation_timeout_in_secs", 0);
        ghostOver.addProperty("prefetching_waiting_time_before_failure", 10);
        ghostOver.add("supported_orientations", orientations);
        ghostOver.add("media_files", files);
        JsonObject gomap = new JsonObject();
        gomap.add("ghostover", ghostOver);
        return gomap;
    }

    /**
     * The .ghostover file of one orientation: its header (JSON, base64) and ';', then each frame
     * as the frame boundary, its byte count, ';' and its PNG.
     */
    private byte[] media(JsonObject ad, String orientation) throws IOException {
        byte[] made = ghostOverMedia.get(orientation);
        if (made != null) {
            return made;
        }
        JsonObject media = ad.getAsJsonObject("media").getAsJsonObject(orientation);
        JsonObject action = ad.getAsJsonObject("action").deepCopy();
        for (Map.Entry<String, JsonElement> position : media.getAsJsonObject("action").entrySet()) {
            action.add(position.getKey(), position.getValue());
        }
        action.add("action_id", action.remove("id"));
        action.remove("click_through");
        JsonArray actions = new JsonArray();
        actions.add(action);
        int frames = ad.get("number_of_frames").getAsInt();
        int fps = ad.get("fps").getAsInt();
        JsonObject header = new JsonObject();
        header.addProperty("version", "1.0");
        header.addProperty("boundary_frame", "--frame--");
        header.addProperty("boundary_audio", "--audio--");
        header.add("frame_width", media.get("frame_width"));
        header.add("frame_height", media.get("frame_height"));
        header.addProperty("number_of_frames", frames);
        header.addProperty("fps", fps);
        header.addProperty("orientation", orientation);
        header.addProperty("duration", (double) frames / fps);
        header.addProperty("has_audio", false);
        header.add("call_to_action", actions);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Base64.getEncoder().encode(header.toString().getBytes(StandardCharsets.UTF_8)));
        out.write(';');
        for (int frame = 0; frame < frames; frame++) {
            byte[] png = frame(media, frame, frames);
            out.write(("--frame--" + png.length + ";").getBytes(StandardCharsets.US_ASCII));
            out.write(png);
        }
        ghostOverMedia.put(orientation, out.toByteArray());
        return out.toByteArray();
    }

    /** A placeholder frame: clear, with the call to action as a solid box that fills up as the clip goes on. */
    private static byte[] frame(JsonObject media, int frame, int frames) throws IOException {
        JsonObject box = media.getAsJsonObject("action");
        int x = box.get("x").getAsInt();
        int y = box.get("y").getAsInt();
        int width = box.get("width").getAsInt();
        int height = box.get("height").getAsInt();
        BufferedImage image = new BufferedImage(media.get("frame_width").getAsInt(), media.get("frame_height").getAsInt(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE65100));
        g.fillRect(x, y, width, height);
        g.setColor(new Color(0xFFE0B2));
        g.fillRect(x, y + height - 8, width * (frame + 1) / frames, 8);
        g.dispose();
        return RecipesServiceStandIn.png(image);
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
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
