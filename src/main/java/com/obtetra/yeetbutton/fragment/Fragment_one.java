/*
 * Drives a sound-button screen built from seven bundled raw sounds plus the user's saved
 * recordings. It offers next, previous, shuffle and play controls, a countdown timer that plays
 * the current sound when it ends, a volume slider for the music stream, and optional vibration on
 * clicks. Recordings come from a LiveData query observed in onViewCreated; updateSoundList
 * rebuilds soundArrayList and keeps pos in range, and the playback and navigation paths all read
 * that list and pos. Banner, interstitial and rewarded ads are requested when the view is built:
 * interstitials follow some plays or skips, and the rewarded ad gates the recording screen through
 * RecodingDialog's callback. onAttach must run first, because the record, ad and volume code use
 * the context it stores.
 */
package com.obtetra.yeetbutton.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.obtetra.yeetbutton.R;
import com.obtetra.yeetbutton.RecodingDialog;
import com.obtetra.yeetbutton.db.AppDatabase;
import com.obtetra.yeetbutton.db.Sounds;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Implements View.OnClickListener so the mic, next, previous, play and name views share one
 * onClick. It implements RecodingDialog.Callback so the recording dialog can ask it to open
 * another screen through openFlow.
 */
public class Fragment_one extends Fragment implements View.OnClickListener, RecodingDialog.Callback {
    private final String TAG = Fragment_one.class.getSimpleName();
    /**
     * Container that receives the banner once it loads; the banner itself is built in code, not
     * inflated.
     */
    public LinearLayout adsLayout;
    public AdView mAdview;
    private ImageView imageViewNext, imageViewPrevious, imageViewMic, imageViewShuffle, img1;
    /**
     * Playback list: indexes 0 to 6 hold the bundled sounds and any later entries are saved
     * recordings. updateSoundList rebuilds it from scratch on each database change.
     */
    private ArrayList<sound> soundArrayList = new ArrayList<>();
    private AudioManager audioManager;
    private TextView textSoundName, timerText;
    /**
     * Index into soundArrayList of the sound shown and played next. next, previousPosition and
     * getRandomPos move it, and updateSoundList pulls it back into range.
     */
    private int pos = 0;
    private Random randomGenerator;
    private boolean isVibrate = false;
    private boolean isShuffle = false;
    private MediaPlayer mediaPlayer;
    private ImageView setTimerBtn;
    /**
     * Seconds still to show on the countdown. onTick prints it and then lowers it, and a value of
     * 0 lets the timer button open the dialog again.
     */
    private long counter;
    CountDownTimer countDownTimer;
    SharedPreferences prefs;
    /**
     * Counts skips to the next sound during this fragment's life only, without storing them; every
     * eighth skip asks for an interstitial.
     */
    int nextSoundCount = 0;
    SeekBar volumeSeekBar;
    ImageView volumeIcon;
    TextView volumePercent;
    /**
     * Number of saved recordings seen in the previous update. -1 means no update has arrived yet,
     * so the first list load never jumps to the newest recording.
     */
    int lastListSize = -1;


