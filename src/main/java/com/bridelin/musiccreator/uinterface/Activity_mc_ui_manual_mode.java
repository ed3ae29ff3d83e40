/*
 * Hosts the composition editor view and wires the toolbar controls (play, stop, repeat, metronome,
 * BPM, key, save, share, library) to it, sharing one AppSettings object so the editor and labels
 * read the same tempo, time signature and scale. On launch it either loads the composition whose
 * id came in the intent or shows a start dialog that creates, reloads or picks one. Element
 * editors and the library are started for a result, and onActivityResult loads the returned item
 * and places it at the row and position sent back. The hasChanges flag is set by edits and cleared
 * by saves and loads, and the back button reads it. While any dialog is open the top bar is
 * dimmed, and the dialog callbacks undim it.
 */
package com.bridelin.musiccreator.uinterface;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.AppSettings;
import app.MusicUtils;
import ads.callbacks.AdListener2;

import app.ads.AdProvider;
import app.ads.GoogleAdProvider;
import app.ads.HuaweiAdProvider;
import app.media.StorageHelper;
import app.music.model.ChordMelody;
import app.music.model.Composition;
import app.music.model.Melody;
import app.music.model.Note;
import app.music.model.PlayableItem;
import app.music.model.Rhythm;
import app.music.model.Scale;
import app.music.model.VoiceRecording;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.PlaybackListener;
import com.bridelin.musiccreator.uinterface.callbacks.SeekListener;
import com.bridelin.musiccreator.uinterface.callbacks.StateListener;
import com.bridelin.musiccreator.uinterface.callbacks.TextEditListener;
import com.bridelin.musiccreator.uinterface.callbacks.TrackListener;
import com.bridelin.musiccreator.uinterface.common.components.ContextualActionMenu;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;
import com.bridelin.musiccreator.uinterface.dialogs.BpmPicker;
import com.bridelin.musiccreator.uinterface.dialogs.MessageDialog;
import com.bridelin.musiccreator.uinterface.dialogs.SaveDialog;
import com.bridelin.musiccreator.uinterface.dialogs.ScaleDialog;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicMainEditor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

public class Activity_mc_ui_manual_mode extends AppCompatActivity {

    private static final String TAG = Activity_mc_ui_manual_mode.class.getSimpleName();

    // Start routes chosen in ScaleDialog (0, 4 and 5 are its own modes).
    public static final int ROUTE_NEW_PROJECT = 1;
    public static final int ROUTE_LOAD_LAST = 2;
    public static final int ROUTE_LIBRARY = 3;

    /**
     * Request codes for the started screens. onActivityResult does not check them and decides from
     * the result extras alone, and the tutorial is started with code 1 instead.
     */
    private static final int REQUEST_PIANO = 3;
    private static final int REQUEST_RHYTHM = 4;
    private static final int REQUEST_RECORDER = 5;
    private static final int REQUEST_LIBRARY = 6;

    /**
     * Editor view from the layout that does the playback, saving, loading and element placement
     * these controls ask for.
     */
    private MusicMainEditor musicEditor;
    /**
     * Action menu reached only through the public setters near the end of this class.
     */
    private ContextualActionMenu actionMenu;

    Toolbar topToolbar;
    ImageButton backButton, saveButton, shareButton, libraryButton, repeatButton, playButton, stopButton;
    ToggleButton metronomeToggle;
    TextView compositionNameText, settingsText, bpmText, playbackTimeText;
    LinearLayout topLayout;
    ConstraintLayout bpmLayout;

    /**
     * Settings object shared with the editor; playback, the labels and the dialogs read bpm, mode,
     * time signature and scale ids from it.
     */
    AppSettings songSettings;
    AdProvider adProvider;

    /**
     * Unsaved-change flag, set by BPM, key and element edits and cleared by saves, loads and a new
     * project; the back button reads it.
     */
    public Boolean hasChanges;

