/*
 * Test helper that drives the app from launch to a filled main screen and exposes lookups the
 * tests share. launchMainScreen records every media data source into played and cuts the network.
 * It then runs the splash, follows the intent the splash starts and builds MainActivity from that
 * intent. mainScreen is kept so tests can destroy the screen later. waitFor polls the main looper
 * because Room work completes off it.
 */
package com.obtetra.yeetbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.obtetra.yeetbutton.db.AppDatabase;
import com.obtetra.yeetbutton.fragment.Fragment_one;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part: starts the app at its splash, idles the main looper, waits for Room's
 * background queries, and gives every sound the app plays five seconds of media.
 */
final class AppDriver {
    /**
     * Shared across tests and cleared at each launch, so an index into it counts only the plays of
     * the current test.
     */
    static final List<DataSource> played = new ArrayList<>();
    static ActivityController<MainActivity> mainScreen;

    static MainActivity launchMainScreen() {
        played.clear();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            played.add(dataSource);
            // A 5000 ms duration with a preparation delay of 0 makes every source playable at
            // once.
            return new MediaInfo(5000, 0);
        });
        // With no networks the app sees no connection, which the tests rely on for ad and internet
        // checks.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        // The splash is expected to have started MainActivity by now; that intent is reused so any
        // extras it carries reach the main screen.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mainScreen.get();
        // Returns only once the sound name is non-empty, meaning the list has been filled.
        waitFor(() -> text(main, R.id.textSoundName).length() > 0);
        return main;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Fragment_one fragment(MainActivity main) {
        return (Fragment_one) main.getSupportFragmentManager().findFragmentById(R.id.fragmentOne);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static DataSource rawSound(int rawId) {
        // Builds the android.resource URI form, so an assertEquals against played matches only
        // that exact source.
        return DataSource.toDataSource("android.resource://" + context().getPackageName() + "/" + rawId);
    }

    /** How many full-screen ads of the stand-in have been shown, e.g. "InterstitialAd". */
    static long adsShown(String type) {
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.equals(type + " shown")).count();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) {
        // 500 rounds of idling plus a 10 ms sleep give about five seconds before failing.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("the app did not get there in time");
    }

    static void clearDatabase() {
        AppDatabase.getInstance(context()).clearAllTables();
    }
}
