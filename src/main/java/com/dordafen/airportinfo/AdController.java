/*
 * Keeps one preloaded full-screen ad in a single field. load fetches an ad when none is held and
 * ads are allowed, and its callback stores the result; show displays it and empties the field so
 * that the next load can fetch another. Both steps check adsAllowed, which combines the consent
 * state with the stored remove-ads purchase flag.
 */
package com.dordafen.airportinfo;

import android.app.Activity;
import android.content.Context;

import com.dordafen.airportthai.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/** The full-screen ad: one at a time, never while consent forbids ads or ads were removed. */
public class AdController {
    /**
     * Stays false until onAdsInitialized is called, and until then show does nothing even with an
     * ad held.
     */
    private boolean initialized;
    private InterstitialAd ad;

    void onAdsInitialized() {
        initialized = true;
    }

    static boolean adsAllowed() {
        return MyApplication.consentManager.canRequestAds() && !MyApplication.prefs.getBoolean("removeadspurchased", false);
    }

    void load(Context context) {
        if (ad != null || !adsAllowed()) return;
        InterstitialAd.load(context, context.getString(R.string.interstitial_ad_unit_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd loaded) {
                ad = loaded;
            }
        });
    }

    void show(Activity activity) {
        if (ad == null || !initialized || !adsAllowed()) return;
        ad.show(activity);
        ad = null;
    }
}
