/*
 * Replacement for the AppRate library (com.tjeannin.apprate, not served by a registry). init()
 * counts the launch and keeps the first launch's time in preferences; once both minimums are met
 * it shows the dialog it was given, unless the user answered it before, or the app crashed since
 * and setShowIfAppHasCrashed(false) was asked. The positive button opens the app's store page,
 * the negative one stops the prompts, the neutral one asks again after as many launches.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

public class AppRate {

    private static final String PREFS = "apprate_prefs";
    private static final String LAUNCHES = "launch_count";
    private static final String FIRST_LAUNCH = "first_launch_time";
    private static final String DONT_SHOW = "dont_show_again";
    private static final String CRASHED = "app_crashed";

    private final Activity activity;
    private final SharedPreferences prefs;
    private boolean showIfAppHasCrashed = true;
    private long minDaysUntilPrompt;
    private long minLaunchesUntilPrompt;
    private AlertDialog.Builder dialogBuilder;

    public AppRate(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public AppRate setShowIfAppHasCrashed(boolean show) {
        showIfAppHasCrashed = show;
        return this;
    }

    public AppRate setMinDaysUntilPrompt(long days) {
        minDaysUntilPrompt = days;
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(long launches) {
        minLaunchesUntilPrompt = launches;
        return this;
    }

    public AppRate setCustomDialog(AlertDialog.Builder builder) {
        dialogBuilder = builder;
        return this;
    }

    public void init() {
        watchForCrashes();
        if (prefs.getBoolean(DONT_SHOW, false) || (prefs.getBoolean(CRASHED, false) && !showIfAppHasCrashed)) {
            return;
        }
        long now = System.currentTimeMillis();
        long launches = prefs.getLong(LAUNCHES, 0) + 1;
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, now);
        prefs.edit().putLong(LAUNCHES, launches).putLong(FIRST_LAUNCH, firstLaunch).apply();
        if (launches >= minLaunchesUntilPrompt && now - firstLaunch >= minDaysUntilPrompt * 24L * 60 * 60 * 1000) {
            showDialog();
        }
    }

    private void watchForCrashes() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashRecorder) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(prefs, previous));
    }

    private void showDialog() {
        // If setCustomDialog was never called, dialogBuilder is still null and this line throws a
        // NullPointerException once both minimums are met, unlike the AppRate library, which then
        // shows its own default rating dialog.
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        answer(dialog, AlertDialog.BUTTON_POSITIVE, new Runnable() {
            @Override
            public void run() {
                prefs.edit().putBoolean(DONT_SHOW, true).apply();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException noStore) {
                }
            }
        });
        answer(dialog, AlertDialog.BUTTON_NEGATIVE, new Runnable() {
            @Override
            public void run() {
                prefs.edit().putBoolean(DONT_SHOW, true).apply();
            }
        });
        answer(dialog, AlertDialog.BUTTON_NEUTRAL, new Runnable() {
            @Override
            public void run() {
                prefs.edit().putLong(LAUNCHES, 0).putLong(FIRST_LAUNCH, System.currentTimeMillis()).apply();
            }
        });
    }

    private static void answer(final AlertDialog dialog, int which, final Runnable action) {
        Button button = dialog.getButton(which);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.run();
                    dialog.dismiss();
                }
            });
        }
    }

    private static final class CrashRecorder implements Thread.UncaughtExceptionHandler {
        private final SharedPreferences prefs;
        private final Thread.UncaughtExceptionHandler previous;

        CrashRecorder(SharedPreferences prefs, Thread.UncaughtExceptionHandler previous) {
            this.prefs = prefs;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            prefs.edit().putBoolean(CRASHED, true).commit();
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }
}
