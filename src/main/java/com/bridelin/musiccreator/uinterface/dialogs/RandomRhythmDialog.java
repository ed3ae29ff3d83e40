/*
 * Generates a random rhythm over the RowManager's instruments, plays it on the shared AudioPlayer
 * and passes it to the SelectionListener. The constructor clears the player's listeners, registers
 * this object, and for non-pro sessions loads an interstitial whose callbacks can perform the
 * insert. showDialog must run before any handler, generation or playback, because it creates the
 * dialog and binds the spinner and buttons those methods read. The rhythm field carries the
 * current rhythm across Create, Similar, replay and Insert, and complexityLabel keeps the last
 * divisor label, which Insert logs.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import ads.callbacks.AdListener2;

import app.AppSettings;
import app.ads.AdProvider;
import app.ads.GoogleAdProvider;
import app.ads.HuaweiAdProvider;
import app.audio.AudioPlayer;
import app.audio.PositionListener;
import app.music.model.Instrument;
import app.music.model.Rhythm;
import app.music.model.RowManager;
import app.net.ApiUrls;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.SelectionListener;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;

import java.io.IOException;
import java.util.List;

/**
 * Listens to the player only to switch the replay button's icon when playback starts or stops.
 */
public class RandomRhythmDialog implements PositionListener {

    private androidx.appcompat.app.AlertDialog dialog;
    private Context context;
    private SelectionListener callback;
    private AudioPlayer player;
    private AppSettings session;
    /**
     * Its instrument list is read on every fresh generation, so the next rhythm uses whatever
     * instruments it holds at that moment.
     */
    private RowManager source;
    private ImageButton backButton, loopButton, replayButton;
    private Button insertButton, createButton, similarButton;
    private Spinner rhythmSpinner;
    /**
     * Set by each rhythmDivisor call and null until the first generation.
     */
    private String complexityLabel;
    /**
     * Null until the first generation; Insert generates one on demand when it is still null.
     */
    private Rhythm rhythm;
    private static final String TAG = "m";
    private AdProvider interstitial;

    public RandomRhythmDialog(Context context, SelectionListener callback, RowManager source, AppSettings session, AudioPlayer player){
        this.context = context;
        this.callback = callback;
        this.session = session;
        this.player = player;
        // Earlier listeners on the shared player are cleared so its playback events reach this
        // dialog's replay button.
        player.clearListeners();
        this.player.addListener(this);
        this.source = source;
        // With a mobileService other than "hms" or "gms", interstitial is null and analytics are
        // not initialised.
        if(!session.isPro) {
            if (interstitial == null) {
                if (session.mobileService.equals("hms")) {
                    interstitial = new HuaweiAdProvider();
                    interstitial.initialize(context);
                    interstitial.setInterstitialId(context.getString(R.string.RandomRhythmIntersticialHms));
                } else if (session.mobileService.equals("gms")) {
                    interstitial = new GoogleAdProvider();
                    interstitial.initialize(context);
                    interstitial.setInterstitialId(context.getString(R.string.RandomRhythmIntersticial));
                }
            }
            if (interstitial != null)
                interstitial.initAnalytics();
            // Loading starts as soon as the dialog object is built.
            showInterstitial();
        }
    }

