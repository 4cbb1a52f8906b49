/*
 * Stand-in for the Pinterest SDK's PinItListener (a service not rebuilt here).
 */
package com.pinterest.pinit;

public abstract class PinItListener {

    public void onStart() {
    }
}
