/*
 * Stand-in for Twitter's users/show API (api.twitter.com, a service not rebuilt here), over HTTPS
 * on port 443 with the key that the build makes: a signed request for the stand-in account's
 * screen name gets its profile ("twitter" in stubs/data/accounts.json).
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class TwitterStandIn {

    private TwitterStandIn() {
    }

    static HttpsServer start(int port, JsonObject accounts) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        JsonObject profile = accounts.getAsJsonObject("twitter");
        server.createContext("/1.1/users/show.json", exchange -> {
            StandInHttp.requests.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("OAuth ")) {
                StandInHttp.send(exchange, 401, "application/json", StandInHttp.utf8("{\"errors\":[{\"code\":215,\"message\":\"Bad Authentication data.\"}]}"));
            } else if (!profile.get("screen_name").getAsString().equalsIgnoreCase(StandInHttp.query(exchange).get("screen_name"))) {
                StandInHttp.send(exchange, 404, "application/json", StandInHttp.utf8("{\"errors\":[{\"code\":50,\"message\":\"User not found.\"}]}"));
            } else {
                StandInHttp.send(exchange, 200, "application/json; charset=utf-8", StandInHttp.utf8(profile.toString()));
            }
        });
        server.start();
        return server;
    }

    /**
     * One handshake with the JDK's TLS right away: it readies the JDK's TLS classes before a host
     * (Robolectric) puts its own providers first, which the JDK's TLS can't start with.
     */
    static void handshake(int port) throws IOException {
        javax.net.ssl.HttpsURLConnection connection = (javax.net.ssl.HttpsURLConnection)
                new URL("https://localhost:" + port + "/1.1/users/show.json").openConnection();
        connection.getResponseCode();
        connection.disconnect();
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin-key.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "changeit".toCharArray());
            // the JDK's own TLS, whatever provider the app's host puts first
            KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            factory.init(keys, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
