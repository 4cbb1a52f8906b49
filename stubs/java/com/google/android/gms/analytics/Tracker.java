/*
 * Stand-in for Google Analytics' Tracker (a tracking service not rebuilt here): it records each
 * hit it is sent, with the screen name set at that time.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {

    public final List<Map<String, String>> sentHits = new CopyOnWriteArrayList<>();

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        sent.put("&cd", screenName);
        sentHits.add(sent);
    }
}