    /**
     * Sticky immersive mode hides the bars but lets a swipe show them briefly. The layout flags
     * keep content laid out as if the bars were absent, so it does not jump when they appear.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(flags);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applied on every focus gain because dialogs and other windows can bring the system
        // bars back.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so the window and inflated
        // views use it.
        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mc_ui_manual_mode);

        hideSystemUi();

        musicEditor = findViewById(R.id.music_layout);
        actionMenu = findViewById(R.id.actionmenu);

        topToolbar = findViewById(R.id.toptoolbar);
        setSupportActionBar(topToolbar);
        // requireNonNull throws if no action bar was installed; the title is hidden because the
        // toolbar has its own name label.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        topLayout = findViewById(R.id.toplayout);
        backButton = findViewById(R.id.btnback);
        saveButton = findViewById(R.id.btnsave);
        shareButton = findViewById(R.id.btnshare);
        libraryButton = findViewById(R.id.btnlibrary);
        compositionNameText = findViewById(R.id.tvrhythmname);
        repeatButton = findViewById(R.id.btnrepeat);
        settingsText = findViewById(R.id.tvsettings);
        bpmText = findViewById(R.id.tvbpmvalue);
        playbackTimeText = findViewById(R.id.playback_edttime);
        metronomeToggle = findViewById(R.id.metronome_toggle);
        bpmLayout = findViewById(R.id.bpmconstraint);

        playButton = findViewById(R.id.btnplaysong);
        stopButton = findViewById(R.id.btnstop);
        // Stop is only enabled during playback: startPlayback enables it and
        // onPlaybackStateChanged disables it.
        stopButton.setEnabled(false);

        songSettings = new AppSettings(this);
        hasChanges = false;

        // The editor keeps this settings object, so every change made here reaches it.
        musicEditor.attachActivity(this, songSettings);

        // Runs before the click listeners are set, so adProvider already has its final value
        // (possibly null) when share passes it to the export popup.
        setupAds();

        updateBpmText();

        setupClickListeners();

        // A composition id in the launch extras opens it; otherwise the start dialog offers a new
        // project, the last one or the library.
        int compositionId = getIntent().getIntExtra("compositionid", 0);
        // A missing extra reads as 0, so both 0 and negative ids lead to the start dialog.
        if (compositionId > 0) {
            loadComposition(compositionId);
        } else {
            showStartDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the editor's playback UI and releases the ad provider, which is null when the
        // mobile service is neither hms nor gms.
        super.onDestroy();
        musicEditor.stopPlaybackUi();
        if (adProvider != null) {
            adProvider.destroy(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the editor is told to stop here; stopPlayback also clears keep-screen-on and resets
        // the buttons.
        if (musicEditor.isPlaying()) {
            musicEditor.stopPlaybackUi();
        }
    }

    /**
     * Free users get a provider with an interstitial and a rewarded ad loaded; the export dialog
     * needs a provider for them. Pro users keep one only for analytics.
     */
    private void setupAds() {
        // Starts null, so any service other than hms or gms leaves no provider. onDestroy,
        // showInterstitialAd and trackEvent check for null; the export popup gets the value as it
        // is.
        adProvider = null;
        // One hms flag picks both the provider class and the ad unit string ids, so the ids always
        // match the provider.
        boolean hms = songSettings.mobileService.equals("hms");
        if (hms || songSettings.mobileService.equals("gms")) {
            adProvider = hms ? new HuaweiAdProvider() : new GoogleAdProvider();
            if (!songSettings.isPro) {
                adProvider.initialize(this);
                adProvider.setInterstitialId(getString(hms ? R.string.CreateXTimeIntersticialHms : R.string.CreateXTimeIntersticial));
                adProvider.setRewardedId(getString(hms ? R.string.VideoInstantHms : R.string.VideoInstantAdmob));
                adProvider.setInterstitialListener(new AdListener2() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailed(int code) {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    // Each interstitial shows once, so the next one is loaded when it closes.
                    @Override
                    public void onAdClosed() {
                        adProvider.loadInterstitial(Activity_mc_ui_manual_mode.this);
                    }

                    @Override
                    public void onAdClicked() {
                    }
                });
                // Preloads one interstitial and one rewarded ad so each is ready the first time it
                // is asked for.
                adProvider.loadInterstitial(this);
                adProvider.loadRewarded(this);
            }
            // Analytics start for pro and free users alike whenever a provider exists, which
            // trackEvent depends on.
            adProvider.initAnalytics();
        }
    }

