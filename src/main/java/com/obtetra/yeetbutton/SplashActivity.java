/*
 * Shows a full-screen loading animation in a WebView, then opens MainActivity once: when the
 * app-open ad is dismissed or after 2.6 seconds, whichever comes first. openMainActivity does
 * nothing while an ad is showing, so the dismissal callback is what moves on in that case, and
 * navigated stops a second launch. onDestroy cancels the timer and clears the ad manager's
 * activity reference if it still points at a splash.
 */
package com.obtetra.yeetbutton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

public class SplashActivity extends Activity implements AppOpenManager.AdsListener {

    /**
     * Delay in milliseconds before moving on without waiting for an ad.
     */
    private static final long TIMEOUT = 2600;

    /**
     * Set just before MainActivity starts, so later timer or dismissal calls skip navigating
     * again.
     */
    boolean navigated = false;

    private final Handler handler = new Handler();

    @Override
    public void onAdDismiss() {
        if (!navigated) {
            openMainActivity();
        }
    }

    protected void openMainActivity() {
        if (!MyApplication.appOpenManager.isShowingAd()) {
            navigated = true;
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_splash);
        WebView webView = findViewById(R.id.webViewLoading);
        webView.loadUrl("file:///android_res/drawable/load.gif");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!navigated) {
                    openMainActivity();
                }
            }
        }, TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before the timeout opens nothing later.
        handler.removeCallbacksAndMessages(null);
        AppOpenManager manager = MyApplication.appOpenManager;
        // Cleared only while the manager still points at a splash, so a reference to a later
        // activity stays as it is.
        if (manager.currentActivity instanceof SplashActivity) {
            manager.currentActivity = null;
        }
    }
}
