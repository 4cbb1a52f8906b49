/*
 * The stand-in servers of the services that the app and its ad connector call (none of them is
 * rebuilt here), in one program: the tests and the start run it in their JVM, and `main` runs it
 * alone. Their data lies in stubs/data (or the folder that -Dstandin.data names); the hosts file
 * stubs/hosts maps the services' host names to this machine.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public final class StandInServers {

    /** The port that the ad connector's BDArenaSettings names. */
    public static final int ARENA_PORT = 9500;

    /** Plain HTTP, as the services' URLs carry no port. */
    public static final int HTTP_PORT = 80;

    /** HTTPS, for api.twitter.com. */
    public static final int HTTPS_PORT = 443;

    private static ArenaDaemonStandIn arena;
    private static HttpServer https;
    private static RecipesServiceStandIn recipes;
    private static HttpServer http;

    private StandInServers() {
    }

    public static synchronized void start() throws IOException {
        if (arena == null) {
            arena = new ArenaDaemonStandIn(ARENA_PORT, data("arena.json"));
            recipes = new RecipesServiceStandIn(data("recipes.json"));
            http = StandInHttp.start(HTTP_PORT, recipes, arena);
            https = TwitterStandIn.start(HTTPS_PORT, data("accounts.json"));
            TwitterStandIn.handshake(HTTPS_PORT);
        }
    }

    /** Takes the servers down, as when the device is offline. */
    public static synchronized void stop() throws IOException {
        if (arena != null) {
            arena.close();
            http.stop(0);
            https.stop(0);
            arena = null;
            recipes = null;
            http = null;
            https = null;
        }
    }

    public static synchronized ArenaDaemonStandIn arena() {
        return arena;
    }

    public static synchronized RecipesServiceStandIn recipes() {
        return recipes;
    }

    /** Every HTTP request the servers got, as host + path + query, in order. */
    public static List<String> httpRequests() {
        return StandInHttp.requests;
    }

    static JsonObject data(String name) throws IOException {
        File file = new File(System.getProperty("standin.data", "stubs/data"), name);
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers running");
        Thread.currentThread().join();
    }
}
