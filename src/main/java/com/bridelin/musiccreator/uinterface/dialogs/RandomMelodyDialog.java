/*
 * Builds a random melody from three spinner choices (length, melodic complexity and rhythm
 * complexity), plays it on the shared AudioPlayer and hands it to the ItemSelectListener. The
 * constructor must run first: it clears the player's listeners, registers this object, and for
 * non-pro sessions starts loading an interstitial ad. showDialog must come next, because it
 * creates the dialog and binds the spinners and buttons that the click handlers, generateMelody
 * and play all read. The melody field carries the latest generated or mutated melody across
 * Create, Similar, replay and Insert. complexityKey keeps the label of the last complexity chosen,
 * and Insert logs it as an analytics event.
 */
package com.bridelin.musiccreator.uinterface.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import ads.callbacks.AdListener2;

import app.AppSettings;
import app.MusicUtils;
import app.ads.AdProvider;
import app.ads.GoogleAdProvider;
import app.ads.HuaweiAdProvider;
import app.audio.AudioPlayer;
import app.audio.PositionListener;
import app.music.model.Instrument;
import app.music.model.Melody;
import app.music.model.Scale;
import app.net.ApiUrls;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.ItemSelectListener;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;

import java.io.IOException;

/**
 * Implements PositionListener only so that the player's start, stop and end events can switch the
 * replay button between its play and stop icons.
 */
public class RandomMelodyDialog implements PositionListener {

    /**
     * Null until showDialog creates it, yet the button handlers and the ad callbacks both dismiss
     * through it.
     */
    private androidx.appcompat.app.AlertDialog dialog;
    private Context context;
    private ItemSelectListener callback;
    private AudioPlayer player;
    /**
     * Supplies isPro, mobileService, the mode, the beat count and denominator, and the bpm used
     * for generation and playback.
     */
    private AppSettings session;
    private Scale theory;
    private Instrument source;
    private ImageButton backButton, loopButton, replayButton;
    private Button insertButton, createButton, similarButton;
    private Spinner sizeSpinner, melodicSpinner, rhythmSpinner;
    /**
     * Analytics label for the Insert event; it stays null until a generation runs, and both
     * selection helpers overwrite it.
     */
    private String complexityKey;
    /**
     * Null until the first Create, Similar or Insert; Insert generates one on demand when it is
     * still null.
     */
    private Melody melody;
    private static final String TAG = "l";
    /**
     * Stays null for pro sessions and for any mobileService other than the two handled below.
     */
    private AdProvider interstitial;

    public RandomMelodyDialog(Context context, ItemSelectListener callback, Scale theory, Instrument source, AppSettings session, AudioPlayer player){
        this.context = context;
        this.callback = callback;
        this.session = session;
        this.theory = theory;
        this.source = source;
        this.player = player;
        // Listeners registered earlier on the shared player are cleared before this one is added,
        // so playback events update this dialog's replay button.
        player.clearListeners();
        this.player.addListener(this);

        // Ads exist only for non-pro sessions. If mobileService is neither "hms" nor "gms",
        // interstitial stays null and analytics are not initialised.
        if(!session.isPro) {
            if (interstitial == null) {
                if (session.mobileService.equals("hms")) {
                    interstitial = new HuaweiAdProvider();
                    interstitial.initialize(context);
                    interstitial.setInterstitialId(context.getString(R.string.RandomMelodyIntersticialHms));
                } else if (session.mobileService.equals("gms")) {
                    interstitial = new GoogleAdProvider();
                    interstitial.initialize(context);
                    interstitial.setInterstitialId(context.getString(R.string.RandomMelodyIntersticial));
                }
            }
            if (interstitial != null)
                interstitial.initAnalytics();
            // Loading starts at construction, so an ad can be ready by the time Insert is pressed.
            showInterstitial();
        }
    }

    /**
     * Loads an interstitial and attaches listeners that can complete the insert themselves, so the
     * ad can stand in for Insert's own onSelect, onDismiss and dismiss steps.
     */
    private void showInterstitial() {
        if (interstitial != null) {
            interstitial.loadInterstitial(context);
            interstitial.setInterstitialListener(new AdListener2() {
                @Override
                public void onAdLoaded() {
                    interstitial.loadInterstitial(context);
                }

                @Override
                public void onAdFailed(int errorCode) {
                }

                // Opening the ad inserts the current melody, flagged as new, and closes the
                // dialog.
                @Override
                public void onAdOpened() {
                    Log.d(TAG, "onIntAdClosed");
                    callback.onSelect(melody, true);
                    callback.onDismiss();
                    dialog.dismiss();
                }

                @Override
                public void onAdClosed() {

                }

                // The isShowing guard keeps a click after the dialog has closed from inserting a
                // second time; a new load then starts so a later show has an ad ready.
                @Override
                public void onAdClicked() {
                    if (dialog.isShowing()) {
                        callback.onSelect(melody, false);
                        callback.onDismiss();
                        dialog.dismiss();
                    }
                    interstitial.loadInterstitial(context);
                }
            });
        }
    }

