/*
 * Static settings read throughout the connector. The ad server host and port are fixed constants.
 * runInSandbox is set by BDArenaConnector.initializeWithAppKey before the core is created, so it
 * is in place before any request.
 */
package com.calrolin.bdarenaconnector.core;

/**
 * Connector-wide settings: where the ad server listens, and the flags that the app sets at
 * start.
 */
public class BDArenaSettings {

    /**
     * Host and port of the socket that auth and ad requests use.
     */
    private static final String ARENA_ADV_HOST = "adv.arenadaemon.example";
    private static final int ARENA_ADV_PORT = 9500;

    private static boolean enabledArenaAdvConsoleLog = false;
    /**
     * Set from initializeWithAppKey; false until then.
     */
    private static boolean runInSandbox = false;
    private static boolean showNotificationPanel = true;

    public static String getArenaAdvHost() {
        return ARENA_ADV_HOST;
    }

    public static int getArenaAdvPort() {
        return ARENA_ADV_PORT;
    }

    public static boolean isEnabledArenaAdvConsoleLog() {
        return enabledArenaAdvConsoleLog;
    }

    public static boolean isRunInSandbox() {
        return runInSandbox;
    }

    public static void setRunInSandbox(boolean sandbox) {
        runInSandbox = sandbox;
    }

    public static void setShowNotificationPanel(boolean show) {
        showNotificationPanel = show;
    }
}
