/*
 * Stand-in for the Parse SDK's ParseException (a service not rebuilt here).
 */
package com.parse;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
