/* Stand-in for the ads SDK, which is not rebuilt here: it lets the app's code run, with no network. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    /** Answers with the loaded ad later on the main looper, as a network load does. */
    public void answerLater(AdT ad) {
        // Not part of the SDK's AdLoadCallback; loads here never fail.
        new Handler(Looper.getMainLooper()).post(() -> onAdLoaded(ad));
    }
}
