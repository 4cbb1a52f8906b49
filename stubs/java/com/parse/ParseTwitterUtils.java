/*
 * Stand-in for Parse's Twitter login (a sign-in service not rebuilt here): a login signs in the
 * stand-in account of stubs/data/accounts.json at once and answers on the main thread; its
 * Twitter object signs requests with the stand-in credentials.
 */
package com.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;

public class ParseTwitterUtils {

    private static String consumerKey;
    private static Twitter twitter;

    /**
     * The secret is dropped, unlike Parse, which keeps it to sign requests.
     */
    public static void initialize(String key, String secret) {
        consumerKey = key;
    }

    public static void logIn(Context context, final LogInCallback callback) {
        ParseUser user = null;
        ParseException error = null;
        try {
            String screenName = StandInData.read("accounts.json").getAsJsonObject("twitter").get("screen_name").getAsString();
            user = new ParseUser("twitter");
            twitter = new Twitter(screenName, user.getObjectId());
            ParseUser.logIn(user);
        } catch (IOException e) {
            error = new ParseException("The Twitter account can't be read: " + e.getMessage());
        }
        final ParseUser loggedIn = user;
        final ParseException failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(loggedIn, failure);
            }
        });
    }

    public static Twitter getTwitter() {
        return twitter;
    }

    public static boolean isLinked(ParseUser user) {
        return user != null && "twitter".equals(user.authType);
    }

    static void logOut() {
        twitter = null;
    }

    public static class Twitter {
        private final String screenName;
        private final String authToken;

        Twitter(String screenName, String authToken) {
            this.screenName = screenName;
            this.authToken = authToken;
        }

        public String getScreenName() {
            return screenName;
        }

        public void signRequest(HttpUriRequest request) {
            // Only key and token are sent, with no OAuth signature, nonce or timestamp, unlike
            // Parse's Twitter, which signs the request fully.
            request.setHeader("Authorization", "OAuth oauth_consumer_key=\"" + consumerKey + "\", oauth_token=\"" + authToken + "\"");
        }
    }
}
