/*
 * Builds a dialog where the user picks a chord type, a harmonic sequence and a length, generates a
 * ChordMelody from them, previews it through the AudioPlayer and hands it back through
 * ItemSelectListener. The constructor clears the player's listeners and registers this dialog, so
 * playback callbacks switch the replay icon here, and for non-pro settings it prepares an
 * interstitial ad. show() must run before anything else, since it creates the AlertDialog, finds
 * the views, fills the spinners and wires the listeners. The chord field is shared by every path:
 * create replaces it, replay plays it only when it exists, and insert or an ad callback generates
 * one on demand.
 */
package com.bridelin.musiccreator.uinterface.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.AppSettings;
import app.MusicUtils;
import app.ads.AdProvider;
import app.ads.GoogleAdProvider;
import app.ads.HuaweiAdProvider;
import ads.callbacks.AdListener2;
import app.music.model.ChordMelody;
import app.music.model.Instrument;
import app.music.model.Scale;
import app.net.ApiUrls;
import app.audio.AudioPlayer;
import app.audio.PositionListener;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.adapter.ChordTypeSpinnerAdapter;
import com.bridelin.musiccreator.uinterface.callbacks.ItemSelectListener;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;

import java.io.IOException;
import java.util.List;

public class ChordCreatorDialog implements PositionListener {
    private Context context;
    private Spinner harmonicCircleSpinner;
    private Spinner sizeSpinner;
    private ImageButton backButton;
    private Button createButton;
    private Button insertButton;
    private ImageButton replayButton;
    private ImageButton loopButton;
    private ItemSelectListener listener;
    /**
     * Key passed both to sequence loading and to chord generation.
     */
    private Scale keySignature;
    private Instrument instrument;
    private AlertDialog dialog;
    /**
     * Last generated chord; null until create, insert or an ad callback generates one, and
     * unchanged when generation throws.
     */
    private ChordMelody chord;
    private Spinner chordTypeSpinner;
    /**
     * Set by the chord-type spinner's selection callback and read by generateChord.
     */
    private ChordMelody.ChordType selectedChordType;
    /**
     * Null for pro settings or for an unrecognised mobileService; callers check it for null before
     * use.
     */
    private AdProvider interstitialAd;
    private AppSettings settings;
    private AudioPlayer player;

    private static final String TAG = "k";

    public ChordCreatorDialog(Context context, ItemSelectListener listener, Scale keySignature, Instrument instrument, AppSettings settings, AudioPlayer player) {
        this.context = context;
        this.listener = listener;
        this.settings = settings;
        this.keySignature = keySignature;
        this.instrument = instrument;
        this.player = player;
        // Clears whatever listeners the player already held, then adds this dialog for start, stop
        // and end callbacks.
        player.clearListeners();
        player.addListener(this);
        // Only "hms" or "gms" create a provider; any other mobileService leaves interstitialAd
        // null and no ad is loaded.
        if (!settings.isPro && interstitialAd == null) {
            if (settings.mobileService.equals("hms")) {
                interstitialAd = new HuaweiAdProvider();
                interstitialAd.initialize(context);
                interstitialAd.setInterstitialId(context.getString(R.string.RandomMelodyIntersticialHms));
            } else if (settings.mobileService.equals("gms")) {
                interstitialAd = new GoogleAdProvider();
                interstitialAd.initialize(context);
                interstitialAd.setInterstitialId(context.getString(R.string.RandomMelodyIntersticial));
            }
            // Analytics and the first load run only when one of the two providers was created.
            if (interstitialAd != null) {
                interstitialAd.initAnalytics();
                loadInterstitialAd();
            }
        }
    }