    /**
     * Returns any index from 0 to size minus 1, the current one included. The list must not be
     * empty, which holds once updateSoundList has run because it adds seven entries each time.
     */
    private int getRandomPos() {
        return randomGenerator.nextInt(soundArrayList.size());
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof Callback) {
            callback = (Callback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    private void onRecordClick() {
        // Both RECORD_AUDIO and WRITE_EXTERNAL_STORAGE must be granted to go on. The request also
        // asks for READ_EXTERNAL_STORAGE and uses request code 0.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Counts saved recordings. With at least one, the dialog opens on its player screen;
            // with none, it opens straight on the recording screen.
            int totalRecords = AppDatabase.getInstance(getContext().getApplicationContext()).soundDao().totalRecords();
            if (totalRecords > 0) {
                RecodingDialog.getInstance(RecodingDialog.PLAYER, false).show(getChildFragmentManager(), RecodingDialog.TAG);
            } else {
                RecodingDialog.getInstance(RecodingDialog.RECORDING, false).show(getChildFragmentManager(), RecodingDialog.TAG);
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean allGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            onRecordClick();
        }
    }

    /**
     * Advances pos with wrap-around. With 9 sounds, pos 8 becomes 9, which is not below the size,
     * so it resets to 0.
     */
    private int next() {
        pos++;
        if (pos >= soundArrayList.size()) {
            pos = 0;
        }
        return pos;
    }

    /**
     * Steps back with wrap-around by first moving 0 up to the size. With 9 sounds, pos 0 becomes 9
     * and then 8.
     */
    int previousPosition() {
        if (pos == 0) {
            pos = soundArrayList.size();
        }
        pos--;
        return pos;
    }

    /**
     * Only selects and shows the next sound; playback waits for a tap on the play image.
     */
    private void playNextSound() {
        pos = next();
        textSoundName.setText(soundArrayList.get(pos).getName());
        nextSoundCount++;

            // nextSoundCount hits 8, 16, 24 and so on at every eighth skip. showInterstitialAd
            // does nothing if no ad has loaded.
            if (nextSoundCount % 8 == 0) {
                showInterstitialAd();
            }

    }

    private void playPreviousSound() {
        // Both branches land on the same index: above 0, previousPosition just decrements, and at
        // 0 the last index is chosen directly.
        if (pos > 0) {
            pos = previousPosition();
        } else {
            pos = soundArrayList.size() - 1;
        }
        textSoundName.setText(soundArrayList.get(pos).getName());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one, container, false);
        // Lets onOptionsItemSelected receive the vibrate menu item.
        setHasOptionsMenu(true);
        // The banner takes its ad unit id from resources and uses the smart banner size. The load
        // starts before the listener is attached.
        mAdview = new AdView(getActivity());
        mAdview.setAdUnitId(getString(R.string.ads_id_banner));
        mAdview.setAdSize(AdSize.SMART_BANNER);
        adsLayout = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdview.loadAd(adRequest);
        mAdview.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The banner is added to the layout only after it loads, so a failed load leaves
                // the container empty. A refresh loads again into the banner already added.
                if (mAdview.getParent() == null) {
                    adsLayout.addView(mAdview);
                }
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Each press of the vibrate item flips the flag and tells the host. Turning it on also
        // gives one short buzz as feedback.
        if (item.getItemId() == R.id.vibrate) {
            isVibrate = !isVibrate;
            if (callback != null) {
                callback.onVibrateClick(isVibrate);
            }
            if (isVibrate) {
                runVibration(getActivity());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Buzzes for 200 ms: a one-shot effect at default strength on Android O and later, and the
     * older millisecond call below that. Nothing happens when there is no vibrator service.
     */
    public static void runVibration(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (v != null) {
                v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } else {
            if (v != null) {
                v.vibrate(200);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View view) {
        // Stops the current sound before the click is handled, so even the mic and name views
        // silence playback. cancelSound does not use the pos argument.
        cancelSound(pos);
        // Shuffle clicks never arrive here because onViewCreated replaces that view's listener.
        // The name view falls to default, so tapping it only stops the sound.
        switch (view.getId()) {
            case R.id.imageViewMic:
                onRecordClick();
                break;
            case R.id.imageViewNext:
                playNextSound();
                break;
            case R.id.imageViewPrevious:
                playPreviousSound();
                break;
            case R.id.img1:
                playCurrentSound();
                break;
            default:
                break;
        }
        // When the menu toggle is on, every click routed here ends with a vibration.
        if (isVibrate) {
            runVibration(getActivity());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requests the rewarded ad early so it can be ready when the recording dialog asks for it
        // in openFlow.
        loadRewardedAd();
        // These preferences hold the play counter that playCurrentSound uses to decide on an
        // interstitial.
        prefs = getContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        randomGenerator = new Random();
        // Creates a player before any playback so cancelSound and playSound have one to call.
        mediaPlayer = new MediaPlayer();
        // Observed with the view lifecycle owner, so updates stop with the view. Delivery starts
        // only once that lifecycle is started, after this method returns, so textSoundName is
        // already found when updateSoundList writes the name.
        AppDatabase.getInstance(getContext().getApplicationContext()).soundDao().getLiveSounds().observe(getViewLifecycleOwner(), new Observer<List<Sounds>>() {
            @Override
            public void onChanged(List<Sounds> sounds) {
                updateSoundList(sounds);
            }
        });
        imageViewNext = view.findViewById(R.id.imageViewNext);
        textSoundName = view.findViewById(R.id.textSoundName);
        imageViewPrevious = view.findViewById(R.id.imageViewPrevious);
        imageViewMic = view.findViewById(R.id.imageViewMic);
        imageViewShuffle = view.findViewById(R.id.imageViewShuffle);
        img1 = view.findViewById(R.id.img1);
        timerText = view.findViewById(R.id.timerText);
        setTimerBtn = view.findViewById(R.id.setTimerBtn);
        imageViewMic.setOnClickListener(this);
        textSoundName.setOnClickListener(this);
        imageViewPrevious.setOnClickListener(this);
        imageViewShuffle.setOnClickListener(this);
        imageViewNext.setOnClickListener(this);
        img1.setOnClickListener(this);
        loadInterstitialAd();

        // Replaces the listener set above. Shuffle clicks toggle the mode here and never go
        // through onClick or its vibration.
        imageViewShuffle.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                if (isShuffle) {
                    isShuffle = false;
                    setImageDrawable(getActivity(), R.drawable.shuffleoff, imageViewShuffle);
                    // Turning shuffle off also asks for an interstitial, which shows only if one
                    // has loaded.
                    showInterstitialAd();
                    Toast toast = Toast.makeText(getActivity(), R.string.shuffleOff, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 500);
                    toast.show();
                } else {
                    setImageDrawable(getActivity(), R.drawable.shuffleon, imageViewShuffle);
                    Toast toast = Toast.makeText(getActivity(), R.string.shuffleOn, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 500);
                    toast.show();
                    isShuffle = true;
                }
            }
        });
        setTimerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null tag or a finished count opens the dialog to start a countdown; otherwise
                // the click stops the running one.
                if (setTimerBtn.getTag() == null || counter == 0) {
                    showTimerDialog();
                } else {
                    stopTimer();
                }
            }

        });

        setupVolumeControls(view);
    }





    /**
     * Loads the drawable with the application theme through the two-argument getDrawable, which
     * exists from Lollipop on. Any error is printed and the image stays as it was; a null context
     * or view does nothing.
     */
    public static void setImageDrawable(Context context, int drawable, ImageView imageView) {
        if (context != null && imageView != null) {
            try {
                imageView.setImageDrawable(context.getResources().getDrawable(drawable, context.getApplicationContext().getTheme()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        // Hands this fragment to any RecodingDialog child as its callback, so the dialog's
        // requests come back through openFlow.
        super.onAttachFragment(fragment);
        if (fragment instanceof RecodingDialog) {
            ((RecodingDialog) fragment).setCallback(this);
        }
    }

    @Override
    public void openFlow(String openScreen, boolean onShow) {
        // Only a request for the ADS screen with onShow set goes to the rewarded ad. Every other
        // request, including the one made after a reward, shows the dialog on the named screen.
        if (openScreen.equals(RecodingDialog.ADS) && onShow) {
            if (mRewardedAd != null) {
                mRewardedAd.show(getActivity(), new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                        Log.d("TAG", "The user earned the reward.");
                        // Earning the reward reopens the dialog on the recording screen by calling
                        // openFlow with onShow false, which takes the else branch.
                        openFlow(RecodingDialog.RECORDING, false);
                    }
                });
            } else {
                // The check opens a connection, so it runs off the main thread; the toast is
                // posted back to it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnectingToInternet()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Please turn on the internet", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        } else {
            RecodingDialog.getInstance(openScreen, onShow).show(getChildFragmentManager(), RecodingDialog.TAG);
        }
    }


    // Checks the first connected network by requesting a known page
    public boolean isConnectingToInternet() {
        // Returns true only for an HTTP 200 within the 500 ms connect and read timeouts. An IO
        // error, no connected network or no connectivity service gives false. The call blocks, so
        // openFlow runs it on a worker thread.
        ConnectivityManager connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        try {
                            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
                            urlc.setRequestProperty("User-Agent", "Test");
                            urlc.setRequestProperty("Connection", "close");
                            urlc.setConnectTimeout(500);
                            urlc.setReadTimeout(500);
                            urlc.connect();
                            urlc.getResponseCode();
                            return (urlc.getResponseCode() == 200);
                        } catch (IOException e) {
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }


    public void playSound(sound sounds) {
        // Bundled sounds are addressed by resource id through an android.resource URI built from
        // the package name. The URI is built for recordings too, but used only when the id is not
        // -1.
        Uri myUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + sounds.getSound());
        try {
            // A fresh player is created on every call, and the previous one is released first.
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            // An id of -1 marks a saved recording, whose file path goes to the player instead.
            if (sounds.getSound() == -1) {
                mediaPlayer.setDataSource(sounds.getPath());
            } else { 
                mediaPlayer.setDataSource(getContext().getApplicationContext(), myUri);
            }
            // prepare runs synchronously, so playback starts at once. An IOException is printed
            // and that sound is skipped.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void cancelSound(int pos) {
        // Stops the current player without releasing it; playSound releases and replaces it on the
        // next play.
        mediaPlayer.stop();
    }

    void showTimerDialog() {
        // Builds the countdown dialog: a spinner of preset seconds or a Manually entry that
        // reveals a text field. Submit starts a CountDownTimer that plays the current sound when
        // it finishes.
        AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_time_input, null, false);
        dialog.setView(dialogView);
        final Spinner spinner = dialogView.findViewById(R.id.spinnerSeconds);
        Button btnCancel = dialogView.findViewById(R.id.txtCancel);
        Button btnSubmit = dialogView.findViewById(R.id.txtStartTimer);
        final EditText edAddMoreSec = dialogView.findViewById(R.id.edAddMoreSec);
        Group manualView = dialogView.findViewById(R.id.manualView);
        edAddMoreSec.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {

                final String text = s.toString();

                // a leading zero is cleared
                if (text.length() == 1) {
                    if (text.equals("0")) {
                        // Clearing the field fires this watcher again with empty text, which fails
                        // the length check, so it stops there.
                        edAddMoreSec.setText("");
                    }
                }
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = spinner.getSelectedItem().toString();
                // Spinner items are compared as text, so the entry must read exactly Manually for
                // the field to show.
                if (selectedItem.equals("Manually")) {
                    manualView.setVisibility(View.VISIBLE);
                } else {
                    manualView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                // The icon and tag switch to started before the input is checked. An invalid
                // manual entry turns the icon back and returns without starting a countdown.
                setTimerBtn.setImageResource(R.drawable.timer_off);
                setTimerBtn.setTag("Started");
                Object str;
                if (spinner.getSelectedItem().equals("Manually")) {
                    // The manual value must parse as a whole number above 0; empty input or 0
                    // shows a toast instead.
                    if (TextUtils.isEmpty(edAddMoreSec.getText()) || Integer.parseInt(edAddMoreSec.getText().toString()) <= 0) {
                        Toast.makeText(context, "Please enter valid seconds", Toast.LENGTH_SHORT).show();
                        setTimerBtn.setImageResource(R.drawable.timer_on);
                        return;
                    } else {
                        str = edAddMoreSec.getText();
                    }
                } else {
                    str = spinner.getSelectedItem();
                }
                // A preset is parsed from the spinner item's text, so each preset must be a plain
                // number of seconds. For example, 10 becomes 10000 ms and sets counter to 10.
                int time = Integer.parseInt(str.toString());
                long durationInMillis = TimeUnit.SECONDS.toMillis(time);
                counter = time;
                // Ticks every second. Each tick shows counter and then lowers it by one, so a
                // 10-second run starts by showing 10.
                countDownTimer = new CountDownTimer(durationInMillis, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.e("Tracking", "start: ");
                        timerText.setText(String.valueOf(counter));
                        counter = counter - 1;
                    }

                    @Override
                    public void onFinish() {
                        Log.e("Erorr", "onFinish: ");
                        // When the countdown ends the current sound plays and stopTimer resets the
                        // button for the next use; "FINISH!!" then shows for 2 seconds.
                        playCurrentSound();
                        stopTimer();
                        timerText.setText("FINISH!!");
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                timerText.setText("");
                            }
                        }, 2000);
                    }

                }.start();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Implemented by the host to hear the vibration toggle from the options menu.
     */
    public interface Callback {
        void onVibrateClick(boolean isVibrate);
    }


    /**
     * Each ad holder is null until a load succeeds and is set back to null once the ad shows, so a
     * shown ad is not reused.
     */
    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;
    Callback callback;
    Context context;

    /**
     * Requests one interstitial and stores it in mInterstitialAd. A failed load leaves the holder
     * null, and showInterstitialAd then does nothing.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(context, getString(R.string.interstitial_ads_id_timer),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        mInterstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        mInterstitialAd = interstitialAd;
                    }
                });
    }

    /**
     * Requests the rewarded ad used by openFlow. A new one is requested after a shown ad is
     * dismissed; a failure to show leaves the reference as it was.
     */
    void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(getContext(), getString(R.string.reward_ads),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        mRewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        super.onAdLoaded(rewardedAd);
                        mRewardedAd = rewardedAd;
                        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                Log.d(TAG, "Ad was dismissed.");
                                loadRewardedAd();

                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                Log.d(TAG, "Ad failed to show.");
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                Log.d(TAG, "Ad was shown.");
                                // Cleared as soon as it shows, so openFlow falls back to the
                                // connectivity check until the next load succeeds.
                                mRewardedAd = null;
                            }
                        });
                    }
                });
    }


    void updateSoundList(List<Sounds> savedSounds) {
        // Rebuilds the whole list on every database change. It adds seven fixed sounds with
        // indexes 0 to 6, then each saved recording with id -1, index i + 7 and its stored name
        // and path.
        soundArrayList.clear();
        soundArrayList.add(new sound(R.raw.yeet1, 0, "YEET 1", ""));
        soundArrayList.add(new sound(R.raw.yeet2, 1, "YEET 2", ""));
        soundArrayList.add(new sound(R.raw.yeet3, 2, "YEET 3", ""));
        soundArrayList.add(new sound(R.raw.yeet4, 3, "YEET 4", ""));
        soundArrayList.add(new sound(R.raw.yeet5, 4, "YEET 5", ""));
        soundArrayList.add(new sound(R.raw.yeet6, 5, "YEET 6", ""));
        soundArrayList.add(new sound(R.raw.yeet8, 6, "YEET 7", ""));
        if (savedSounds != null) {
            for (int i = 0; i < savedSounds.size(); i++) {
                soundArrayList.add(new sound(-1, i + 7, savedSounds.get(i).getName(), savedSounds.get(i).getPath()));
            }
        }
        // If recordings were removed and pos now points past the end, playNextSound wraps it to 0.
        // That path also counts toward the skip interstitial.
        if (pos >= soundArrayList.size()) {
            playNextSound();
        } else {
            textSoundName.setText(soundArrayList.get(pos).getName());
        }
        // a recording was added: select the newest one
        if (lastListSize != -1 && lastListSize < savedSounds.size()) {
            // Compares with the previous count; going from 2 to 3 recordings, for example, moves
            // pos to the last index. Deletions and the first load leave pos alone.
            pos = soundArrayList.size() - 1;
            textSoundName.setText(soundArrayList.get(pos).getName());
        }
        lastListSize = savedSounds.size();
    }

    void playCurrentSound() {
        // Plays the sound at pos. In shuffle mode the name of the sound just played stays on
        // screen, and pos then jumps to a random index for the next tap.
        if (isShuffle) {
            playSound(soundArrayList.get(pos));
            textSoundName.setText(soundArrayList.get(pos).getName());
            pos = getRandomPos();
        } else {
            playSound(soundArrayList.get(pos));
            textSoundName.setText(soundArrayList.get(pos).getName());
        }

        // The play count is read from preferences and written back, so it survives restarts. An
        // interstitial is asked for only on the tap that brings it to exactly 8, and the count
        // keeps rising after that.
        int adCount = prefs.getInt(getString(R.string.key_3_ad_count), 0);
        adCount++;
        if (adCount == 8) {
                showInterstitialAd();
        }
        prefs.edit().putInt(getString(R.string.key_3_ad_count), adCount).apply();
    }

    private void showInterstitialAd() {
        // Does nothing until an interstitial has loaded. The callback reloads one after dismissal
        // and clears the holder when the ad shows.
        if (mInterstitialAd == null) {
            return;
        }
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                loadInterstitialAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                mInterstitialAd = null;
            }
        });


        mInterstitialAd.show(getActivity());

    }

    void updateVolumePercent(int progress, int max) {
        // Scales by the whole-number step 100 / max. With max 15 the step is 6, so volume 15 gives
        // 90 and shows 100%, and volume 7 shows 42%.
        progress = progress * (100 / max);

        if (progress >= 90)
            volumePercent.setText("100%");
        else
            volumePercent.setText(progress + "%");
    }

    void setupVolumeControls(View v) {
        // Binds the slider to the music stream's range. The starting progress and text are set
        // before the listener is attached, so opening the screen does not write the volume back.
        volumeSeekBar = v.findViewById(R.id.volumeSeekBar);
        volumeIcon = v.findViewById(R.id.volumeIcon);
        volumePercent = v.findViewById(R.id.volumePercent);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setMax(maxVolume);
        int progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setProgress(progress);
        updateVolumePercent(progress, maxVolume);
        volumeSeekBar.setKeyProgressIncrement(1);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every change, whether from the user or the mute icon, sets the stream volume
                    // with no flags, so no system volume panel appears. Only user drags reset the
                    // mute icon.
                    if (fromUser) {
                        volumeIcon.setTag(null);
                        volumeIcon.setImageResource(R.drawable.icon_volume);
                    }
                    updateVolumePercent(progress, maxVolume);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

                }
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        volumeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tag marks the muted state. A tap mutes by moving the slider to 0, and the
                // next tap restores half the maximum, e.g. 7 when the maximum is 15. These moves
                // arrive with fromUser false, so the muted icon is kept.
                if (volumeIcon.getTag() == null) {
                    volumeIcon.setImageResource(R.drawable.ic_volume_off);
                    volumeIcon.setTag("Muted");
                    volumeSeekBar.setProgress(0);
                } else {
                    volumeIcon.setTag(null);
                    volumeIcon.setImageResource(R.drawable.icon_volume);
                    volumeSeekBar.setProgress(maxVolume / 2);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A countdown still running would finish on this gone screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    void stopTimer() {
        // Returns the button to its start state so the next tap opens the dialog, then cancels the
        // countdown. Both the button and onFinish call it.
        timerText.setText("");
        setTimerBtn.setTag(null);
        setTimerBtn.setImageResource(R.drawable.timer_on);
        countDownTimer.cancel();
    }
}
