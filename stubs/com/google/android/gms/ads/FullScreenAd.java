/* Stand-in for the ads SDK, which is not rebuilt here: it lets the app's code run, with no network. */
package com.google.android.gms.ads;

import android.app.Activity;
import android.util.Log;

/** The full-screen ads' common part: show() logs the ad under "Ads", reports it shown, then dismissed. */
public abstract class FullScreenAd {
    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs synchronously, unlike the SDK, where dismissal comes later, after the user closes the
     * ad.
     */
    protected void show(Activity activity, Runnable whileShown) {
        Log.i("Ads", getClass().getSimpleName() + " shown");
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
        whileShown.run();
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
