/*
 * Stand-in for the Parse SDK's LogInCallback (a service not rebuilt here).
 */
package com.parse;

public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}
