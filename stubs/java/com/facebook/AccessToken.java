/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service not rebuilt here): the token of
 * the stand-in account while it is logged in with Facebook.
 */
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