    /**
     * Starts a load and attaches a listener whose onAdClicked and onAdClosed finish the insert
     * that the insert button deferred when it showed the ad.
     */
    private void loadInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.loadInterstitial(context);
            interstitialAd.setInterstitialListener(new AdListener2() {
                @Override
                public void onAdLoaded() {
                    interstitialAd.loadInterstitial(context);
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClicked() {
                    // Clicking the ad completes the pending insert: a chord is generated if none
                    // exists, isNewItem is true in that case, the dialog closes and another ad is
                    // requested.
                    boolean isNewItem = false;
                    if (chord == null) {
                        isNewItem = true;
                        generateChord();
                    }

                    listener.onSelect(chord, isNewItem);
                    listener.onDismiss();
                    dialog.dismiss();

                    interstitialAd.loadInterstitial(context);
                }

                @Override
                public void onAdFailed(int error) {

                }

                @Override
                public void onAdClosed() {
                    Log.d(ChordCreatorDialog.getTag(), "onIntAdClosed");
                    // If the dialog is no longer showing, for example because onAdClicked already
                    // dismissed it, nothing is delivered a second time.
                    if (!dialog.isShowing())
                        return;
                    boolean isNewItem = false;
                    if (chord == null) {
                        isNewItem = true;
                        generateChord();
                    }
                    listener.onSelect(chord, isNewItem);
                    listener.onDismiss();
                    dialog.dismiss();
                }
            });
        }
    }

    private void setupListeners() {
        // Stops playback first, then makes sure a chord exists; if generation fails, chord stays
        // null.
        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlayer();
                boolean isNewItem = false;
                if (chord == null) {
                    isNewItem = true;
                    generateChord();
                }
                // Pro users get the chord at once. Otherwise, when no ad exists or
                // showInterstitial returns false, delivery depends on an online check; when the ad
                // does show, delivery happens later in onAdClicked or onAdClosed.
                if (settings.isPro) {
                    listener.onSelect(chord, isNewItem);
                    listener.onDismiss();
                    dialog.dismiss();
                } else if (interstitialAd == null || !interstitialAd.showInterstitial((Activity) context)) {
                    try {
                        // Offline non-pro users see an error toast and the dialog stays open; an
                        // exception from the check also leaves it open.
                        if (ApiUrls.isOnline()) {
                            listener.onSelect(chord, isNewItem);
                            listener.onDismiss();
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

                // Logged whenever a provider exists, even when delivery was deferred or refused;
                // String.valueOf turns a null chord into the text null.
                if (interstitialAd != null)
                    interstitialAd.logEventWithParams("Random", AdProvider.valueKey, "Chord", String.valueOf(chord));
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops playback before closing so sound does not continue after the dialog is
                // gone.
                stopPlayer();
                dialog.dismiss();
                listener.onDismiss();
            }
        });

        // Each press replaces chord with a new one built from the current spinner values and plays
        // it; stopPlayer runs first because playMelody returns early while the player is playing.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    stopPlayer();
                    generateChord();
                    playMelody();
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

        loopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected state is read only when playMelody starts, so a change during
                // playback takes effect on the next start.
                loopButton.setSelected(!loopButton.isSelected());
            }
        });


        chordTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                selectedChordType = (ChordMelody.ChordType) arg0.getSelectedItem();
                //only when user selects gold / premium option
                if (!settings.isPro && selectedChordType.isPro()) {
                    // Non-pro users cannot insert a pro-only type, but create stays enabled, so
                    // such a type can still be previewed.
                    insertButton.setEnabled(false);
                    ToastHelper.show((Activity) context, context.getString(R.string.onlyvip), Toast.LENGTH_SHORT, false);
                } else {
                    insertButton.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Fills the size, sequence and type spinners and selects index 0 in each; an exception is
     * logged and leaves the spinners after the failing step without adapters.
     */
    private void populateSpinners() {
        try {
            //fill beat maps array chords
            Integer sizes[] = new Integer[30];
            int measureTicks = 0;
            // sizes holds the first 30 multiples of one measure's tick count; if
            // computeMeasureTicks returned 96, the options would be 96, 192, up to 2880.
            for (int i = 1; i < 31; i++) {
                measureTicks = MusicUtils.computeMeasureTicks(settings.mode, settings.beatCount, settings.beatDenominator);
                sizes[i - 1] = measureTicks * i;
            }

            //configure duration spinner
            ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(context, android.R.layout.simple_spinner_item, sizes);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sizeSpinner.setAdapter(dataAdapter);
            sizeSpinner.setSelection(0);

            //fill harmonic sequences
            List<ChordMelody.ChordSequence> result = ChordMelody.loadChordSequences(context, keySignature);
            ChordMelody.ChordSequence randomItem = ChordMelody.randomSequence(keySignature, context.getResources().getString(R.string.chord_random_option));
            // Appended after loading, so the random sequence is the last option and index 0 stays
            // the first loaded sequence.
            result.add(randomItem);
            //chord circles
            ArrayAdapter<ChordMelody.ChordSequence> harmonicAdapter = new ArrayAdapter<ChordMelody.ChordSequence>(context, android.R.layout.simple_spinner_item, result);
            harmonicAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            harmonicCircleSpinner.setAdapter(harmonicAdapter);
            harmonicCircleSpinner.setSelection(0);

            List<ChordMelody.ChordType> chordTypes;
            //fill chord types
            if (instrument.getDatetime().equals("bass"))
                chordTypes = ChordMelody.listChordTypes(context, "bass", settings.beatCount, settings.beatDenominator);
            else
                chordTypes = ChordMelody.listChordTypes(context, "any", settings.beatCount, settings.beatDenominator);

            Log.d(TAG, "chords = " + chordTypes.size());
            // A random chord type is appended as the last option, after the loaded types.
            ChordMelody.ChordType randomChord = new ChordMelody.ChordType(context.getResources().getString(R.string.chord_random_option), "random", 32);
            chordTypes.add(randomChord);

            ChordTypeSpinnerAdapter chordAdapter =
                    new ChordTypeSpinnerAdapter(context, chordTypes, settings);
            chordTypeSpinner.setAdapter(chordAdapter);
            chordTypeSpinner.setSelection(0);
        } catch (Exception e) {
            Log.e(TAG, "Error loading spinners information. " + e.getMessage());
            e.printStackTrace();
        }

    }

    public void stopPlayer() {
        if (player != null) {
            player.stopPlayback();
        }
    }

    /**
     * Reads length and sequence from the spinners and the type from selectedChordType; if anything
     * throws, chord keeps its previous value, which is null when none was ever made.
     */
    public void generateChord() {
        try {
            int size = (Integer) sizeSpinner.getSelectedItem();
            ChordMelody.ChordSequence sequence = (ChordMelody.ChordSequence) harmonicCircleSpinner.getSelectedItem();
            chord = ChordMelody.generateMelody(context, keySignature, sequence, selectedChordType, instrument, size);
        } catch (Exception e) {
            Log.e(TAG, "Error generating new Chord." + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onStartAt(long position) {

    }

    @Override
    public void onChunk(long position, int step, float progress) {
    }

    @Override
    public void onLoop(long position, int step) {
    }

    /**
     * A stopped or ended playback shows the play icon, while a started one shows the stop icon.
     */
    @Override
    public void onPlaybackStopped(long position) {
        ((Activity) context).runOnUiThread(new Runnable() {
            // Posted with runOnUiThread because the button may only be changed on the main thread;
            // the cast requires the context to be an Activity.
            public void run() {
                replayButton.setImageDrawable(context.getDrawable(R.drawable.ic_mu_ui_play_24dp));
            }
        });
    }

    @Override
    public void onPlaybackEnded(long position) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                replayButton.setImageDrawable(context.getDrawable(R.drawable.ic_mu_ui_play_24dp));
            }
        });
    }

    @Override
    public void onPlaybackStarted() {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                replayButton.setImageDrawable(context.getDrawable(R.drawable.ic_mu_ui_stop_24dp));
            }
        });
    }

    public boolean isPlaying() {
        if (player != null)
            return player.isPlaying();
        return false;
    }

    /**
     * Does nothing while the player is playing. Otherwise it resets the player, queues only the
     * current chord and configures the range from 0 to the chord's duration with the app's tempo
     * and meter; chord must be non-null or this throws.
     */
    public void playMelody() throws Exception {
        if (player != null && player.isPlaying()) {
            return;
        }
        player.reset(false);
        player.queueElement(chord, chord.getDuration());
        player.setLooping(loopButton.isSelected());
        player.configure(settings.bpm, settings.mode, settings.beatCount, settings.beatDenominator, 0, chord.getDuration(), chord.getDuration());
        player.startPlayback();
        player.setSoundOn(true);
    }

    /**
     * Backs the replay button: stops while playing, otherwise plays the current chord; with no
     * chord yet the press does nothing.
     */
    public void togglePlayback() {
        try {
            if (isPlaying()) {
                stopPlayer();
            } else {
                if (chord != null)
                    playMelody();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error playing random melody");
            e.printStackTrace();
        }
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialog = builder.create();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());

        float density = context.getResources().getDisplayMetrics().density;

        // Fixed size of 520 by 320 dp; at density 2 that is 1040 by 640 pixels.
        int dialogWidth = (int) (520 * density);
        int dialogHeight = (int) (320 * density);
        layoutParams.width = dialogWidth;
        layoutParams.height = dialogHeight;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.windowAnimations = R.style.LeftRightDialogAnimation;

        //Inflate existing layout
        View view = View.inflate(context, R.layout.dialog_cc_ui_chord_creator_request, null);

        // Neither back nor a touch outside closes it, so only the back button, the insert path and
        // the ad callbacks dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setView(view);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                View decorView = dialog.getWindow().getDecorView();
            }
        });

        chordTypeSpinner = view.findViewById(R.id.chord_type);
        harmonicCircleSpinner = view.findViewById(R.id.harmonic_circle);
        sizeSpinner = view.findViewById(R.id.size);
        backButton = view.findViewById(R.id.btnback);
        replayButton = view.findViewById(R.id.btnreplay);
        loopButton = view.findViewById(R.id.btnloop);
        insertButton = view.findViewById(R.id.btninsert);
        createButton = view.findViewById(R.id.btncreate);

        // Looping starts switched on.
        loopButton.setSelected(true);

        populateSpinners();
        setupListeners();

        // The window is made non-focusable while it is shown so that showing it does not bring the
        // system bars back, and the flag is cleared once the flags below are applied so the dialog
        // can take input again.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();

        // keep the system bars hidden while the dialog is shown
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        dialog.getWindow().getDecorView().setSystemUiVisibility(flags);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // The layout params copied the window's own attributes before show, so only size, gravity
        // and animation change here.
        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Lets the anonymous ad listener log under the same tag as the rest of the class.
     */
    static String getTag() {
        return TAG;
    }
}
