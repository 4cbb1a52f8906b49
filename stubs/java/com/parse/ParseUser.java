/*
 * Stand-in for the Parse SDK's ParseUser (a sign-in service not rebuilt here): the current user
 * is the stand-in account that a Facebook or Twitter login signed in; logout clears it.
 */
package com.parse;

import android.os.Handler;
import android.os.Looper;

public class ParseUser extends ParseObject {

    private static ParseUser currentUser;

    final String authType;

    ParseUser(String authType) {
        this.authType = authType;
        saveInBackground();
    }

    public static synchronized ParseUser getCurrentUser() {
        return currentUser;
    }

    static synchronized void logIn(ParseUser user) {
        currentUser = user;
    }

    public boolean isAuthenticated() {
        return this == getCurrentUser();
    }

    public static void logOutInBackground(final LogOutCallback callback) {
        synchronized (ParseUser.class) {
            currentUser = null;
        }
        ParseFacebookUtils.logOut();
        ParseTwitterUtils.logOut();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }
}
