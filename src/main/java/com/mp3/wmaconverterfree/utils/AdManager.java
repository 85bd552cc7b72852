/*
 * Loads AdMob ads for the app's screens. One method loads an interstitial that shows itself as
 * soon as it finishes loading. The other loads a banner into an AdView already present in an
 * activity's layout. Both requests register the same device id as a test device.
 */
package com.mp3.wmaconverterfree.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mp3.wmaconverterfree.R;

public class AdManager {

    /*
     * Loads a new interstitial ad and shows it once it has loaded
     */
    public static void loadInterstitial(Context context) {
        // A new ad object is made on each call, so every call makes its own request and display.
        final InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("D4DCEDCE612981CE9850045984376C46")
                .build();

        interstitialAd.loadAd(adRequest);
    }

    /*
     * Loads a new banner ad
     */
    public static void loadBanner(Context context, int id) {
        // The context must be an Activity whose layout holds an AdView with this id; otherwise the
        // cast or the loadAd call fails.
        AdView adView = (AdView) ((Activity) context).findViewById(id);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("D4DCEDCE612981CE9850045984376C46")
                .build();
        adView.loadAd(adRequest);
    }
}
