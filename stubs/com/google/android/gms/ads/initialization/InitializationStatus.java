// Stand-in for Google Mobile Ads: an empty start-up status.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
