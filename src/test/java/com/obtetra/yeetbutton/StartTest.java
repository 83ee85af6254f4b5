/*
 * Tests the splash hand-off. A normal launch ends on the main screen at YEET 1. A splash finished
 * and destroyed early starts nothing, even after three more seconds, so neither a late ad nor a
 * timeout may open the main screen.
 */
package com.obtetra.yeetbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashGivesWayToMainScreenOnceTheAdIsDismissed() {
        MainActivity main = AppDriver.launchMainScreen();
        System.out.println("Main screen shows: " + AppDriver.text(main, R.id.textSoundName));
        assertEquals("YEET 1", AppDriver.text(main, R.id.textSoundName));
    }

    @Test
    public void splashLeftBeforeAnyAdOrItsTimeoutOpensNothingLater() {
        // Only created and started, never resumed, so AppOpenManager never records it as the
        // current activity.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create().start();
        splash.get().finish();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
