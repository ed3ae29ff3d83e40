/*
 * Generates random compositions in the background, keeps them in a small history, plays them back
 * and hands the chosen one back to the hosting activity. onCreateView wires the views, creates an
 * AudioPlayer that reports back through the PositionListener methods, and, when online and not
 * pro, prepares rewarded and interstitial ads through a single AdProvider. The create button
 * starts a CompositionTask whose CompositionListener feeds progress and status text into the help
 * view and, once done, stores the song with findFreeSlot, configures the player and starts playing
 * it. Player callbacks are posted to the UI thread to move the seek bar and time label. Insert
 * saves the current song and finishes the activity with RESULT_OK, either directly or when a
 * rewarded ad opens.
 */
package com.bridelin.musiccreator.uinterface.composition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import app.AppSettings;
import app.InstrumentCatalog;
import app.MusicUtils;
import app.ads.AdProvider;
import app.ads.GoogleAdProvider;
import app.ads.HuaweiAdProvider;
import ads.callbacks.AdListener2;
import ads.callbacks.AdLoadListener;
import app.audio.AudioPlayer;
import app.audio.PositionListener;
import app.music.model.Composition;
import app.music.model.CompositionListener;
import app.music.model.PlayableItem;
import app.music.model.Rhythm;
import app.net.ApiUrls;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.Activity_mc_iu_instant_song;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;
import com.bridelin.musiccreator.uinterface.common.components.TutorialViewModel;

/**
 * Implements PositionListener so the AudioPlayer built in onCreateView can report position chunks
 * and playback end to this fragment.
 */
