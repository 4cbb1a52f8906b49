/*
 * Stand-in for Parse's Facebook login (a sign-in service not rebuilt here): a login signs in the
 * stand-in account at once, with a Facebook access token, and answers on the main thread.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;

import java.util.Collection;

public class ParseFacebookUtils {

    public static void initialize(Context context) {
    }

    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions,
                                                            final LogInCallback callback) {
        final ParseUser user = new ParseUser("facebook");
        ParseUser.logIn(user);
        AccessToken.setCurrentAccessToken(new AccessToken());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(user, null);
            }
        });
    }

    /** The stand-in login opens no Facebook screen, so there is no result to take. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static boolean isLinked(ParseUser user) {
        return user != null && "facebook".equals(user.authType);
    }

    static void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
