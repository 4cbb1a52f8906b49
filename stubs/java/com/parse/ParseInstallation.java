/*
 * Stand-in for the Parse SDK's ParseInstallation (a push service not rebuilt here): this
 * device's one installation, with its fields and push channels.
 */
package com.parse;

public class ParseInstallation extends ParseObject {

    private static final ParseInstallation current = new ParseInstallation();

    public static ParseInstallation getCurrentInstallation() {
        return current;
    }
}
