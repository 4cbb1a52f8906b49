/*
 * Stand-in for the Facebook SDK's CallbackManager (a service not rebuilt here): the stand-in
 * dialogs answer their callbacks themselves, so it only has to exist.
 */
package com.facebook;

public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
