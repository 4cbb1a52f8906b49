/*
 * Stand-in for the Parse SDK's LogOutCallback (a service not rebuilt here).
 */
package com.parse;

public interface LogOutCallback {
    void done(ParseException e);
}