    public void setupClickListeners() {
        // The name label and the save button open the same save dialog; the settings label opens
        // the key dialog.
        settingsText.setOnClickListener(v -> showKeyDialog());
        compositionNameText.setOnClickListener(v -> showSaveDialog());
        saveButton.setOnClickListener(v -> showSaveDialog());
        bpmLayout.setOnClickListener(v -> showBpmDialog());
        // Opens the library on the composition view with no target row, column or position; the
        // pick comes back through onActivityResult.
        libraryButton.setOnClickListener(v -> openLibrary("composition", "", 0, 0, 0));

        shareButton.setOnClickListener(v -> {
            // Playback is stopped and the controls reset before the export popup opens.
            stopPlayback();
            musicEditor.showExportPopup(adProvider);
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks only when the editor has elements and changes are unsaved; an empty editor
                // closes at once even if changes were flagged.
                if (musicEditor.hasElements() && hasChanges) {
                    // In this dialog onResume is the path that closes the screen; onPause and
                    // onReady only undim the top bar.
                    MessageDialog messageDialog = new MessageDialog(Activity_mc_ui_manual_mode.this, new StateListener() {
                        @Override
                        public void onPause() {
                            topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_manual_mode.this, R.color.transparente));
                        }

                        @Override
                        public void onResume() {
                            finish();
                        }

                        @Override
                        public void onReady() {
                            topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_manual_mode.this, R.color.transparente));
                        }
                    },
                            getString(R.string.backmessage), getString(R.string.discard), getString(R.string.stay), 1);
                    // The top bar is dimmed while the dialog is open and the dialog callbacks set
                    // it back to transparent.
                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_manual_mode.this, R.color.popupbackcolor));
                    messageDialog.show();
                } else {
                    finish();
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from starting playback is sent to Crashlytics with a custom key
                // and logged, and the screen stays open.
                try {
                    // When already playing, a tap calls updatePlayState, which sets the icon from
                    // the editor's loop state.
                    if (!musicEditor.isPlaying()) {
                        startPlayback();
                    } else {
                        updatePlayState();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().setCustomKey("Activity_mc_ui_manual_mode", "Error 1");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(TAG, "Error al reproducir. " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        stopButton.setOnClickListener(v -> {
            // Does nothing unless the editor is playing, so keep-screen-on and the buttons are
            // only reset during playback.
            if (musicEditor.isPlaying()) {
                stopPlayback();
            }
        });

        repeatButton.setOnClickListener(v -> {
            // The button's selected state is the repeat flag: startPlayback passes it, and the
            // editor is told to show the playback end while it is on.
            repeatButton.setSelected(!repeatButton.isSelected());
            musicEditor.setShowPlaybackEnd(repeatButton.isSelected());
        });

        metronomeToggle.setOnClickListener(v -> musicEditor.setMetronomeOn(metronomeToggle.isChecked()));
    }

    /**
     * Mode 1 shows the pause icon and mode 2 the play icon, as in the piano screen.
     */
    public void updatePlayState() {
        // Any other loop state leaves the button as it is; both handled states keep it selected.
        int state = musicEditor.getPlaybackLoopState();

        if (state == 1) {
            playButton.setSelected(true);
            playButton.setImageDrawable(getDrawable(R.drawable.ic_mu_ui_pause_24dp));
        } else if (state == 2) {
            playButton.setSelected(true);
            playButton.setImageDrawable(getDrawable(R.drawable.ic_mu_ui_play_24dp));
        }
    }

    public void startPlayback() throws Exception {
        // Only when the editor reports that playback started is the screen kept on and the pause
        // icon and stop button shown; on false nothing changes.
        if (musicEditor.startPlaybackRange(songSettings.bpm, songSettings.mode, songSettings.beatCount, songSettings.beatDenominator, repeatButton.isSelected())) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            playButton.setSelected(true);
            stopButton.setEnabled(true);
            playButton.setImageDrawable(getDrawable(R.drawable.ic_mu_ui_pause_24dp));
        }
    }

    public void stopPlayback() {
        // Clears the keep-screen-on flag set by startPlayback, then resets the controls through
        // the state 1 path.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        musicEditor.stopPlaybackUi();
        onPlaybackStateChanged(1);
    }

    /**
     * State 1 resets the controls. State 3 first scrolls the editor back to the playback start.
     */
    public void onPlaybackStateChanged(int state) {
        // Trace: 1 skips both checks and resets; 3 scrolls back, then resets; 2 or any other value
        // returns with the controls untouched.
        if (state != 1) {
            if (state != 3) {
                return;
            }
            musicEditor.scrollToPlaybackStart();
        }
        playButton.setSelected(false);
        stopButton.setEnabled(false);
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mu_ui_play_24dp));
    }

    public void setPlaybackTime(long currentTime) {
        playbackTimeText.setText(MusicUtils.formatDuration(currentTime));
    }

    public void showBpmDialog() {
        // The picker is placed at the on-screen position of the BPM area.
        int coords[] = new int[2];

        bpmLayout.getLocationOnScreen(coords);

        // Range 30 to 180, starting at the stored bpm. onStart updates the label, the stored bpm
        // and the editor's playback range without marking changes; onStop stores the value again,
        // undims the bar and marks changes.
        BpmPicker bpmpicker = new BpmPicker(this, new SeekListener() {
            @Override
            public void onStart(int value) {
                bpmText.setText(Integer.toString(value));
                songSettings.setBpm(value);
                musicEditor.updatePlaybackRange(value);
            }

            @Override
            public void onStop(int value) {
                topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_manual_mode.this, R.color.transparente));
                bpmText.setText(Integer.toString(value));
                songSettings.setBpm(value);
                setUnsavedChanges(true);
            }
        }, 30, 180, songSettings.bpm, coords[0], coords[1], songSettings.bpm);

        topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.popupbackcolor));
        bpmpicker.show();
    }

    public void updateBpmText() {
        // Shows the stored bpm; called once in onCreate before any composition is loaded.
        bpmText.setText(Integer.toString(songSettings.bpm));
    }

    /**
     * Back closes the screen; OK starts the chosen route.
     */
    private void showStartDialog() {
        // Route values other than 1, 2 and 3 fall through, with only the top bar undimmed.
        ScaleDialog scaleDialog = new ScaleDialog(this, new TrackListener() {
            @Override
            public void onTrackChanged(int route, Scale scale, Note keyNote, int beatCount, int beatDenominator) {
                topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_manual_mode.this, R.color.transparente));
                if (route == ROUTE_NEW_PROJECT) {
                    // The time signature is stored first because applyScale ends in
                    // refreshCompositionInfo, which prints beatCount/beatDenominator.
                    songSettings.setBeatCount(beatCount);
                    songSettings.setBeatDenominator(beatDenominator);
                    // createNewComposition returns the name shown in the label.
                    compositionNameText.setText(musicEditor.createNewComposition());
                    applyScale(scale, keyNote);
                    // A new project starts clean, even though applyScale and the setters already
                    // ran.
                    setUnsavedChanges(false);
                    showGuide(getIntent().getBooleanExtra("guided", false));
                } else if (route == ROUTE_LOAD_LAST) {
                    // Loads the composition whose id getLastId returns; see loadComposition for
                    // what happens on failure.
                    loadComposition(Composition.getLastId(Activity_mc_ui_manual_mode.this));
                } else if (route == ROUTE_LIBRARY) {
                    openLibrary("composition", "", 0, 0, 0);
                }
            }

            @Override
            public void onTrackDone() {
                finish();
            }
        }, true);
        // Pre-fills the dialog with the stored time signature.
        scaleDialog.applyTimeSignature(songSettings);
        topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.popupbackcolor));
        scaleDialog.show();
    }

    /**
     * Only the key can change; melodies and chords are moved to the new key.
     */
    private void showKeyDialog() {
        ScaleDialog scaleDialog = new ScaleDialog(this, new TrackListener() {
            @Override
            public void onTrackChanged(int mode, Scale scale, Note keyNote, int beatCount, int beatDenominator) {
                topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_manual_mode.this, R.color.transparente));
                // Transposing runs first; if it throws, the error is only logged, and the new
                // scale is still applied and the change marked.
                try {
                    musicEditor.transposeChannels(Activity_mc_ui_manual_mode.this, keyNote);
                } catch (Exception e) {
                    Log.e(TAG, "Error cambiando la tonalidad. " + e.getMessage());
                    e.printStackTrace();
                }
                applyScale(scale, keyNote);
                setUnsavedChanges(true);
            }

            @Override
            public void onTrackDone() {
                topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_manual_mode.this, R.color.transparente));
            }
        }, ScaleDialog.MODE_CHANGE_KEY);
        // Pre-selects the composition's current scale.
        scaleDialog.setScale(musicEditor.getComposition().getScale());
        scaleDialog.applyTimeSignature(songSettings);
        topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.popupbackcolor));
        scaleDialog.show();
    }

    private void applyScale(Scale scale, Note keyNote) {
        // A failed key change is only logged; the scale is then stored and applied with whatever
        // key it holds.
        try {
            scale.changeKeyNote(this, keyNote);
        } catch (Exception e) {
            Log.e(TAG, "Error cargando escala. " + e.getMessage());
            e.printStackTrace();
        }
        // Both ids are narrowed to int for storage, then the editor and the labels are updated
        // from the same settings.
        songSettings.setScaleId((int) scale.getId());
        songSettings.setKeyNoteId((int) scale.getKeyNoteId());
        musicEditor.applyScaleSettings(scale, songSettings);
        refreshCompositionInfo(musicEditor.getComposition());
    }

    private void showSaveDialog() {
        // onEdit calls saveComposition and onCommit calls overwriteComposition; the dialog opens
        // with the editor's current name and author.
        SaveDialog saveDialog = new SaveDialog(this, 1, new TextEditListener() {
            @Override
            public void onCancel() {
                topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_manual_mode.this, R.color.transparente));
            }

            @Override
            public void onEdit(String name, String author) {
                topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_manual_mode.this, R.color.transparente));
                // An empty editor is never saved; it shows the empty-composition toast, and a
                // false return from saveComposition shows that same toast.
                if (musicEditor.hasElements() && musicEditor.saveComposition(name, author)) {
                    compositionNameText.setText(name);
                    ToastHelper.show(Activity_mc_ui_manual_mode.this, getString(R.string.elemsaved, getString(R.string.compositionMin)), 1, false);
                    setUnsavedChanges(false);
                } else {
                    ToastHelper.show(Activity_mc_ui_manual_mode.this, getString(R.string.emptycomposition), 1, true);
                }
            }

            @Override
            public void onCommit(String name, String author) {
                topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_manual_mode.this, R.color.transparente));
                try {
                    // A false return leaves the label and the flag as they were and shows no
                    // toast; exceptions are only logged.
                    if (musicEditor.overwriteComposition(name, author)) {
                        compositionNameText.setText(name);
                        ToastHelper.show(Activity_mc_ui_manual_mode.this, getString(R.string.elemupdated, getString(R.string.compositionMin)), 1, false);
                        setUnsavedChanges(false);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error guardando composicion. " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }, musicEditor.getCompositionName(), musicEditor.getCompositionAuthor());

        topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.popupbackcolor));
        saveDialog.show();
    }

    private void loadComposition(long compositionId) {
        try {
            Composition composition = new Composition();
            composition.setItemId(compositionId);
            // loadFromDb fills the object for that id. Only on true is it given to the editor, the
            // flag cleared and the guide offered; a false return or an exception leaves the editor
            // as it was.
            if (composition.loadFromDb(this, null)) {
                musicEditor.loadComposition(composition);
                setUnsavedChanges(false);
                showGuide(getIntent().getBooleanExtra("guided", false));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error cargando composicion " + compositionId + ". " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void refreshCompositionInfo(Composition composition) {
        // Settings label is the key note name, the scale's short name and the time signature, e.g.
        // key D, short name m and 3 beats over 4 give "D m 3/4".
        compositionNameText.setText(composition.getName());
        bpmText.setText(Integer.toString(songSettings.bpm));
        Scale scale = composition.getScale();
        settingsText.setText(scale.getKeyNote().getName(false) + " " + scale.getShortName(true) + " " +
                songSettings.beatCount + "/" + songSettings.beatDenominator);
    }

    /**
     * From API 29 the exports are written through MediaStore, which needs no storage permission.
     */
    public boolean checkStorageWritable() {
        // Below API 29 the result depends on StorageHelper's check returning STORAGE_READY.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || StorageHelper.checkStoragePermission(this) == StorageHelper.STORAGE_READY;
    }

    public void setUnsavedChanges(boolean changed) {
        hasChanges = changed;
    }

    public void showInterstitialAd() {
        // Pro users never get the interstitial, even when they hold a provider for analytics.
        if (adProvider != null && !songSettings.isPro) {
            adProvider.showInterstitial(this);
        }
    }

    public void trackEvent(String eventName, String key, String value, String value2, String value3) {
        // With no provider the event is dropped.
        if (adProvider != null) {
            adProvider.logEventWithThreeParams(eventName, key, value, value2, value3);
        }
    }

    public void setNumCopies(int numCopies) {
        actionMenu.setupNumCopies(numCopies);
    }

    /**
     * Both setters show exactly the listed actions; visibility is left to showActionMenu and
     * hideActionMenu.
     */
    public void setActionMenuListener(int[] actions, PlaybackListener listener) {
        actionMenu.setActionMenuListener(listener);
        actionMenu.showActionsExclusive(actions, true);
    }

    public void setActionMenuItems(int[] actions, String firstText, String secondText) {
        actionMenu.setButtonTexts(firstText, secondText);
        actionMenu.showActionsExclusive(actions, true);
    }

    public void showActionMenu() {
        actionMenu.setVisibility(View.VISIBLE);
    }

    public void hideActionMenu() {
        actionMenu.setVisibility(View.GONE);
    }

    public void openLibrary(String show, String instrument, int rowId, int columnId, int position) {
        // onActivityResult reads rowid and position back from the result to place the pick.
        Intent intent = new Intent(this, Activity_mu_ui_CompLibrary.class);
        intent.putExtra("show", show);
        intent.putExtra("rowid", rowId);
        intent.putExtra("columnid", columnId);
        intent.putExtra("instrument", instrument);
        intent.putExtra("position", position);
        startActivityForResult(intent, REQUEST_LIBRARY);
    }

    public void openPianoEditor(int elementType, String instrument, int id, int rowId, int columnId, int position) {
        // elementType and instrument are added on top of the common editor extras.
        Intent intent = editorIntent(Activity_mc_ui_piano.class, id, rowId, columnId, position);
        intent.putExtra("instrument", instrument);
        intent.putExtra("elementType", elementType);
        startActivityForResult(intent, REQUEST_PIANO);
    }

    public void openRhythmEditor(int id, int rowId, int columnId, int position) {
        startActivityForResult(editorIntent(Activity_mc_ui_rhythm.class, id, rowId, columnId, position), REQUEST_RHYTHM);
    }

    /**
     * The recorder works on a saved composition, so the current one is saved first.
     */
    public void openSoundRecorder(int id, int rowId, int columnId, int position, int playbackStart, int maxPosition) {
        // Saves under the current name and author so compositionid refers to a stored composition.
        musicEditor.updateAutoSavedComposition(musicEditor.getCompositionName(), musicEditor.getCompositionAuthor());
        Intent intent = editorIntent(Activity_mc_ui_sound_recorder.class, id, rowId, columnId, position);
        intent.putExtra("playbackstart", playbackStart);
        intent.putExtra("maxposition", maxPosition);
        // Narrowed to int, the type onCreate here uses to read compositionid.
        intent.putExtra("compositionid", (int) musicEditor.getCompositionId());
        startActivityForResult(intent, REQUEST_RECORDER);
    }

    /**
     * The extras every editor reads: the item to open (0 = new) and where its result goes.
     */
    private Intent editorIntent(Class<?> editor, int id, int rowId, int columnId, int position) {
        Intent intent = new Intent(this, editor);
        intent.putExtra("id", id);
        intent.putExtra("position", position);
        intent.putExtra("rowid", rowId);
        intent.putExtra("columnid", columnId);
        return intent;
    }

    /**
     * The editors and the library return the chosen item's id and type with the row and position
     * it goes to. A composition from the library replaces the open one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results change nothing; requestCode is not checked, so the extras
        // alone decide what happens.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // Missing extras default to 0, and selectedType 0 ends at the item == null return.
        long selectedId = data.getLongExtra("selectedId", 0);
        int selectedType = data.getIntExtra("selectedType", 0);
        int rowId = data.getIntExtra("rowid", 0);
        int position = data.getIntExtra("position", 0);

        // Type map: 1 composition, 2 melody, 3 rhythm, 4 chord melody, 5 voice recording; any
        // other value returns with no change.
        if (selectedType == 1) {
            loadComposition(selectedId);
            return;
        }

        PlayableItem item = null;
        if (selectedType == 2) {
            item = new Melody();
        } else if (selectedType == 3) {
            item = new Rhythm();
        } else if (selectedType == 4) {
            item = new ChordMelody();
        } else if (selectedType == 5) {
            item = new VoiceRecording();
        }
        if (item == null) {
            return;
        }
        // load runs before any removal, so if it throws nothing is removed, inserted or flagged.
        try {
            item.setItemId(selectedId);
            item.load(this, null);
            // With update set, the old element at that row and position is removed first and the
            // reloaded item takes its place.
            if (data.getBooleanExtra("update", false)) {
                musicEditor.removeElementAt(rowId, position);
            }
            musicEditor.setElementAtIndex(rowId, position, item);
            setUnsavedChanges(true);
        } catch (Exception e) {
            Log.e(TAG, "Error insertando elemento " + selectedId + ". " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * "See guide" opens the tutorial over this screen with the positions of the views it points
     * at. Shown once for an empty and once for a filled composition, and always in guided mode.
     */
    private void showGuide(boolean simulateUsage) {
        // hasContent picks which one-time flag is read and cleared. Example: guided off and first
        // empty project, so firstCompEmpty is true, gets set false and the dialog shows; the next
        // empty project skips it. Guided mode neither reads nor clears the flags.
        final boolean hasContent = musicEditor.hasElements();
        if (simulateUsage || (hasContent ? songSettings.firstCompWithContent : songSettings.firstCompEmpty)) {
            if (!simulateUsage) {
                if (hasContent) {
                    songSettings.setFirstCompWithContent(false);
                } else {
                    songSettings.setFirstCompEmpty(false);
                }
            }
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.popupbackcolor));

            MessageDialog messageDialog = new MessageDialog(this, new StateListener() {
                @Override
                public void onPause() {
                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_manual_mode.this, R.color.transparente));
                }

                @Override
                public void onResume() {
                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_manual_mode.this, R.color.transparente));
                    Intent tutorialIntent = new Intent(Activity_mc_ui_manual_mode.this, Activity_mc_ui_tutorial.class);
                    Rect bounds = new Rect();

                    View channelView = musicEditor.getChannelAt(0);
                    // The first channel's visible rectangle supplies chwidth and chheight.
                    channelView.getGlobalVisibleRect(bounds);
                    putLocation(tutorialIntent, "ch", channelView);
                    tutorialIntent.putExtra("chwidth", bounds.width());
                    tutorialIntent.putExtra("chheight", bounds.height());
                    tutorialIntent.putExtra("hasContent", hasContent);
                    tutorialIntent.putExtra("elementtype", 1);

                    if (hasContent) {
                        // putExtra with an existing key replaces the value, so chposx, chposy,
                        // chwidth and chheight then describe the first element; indices 4 to 7
                        // give its icon.
                        int[] location = musicEditor.getFirstMusicElementLocation();
                        tutorialIntent.putExtra("chposx", location[0]);
                        tutorialIntent.putExtra("chposy", location[1]);
                        tutorialIntent.putExtra("chwidth", location[2]);
                        tutorialIntent.putExtra("chheight", location[3]);
                        tutorialIntent.putExtra("chiconposx", location[4]);
                        tutorialIntent.putExtra("chiconposy", location[5]);
                        tutorialIntent.putExtra("chiconwidth", location[6]);
                        tutorialIntent.putExtra("chiconheight", location[7]);
                    }

                    // Each key is a prefix plus posx or posy, e.g. "save" gives saveposx and
                    // saveposy.
                    putLocation(tutorialIntent, "save", saveButton);
                    putLocation(tutorialIntent, "varita", shareButton);
                    putLocation(tutorialIntent, "metr", metronomeToggle);
                    putLocation(tutorialIntent, "instr", libraryButton);
                    putLocation(tutorialIntent, "bpm", bpmLayout);

                    startActivityForResult(tutorialIntent, 1);
                }

                @Override
                public void onReady() {
                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_manual_mode.this, R.color.transparente));
                }
            },
                    getString(R.string.hlpusageguidemel, getString(R.string.compositionMin)), getString(R.string.hlpseeguide), getString(R.string.hlpnothanks), 1);

            messageDialog.show();
        }
    }

    private static void putLocation(Intent intent, String key, View view) {
        // Only the top-left corner in screen coordinates is stored; sizes are passed separately
        // where the tutorial needs them.
        int coords[] = new int[2];
        view.getLocationOnScreen(coords);
        intent.putExtra(key + "posx", coords[0]);
        intent.putExtra(key + "posy", coords[1]);
    }
}
