/*
 * Stand-in for the Facebook SDK's GraphRequest (a service not rebuilt here): the /me request
 * answers, on the main thread, the profile of the stand-in account ("facebook" in
 * stubs/data/accounts.json, or the folder that -Dstandin.data names) with the fields asked for.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The access token is ignored and no Graph API call is made; the profile comes from a local
     * file. Any failure gives the callback a null response, where the real SDK passes a
     * GraphResponse that carries the error.
     */
    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                try {
                    File file = new File(System.getProperty("standin.data", "stubs/data"), "accounts.json");
                    JSONObject profile = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONObject("facebook");
                    me = new JSONObject();
                    me.put("id", profile.get("id"));
                    String fields = parameters.getString("fields", "");
                    for (String field : fields.split(",")) {
                        if (profile.has(field)) {
                            me.put(field, profile.get(field));
                        }
                    }
                } catch (Exception e) {
                    me = null;
                }
                final JSONObject answer = me;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(answer, answer == null ? null : new GraphResponse(answer));
                    }
                });
            }
        }).start();
    }
}