public class InstantSongFragment extends Fragment
        implements PositionListener {

    //Other
    private final static String LOG_TAG = TabPagerAdapter.class.getSimpleName();

    //Actividad
    boolean progressUpdatesEnabled = true;
    /**
     * Activity-scoped, so it is shared with the other pages; it supplies the tutorial that picks a
     * random rhythm and the text passed to each CompositionTask.
     */
    private TutorialViewModel viewModel;
    /**
     * The host activity's pager; the back button moves it to page 1.
     */
    ViewPager viewPager;

    //Playback
    AudioPlayer player;
    /**
     * History of generated songs, sized to InstrumentCatalog.maxVoices. A null slot is free, and
     * findFreeSlot fills slots from index 0 upward, shifting older songs out once all are taken.
     */
    Composition[] songs;
    /**
     * Stays -1 until the first composition finishes, which the insert button checks before saving
     * anything.
     */
    int currentIndex; //indice del actual
    /**
     * Measure offset passed to player.configure. seekPlayer sets it, and a new song or a playback
     * that reaches its end sets it back to 0.
     */
    int seekOffset; //desplazamiento inicial

    //UI
    CompositionTask composeTask;
    ImageButton cancelButton;
    ProgressBar progressBar;
    ProgressBar composeProgressBar;
    TextView currentTimeText;
    TextView endTimeText;
    SeekBar playSeeker;
    TextView songIdText;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageButton playButton;
    TextView helpText;
    Button insertButton;
    Button backButton;
    Button createButton;

    //Ads
    AdProvider adManager;
    /**
     * Counts create taps. On the eighth tap from a non-pro user an interstitial is shown instead
     * of composing directly, and the count starts again at 0.
     */
    int tapCount;
    /**
     * Set from the online check in onCreateView; when false, insert is refused for non-pro users.
     */
    boolean hasInternet;
    AppSettings settings;

    //Animation
    ImageView danceAnimView;
    ImageView downloadAnimView;
    ImageView unzipAnimView;
    ImageView defaultAnimView;
    /**
     * Last seek bar position as a fraction from 0 to 1. It is applied to the player only when the
     * finger is lifted.
     */
    float seekFraction;

    /**
     * The order matters here: every view is looked up before setControlsEnabled,
     * setProgressVisible and setupListeners use it, and the player exists before any listener can
     * call into it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tab3_mc_ui_instant, container, false);
        progressUpdatesEnabled = true;
        // Keeps the screen awake while songs are composed and played.
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        viewPager = requireActivity().findViewById(R.id.view_pager);
        viewModel = new ViewModelProvider(requireActivity()).get(TutorialViewModel.class);

        cancelButton = view.findViewById(R.id.btncancel);
        progressBar = view.findViewById(R.id.pbprogress);
        composeProgressBar = view.findViewById(R.id.composeProgress);
        composeProgressBar.setProgress(0);
        progressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.blue)));
        // The outer progress bar starts half filled; setControlsEnabled, updateSongInfo and the
        // insert paths set it to 100.
        progressBar.setProgress(50);

        songIdText = view.findViewById(R.id.tvSongId);
        currentTimeText = view.findViewById(R.id.tvCurrentTime);
        endTimeText = view.findViewById(R.id.tvEndTime);
        playSeeker = view.findViewById(R.id.playSeeker);
        // A range of 0 to 100 lets the seek listener turn progress into a fraction by dividing by
        // 100.
        playSeeker.setMax(100);
        nextButton = view.findViewById(R.id.btnNext);
        prevButton = view.findViewById(R.id.btnPrev);
        playButton = view.findViewById(R.id.btnPlay);
        helpText = view.findViewById(R.id.tvhelp);
        helpText.setText(R.string.explanationGenerateComposition);
        // Makes the status log scrollable, and appendStatus scrolls it to its newest line.
        helpText.setMovementMethod(new ScrollingMovementMethod());
        createButton = view.findViewById(R.id.btncreate);
        insertButton = view.findViewById(R.id.btnInsert);
        backButton = view.findViewById(R.id.btnback);
        backButton.setEnabled(true);

        danceAnimView = view.findViewById(R.id.imganimdance);
        danceAnimView.setVisibility(View.INVISIBLE);
        downloadAnimView = view.findViewById(R.id.imganimdown);
        downloadAnimView.setVisibility(View.INVISIBLE);
        unzipAnimView = view.findViewById(R.id.imganimunzip);
        unzipAnimView.setVisibility(View.INVISIBLE);
        defaultAnimView = view.findViewById(R.id.imganimdefault);
        defaultAnimView.setVisibility(View.VISIBLE);

        player = new AudioPlayer(requireActivity());
        player.addListener(this);

        songs = new Composition[InstrumentCatalog.maxVoices];
        // -1 marks that no song exists yet; getCurrentSong returns null for it.
        currentIndex = -1;
        seekOffset = 0;
        hasInternet = true;

        showAnimation("default");

        // Playback controls stay disabled until a song exists; updateSongInfo turns play and seek
        // on again.
        setControlsEnabled(false);

        settings = new AppSettings(getContext());

        // Any exception from the online check or the ad setup is swallowed, so listeners are still
        // attached and the view is still returned.
        try {
            if (ApiUrls.isOnline()) {
                hasInternet = true;
                setupVideoAd();
                setupInterstitialAd();
            } else {
                hasInternet = false;
                ToastHelper.show((Activity_mc_iu_instant_song) requireActivity(), getString(R.string.nointernet), Toast.LENGTH_SHORT, true);
            }
        } catch (Exception ignored) {
        }

        setupListeners();

        // Starts in compose mode, with the compose progress bar in place of the seek bar and time
        // labels.
        setProgressVisible(true);

        return view;
    }

    /**
     * Runs only for non-pro users. It creates one AdProvider chosen by settings.mobileService
     * ("hms" or "gms"), sets the matching rewarded ad id and preloads the ad. The reward listener
     * is attached on every call, even when the provider already existed.
     */
    private void setupVideoAd() {
        if (!settings.isPro) {
            if (adManager == null) {
                if (settings.mobileService.equals("hms")) {
                    adManager = new HuaweiAdProvider();
                    adManager.initialize(getActivity());
                    adManager.setRewardedId(getString(R.string.VideoInstantHms));
                } else if (settings.mobileService.equals("gms")) {
                    adManager = new GoogleAdProvider();
                    adManager.initialize(getActivity());
                    adManager.setRewardedId(getString(R.string.VideoInstantAdmob));
                }
                adManager.initAnalytics();
                adManager.loadRewarded(getActivity());

            }
            if (adManager != null) {
                adManager.setRewardListener(new AdLoadListener() {

                    @Override
                    public void onLoaded() {

                    }

                    @Override
                    public void onOpened() {
                        // The song is inserted as soon as the rewarded ad opens; onRewardGranted
                        // does nothing, so the result does not depend on the reward itself.
                        returnResult();
                    }

                    @Override
                    public void onClosed() {
                    }

                    @Override
                    public void onFailed() {
                        // A failed rewarded ad only logs an analytics event; the insert path has
                        // already fallen back to returnResult when no ad was ready.
                        if (adManager != null) {
                            adManager.logEvent("Instant_INSERT_VIDEO_CLOSED", AdProvider.valueKey, "closedvideo");
                        }
                    }

                    @Override
                    public void onRewardGranted(int amount) {

                    }
                });
            }
        }
    }

    /**
     * Called after setupVideoAd, which creates the shared adManager. It sets the interstitial id
     * for the mobile service and preloads the ad.
     */
    private void setupInterstitialAd() {
        if (!settings.isPro) {
            if (settings.mobileService.equals("hms")) {
                adManager.setInterstitialId(getString(R.string.CreateXTimeIntersticialHms));
            } else if (settings.mobileService.equals("gms")) {
                adManager.setInterstitialId(getString(R.string.CreateXTimeIntersticial));
            }
            if (adManager != null) {
                adManager.loadInterstitial(getActivity());

                adManager.setInterstitialListener(new AdListener2() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdFailed(int errorCode) {

                    }

                    @Override
                    public void onAdOpened() {
                        // Opening the interstitial starts the composition that the eighth create
                        // tap skipped, with the help log cleared first.
                        setHelpText("");
                        startCompose(composeProgressBar);
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onAdClicked() {
                    }
                });

            }
        }
    }

    private void setupListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped before the host activity finishes so no audio outlives the
                // screen.
                stopPlayback();
                ((Activity_mc_iu_instant_song) requireActivity()).finishWithResult();
            }
        });

        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentIndex below 0 means nothing has been composed, so there is nothing to
                // insert.
                if (currentIndex < 0) {
                    ToastHelper.show((Activity_mc_iu_instant_song) requireActivity(), getString(R.string.insert_without_create), Toast.LENGTH_LONG, false);
                } else {

                    if (!settings.isPro) {
                        if (hasInternet) {
                            // For non-pro users insert goes through a rewarded ad when one is
                            // ready, and otherwise returns the song at once. Pro users skip ads
                            // entirely.
                            stopPlayback();
                            if (adManager != null) {
                                FragmentActivity activity = requireActivity();
                                // The host is told not to finish on pause before an ad is shown
                                // over it.
                                if (activity instanceof Activity_mc_iu_instant_song) {
                                    ((Activity_mc_iu_instant_song) activity).setFinishOnPause(false);
                                }
                                if (adManager.isReady(getActivity())) {
                                    adManager.showRewarded(getActivity());
                                } else {
                                    
                                    progressBar.setProgress(100);
                                    returnResult();

                                }
                                // Preloads the next rewarded ad after every attempt, whether or
                                // not one was shown.
                                adManager.loadRewarded(getActivity());
                            } else {
                                returnResult();
                            }

                        } else {
                            ToastHelper.show((Activity_mc_iu_instant_song) requireActivity(), getString(R.string.internetError), Toast.LENGTH_LONG, true);
                        }

                    } else {
                        progressBar.setProgress(100);
                        returnResult();
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the pager to page 1 and silences playback.
                viewPager.setCurrentItem(1);
                stopPlayback();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrevious();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // playCurrent returns true only when it started playback, so the dance animation
                // runs only while a song is playing.
                if (playCurrent()) {
                    showAnimation("dance");
                } else {
                    showAnimation("default");
                }
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Worked count: taps 1 to 7 compose directly. On tap 8 a non-pro user sees the
                // interstitial, tapCount goes back to 0, and composing starts from the ad's
                // onAdOpened.
                tapCount++;

                if (tapCount >= 8 && !settings.isPro) {
                    stopPlayback();

                    FragmentActivity activity = requireActivity();
                    if (activity instanceof Activity_mc_iu_instant_song) {
                        ((Activity_mc_iu_instant_song) activity).setFinishOnPause(false);
                    }
                    if (adManager != null) {
                        adManager.showInterstitial(requireActivity());
                    }

                    tapCount = 0;
                } else {
                    setHelpText("");
                    startCompose(composeProgressBar);
                }
                if (adManager != null) {
                    // Logs the count after it is updated, so the eighth tap logs "0".
                    adManager.logEvent(AdProvider.instantCreateSelected, AdProvider.valueKey, tapCount + "");
                }
            }
        });

        playSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 25 gives 0.25. The time label previews that point while
                // dragging, without moving the player.
                float newFraction = ((float) progress) / 100f;
                seekFraction = newFraction;
                showTimeAt(seekFraction);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses onChunk updates while dragging so the player's position does not pull the
                // thumb away from the finger.
                setProgressUpdatesEnabled(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the drag ends, then lets onChunk drive the bar again.
                seekPlayer(seekFraction);
                setProgressUpdatesEnabled(true);
            }
        });
    }

    /**
     * Stops playback, saves the current song with insertWithChannels and returns an intent with
     * action "insert", the song's item id and its type, then finishes the activity. With no
     * current song, no result is set and the activity stays open. Save errors are logged, and the
     * analytics event is logged in every case.
     */
    private void returnResult() {
        stopPlayback();

        try {
            Composition song = getCurrentSong();

            if (song != null) {
                song.insertWithChannels(getContext(), null);
                Intent returnIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("action", "insert");
                bundle.putLong("selectedId", song.getItemId());
                bundle.putInt("selectedType", song.getType());
                returnIntent.putExtras(bundle);

                requireActivity().setResult(Activity.RESULT_OK, returnIntent);

                requireActivity().finish();
            }
        } catch (Exception e) {
            Log.e("DEBUG", "Error guardando composicion. " + e.getMessage());
            e.printStackTrace();
        }
        if (adManager != null) {
            adManager.logEvent(AdProvider.instantInsertSelected, AdProvider.valueKey, tapCount + "");
        }
    }

    /**
     * Called from CompositionTask callbacks, so it first checks that the fragment still has a
     * context. A single space is kept out of the log, but it still goes through the animation
     * choice and ends on the default one.
     */
    public void appendStatus(String text) {
        if (!isDetached() && getContext() != null) {
            if (!text.equals(" ")) {
                helpText.append(text + "\n");
            }

            // The animation follows the step text: an exact match of the downloading step passes
            // "download", text containing the success message passes "dance", the unzip, pattern,
            // melody, chord and wrap-up steps pass "unzip", and anything else passes "default".
            if (text.equals(getString(R.string.stepDownloadingFiles))) {
                // Stopping and clearing the callbacks keeps the old drawable from registering
                // further delayed restarts before showAnimation swaps in the next one.
                if (currentAnimation != null && currentAnimation.isRunning()) {
                    currentAnimation.stop();
                    currentAnimation.clearAnimationCallbacks();
                }
                showAnimation("download");
            } else if (text.contains(getString(R.string.songSuccess))) {
                if (currentAnimation != null && currentAnimation.isRunning()) {
                    currentAnimation.stop();
                    currentAnimation.clearAnimationCallbacks();
                }
                showAnimation("dance");
            } else if (text.contains(getString(R.string.stepUnzipFiles)) || text.contains(getString(R.string.stepSelectingPattern)) || text.contains(getString(R.string.stepGeneratingMelodies)) || text.contains(getString(R.string.stepWrappingUp)) || text.contains(getString(R.string.stepGeneratingChords))) {
                if (currentAnimation != null && currentAnimation.isRunning()) {
                    currentAnimation.stop();
                    currentAnimation.clearAnimationCallbacks();
                }
                showAnimation("unzip");
            } else {
                if (currentAnimation != null && currentAnimation.isRunning()) {
                    currentAnimation.stop();
                    currentAnimation.clearAnimationCallbacks();
                }
                showAnimation("default");
            }

            // Distance from the top of the text to the bottom of its last line, minus the view
            // height. For example, 600 px of text in a 400 px view scrolls 200 px.
            final int scrollAmount = helpText.getLayout().getLineTop(helpText.getLineCount()) - helpText.getHeight();
            // if there is no need to scroll, scrollAmount will be <=0
            if (scrollAmount > 0) {
                helpText.scrollTo(0, scrollAmount);
            } else {
                helpText.scrollTo(0, 0);
            }
        }

    }

    /**
     * true shows the play icon and false the stop icon. The null checks cover calls from player
     * callbacks after the view or context is gone.
     */
    public void setPlayIcon(boolean play) {
        Context context = getContext();
        if (playButton != null && context != null) {
            if (play) {
                playButton.setImageDrawable((ContextCompat.getDrawable(context, R.drawable.ic_mu_ui_play_24dp)));
            } else {
                playButton.setImageDrawable((ContextCompat.getDrawable(context, R.drawable.ic_mc_ui_stop_24dp)));
            }
        }
    }

    /**
     * Stops playback and resets the offset. It disables back, create and insert until the task
     * reports back, then switches to compose mode and starts a CompositionTask on the thread pool
     * with a random rhythm from the tutorial.
     */
    public void startCompose(ProgressBar composeProgressBar) {
        stopPlayback();
        seekOffset = 0;
        this.composeProgressBar = composeProgressBar;
        composeProgressBar.setProgress(0);

        setActionsEnabled(false);

        setSeekProgress(seekOffset);
        setProgressVisible(true);

        try {

            Rhythm rhythm = viewModel.getTutorial().pickRandomRhythm(requireActivity());

            composeTask = (CompositionTask) new CompositionTask(requireActivity(), rhythm, viewModel.getText(), new CompositionListener() {
                @Override
                public void onCompositionDone(Composition composition, boolean cancelled) {
                    // A composition is stored and played only when the task was not cancelled. A
                    // null composition still takes a slot and becomes current, but nothing is
                    // configured or played for it.
                    if (!cancelled) {
                        // When every slot is full, findFreeSlot shifts the history left and
                        // returns the last index, so the new song replaces the newest-but-one
                        // entry's old copy there.
                        int index = findFreeSlot();
                        currentIndex = index;
                        songs[currentIndex] = composition;
                        InstantSongFragment.this.composeProgressBar.setProgress(100);
                        setActionsEnabled(true);
                        if (composition != null) {
                            // Configured with the song's tempo, mode and meter, offset 0 and the
                            // song's end, before the labels read the player's duration text.
                            player.configure(composition.getBpm(), composition.getMode(), composition.getBeatNumerator(), composition.getBeatDenominator(), seekOffset, composition.getEnd(), composition.getEnd());
                            updateSongInfo(songs, currentIndex, player.getDurationText());
                            playCurrent();
                        }
                    }

                }

                @Override
                public void onInstrumentAdded(String msg, int progress, boolean showIt) {
                    // The task drives the compose progress bar directly. Messages reach the status
                    // log only when showIt is true.
                    InstantSongFragment.this.composeProgressBar.setProgress(progress);
                    if (showIt) {
                        appendStatus(msg);
                    }
                }
            }, settings.serverTester).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error generando composicion. " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Moves back only if the previous slot holds a song. It stops playback, resets the offset and
     * reconfigures the player and labels, but does not start playing; the play button does that.
     */
    public void playPrevious() {
        if (currentIndex - 1 >= 0) {
            if (songs[currentIndex - 1] != null) {
                stopPlayback();
                currentIndex--;
                PlayableItem currentSong = songs[currentIndex];
                seekOffset = 0;
                player.configure(currentSong.getBpm(), currentSong.getMode(), currentSong.getBeatNumerator(), currentSong.getBeatDenominator(), seekOffset, currentSong.getEnd(), currentSong.getEnd());
                updateSongInfo(songs, currentIndex, player.getDurationText());
            }
        }
    }

    public void setActionsEnabled(boolean enable) {
        backButton.setEnabled(enable);
        createButton.setEnabled(enable);
        insertButton.setEnabled(enable);
    }

    /**
     * Enabling the controls while a song is current also re-enables insert and fills the outer
     * progress bar.
     */
    public void setControlsEnabled(boolean enable) {
        nextButton.setEnabled(enable);
        prevButton.setEnabled(enable);
        playButton.setEnabled(enable);
        playSeeker.setEnabled(enable);
        if (enable && getCurrentSong() != null) {
            insertButton.setEnabled(true);
            progressBar.setProgress(100);
        }
    }

    public Composition getCurrentSong() {
        // The bounds check turns the initial -1 into null instead of an exception.
        if (currentIndex >= 0 && currentIndex < songs.length) {
            return songs[currentIndex];
        } else {
            return null;
        }
    }

    /**
     * Returns the first null slot, for example 1 for [A, null, …]. With three full slots [A, B, C]
     * the loop finds none, the songs shift to [B, C, C] and 2 is returned, so the caller's write
     * gives [B, C, D].
     */
    public int findFreeSlot() {
        int movedSongsCount = 0;
        for (int i = 0; i < songs.length; i++) {
            if (songs[i] == null) {
                return i;
            }
            movedSongsCount++;
        }

        // All slots are taken: drop the oldest song and reuse the last slot
        if (movedSongsCount == songs.length) {
            if (songs[movedSongsCount - 1] != null) {
                for (int i = 0; i < songs.length - 1; i++) {
                    songs[i] = songs[i + 1];
                }
            }
        }
        return movedSongsCount - 1;
    }

    /**
     * Mirror of playPrevious: it moves forward only onto a filled slot and reconfigures the player
     * without playing.
     */
    public void playNext() {
        if (currentIndex + 1 < songs.length) {
            if (songs[currentIndex + 1] != null) {
                stopPlayback();
                currentIndex++;
                PlayableItem currentSong = songs[currentIndex];
                seekOffset = 0;
                player.configure(currentSong.getBpm(), currentSong.getMode(), currentSong.getBeatNumerator(), currentSong.getBeatDenominator(), seekOffset, currentSong.getEnd(), currentSong.getEnd());
                updateSongInfo(songs, currentIndex, player.getDurationText());
            }
        }
    }

    /**
     * The drawable now animating. appendStatus stops it before switching, and restartAnimation
     * starts it again.
     */
    private AnimatedVectorDrawable currentAnimation;

    /**
     * Shows one of three image views and hides the others: "unzip", "dance", or any other value
     * for the default view. Only an AnimatedVectorDrawable is started. Each call registers another
     * end callback, which waits 4800 ms and then restarts whatever currentAnimation is at that
     * moment.
     */
    public void showAnimation(String type) {
        Drawable drawable;

        switch (type) {
            case "unzip":
                drawable = unzipAnimView.getDrawable();
                unzipAnimView.setVisibility(View.VISIBLE);
                danceAnimView.setVisibility(View.INVISIBLE);
                defaultAnimView.setVisibility(View.INVISIBLE);
                downloadAnimView.setVisibility(View.INVISIBLE);
                break;

            case "dance":
                drawable = danceAnimView.getDrawable();
                downloadAnimView.setVisibility(View.INVISIBLE);
                danceAnimView.setVisibility(View.VISIBLE);
                defaultAnimView.setVisibility(View.INVISIBLE);
                unzipAnimView.setVisibility(View.INVISIBLE);
                break;

            default:
                drawable = defaultAnimView.getDrawable();
                downloadAnimView.setVisibility(View.INVISIBLE);
                danceAnimView.setVisibility(View.INVISIBLE);
                defaultAnimView.setVisibility(View.VISIBLE);
                unzipAnimView.setVisibility(View.INVISIBLE);
                break;
        }

        if (drawable instanceof AnimatedVectorDrawable) {

            // Cast drawable to AnimatedVectorDrawable
            currentAnimation = (AnimatedVectorDrawable) drawable;

            // Register a callback to restart the animation after a delay
            currentAnimation.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    // Restart animation after a delay
                    new Handler().postDelayed(InstantSongFragment.this::restartAnimation, 4800);

                }
            });

            // Start the animation
            currentAnimation.start();
        }
    }

    /**
     * Restarts the current drawable rather than the one that ended, so a delayed restart after a
     * switch animates the newly shown view.
     */
    private void restartAnimation() {
        if (currentAnimation != null) {

            currentAnimation.start();
        }
    }

    /**
     * Works as a toggle: while playing it stops and returns false. Otherwise it plays
     * songs[currentIndex]. An out-of-range index, such as the initial -1, ends in the catch block
     * with a toast and false.
     */
    public boolean playCurrent() {

        try {
            if (player != null && player.isPlaying()) {
                stopPlayback();
                return false;
            }

            Composition currentSong = songs[currentIndex];

            if (currentSong != null) {
                setPlayIcon(false);

                // Resets the player, queues the song up to its end without looping, then
                // configures it from seekOffset, so playback starts at the last seek position.
                player.reset(true);
                player.queueAudioFile(currentSong, currentSong.getEnd());
                player.setLooping(false);
                player.configure(currentSong.getBpm(), currentSong.getMode(), currentSong.getBeatNumerator(), currentSong.getBeatDenominator(), seekOffset, currentSong.getEnd(), currentSong.getEnd());
                player.startPlayback();
                return true;
            } else {
                ToastHelper.show((Activity_mc_iu_instant_song) requireActivity(), getString(R.string.noplayablecontent), Toast.LENGTH_SHORT, true);
            }
        } catch (Exception e) {

            ToastHelper.show((Activity_mc_iu_instant_song) requireActivity(), getString(R.string.noplayablecontent), Toast.LENGTH_SHORT, true);
            Log.e(LOG_TAG, "Error al intentar reproducir. " + e.getMessage());
            e.printStackTrace();

            return false;
        }
        return false;

    }

    @Override
    public void onChunk(long currentTime, int chunk, float threadFraction) {
        if (isAdded()) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressUpdatesEnabled) {
                        setSeekProgress((int) (threadFraction * 100));
                        setCurrentTime(MusicUtils.formatDuration(currentTime));
                    }
                }
            });
        }
    }

    @Override
    public void onLoop(long tthresholdSize, int byteCount) {
    }

    public void setProgressUpdatesEnabled(boolean enable) {
        progressUpdatesEnabled = enable;
    }

    /**
     * Resets the icon to play even when there is no player.
     */
    public void stopPlayback() {
        if (player != null) {
            player.stopPlayback();
        }
        setPlayIcon(true);
    }

    @Override
    public void onPlaybackStarted() {
    }

    /**
     * Flags only the most recent task; earlier tasks started by repeated taps are not referenced.
     */
    public void cancelCompose() {
        if (composeTask != null) {
            composeTask.setCancelled(true);
        }
    }

    /**
     * true means compose mode, with the compose bar shown and the seek bar and time labels hidden;
     * false shows the reverse.
     */
    public void setProgressVisible(Boolean visible) {
        if (visible) {
            playSeeker.setVisibility(View.INVISIBLE);
            currentTimeText.setVisibility(View.INVISIBLE);
            endTimeText.setVisibility(View.INVISIBLE);
            composeProgressBar.setVisibility(View.VISIBLE);
        } else {
            playSeeker.setVisibility(View.VISIBLE);
            currentTimeText.setVisibility(View.VISIBLE);
            endTimeText.setVisibility(View.VISIBLE);
            composeProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Seeks the live player and keeps the offset for the next playCurrent. For example, 20
     * measures at 0.33 gives 6.6, truncated to 6.
     */
    public void seekPlayer(float seekFraction) {
        if (player != null) {

            player.seekTo(seekFraction);
            seekOffset = (int) (player.getMeasureCount() * seekFraction);
        }
    }

    /**
     * Resets the max before setting progress so the value is always read on the 0 to 100 scale.
     */
    public void setSeekProgress(int progress) {
        playSeeker.setMax(100);
        playSeeker.setProgress(progress);
    }

    public void showTimeAt(float progress) {
        if (player != null) {
            setCurrentTime(MusicUtils.formatDuration(player.timeAt(progress)));
        }
    }

    public void setHelpText(String text) {
        helpText.setText(text);
    }

    public void setCurrentTime(String text) {
        currentTimeText.setText(text);
    }

    /**
     * The label shows the 1-based position over a fixed 10. Prev and next are enabled when a
     * filled slot exists before or after the current one: for [A, B, C, null…] at index 1, both
     * are enabled. currentIndex must be in range, because songs[currentIndex] is read.
     */
    public void updateSongInfo(Composition[] songs, int currentIndex, String time) {
        songIdText.setText(((currentIndex + 1) + "/" + 10));

        int numAfter = 0;
        int numBefore = 0;

        for (int i = 0; i < songs.length; i++) {
            if (currentIndex < i && songs[i] != null) {
                numAfter++;
            }
            if (currentIndex > i && songs[i] != null) {
                numBefore++;
            }
        }

        if (numBefore > 0) {
            prevButton.setEnabled(true);
        } else {
            prevButton.setEnabled(false);
        }
        if (numAfter > 0) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }

        Composition currentSong = songs[currentIndex];

        // Only a real song resets the elapsed label, shows its duration, enables play and seek,
        // and leaves compose mode.
        if (currentSong != null) {
            currentTimeText.setText("00:00:00");
            endTimeText.setText(time);
            playButton.setEnabled(true);
            playSeeker.setEnabled(true);
            setProgressVisible(false);
        }

        // Create and insert are enabled even when the current slot is null.
        createButton.setEnabled(true);
        insertButton.setEnabled(true);

        progressBar.setProgress(100);

    }

    @Override
    public void onPlaybackEnded(long finalLength) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPlayIcon(true);
                if ((player.getTotalLength() - finalLength) < 50) {
                    seekOffset = 0;
                    setSeekProgress(seekOffset);
                    setCurrentTime(MusicUtils.formatDuration(0));
                }
            }
        });
    }

    @Override
    public void onStartAt(long whereToStart) {

    }

    @Override
    public void onPlaybackStopped(long position) {

    }
}
