package com.calrolin.bdarenaconnector;

import android.app.Activity;
import android.content.Context;

import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaSettings;

/**
 * The app's entry to the connector: set it up once with the app key, then authenticate, observe
 * its events and play the ads it reports ready.
 */
public class BDArenaConnector {

    private static BDArenaConnector instance;

    private BDArenaConnector() {
    }

    public static void initializeWithAppKey(Context context, String appKey, boolean runInSandbox) {
        BDArenaSettings.setRunInSandbox(runInSandbox);
        BDArenaConnectorCore.initialize(context, appKey);
        instance = new BDArenaConnector();
    }

    /**
     * Null until initializeWithAppKey.
     */
    public static BDArenaConnector getInstance() {
        return instance;
    }

    public void requestAuth() {
        BDArenaConnectorCore.getInstance().requestAuth();
    }

    public void registerEventsObserver(BDArenaConnectorListener observer) {
        BDArenaConnectorCore.getInstance().registerEventsObserver(observer);
    }

    public void unregisterEventsObserver(BDArenaConnectorListener observer) {
        BDArenaConnectorCore.getInstance().unregisterEventsObserver(observer);
    }

    /**
     * Asks the ad server for a ghost-over to play over the activity; the observers hear when it
     * is ready to play, or why none came.
     */
    public void advRequestGhostOverAd(Activity activity) {
        BDArenaConnectorCore.getInstance().requestGhostOverAd(activity);
    }

    public boolean advPlayGhostOverAd() {
        return BDArenaConnectorCore.getInstance().playGhostOverAd();
    }
}
