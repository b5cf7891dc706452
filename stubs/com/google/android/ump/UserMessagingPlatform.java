// Stand-in for Google UMP consent: consent not required unless a test denies it.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    public static boolean testConsentDenied;

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                    OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
                // Succeeds at once and never fails, unlike UMP, which fetches consent status over
                // the network.
                success.onConsentInfoUpdateSuccess();
            }

            @Override
            public boolean canRequestAds() {
                return !testConsentDenied;
            }
        };
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
