package com.obtetra.yeetbutton;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashGivesWayToMainScreenOnceTheAdIsDismissed() {
        MainActivity main = AppDriver.launchMainScreen();
        System.out.println("Main screen shows: " + AppDriver.text(main, R.id.textSoundName));
        assertEquals("YEET 1", AppDriver.text(main, R.id.textSoundName));
    }
}
