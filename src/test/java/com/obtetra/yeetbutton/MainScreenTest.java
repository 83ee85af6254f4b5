/*
 * Robolectric tests of the main screen's controls: the big button, previous and next, shuffle, the
 * countdown timer, volume, the vibrate menu item and the banner slot. Each test launches through
 * AppDriver and clears the Room tables afterwards, so saved sounds never carry over between tests.
 * Ad counts come from log lines tagged Ads, and played sources come from AppDriver.played.
 */
package com.obtetra.yeetbutton;

import static com.obtetra.yeetbutton.AppDriver.adsShown;
import static com.obtetra.yeetbutton.AppDriver.idle;
import static com.obtetra.yeetbutton.AppDriver.played;
import static com.obtetra.yeetbutton.AppDriver.rawSound;
import static com.obtetra.yeetbutton.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity main;

    @Before
    public void launch() {
        main = AppDriver.launchMainScreen();
    }

    @After
    public void clearDatabase() {
        AppDriver.clearDatabase();
    }

    /**
     * Idles after the click so posted work such as toasts, drawable changes and ad callbacks has
     * run before any assertion.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private int drawableOf(int id) {
        // Reads back the resource id the current drawable was built from, so icons are compared by
        // id.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bigButtonPlaysTheCurrentSoundAndTheEighthPlayEverShowsAnInterstitial() {
        click(R.id.img1);
        assertEquals(rawSound(R.raw.yeet1), played.get(played.size() - 1));
        assertEquals("YEET 1", text(main, R.id.textSoundName));
        // The private player is read by reflection before the second press, so the test can see
        // the old instance released (END) when a new play starts.
        MediaPlayer first = ReflectionHelpers.getField(AppDriver.fragment(main), "mediaPlayer");
        click(R.id.img1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // Seeding the stored count at 6 means the next press makes 7 with no ad, and the press
        // after makes 8, the first interstitial. commit writes synchronously, so the value is in
        // place before the click.
        main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putInt(main.getString(R.string.key_3_ad_count), 6).commit();
        click(R.id.img1);
        assertEquals(0, adsShown("InterstitialAd"));
        click(R.id.img1);
        assertEquals(1, adsShown("InterstitialAd"));
        // The extra idle lets the shown interstitial finish its callbacks; the ninth press must
        // not show another.
        idle();
        click(R.id.img1);
        assertEquals(1, adsShown("InterstitialAd"));
    }

    @Test
    public void nextAndPreviousWrapAroundAndEveryEighthNextShowsAnInterstitial() {
        // Previous from the first entry wraps to the last built-in entry, labelled YEET 7, which
        // the test expects to play the yeet8 resource.
        click(R.id.imageViewPrevious);
        assertEquals("YEET 7", text(main, R.id.textSoundName));
        click(R.id.img1);
        assertEquals(rawSound(R.raw.yeet8), played.get(played.size() - 1));
        click(R.id.imageViewNext);
        assertEquals("YEET 1", text(main, R.id.textSoundName));
        click(R.id.imageViewPrevious);
        assertEquals("YEET 7", text(main, R.id.textSoundName));

        // Together with the earlier next, six more make seven nexts with no ad. Starting from YEET
        // 7, they walk YEET 1 through YEET 6, so the eighth lands back on YEET 7 and shows the
        // interstitial.
        for (int next = 2; next <= 7; next++) {
            click(R.id.imageViewNext);
        }
        assertEquals(0, adsShown("InterstitialAd"));
        click(R.id.imageViewNext);
        assertEquals("YEET 7", text(main, R.id.textSoundName));
        assertEquals(1, adsShown("InterstitialAd"));
    }

    @Test
    public void shuffleTogglesIconAndToastAndTurningItOffShowsAnInterstitial() {
        // Turning shuffle on shows no ad; only turning it off is expected to show one.
        click(R.id.imageViewShuffle);
        assertEquals(R.drawable.shuffleon, drawableOf(R.id.imageViewShuffle));
        assertEquals(main.getString(R.string.shuffleOn), ShadowToast.getTextOfLatestToast());
        assertEquals(0, adsShown("InterstitialAd"));

        click(R.id.imageViewShuffle);
        assertEquals(R.drawable.shuffleoff, drawableOf(R.id.imageViewShuffle));
        assertEquals(main.getString(R.string.shuffleOff), ShadowToast.getTextOfLatestToast());
        assertEquals(1, adsShown("InterstitialAd"));
    }

    @Test
    public void presetTimerCountsDownThenPlaysAndShowsFinishForTwoSeconds() {
        click(R.id.setTimerBtn);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("5", ((Spinner) dialog.findViewById(R.id.spinnerSeconds)).getSelectedItem());
        // 5 is the preselected spinner value, so starting shows 5 and swaps the button icon to
        // timer_off while the countdown runs.
        dialog.findViewById(R.id.txtStartTimer).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("5", text(main, R.id.timerText));
        assertEquals(R.drawable.timer_off, drawableOf(R.id.setTimerBtn));
        // idleFor advances the looper clock, so one second of posted ticks runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4", text(main, R.id.timerText));
        // Plays are counted from here, so the single play at zero is isolated from earlier ones.
        int playsBefore = played.size();

        // Four more seconds reach zero: the text becomes FINISH!!, exactly one sound plays and the
        // icon returns to timer_on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("FINISH!!", text(main, R.id.timerText));
        assertEquals(playsBefore + 1, played.size());
        assertEquals(R.drawable.timer_on, drawableOf(R.id.setTimerBtn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", text(main, R.id.timerText));

        // A second countdown is started and the activity destroyed at once. Six seconds later
        // there must be no extra play, so pending ticks must not outlive the screen.
        click(R.id.setTimerBtn);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.txtStartTimer).performClick();
        AppDriver.mainScreen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(playsBefore + 1, played.size());
    }

    @Test
    public void timerRefusesEmptyOrZeroManualSecondsAndATapWhileCountingCancelsIt() {
        click(R.id.setTimerBtn);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Spinner spinner = dialog.findViewById(R.id.spinnerSeconds);
        spinner.setSelection(spinner.getCount() - 1);
        EditText seconds = dialog.findViewById(R.id.edAddMoreSec);
        // Typing 0 is expected to be rejected by the field itself, leaving it empty. Starting with
        // an empty field then shows the toast, keeps the icon at timer_on and leaves the dialog
        // open.
        seconds.setText("0");
        assertEquals("", seconds.getText().toString());
        dialog.findViewById(R.id.txtStartTimer).performClick();
        idle();
        assertEquals("Please enter valid seconds", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.timer_on, drawableOf(R.id.setTimerBtn));
        assertTrue(dialog.isShowing());

        seconds.setText("12");
        dialog.findViewById(R.id.txtStartTimer).performClick();
        idle();
        assertEquals("12", text(main, R.id.timerText));
        // Tapping the timer button during a countdown cancels it. Idling past the 12 seconds shows
        // that no tick or finish arrives afterwards.
        click(R.id.setTimerBtn);
        assertEquals("", text(main, R.id.timerText));
        assertEquals(R.drawable.timer_on, drawableOf(R.id.setTimerBtn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals("", text(main, R.id.timerText));
    }

    @Test
    public void volumeBarSetsTheMusicStreamAndTheIconMutesAndUnmutes() {
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SeekBar bar = main.findViewById(R.id.volumeSeekBar);
        // The bar's range equals the stream's volume steps, so progress maps one to one onto
        // volume and max shows as 100%.
        assertEquals(max, bar.getMax());

        bar.setProgress(max);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("100%", text(main, R.id.volumePercent));

        // The first tap mutes to 0. The second restores half of max by integer division, so a max
        // of 15 would give 7.
        click(R.id.volumeIcon);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("0%", text(main, R.id.volumePercent));
        assertEquals(R.drawable.ic_volume_off, drawableOf(R.id.volumeIcon));

        click(R.id.volumeIcon);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.icon_volume, drawableOf(R.id.volumeIcon));
    }

    @Test
    public void vibrateItemTellsTheActivityAndEachTapVibrates() {
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // The menu click is expected to vibrate once for 200 ms and to push the checked state to
        // the activity through the fragment's callback.
        assertTrue(shadowOf(main).clickMenuItem(R.id.vibrate));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.vibrate).isChecked());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());

        // Cancelling first means isVibrating can be true only if the next tap vibrated again.
        vibrator.cancel();
        assertFalse(shadowOf(vibrator).isVibrating());
        click(R.id.imageViewNext);
        assertTrue(shadowOf(vibrator).isVibrating());

        assertTrue(shadowOf(main).clickMenuItem(R.id.vibrate));
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.vibrate).isChecked());
    }

    @Test
    public void bannerStandsInItsSlotOnceLoadedAndStaysAloneOnRefresh() {
        LinearLayout slot = main.findViewById(R.id.adView);
        // Exactly one AdView sits in the slot, and reloading it must not add a second child.
        assertEquals(1, slot.getChildCount());
        assertTrue(slot.getChildAt(0) instanceof AdView);

        ((AdView) slot.getChildAt(0)).loadAd(new AdRequest.Builder().build());
        idle();
        assertEquals(1, slot.getChildCount());
    }
}
