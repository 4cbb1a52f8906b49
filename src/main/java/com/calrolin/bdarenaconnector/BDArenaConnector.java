package com.calrolin.bdarenaconnector;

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

    public boolean advPlayGhostOverAd() {
        return BDArenaConnectorCore.getInstance().playGhostOverAd();
    }
}