    /**
     * Finds the selected label's position in R.array.melodic_complexity_options. Positions 0, 1
     * and 2 give 9, 12 and 21 and set complexityKey. For example, picking the second option gives
     * index 1, which yields 12 and "MEDIUM_MELODY_COMPLEXITY". An unmatched label or a later
     * position returns 9 and leaves complexityKey unchanged, and because the loop does not break,
     * the last duplicate label wins.
     */
    private int melodicComplexity() {
        String key = (String) melodicSpinner.getSelectedItem();
        String[] keys = context.getResources().getStringArray(R.array.melodic_complexity_options);
        int index = -1;
        for (int i = 0; i < keys.length; i++)
            if (key.equals(keys[i])) index = i;

        int result = 9;
        if (index > -1) {
            if (index == 0) {
                result = 9;
                complexityKey = "LOW_MELODY_COMPLEXITY";
            }
            else if (index == 1) {
                result = 12;
                complexityKey = "MEDIUM_MELODY_COMPLEXITY";
            }
            else if (index == 2) {
                result = 21;
                complexityKey = "HIGH_MELODY_COMPLEXITY";
            }
        }

        return result;
    }

    /**
     * Position 0 selects Melody.SHORT_PATTERNS and position 1 selects Melody.LONG_PATTERNS; any
     * other position, or an unmatched label, returns null, which generateMelody passes on to
     * Melody.createRandom.
     */
    private String[] getRhythmPatterns() {
        String key = (String) rhythmSpinner.getSelectedItem();
        String[] keys = context.getResources().getStringArray(R.array.rhythm_complexity_options);
        int index = -1;
        for (int i = 0; i < keys.length; i++)
            if (key.equals(keys[i])) index = i;

        String[] result = null;
        if (index > -1) {
            if (index == 0) {
                result = Melody.SHORT_PATTERNS;
                complexityKey = "LOW_PATTERN";
            }
            else if (index == 1) {
                result = Melody.LONG_PATTERNS;
                complexityKey = "MEDIUM_PATTERN";
            }
        }

        return result;
    }

