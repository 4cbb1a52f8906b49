/*
 * Stand-in for Google Ad Manager's PublisherInterstitialAd (an ad service not rebuilt here): it
 * never has an ad loaded, so there is nothing to show.
 */
package com.google.android.gms.ads.doubleclick;

public class PublisherInterstitialAd {

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
