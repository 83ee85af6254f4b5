/*
 * Keeps at most one loaded app-open ad and shows it only when the resumed activity implements
 * AdsListener and is not finishing. Two paths reach showAdIfAvailable: a load finishing while such
 * an activity is in front, and an activity resuming after the ad has loaded. Whichever of the two
 * comes second shows the ad. currentActivity is written on every resume and read by both paths,
 * and dismissal hands control back to whatever activity it names at that moment.
 */
package com.obtetra.yeetbutton;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Loads an app-open ad and shows it over the current activity when that activity waits for it
 * (an AdsListener, the splash). On dismissal the listener is told and the next ad is loaded.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {

    public interface AdsListener {
        void onAdDismiss();
    }

    private final Application application;
    private AppOpenAd appOpenAd;
    /**
     * Set only once the ad is actually on screen, so a resume or load that arrives during the show
     * returns early instead of showing again.
     */
    private boolean isShowingAd = false;
    /**
     * Last activity passed to onActivityResumed; both the show check and the dismiss callback read
     * it.
     */
    public Activity currentActivity;

    public AppOpenManager(Application application) {
        this.application = application;
        // Registered before the first load, so a resume that happens while the ad is still loading
        // is already recorded.
        application.registerActivityLifecycleCallbacks(this);
        fetchAd();
    }

    public boolean isShowingAd() {
        return isShowingAd;
    }

    private void fetchAd() {
        AppOpenAd.load(application, application.getString(R.string.app_open_ads_id),
                new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;
                        // Showing right away covers the case where the waiting activity resumed
                        // before the ad arrived.
                        showAdIfAvailable();
                    }
                });
    }

    private void showAdIfAvailable() {
        // Only an activity still waiting for the ad gets it; a finishing splash has moved on.
        if (isShowingAd || appOpenAd == null || !(currentActivity instanceof AdsListener)
                || currentActivity.isFinishing()) {
            return;
        }
        // The callback is attached at each show because it clears this ad and reads
        // currentActivity at dismissal time, not at show time.
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                isShowingAd = true;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // The shown ad is dropped before fetchAd, so only the next onAdLoaded makes an ad
                // showable again.
                appOpenAd = null;
                isShowingAd = false;
                fetchAd();
                // Checked again because a different activity may have resumed while the ad was up.
                if (currentActivity instanceof AdsListener) {
                    ((AdsListener) currentActivity).onAdDismiss();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // A failed show only resets state: no new load is made and no listener is called.
                appOpenAd = null;
                isShowingAd = false;
            }
        });
        appOpenAd.show(currentActivity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Recorded before the check, so showAdIfAvailable tests the activity now in front.
        currentActivity = activity;
        showAdIfAvailable();
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