    /**
     * Must run after showDialog has bound every button, since each handler dereferences those
     * fields.
     */
    private void setListeners(){
        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the audition so playback does not carry on after the dialog closes.
                stopPlayer();
                boolean isNew = false;
                // With nothing generated yet, a melody is made from the current spinners and
                // reported as new; an auditioned melody is reported with isNew false.
                if(melody == null) {
                    generateMelody(false);
                    isNew = true;
                }

                if(session.isPro) {
                    callback.onSelect(melody, isNew);
                    callback.onDismiss();
                    dialog.dismiss();
                } else {
                    // When the provider's showInterstitial returns true, nothing more happens here
                    // and the ad listener performs the insert. Otherwise the melody is inserted
                    // only if ApiUrls.isOnline reports a connection; when it does not, a toast
                    // appears and the dialog stays open.
                    if (!interstitial.showInterstitial((Activity)context)) {
                        try {
                            if (ApiUrls.isOnline()) {
                                callback.onSelect(melody, isNew);
                                callback.onDismiss();
                                dialog.dismiss();
                            } else {
                                ToastHelper.show((Activity) context, context.getString(R.string.internetError), Toast.LENGTH_SHORT, true);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Logged on every Insert click, whether or not insertion happened, using the last
                // complexityKey.
                if(interstitial != null)
                    interstitial.logEventWithParams("Random", AdProvider.valueKey, "Melody", complexityKey);
            }
        });

        // Closes the dialog without passing any melody to the callback.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlayer();
                dialog.dismiss();
                callback.onDismiss();
            }
        });

        // Replaces any current melody with a fresh random one and plays it; stopPlayer runs first
        // because play returns early while the player is still playing.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(!session.isPro) {
                        stopPlayer();
                        generateMelody(false);
                        play();
                    }else {
                        stopPlayer();
                        generateMelody(false);
                        play();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Mutates the current melody, or falls back to a fresh random melody when there is none
        // yet, then plays the result.
        similarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    stopPlayer();
                    generateMelody(true);
                    play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });

        // The loop state is read only when play runs setLooping, so toggling it does not change
        // playback that is already running.
        loopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loopButton.setSelected(!loopButton.isSelected());
            }
        });
    }

    /**
     * Fills the size spinner with 30 lengths: entry i is i measures expressed in ticks. For
     * example, if computeMeasureTicks returned 96 for the session's meter, the entries would be
     * 96, 192 and so on up to 2880, with one measure selected at first.
     */
    private void populateSizeSpinner(){
        Integer[] spinnerArray = new Integer[30];
        for(int i = 1; i < 31; i++)
            spinnerArray[i-1] = i * MusicUtils.computeMeasureTicks(session.mode, session.beatCount, session.beatDenominator);

        ArrayAdapter<Integer> spinnerArrayAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(spinnerArrayAdapter);
        sizeSpinner.setSelection(0);
    }

    @Override
    public void onChunk(long time, int d, float f) {}

    @Override
    public void onStartAt(long time) {}

    /**
     * Posted with runOnUiThread so the button is changed on the UI thread whatever thread the
     * player reports from; this needs context to be an Activity.
     */
    @Override
    public void onPlaybackStopped(long pauseSpot) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                replayButton.setImageDrawable(context.getDrawable(R.drawable.ic_mu_ui_play_24dp));
            }
        });
    }

    @Override
    public void onPlaybackEnded(long resumeSpot) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                replayButton.setImageDrawable(context.getDrawable(R.drawable.ic_mu_ui_play_24dp));
            }
        });
    }

    @Override
    public void onLoop(long time, int i) {}

    /**
     * Switches to the stop icon so the replay button reads as stop while the melody plays.
     */
    @Override
    public void onPlaybackStarted() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                replayButton.setImageDrawable(context.getDrawable(R.drawable.ic_mu_ui_stop_24dp));
            }
        });
    }

    public void stopPlayer(){
        if(player != null) player.stopPlayback();
    }
    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }
    /**
     * Reads the size, patterns and complexity fresh on every call. Patterns are read before
     * complexity, so complexityKey ends with the melodic label whenever both labels match. If
     * generation throws, the error is logged and melody keeps its previous value, or stays null.
     */
    public void generateMelody(boolean similar){
        try {
            int complexity;
            int size = (Integer)sizeSpinner.getSelectedItem();
            String[] patterns = getRhythmPatterns();
            complexity = melodicComplexity();
            // Mutation receives only the current melody, the complexity and a 0.3 rate; the size
            // and pattern choices are not passed to it.
            if(similar && melody != null)
                melody = Melody.mutateMelody(melody, complexity, 0.3d);
            else
                melody = Melody.createRandom(context, theory, source, size,
                        session.mode, complexity, patterns);

            Log.d(TAG, "New Melody: " + melody.toDescriptor(true));

        }catch (Exception e){
            Log.e(TAG, "Error generating new random Melody");
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while the player is playing. Otherwise it resets the player, queues the melody
     * over its full duration, applies the loop button's state, and configures the session's tempo
     * and meter with the melody's duration before starting.
     */
    public void play() throws Exception{
        if(player != null && player.isPlaying()) return;
        player.reset(false);
        player.queueElement(melody, melody.getDuration());
        player.setLooping(loopButton.isSelected());
        player.configure(session.bpm, session.mode, session.beatCount,
                session.beatDenominator,0, melody.getDuration(), melody.getDuration());
        player.startPlayback();
    }

    /**
     * Backs the replay button: a click while playing stops the melody, and any other click plays
     * it; errors from play are logged.
     */
    public void togglePlayback(){
        try{
            if(isPlaying()) stopPlayer();
            else play();
        }catch (Exception e){
            Log.e(TAG, "Error playing random melody");
            e.printStackTrace();
        }
    }
    /**
     * Creates and shows the dialog and binds every view the handlers use, so it must be called
     * before any handler or generation.
     */
    public void showDialog(){
        dialog = new androidx.appcompat.app.AlertDialog.Builder(context).create();
        final WindowManager.LayoutParams lp;
        lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts the dp size to pixels with the screen density; at density 2.0, 520 × 325 dp
        // becomes 1040 × 650 px.
        lp.width = (int)(520 * scale);
        lp.height = (int)(325 * scale);
        lp.gravity = Gravity.CENTER;
        lp.windowAnimations = R.style.LeftRightDialogAnimation;

        final View dialogView = View.inflate(context, R.layout.dialog_mc_ui_random_melody_request, null);
        // Outside touches and the back key cannot close the dialog, which leaves Back, Insert and
        // the ad callbacks as the only ways out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setView(dialogView);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialoq) {
                dialog.getWindow().getDecorView();
            }
        });

        melodicSpinner = dialogView.findViewById(R.id.melodic_complexity);
        rhythmSpinner = dialogView.findViewById(R.id.rhythm_complexity);
        sizeSpinner = dialogView.findViewById(R.id.size);
        backButton = dialogView.findViewById(R.id.btnback);
        createButton = dialogView.findViewById(R.id.btncreate);
        similarButton = dialogView.findViewById(R.id.btnsimilar);
        replayButton = dialogView.findViewById(R.id.btnreplay);
        loopButton = dialogView.findViewById(R.id.btnloop);
        insertButton = dialogView.findViewById(R.id.btninsert);
        // Loop starts selected, so the first audition repeats until it is stopped.
        loopButton.setSelected(true);

        // Must run before any generation, because generateMelody casts the size spinner's selected
        // item to Integer.
        populateSizeSpinner();
        setListeners();

        // The window is shown while it is not focusable, the fullscreen UI flags are applied, and
        // only then is the flag cleared; this keeps the system bars hidden when the dialog
        // appears.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        // immersive sticky fullscreen, hiding status and navigation bars
        dialog.getWindow().getDecorView().setSystemUiVisibility(5894);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The computed size, gravity and animation are applied after show, along with a fully
        // transparent window background so only the inflated layout is drawn.
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
}
