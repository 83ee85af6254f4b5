/*
 * Robolectric tests of the recorder dialog that the mic button opens from Fragment_one. They cover
 * permissions, the recording counter, the player for a new or saved recording, saving, deleting
 * and the rewarded-ad path for recording again. clip writes a small file and registers a duration
 * for the metadata retriever, which the dialog reads as the recording. Time is advanced by idling
 * the looper one second at a time. Saved rows are inserted through the DAO before launch, @After
 * clears the tables, and tests reach the dialog's views through its fields and its player by
 * reflection.
 */
package com.obtetra.yeetbutton;

import static com.obtetra.yeetbutton.AppDriver.adsShown;
import static com.obtetra.yeetbutton.AppDriver.fragment;
import static com.obtetra.yeetbutton.AppDriver.idle;
import static com.obtetra.yeetbutton.AppDriver.played;
import static com.obtetra.yeetbutton.AppDriver.text;
import static com.obtetra.yeetbutton.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;

import com.obtetra.yeetbutton.db.AppDatabase;
import com.obtetra.yeetbutton.db.SoundDao;
import com.obtetra.yeetbutton.db.Sounds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * Order matters: answer compares the requested array with this one element by element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private MainActivity main;
    private SoundDao dao;

    @Before
    public void grantPermissions() {
        // Granted before every test; the permission test denies them again before launching.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).soundDao();
    }

    @After
    public void clearDatabase() {
        AppDriver.clearDatabase();
    }

    private RecodingDialog dialog() {
        idle();
        // Idles first so a pending dialog transaction is committed. Returns null when no dialog
        // with that tag is in the fragment's child manager.
        return (RecodingDialog) fragment(main).getChildFragmentManager().findFragmentByTag(RecodingDialog.TAG);
    }

    private RecodingDialog clickMic() {
        main.findViewById(R.id.imageViewMic).performClick();
        return dialog();
    }

    /** Stands in for the microphone: a clip of the given length where the recorder writes. */
    private static File clip(File file, int millis) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 64 bytes make the file exist and be non-empty; its duration comes only from the
            // metadata registered next.
            out.write(new byte[64]);
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        return file;
    }

    private static void seconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            // Moves the looper clock in one-second steps, running every task due by each step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private File tempFile() {
        // The path where the test expects the recorder to write: temp.aac in the activity's cache
        // directory.
        return new File(main.getCacheDir(), "temp.aac");
    }

    /** Records from the mic button for the given seconds and returns the player that opens. */
    private RecodingDialog record(int seconds) throws IOException {
        RecodingDialog recorder = clickMic();
        assertEquals(View.VISIBLE, recorder.recordingView.getVisibility());
        recorder.recordCheckBox.setChecked(true);
        assertEquals(main.getString(R.string.stop), recorder.micStatusText.getText().toString());
        // The clip is written after recording starts and lasts 400 ms past the whole seconds, so 3
        // seconds gives 3400 ms, which the player is expected to show as 0:03.
        clip(tempFile(), seconds * 1000 + 400);
        seconds(seconds);
        assertEquals(seconds + "s", recorder.secondsText.getText().toString());
        // The progress circle is expected to advance one unit per second, compared with zero
        // tolerance.
        assertEquals(seconds, recorder.progressCircle.getProgress(), 0);
        // Unchecking stops recording; the dialog is read again because it switches to its player
        // view.
        recorder.recordCheckBox.setChecked(false);
        return dialog();
    }

    private Sounds saved(int millis) throws IOException {
        Sounds sound = new Sounds();
        // A name from nanoTime keeps each saved clip's file distinct within one test.
        sound.setPath(clip(new File(RuntimeEnvironment.getApplication().getCacheDir(), System.nanoTime() + ".aac"), millis).getAbsolutePath());
        dao.insertSound(sound);
        // Rows come back ordered by id, so the last is the one just inserted, now carrying its
        // generated id.
        List<Sounds> rows = dao.getSounds();
        return rows.get(rows.size() - 1);
    }

    /** Answers the last permission request the way the system does, one result each. */
    private void answer(int... results) {
        // Only the last request is answered, with results given in PERMISSIONS order.
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Delivers the results through the activity-result path that permission replies take,
        // using the request's code.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void micAsksForPermissionsAndOpensTheRecorderOnlyOnceAllAreGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        main = AppDriver.launchMainScreen();
        main.findViewById(R.id.imageViewMic).performClick();
        // One denial among the three is enough for the dialog not to open.
        answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertNull(dialog());

        main.findViewById(R.id.imageViewMic).performClick();
        // The grant is recorded before the reply, so a later check of the current permissions also
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(View.VISIBLE, dialog().recordingView.getVisibility());
    }

    @Test
    public void recordingCountsSecondsAndStoppingOpensThePlayerOnTheNewRecording() throws IOException {
        main = AppDriver.launchMainScreen();
        RecodingDialog player = record(3);
        assertEquals(View.VISIBLE, player.playerView.getVisibility());
        // An unsaved recording is shown without a number, and delete is hidden because no row
        // exists yet.
        assertEquals("My Sound", player.soundNameText.getText().toString());
        assertEquals("0:03", player.durationText.getText().toString());
        assertEquals(View.GONE, player.deleteButton.getVisibility());
    }

    /** The device's recorder as Android documents it: stop() throws when no audio came in. */
    @Implements(MediaRecorder.class)
    public static class ShadowRecorderWithoutAudio extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = ShadowRecorderWithoutAudio.class)
    public void recordingStoppedAtOnceLeavesNoClipAndOpensThePlayerOnNothing() throws IOException {
        main = AppDriver.launchMainScreen();
        RecodingDialog recorder = clickMic();
        recorder.recordCheckBox.setChecked(true);
        assertTrue(tempFile().createNewFile());
        recorder.recordCheckBox.setChecked(false);
        assertFalse(tempFile().exists());
        assertEquals("0:00", dialog().durationText.getText().toString());
    }

    @Test
    public void recorderStopsItselfAtThirtySeconds() {
        main = AppDriver.launchMainScreen();
        RecodingDialog recorder = clickMic();
        recorder.recordCheckBox.setChecked(true);
        // 31 seconds pass, but the counter stops at 30s, unchecks itself and opens the player.
        seconds(31);
        assertEquals("30s", recorder.secondsText.getText().toString());
        assertFalse(recorder.recordCheckBox.isChecked());
        assertEquals(View.VISIBLE, dialog().playerView.getVisibility());
    }

    @Test
    public void saveInsertsARowOnlyForAMovedRecordingAndTheMainScreenSelectsIt() throws IOException {
        main = AppDriver.launchMainScreen();
        RecodingDialog player = record(2);
        // Deleting temp first leaves save nothing to move, so no row must be inserted.
        assertTrue(tempFile().delete());
        player.saveButton.performClick();
        assertEquals(0, dao.totalRecords());

        record(2).saveButton.performClick();
        assertFalse(tempFile().exists());
        assertEquals(1, dao.totalRecords());
        // The row's path points to where the clip was moved, not to temp.aac.
        assertTrue(new File(dao.getSounds().get(0).getPath()).exists());
        String name = dao.getSounds().get(0).getName();
        assertTrue(name.startsWith("My Sound "));
        // The main screen is expected to select the new sound once its list updates. A single next
        // then wraps to YEET 1, so the recording sits last in the list.
        waitFor(() -> text(main, R.id.textSoundName).equals(name));
        main.findViewById(R.id.imageViewNext).performClick();
        assertEquals("YEET 1", text(main, R.id.textSoundName));
    }

    @Test
    public void playerOfSavedSoundsPlaysSeeksMovesAndDeletesTheShownOne() throws IOException {
        // Both rows are inserted before launch; ids are ascending, so first comes before second.
        Sounds first = saved(4000);
        Sounds second = saved(7000);
        main = AppDriver.launchMainScreen();
        // Previous from YEET 1 wraps to the last entry, the second saved sound.
        main.findViewById(R.id.imageViewPrevious).performClick();
        assertEquals(second.getName(), text(main, R.id.textSoundName));

        RecodingDialog player = clickMic();
        // The player still opens on the first saved sound, not on the one shown on the main
        // screen.
        assertEquals(first.getName(), player.soundNameText.getText().toString());
        assertEquals("0:04", player.durationText.getText().toString());
        // With two saved sounds the previous and next controls show and save is hidden.
        assertEquals(View.VISIBLE, player.controlsGroup.getVisibility());
        assertEquals(View.GONE, player.saveButton.getVisibility());

        player.playCheckBox.performClick();
        assertEquals(R.drawable.ic_pause, shadowOf(player.playImage.getDrawable()).getCreatedFromResId());
        assertEquals(DataSource.toDataSource(first.getPath()), played.get(played.size() - 1));
        seconds(1);
        assertEquals("0:01", player.currentDurationText.getText().toString());
        player.playCheckBox.performClick();
        assertEquals(R.drawable.ic_play, shadowOf(player.playImage.getDrawable()).getCreatedFromResId());

        player.nextImage.performClick();
        assertEquals(second.getName(), player.soundNameText.getText().toString());
        assertEquals("0:07", player.durationText.getText().toString());
        // The bar's progress is read as seconds, so 5 shows as 0:05.
        player.playProgressBar.setProgress(5);
        assertEquals("0:05", player.currentDurationText.getText().toString());
        // Delete removes the shown row (the second), leaving one, and the main screen falls back
        // to YEET 1.
        player.deleteButton.performClick();
        assertEquals(1, dao.totalRecords());
        waitFor(() -> text(main, R.id.textSoundName).equals("YEET 1"));
        main.findViewById(R.id.imageViewPrevious).performClick();
        assertEquals(first.getName(), text(main, R.id.textSoundName));
        // With a single saved sound the controls are hidden.
        assertEquals(View.GONE, clickMic().controlsGroup.getVisibility());
    }

    @Test
    public void playerReleasesALoadedClipWhenPlayIsCheckedAndThePlayingOneWhenClosed() throws IOException {
        saved(4000);
        saved(7000);
        main = AppDriver.launchMainScreen();
        RecodingDialog player = clickMic();
        player.nextImage.performClick();
        // The player loaded by next is fetched by reflection, so its release on the following play
        // tap can be checked.
        MediaPlayer loaded = ReflectionHelpers.getField(player, "mPlayer");
        player.playCheckBox.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(loaded).getState());

        // Play has created a new player, and closing the dialog with cancel must release it.
        MediaPlayer playing = ReflectionHelpers.getField(player, "mPlayer");
        player.cancelText.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }

    @Test
    public void recordAgainGoesThroughTheRewardedAdOrAsksForTheInternet() throws IOException {
        saved(4000);
        main = AppDriver.launchMainScreen();
        // With a saved sound present, the record button leads to the ads view rather than straight
        // to recording.
        clickMic().recordButton.performClick();
        RecodingDialog ads = dialog();
        assertEquals(View.VISIBLE, ads.adView.getVisibility());

        ads.adsImage.performClick();
        assertEquals(1, adsShown("RewardedAd"));
        // Calling openFlow with ADS and true while networks are cleared is expected to toast for
        // the internet, after which the recording view shows.
        fragment(main).openFlow(RecodingDialog.ADS, true);
        waitFor(() -> "Please turn on the internet".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, dialog().recordingView.getVisibility());
    }
}
