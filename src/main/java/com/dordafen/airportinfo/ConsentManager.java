/*
 * Wraps the user messaging platform's consent information. gatherConsent refreshes it and shows
 * the consent form when one is required, and canRequestAds reports the resulting state, which
 * AdController.adsAllowed reads.
 */
package com.dordafen.airportinfo;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/** Gathers the user's consent to ads and tells whether ads may be requested. */
public class ConsentManager {
    interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError error);
    }

    private final ConsentInformation consentInformation;

    ConsentManager(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    void gatherConsent(Activity activity, OnConsentGatheringCompleteListener listener) {
        // The listener is called from either path: with the form step's result after a successful
        // update, or with the error of a failed update.
        consentInformation.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, listener::consentGatheringComplete),
                listener::consentGatheringComplete);
    }

    boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }
}
