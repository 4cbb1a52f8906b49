/*
 * Both public methods read the active network from ConnectivityManager. With no service or no
 * active network, they answer "none" and the empty string.
 */
package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state that ad requests report: "wifi", "wwan" or "none", and the mobile radio
 * technology's name.
 */
public class BDConnectivity {

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static String getNetworkStatus(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Every connected network that is not mobile, Ethernet included, is reported as "wifi".
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? "wwan" : "wifi";
    }

    public static String getRadioAccessTechnology(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Only mobile networks have a radio technology; all others give the empty string.
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "";
        }
        return info.getSubtypeName();
    }
}
