/*
 * initialize builds the single core from the application context. The constructor wires a proxy
 * that forwards each listener call to every observer, gives that proxy to the ad connector,
 * refreshes the daily session index and asks for a device identifier that arrives later.
 * requestAuth and requestGhostOverAd queue work on the worker. The auth reply is parsed on the
 * worker, and its result is posted to the main thread through the proxy. getInstance is null until
 * initialize, and each initialize replaces the previous core.
 */
package com.calrolin.bdarenaconnector.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDArenaFrequencyCapManager;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUniqueIdentifierUtils;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connector's state behind the BDArenaConnector facade: the app key, the local player once
 * authenticated, the registered observers and the one ad connector. The ad connector's listener
 * hands each event to every registered observer. Requests that talk to the ad server run one
 * after the other on a worker thread, as they share the ad connector's socket.
 */
public class BDArenaConnectorCore {

    private static BDArenaConnectorCore instance;

    private final Context context;
    private final String appKey;
    /**
     * Copy-on-write, so an observer can register or unregister during a callback without breaking
     * the loop that is running.
     */
    private final CopyOnWriteArrayList<BDArenaConnectorListener> observers = new CopyOnWriteArrayList<BDArenaConnectorListener>();
    /**
     * Proxy for every listener method. What the ad connector or the auth code calls on it reaches
     * each registered observer.
     */
    private final BDArenaConnectorListener observersListener;
    private final BDArenaAdvConnector advConnector;
    /**
     * Single thread: requests run in the order they were queued, never two at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because the worker writes these while other threads read them. Null until an
     * auth_ok reply.
     */
    private volatile String accessToken;
    private volatile BDArenaPlayerData localPlayerData;

    public static void initialize(Context context, String appKey) {
        // Keeps the application context, not the caller's, so the core does not hold on to an
        // activity.
        instance = new BDArenaConnectorCore(context.getApplicationContext(), appKey);
    }

    public static BDArenaConnectorCore getInstance() {
        return instance;
    }

    private BDArenaConnectorCore(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;

        observersListener = (BDArenaConnectorListener) Proxy.newProxyInstance(BDArenaConnectorListener.class.getClassLoader(),
                new Class<?>[] { BDArenaConnectorListener.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // equals, hashCode and toString are answered by the handler itself instead
                        // of being sent to the observers.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        // Observers are called in registration order.
                        for (BDArenaConnectorListener observer : observers) {
                            try {
                                method.invoke(observer, args);
                            }
                            catch (InvocationTargetException ex) {
                                // Rethrows the observer's own exception, not the reflection
                                // wrapper; the observers after it then miss this event.
                                throw ex.getCause();
                            }
                        }
                        return null;
                    }
                });
        advConnector = new BDArenaAdvConnector(context, observersListener);

        // Runs once for each initialize.
        BDArenaFrequencyCapManager.updateCurrentDailySessionIndex(context);
        // The identifier comes through the callback later. On error, the advertising identifier is
        // left as it was.
        BDUniqueIdentifierUtils.getInstance().getBDUniqueIdentifier(context, new BDUniqueIdentifierUtils.UDIDGeneratorCallback() {
            @Override
            public void onUDIDReceived(String udid) {
                BDUtils.setAdvertisingIdentifier(udid);
            }

            @Override
            public void onError() {
            }
        });
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * True once an auth_ok reply has stored a token.
     */
    public boolean isLocalPlayerAuthenticated() {
        return accessToken != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public BDArenaPlayerData getLocalPlayerData() {
        return localPlayerData;
    }

    public void registerEventsObserver(BDArenaConnectorListener observer) {
        // Registering the same observer twice still delivers each event once.
        observers.addIfAbsent(observer);
    }

    public void unregisterEventsObserver(BDArenaConnectorListener observer) {
        observers.remove(observer);
    }

    /**
     * Authenticates the device with the ad server; the observers then get the local player, or
     * the error (503 when the server can't be reached, else the server's error code).
     */
    public void requestAuth() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Sent as {"method":"auth","params":{...}} with the app and device fields below.
                BDParams params = new BDParams();
                params.put("method", "auth");
                BDParams innerParams = new BDParams();
                innerParams.put("app_key", appKey);
                innerParams.put("app_identifier", BDUtils.getAppPackageName(context));
                innerParams.put("udid", BDUtils.getUniqueDeviceIdentifier());
                innerParams.put("advertising_id", BDUtils.getAdvertisingIdentifier());
                innerParams.put("device_system_name", "Android");
                innerParams.put("device_system_version", Build.VERSION.RELEASE);
                innerParams.put("device_model", Build.MODEL);
                params.put("params", innerParams);

                String reply = null;
                // A result of 0 or below counts as no connection; reply then stays null, which
                // leads to the 503 error.
                if (advConnector.connectToAdv(params) > 0) {
                    reply = advConnector.receiver();
                    advConnector.closeConnection();
                }
                authReplyReceived(reply);
            }
        });
    }

    private void authReplyReceived(String reply) {
        // Default outcome, kept when there is no reply at all.
        BDArenaError error = new BDArenaError("ArenaErrorDomain", 503);
        error.addParam("description", "Server not reachable");
        try {
            if (reply != null) {
                final JSONObject obj = new JSONObject(reply);
                // Any response other than "auth_ok" fails with the server's error_code and
                // description, or 401 and "Authentication refused" when they are absent.
                if ("auth_ok".equals(obj.optString("response"))) {
                    // A missing player object or access_token throws JSONException, which ends in
                    // the 500 error below.
                    final BDArenaPlayerData playerData = new BDArenaPlayerData(obj.getJSONObject("player"));
                    localPlayerData = playerData;
                    accessToken = obj.getString("access_token");
                    // Frequency cap settings are optional in the reply; the checksum goes along
                    // with them.
                    if (obj.has("frequency_cap_settings")) {
                        BDArenaFrequencyCapManager.updateFrequencyCapSettings(context, obj.getJSONObject("frequency_cap_settings"), obj.optString("frequency_cap_checksum"));
                    }
                    // Observers are called on the main thread, not on the worker.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            observersListener.arenaConnectorAuthReceivedForLocalPlayerWithData(playerData,
                                    obj.optBoolean("is_new_account"), obj.optBoolean("profile_verified"));
                        }
                    });
                    return;
                }
                error = new BDArenaError("ArenaErrorDomain", obj.optInt("error_code", 401));
                error.addParam("description", obj.optString("description", "Authentication refused"));
            }
        }
        catch (JSONException ex) {
            // A reply that is not valid JSON, or lacks required fields, reports 500.
            error = new BDArenaError("ArenaErrorDomain", 500);
            error.addParam("description", "Internal Server Error");
        }
        final BDArenaError authError = error;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                observersListener.arenaConnectorAuthFailedForLocalPlayerWithError(authError);
            }
        });
    }

    /**
     * The ghost-over request talks to the ad server, so it runs on the worker.
     */
    public void requestGhostOverAd(final Activity activity) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                advConnector.requestGhostOverAd(activity);
            }
        });
    }

    /**
     * Runs on the caller's thread, not on the worker.
     */
    public boolean playGhostOverAd() {
        return advConnector.playGhostOverAd();
    }

    /**
     * Opens an ad's landing page in the browser.
     */
    public void showAdvActivity(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context is the application context, not an activity.
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }
}
