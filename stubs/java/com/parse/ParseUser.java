/*
 * Stand-in for the Parse SDK's ParseUser (a sign-in service not rebuilt here): the current user
 * is the stand-in account that a Facebook or Twitter login signed in; logout clears it.
 */
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class ParseUser extends ParseObject {

    private static ParseUser currentUser;
    private static final Set<String> knownAccounts = new HashSet<>();

    final String authType;
    private final boolean isNew;

    /** A user of the stand-in account of that service; new on its first login in this run. */
    ParseUser(String authType) {
        this.authType = authType;
        synchronized (knownAccounts) {
            isNew = knownAccounts.add(authType);
        }
        saveInBackground();
    }

    public boolean isNew() {
        return isNew;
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
