/*
 * Stand-in for Google Ad Manager's PublisherAdView (an ad service not rebuilt here): the same
 * empty banner as the AdView stand-in, loaded with a PublisherAdRequest.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PublisherAdView extends AdView {

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        setAdSize(adSizes[0]);
    }

    public void loadAd(PublisherAdRequest request) {
        loaded();
    }
}
