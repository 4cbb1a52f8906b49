/*
 * Stand-in for the Parse SDK's analytics (a tracking service not rebuilt here): it records the
 * app opens that it is sent.
 */
package com.parse;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ParseAnalytics {

    public static final List<Intent> appOpens = new CopyOnWriteArrayList<>();

    public static void trackAppOpened(Intent intent) {
        appOpens.add(intent);
    }
}
