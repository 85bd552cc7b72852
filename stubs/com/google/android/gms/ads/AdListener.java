// Stand-in for Google Mobile Ads (not served): the ad service is not rebuilt, no ad ever loads.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
