/*
 * Stand-in for the Webtrekk tracking SDK (a tracking service not rebuilt here): it records the
 * pages and actions it is sent, and the activities it is told of.
 */
package com.webtrekk.android.tracking;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Webtrekk {

    public static final List<String> trackedPages = new CopyOnWriteArrayList<>();
    public static final List<String> trackedActions = new CopyOnWriteArrayList<>();
    public static final List<String> startedActivities = new CopyOnWriteArrayList<>();

    public static void setContext(Context context) {
    }

    public static void setServerUrl(String url) {
    }

    public static void setTrackId(String trackId) {
    }

    public static void setSamplingRate(int samplingRate) {
    }

    public static void setSendDelay(int sendDelayInMs) {
    }

    public static void activityStart(Activity activity) {
        startedActivities.add(activity.getClass().getSimpleName());
    }

    public static void activityStop(Activity activity) {
    }

    public static void trackPage(String page, Map<String, String> params) {
        trackedPages.add(page);
    }

    public static void trackAction(String page, String actionType) {
        trackedActions.add(page + "|" + actionType);
    }
}
