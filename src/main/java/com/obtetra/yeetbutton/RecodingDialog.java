/*
 * Shows one of three panels in a dialog, chosen by a flow-type argument: a microphone recorder, a
 * player, or an ad panel. Recording writes to one fixed cache file while a once-a-second ticker on
 * the main-thread handler counts up to 30 seconds. When recording stops, the host is asked through
 * Callback to reopen the dialog as a player of that temporary clip. The player either plays that
 * clip, which Save moves to a timestamp-named cache file and inserts as a database row, or steps
 * through the saved sounds, where Delete removes the selected row. The host must call setCallback
 * after getInstance for any flow switch to happen, and onDismiss releases the recorder and player
 * and drops the callback.
 */
package com.obtetra.yeetbutton;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.obtetra.yeetbutton.db.AppDatabase;
import com.obtetra.yeetbutton.db.Sounds;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RecodingDialog extends DialogFragment {
    /**
     * Bundle keys written by getInstance and read back in onViewCreated, so the chosen flow
     * survives the fragment being recreated.
     */
    private static final String FLOW_TYPE = "FLOW_TYPE";
    private static final String TEMP_ENABLE = "TEMP_ENABLE";

    public static final String TAG = "RecodingDialog";
    /**
     * RECORDING, PLAYER and ADS are passed both to getInstance and to Callback.openFlow, and any
     * flow type other than the first two shows the ad panel.
     */
    public static final String RECORDING = "RECORDING";
    public static final String PLAYER = "PLAYER";
    public static final String ADS = "ADS";

    /**
     * While this is null, the actions that switch flows only dismiss, and the record button with
     * an empty list does nothing at all.
     */
    private Callback callback;

    /**
     * Follows the record checkbox so that onDismiss knows to stop a recording still running.
     */
    private boolean isRecording = false;

    TextView cancelText;
    ImageView adsImage;
    ConstraintLayout adView;
    ConstraintLayout playerView;
    ConstraintLayout recordingView;
    Button deleteButton;
    Button recordButton;
    Button saveButton;
    CheckBox playCheckBox;
    ImageView playImage;
    ImageView nextImage;
    ImageView previousImage;
    SeekBar playProgressBar;
    CircularProgressBar progressCircle;
    CheckBox recordCheckBox;
    TextView micStatusText;
    Group controlsGroup;
    TextView recordingLabel;
    TextView soundNameText;
    TextView durationText;
    TextView currentDurationText;
    TextView secondsText;

    /**
     * Set once in onCreate, so each recording overwrites the same file until Save renames it.
     */
    private String mFileName = null;

    private MediaRecorder mRecorder = null;

    private MediaPlayer mPlayer = null;

    /**
     * Bound to the main looper, so both tickers run on the UI thread and can update views
     * directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Seconds into the current recording, from 0 to 30, shown on the circle and in the seconds
     * label.
     */
    int recordSeconds = 0;

    /**
     * Seconds counted by playTicker rather than read from the player, and used as the seek bar's
     * progress.
     */
    int playSeconds = 0;

    /**
     * Position in sounds of the track loaded in the player; the previous and next buttons keep it
     * within 0 to size minus one.
     */
    int selectedIndex = 0;

    /**
     * When true the player shows only the temporary clip instead of the saved sounds.
     */
    boolean tempEnabled;

    /**
     * Filled once in onViewCreated in player mode, either with one temporary entry or with all
     * saved rows.
     */
    ArrayList<Sounds> sounds = new ArrayList<>();

    /**
     * First posted one second after recording starts, then reposts itself once per run, so after
     * 30 runs recordSeconds is 30 and the next run, about 31 seconds in, takes the stop branch.
     */
    Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            if (recordSeconds < 30) {
                recordSeconds += 1;
                progressCircle.setProgress(recordSeconds);
                secondsText.setText(recordSeconds + "s");
                handler.postDelayed(this, 1000);
            } else {
                // Unchecking runs the record checkbox listener, which stops and releases the
                // recorder.
                recordCheckBox.setChecked(false);
                if (callback != null) {
                    callback.openFlow(PLAYER, true);
                    dismissAllowingStateLoss();
                }
            }
        }
    };

    /**
     * Reposts itself every second until removed, but adds a second only while the player reports
     * playing.
     */
    Runnable playTicker = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null && mPlayer.isPlaying()) {
                playSeconds+=1;
                playProgressBar.setProgress(playSeconds);
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Returns whole seconds, truncated, so a 2900 ms clip gives 2, and a missing file gives 0,
     * which makes the seek bar's maximum 0.
     */
    private static int getDuration(String path){
        if (!new File(path).exists()){
            return 0;
        }
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        String durationMs = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        int time = Integer.parseInt(durationMs);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            Log.e(TAG, "release() failed");
        }
        return time / 1000;
    }

    /**
     * The callback is not part of the bundle and has to be set separately with setCallback.
     */
    public static RecodingDialog getInstance(String flowType, boolean tempEnabled) {
        RecodingDialog recordingDialog = new RecodingDialog();
        Bundle bundle = new Bundle();
        bundle.putString(FLOW_TYPE, flowType);
        bundle.putBoolean(TEMP_ENABLE, tempEnabled);
        recordingDialog.setArguments(bundle);
        return recordingDialog;
    }

    /**
     * Pads to two digits, so 7 becomes "07" and 12 stays "12"; callers prefix "0:" to form the
     * time labels.
     */
    private String getSecond(int second) {
        return (second < 10 ? "0" : "") + second;
    }

    /**
     * Runs once at the end of onViewCreated, after every view is found and the panel's first state
     * is set.
     */
    private void initListener() {
        cancelText.setOnClickListener(view -> dismissAllowingStateLoss());
        adsImage.setOnClickListener(view -> {
            if (callback != null)
                callback.openFlow(ADS, true);
            dismissAllowingStateLoss();
        });
        // Checking always starts the selected sound from its beginning, because startPlaying
        // builds a new player; unchecking releases it.
        playCheckBox.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                playImage.setImageResource(R.drawable.ic_pause);
                startPlaying(true);
            } else {
                playImage.setImageResource(R.drawable.ic_play);
                stopPlaying();
            }
        });
        // A checked play box is unchecked first, which releases the player; startPlaying(false)
        // then loads the new track and refreshes the labels without playing it.
        previousImage.setOnClickListener(view -> {
            if (selectedIndex > 0) {
                selectedIndex -= 1;
                if (mPlayer != null) {
                    playCheckBox.setChecked(false);
                }
                startPlaying(false);
            }
        });
        // Mirrors the previous button, so with one sound the index stays at 0.
        nextImage.setOnClickListener(view -> {
            if (selectedIndex < sounds.size() - 1) {
                selectedIndex += 1;
                if (mPlayer != null) {
                    playCheckBox.setChecked(false);
                }
                startPlaying(false);
            }
        });
        playProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The value comes from playTicker or from a drag, and a drag only changes this
                // label because nothing seeks the player.
                currentDurationText.setText("0:" + getSecond(i));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The rename moves the clip to a cache name built from the current time in milliseconds,
        // and the row is inserted only if the renamed file exists; the dialog closes either way.
        saveButton.setOnClickListener(view -> {
            File myFile = new File(mFileName);
            if (myFile.exists()) {
                File newFile = new File(getContext().getCacheDir(), System.currentTimeMillis() + ".aac");
                myFile.renameTo(newFile);
                if (newFile.exists()) {
                    Sounds sound = new Sounds();
                    sound.setPath(newFile.getAbsolutePath());
                    AppDatabase.getInstance(getContext()).soundDao().insertSound(sound);
                }
            }
            dismissAllowingStateLoss();
        });
        // With sounds in the list this asks for the ad flow; with an empty list it asks for the
        // recording flow, and without a callback it returns without closing.
        recordButton.setOnClickListener(view -> {
            if (playCheckBox.isChecked()) {
                stopPlaying();
            }
            if (sounds.size() > 0) {
                if (callback != null)
                    callback.openFlow(ADS, false);
            } else {
                if (callback != null)
                        callback.openFlow(RECORDING, false);
                    else
                        return;
            }
            dismissAllowingStateLoss();
        });
        deleteButton.setOnClickListener(view -> {
            if (playCheckBox.isChecked()) {
                stopPlaying();
            }
            // Removes the selected row; this button is hidden in temporary mode, where the only
            // entry has no row.
            AppDatabase.getInstance(getContext()).soundDao().deleteSound(sounds.get(selectedIndex));
            dismissAllowingStateLoss();
        });
        // Checking starts recording; unchecking stops it and, when a callback is set, reopens the
        // dialog as a player of the temporary clip so the new recording can be reviewed.
        recordCheckBox.setOnCheckedChangeListener((compoundButton, checked) -> {
            isRecording = checked;
            if (checked) {
                progressCircle.setProgressBarColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                recordingLabel.setText(R.string.recording_stop);
                micStatusText.setText(R.string.stop);
                startRecording();
            } else {
                progressCircle.setProgressBarColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                recordingLabel.setText(R.string.recording_start);
                micStatusText.setText(R.string.start);
                stopRecording();
                if (callback != null) {
                    callback.openFlow(PLAYER, true);
                    dismissAllowingStateLoss();
                }
            }
        });

    }

    /**
     * Builds a new player on every call, releasing the one before. prepare() blocks until the
     * file is ready. On IOException only a log line is written and the labels are left as they
     * were.
     */
    private void startPlaying(boolean start) {
        if (mPlayer != null) {
            stopPlaying();
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(sounds.get(selectedIndex).getPath());
            mPlayer.prepare();
            // In temporary mode the clip has no stored name, so a fixed label is shown.
            soundNameText.setText(tempEnabled ? "My sound" : sounds.get(selectedIndex).getName());
            currentDurationText.setText("0:0");
            // The duration in whole seconds also becomes the seek bar's maximum, so each
            // playTicker run moves the bar by one unit.
            int totalTime = getDuration(sounds.get(selectedIndex).getPath());
            durationText.setText("0:" + getSecond(totalTime));
            playProgressBar.setMax(totalTime);
            playProgressBar.setProgress(0);
            playSeconds = 0;
            if (start) {
                mPlayer.start();
                handler.postDelayed(playTicker, 1000);
                // When the clip ends, the play box is unchecked, and its listener resets the icon
                // and releases the player.
                mPlayer.setOnCompletionListener(mediaPlayer -> playCheckBox.setChecked(false));
            }
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
    }

    /**
     * Records 3GPP with AMR-NB from the microphone into mFileName, replacing the previous
     * temporary clip.
     */
    private void startRecording() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
        recordSeconds = 0;
        mRecorder.start();
        // Removing any pending ticker before posting keeps a single ticker running, so seconds are
        // not counted twice.
        handler.removeCallbacks(recordTicker);
        handler.postDelayed(recordTicker, 1000);
    }

    /**
     * Needs a non-null mPlayer, and each caller checks this or checks the play box first.
     */
    private void stopPlaying() {
        handler.removeCallbacks(playTicker);
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Restores the idle colour and labels as well, because onDismiss calls this without going
     * through the checkbox listener.
     */
    private void stopRecording() {
        handler.removeCallbacks(recordTicker);
        progressCircle.setProgressBarColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        recordingLabel.setText(R.string.recording_start);
        micStatusText.setText(R.string.start);
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // Stopped before any audio came in: the file holds no clip.
            new File(mFileName).delete();
        }
        mRecorder.release();
        mRecorder = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
        // A player dialog opened in temporary mode finds the clip here, because every instance
        // builds this same path.
        mFileName = new File(getContext().getCacheDir(), "temp.aac").getAbsolutePath();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_recorder, container, false);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Stops an active recording so the recorder is released when the dialog goes away.
        if (isRecording) {
            stopRecording();
        }
        // Likewise a player still loaded is stopped and released.
        if (mPlayer != null) {
            stopPlaying();
        }
        // Afterwards any ticker or listener that still runs finds no callback and does not call
        // the host.
        callback = null;
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onViewStateRestored.
        outState.putBoolean("IS_RECORDING", isRecording);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cancelText = view.findViewById(R.id.textViewCancel);
        adsImage = view.findViewById(R.id.imageViewAds);
        adView = view.findViewById(R.id.adView);
        playerView = view.findViewById(R.id.playerView);
        recordingView = view.findViewById(R.id.recordingView);
        deleteButton = view.findViewById(R.id.buttonDelete);
        recordButton = view.findViewById(R.id.buttonRecord);
        saveButton = view.findViewById(R.id.buttonSave);
        playCheckBox = view.findViewById(R.id.playBackground);
        playImage = view.findViewById(R.id.imageViewPlay);
        nextImage = view.findViewById(R.id.imageViewNext);
        previousImage = view.findViewById(R.id.imageViewPrevious);
        playProgressBar = view.findViewById(R.id.progressBar2);
        progressCircle = view.findViewById(R.id.progressBar);
        recordCheckBox = view.findViewById(R.id.checkboxBackground);
        micStatusText = view.findViewById(R.id.txtMicStatus);
        controlsGroup = view.findViewById(R.id.groupControls);
        recordingLabel = view.findViewById(R.id.textView);
        soundNameText = view.findViewById(R.id.textViewSoundName);
        durationText = view.findViewById(R.id.textViewDuration);
        currentDurationText = view.findViewById(R.id.textViewCurrentDuration);
        secondsText = view.findViewById(R.id.txtSec);
        // Both arguments come from getInstance, and the flow type alone picks which of the three
        // panels is visible.
        String flowType = getArguments().getString(FLOW_TYPE);
        tempEnabled = getArguments().getBoolean(TEMP_ENABLE);
        if (flowType.equals(RECORDING)) {
            recordingView.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.GONE);
            adView.setVisibility(View.GONE);
        } else if (flowType.equals(PLAYER)) {
            recordingView.setVisibility(View.GONE);
            playerView.setVisibility(View.VISIBLE);
            adView.setVisibility(View.GONE);
            // The list is built from the temporary file alone; Delete is hidden because that clip
            // has no row.
            if (tempEnabled) {
                soundNameText.setText("My Sound");
                currentDurationText.setText("0:0");
                int totalTime = getDuration(mFileName);
                durationText.setText("0:" + getSecond(totalTime));
                playProgressBar.setMax(totalTime);
                Sounds sound = new Sounds();
                sound.setPath(mFileName);
                sounds.add(sound);
                deleteButton.setVisibility(View.GONE);
            } else {
                // The first saved sound is shown at once, so the list must hold at least one here;
                // Save is hidden, and the previous and next controls are hidden when there is only
                // one sound.
                sounds.addAll(AppDatabase.getInstance(getContext()).soundDao().getSounds());
                soundNameText.setText(sounds.get(0).getName());
                currentDurationText.setText("0:0");
                int totalTime = getDuration(sounds.get(0).getPath());
                durationText.setText("0:" + getSecond(totalTime));
                playProgressBar.setMax(totalTime);
                saveButton.setVisibility(View.GONE);
                if (sounds.size() == 1) {
                    controlsGroup.setVisibility(View.GONE);
                } else {
                    controlsGroup.setVisibility(View.VISIBLE);
                }
            }
        } else {
            recordingView.setVisibility(View.GONE);
            playerView.setVisibility(View.GONE);
            adView.setVisibility(View.VISIBLE);
        }
        // Listeners are attached only after the initial labels are set.
        initListener();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            isRecording = savedInstanceState.getBoolean("IS_RECORDING", isRecording);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The flag is true when a request comes from a finished recording or from the ad image, and
     * false when it comes from the record button.
     */
    public interface Callback {
        void openFlow(String type, boolean tempEnabled);
    }
}