    /**
     * Loads an interstitial and wires its events. Showing, opening or clicking the ad inserts the
     * current rhythm and closes the dialog, so the ad takes the place of the insert step.
     */
    private void showInterstitial() {
        if (interstitial != null) {
            interstitial.loadInterstitial(context);

            interstitial.setInterstitialListener(new AdListener2() {
                @Override
                public void onAdLoaded() {
                    callback.onSelect(rhythm, false);
                    callback.onDismiss();
                    dialog.dismiss();
                }

                @Override
                public void onAdFailed(int errorCode) {
                }

                @Override
                public void onAdOpened() {
                    callback.onSelect(rhythm, false);
                    callback.onDismiss();
                    dialog.dismiss();
                }

                @Override
                public void onAdClosed() {

                }

                // The isShowing guard keeps a click after the dialog has closed from delivering
                // the rhythm a second time.
                @Override
                public void onAdClicked() {
                    if (dialog.isShowing()) {
                        callback.onSelect(rhythm, false);
                        callback.onDismiss();
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Maps the selected label's position in R.array.rhythm_complexity_options to a divisor.
     * Positions 0 and 1 both give 2 and differ only in their label. Any other position gives 1
     * with "HIGH_PATTERN_DIVISOR"; for example, the third option (index 2) does, and so does an
     * unmatched label (index -1). The initial 1 is always overwritten.
     */
    private int rhythmDivisor() {
        String key = (String) rhythmSpinner.getSelectedItem();
        String[] keys = context.getResources().getStringArray(R.array.rhythm_complexity_options);
        int index = -1;
        for (int i = 0; i < keys.length; i++)
            if (key.equals(keys[i])) index = i;

        int result = 1;
        if (index == 0) {
            result = 2;
            complexityLabel = "LOW_PATTERN_DIVISOR";
        }else if (index == 1) {
            result = 2;
            complexityLabel = "MEDIUM_PATTERN_DIVISOR";
        }else {
            result = 1;
            complexityLabel = "HIGH_PATTERN_DIVISOR";
        }

        return result;
    }

    private void setListeners(){
        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the audition so playback does not outlive the dialog.
                stopPlayer();
                boolean isNew = false;
                // With no rhythm yet, one is generated and reported as new; an auditioned rhythm
                // is reported with isNew false.
                if(rhythm == null) {
                    generateRhythm(false);
                    isNew = true;
                }

                if(session.isPro) {
                    callback.onSelect(rhythm, isNew);
                    callback.onDismiss();
                    dialog.dismiss();
                }else {
                    // When the provider's showInterstitial returns true, the ad listener performs
                    // the insert. Otherwise the rhythm is inserted only when ApiUrls.isOnline
                    // reports a connection; when it does not, a toast appears and the dialog stays
                    // open.
                    if (!interstitial.showInterstitial((Activity)context)) {
                        try {
                            if (ApiUrls.isOnline()) {
                                callback.onSelect(rhythm, isNew);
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

                // Logged on every Insert click, with the label from the most recent generation.
                if(interstitial != null)
                    interstitial.logEventWithParams("Random", AdProvider.valueKey, "Melody", complexityLabel);
            }
        });

        // Closes without handing any rhythm to the callback.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlayer();
                dialog.dismiss();
                callback.onDismiss();
            }
        });

        // Replaces the current rhythm with a fresh one and plays it; it stops first because play
        // returns early while the player is still playing.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    stopPlayer();
                    generateRhythm(false);
                    play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        similarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if(!session.isPro) {
                        stopPlayer();
                        // Mutates the current rhythm, or generates a fresh one when there is none,
                        // then plays the result.
                        generateRhythm(true);
                        play();
                    }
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

        // Read only when play calls setLooping, so toggling it affects the next playback, not the
        // current one.
        loopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loopButton.setSelected(!loopButton.isSelected());
            }
        });
    }

    @Override
    public void onChunk(long time, int d, float f) {}

    @Override
    public void onStartAt(long time) {}

    /**
     * Posted to the UI thread so the button is changed there whatever thread the player calls
     * from; this requires context to be an Activity.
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
    public void onPlaybackEnded(long time) {

    }

    @Override
    public void onLoop(long time, int i) {}

    /**
     * Shows the stop icon while playing so the replay button reads as stop.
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
     * Re-reads the instruments and divisor on every call. If generation throws, the error is
     * logged and rhythm keeps its previous value, or stays null.
     */
    public void generateRhythm(boolean similar){
        try {
            List<Instrument> instruments = source.getInstruments();
            int divisor = rhythmDivisor();
            // The length is fixed at 16 measures, because this dialog has no size spinner.
            int measures = 16;

            // Mutation gets only the current rhythm and a 0.3 rate; the divisor is read but not
            // passed to it.
            if(similar && rhythm != null)
                rhythm = Rhythm.mutate(rhythm, 0.3d);
            else
                rhythm = Rhythm.generate(context, instruments, measures,
                        session.mode, divisor);

        }catch (Exception e){
            Log.e(TAG, "Error generating new random rhythm");
            e.printStackTrace();
        }
    }

    /**
     * Returns without change while playing. Otherwise it resets the player, queues the rhythm over
     * its whole duration, applies the loop button, and configures the session's tempo and meter
     * with that duration before starting.
     */
    public void play() throws Exception{
        if(player != null && player.isPlaying()) return;
        player.reset(false);
        player.queueElement(rhythm, rhythm.getDuration());
        player.setLooping(loopButton.isSelected());
        player.configure(session.bpm, session.mode, session.beatCount,
                session.beatDenominator,0, rhythm.getDuration(), rhythm.getDuration());
        player.startPlayback();
    }

    /**
     * Backs the replay button: a click while playing stops the rhythm, and any other click plays
     * it; errors are logged.
     */
    public void togglePlayback(){
        try{
            if(isPlaying()) stopPlayer();
            else play();
        }catch (Exception e){
            Log.e(TAG, "Error playing random rhythm");
            e.printStackTrace();
        }
    }
    /**
     * Creates and shows the dialog and binds every view that the handlers and generateRhythm read.
     */
    public void showDialog(){
        dialog = new androidx.appcompat.app.AlertDialog.Builder(context).create();
        final WindowManager.LayoutParams lp;
        lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts the dp size to pixels; at density 3.0, 520 × 320 dp becomes 1560 × 960 px.
        lp.width = (int)(520 * scale);
        lp.height = (int)(320 * scale);
        lp.gravity = Gravity.CENTER;
        lp.windowAnimations = R.style.LeftRightDialogAnimation;

        final View dialogView = View.inflate(context, R.layout.dialog_rc_ui_random_rhythm_request, null);
        dialog.setCanceledOnTouchOutside(false);
        // Neither outside touches nor the back key close it, so only Back, Insert and the ad
        // callbacks do.
        dialog.setCancelable(false);
        dialog.setView(dialogView);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialoq) {
                dialog.getWindow().getDecorView();
            }
        });

        rhythmSpinner = dialogView.findViewById(R.id.rhythm_complexity);
        rhythmSpinner.setSelection(0);
        backButton = dialogView.findViewById(R.id.btnback);
        createButton = dialogView.findViewById(R.id.btncreate);
        similarButton = dialogView.findViewById(R.id.btnsimilar);
        replayButton = dialogView.findViewById(R.id.btnreplay);
        loopButton = dialogView.findViewById(R.id.btnloop);
        insertButton = dialogView.findViewById(R.id.btninsert);
        // Loop starts selected, so the first audition repeats until it is stopped.
        loopButton.setSelected(true);

        setListeners();

        // Showing the window while it is not focusable, then applying the fullscreen flags and
        // clearing the flag, keeps the system bars hidden when the dialog appears.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        // immersive sticky fullscreen, hiding status and navigation bars
        dialog.getWindow().getDecorView().setSystemUiVisibility(5894);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Size, gravity and animation are applied after show, with a fully transparent window
        // background behind the layout.
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
}
