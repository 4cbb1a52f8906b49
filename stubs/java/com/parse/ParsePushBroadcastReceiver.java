/*
 * Stand-in for the Parse SDK's push receiver base class (a push service not rebuilt here): like
 * the real one, it hands Parse's push actions to onPushReceive, onPushOpen and onPushDismiss.
 */
package com.parse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ParsePushBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_RECEIVE = "com.parse.push.intent.RECEIVE";
    public static final String ACTION_PUSH_OPEN = "com.parse.push.intent.OPEN";
    public static final String ACTION_PUSH_DELETE = "com.parse.push.intent.DELETE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_PUSH_RECEIVE.equals(action)) {
            onPushReceive(context, intent);
        } else if (ACTION_PUSH_OPEN.equals(action)) {
            onPushOpen(context, intent);
        } else if (ACTION_PUSH_DELETE.equals(action)) {
            onPushDismiss(context, intent);
        }
    }

    protected void onPushReceive(Context context, Intent intent) {
    }

    protected void onPushOpen(Context context, Intent intent) {
    }

    protected void onPushDismiss(Context context, Intent intent) {
    }
}
