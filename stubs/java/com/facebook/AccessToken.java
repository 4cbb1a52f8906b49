/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service not rebuilt here): the token of
 * the stand-in account while it is logged in with Facebook.
 */
package com.facebook;

import java.util.Collection;

public class AccessToken {

    private static AccessToken current;

    private final String token;
    private final Collection<String> permissions;

    public AccessToken(String token, Collection<String> permissions) {
        this.token = token;
        this.permissions = permissions;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
