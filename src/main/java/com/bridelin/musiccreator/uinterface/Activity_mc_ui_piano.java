/*
 * Hosts a full-screen piano-roll editor for a single melody (element type 2) or chord (type 4) and
 * wires the toolbar controls to the PianoMainEditor view. onCreate reads the launch intent, binds
 * the views, shows the element's name and scale, initialises the editor, attaches the click
 * handlers and may show a first-use guide. Buttons drive playback, tempo, repeat and metronome
 * through the editor, or open dialogs that generate content or name and save the element. The
 * insert button saves the element and returns its id and type, plus the caller's row, column and
 * position, as the activity result. While a dialog is open the top layout is tinted, and the
 * dialog callbacks set it back to transparent.
 */
package com.bridelin.musiccreator.uinterface;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.AppSettings;
import app.MusicUtils;
import app.music.model.ChordMelody;
import app.music.model.Melody;
import app.music.model.PlayableItem;
import app.music.model.Scale;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;
import com.bridelin.musiccreator.uinterface.dialogs.BpmPicker;
import com.bridelin.musiccreator.uinterface.dialogs.ChordCreatorDialog;
import com.bridelin.musiccreator.uinterface.dialogs.MessageDialog;
import com.bridelin.musiccreator.uinterface.dialogs.RandomMelodyDialog;
import com.bridelin.musiccreator.uinterface.dialogs.SaveDialog;
import com.bridelin.musiccreator.uinterface.callbacks.ItemSelectListener;
import com.bridelin.musiccreator.uinterface.callbacks.SeekListener;
import com.bridelin.musiccreator.uinterface.callbacks.StateListener;
import com.bridelin.musiccreator.uinterface.callbacks.TextEditListener;
import com.bridelin.musiccreator.uinterface.piano.PianoMainEditor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

public class Activity_mc_ui_piano extends AppCompatActivity {

    /**
     * Log tag, taken from the class's simple name.
     */
    private static final String TAG = Activity_mc_ui_piano.class.getSimpleName();

    /**
     * The editor view that owns the notes, the audio player and the playback state; every handler
     * here works through it.
     */
    private PianoMainEditor pianoEditor;

    Toolbar topToolbar, bottomToolbar;
    ImageButton backButton, insertButton, saveButton, varitaButton, repeatButton, playButton, stopButton;
    ToggleButton metronomeToggle;
    ImageButton chordActionButton;
    View modeActionView;
    TextView rhythmNameText, settingsText, bpmText, playbackTimeText;
    LinearLayout topLayout;
    ConstraintLayout bpmLayout;

    /**
     * Starts at 2 and is replaced by the "elementType" intent extra in readIntentExtras. The code
     * treats 2 as a melody and 4 as a chord, and branches that test for neither do nothing for
     * other values.
     */
    private int elementType = 2;
    /**
     * Id of the element to edit, taken from the "id" extra (default 0) and passed to
     * pianoEditor.initElement.
     */
    private int elementId = 0;
    /**
     * Taken from the "instrument" extra. getStringExtra returns null when that extra is absent, so
     * this field may hold null.
     */
    private String instrument = "";

    /**
     * Tempo, time signature, default scale, author and the auto-name counters, read and written
     * through this settings object.
     */
    AppSettings songSettings;

    /**
     * Echoed back unchanged in finishWithResult, so the caller gets the same position, row and
     * column it sent in.
     */
    int position, rowId, columnId;
    /**
     * A boxed Boolean. It is set to false in onCreate and after each successful save, and the back
     * button reads it to decide whether to confirm before leaving.
     */
    public Boolean hasChanges;

    /**
     * Opened by tapping the element name. It shows the save dialog only when the editor has active
     * notes and the name is not one of the "new melody" or "new chord" placeholders; in every
     * other case the tap does nothing.
     */
    private void showSaveDialog() {
        if (pianoEditor.hasActiveNotes() && !rhythmNameText.getText().equals(getString(R.string.newmelody)) && !rhythmNameText.getText().equals(getString(R.string.newchord))) {
            SaveDialog saveDialog = new SaveDialog(Activity_mc_ui_piano.this, pianoEditor.getElementType(),
                    new TextEditListener() {
                        @Override
                        public void onCancel() {
                            // Cancelling only restores the tint that was applied before the dialog
                            // opened.
                            topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.transparente));
                        }

                        @Override
                        public void onEdit(String name, String author) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.transparente));

                            // onEdit saves through saveMusicalElement with the current bpm and the
                            // flags false, true. onCommit below uses saveMelody instead. On
                            // success both update the shown name and clear hasChanges.
                            if (pianoEditor.saveMusicalElement(name, author, songSettings.bpm, false, true)) {
                                rhythmNameText.setText(name);

                                // The toast's element word: type 2 gives the melody string, type 4
                                // the chord string, and any other type keeps this literal.
                                String tipofrase = "Not Assigned";

                                if (pianoEditor.getElementType() == 2) {
                                    tipofrase = getString(R.string.melody);
                                } else if (pianoEditor.getElementType() == 4) {
                                    tipofrase = getString(R.string.chord);
                                }

                                ToastHelper.show(Activity_mc_ui_piano.this, getString(R.string.elemsaved, tipofrase), 1, false);
                                hasChanges = false;
                            } else {
                                // A failed save shows the error toast with its last flag set to
                                // true, and it leaves hasChanges as it was.
                                ToastHelper.show(Activity_mc_ui_piano.this, getString(R.string.wrong_data_error), 1, true);
                            }
                        }

                        @Override
                        public void onCommit(String name, String author) {
                            topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.transparente));

                            // Unlike onEdit, this path shows no toast when saveMelody returns
                            // false.
                            if (pianoEditor.saveMelody(name, author, false)) {
                                rhythmNameText.setText(name);

                                String tipofrase = "Not Assigned";

                                if (pianoEditor.getElementType() == 2) {
                                    tipofrase = getString(R.string.melody);
                                } else if (pianoEditor.getElementType() == 4) {
                                    tipofrase = getString(R.string.chord);
                                }

                                ToastHelper.show(Activity_mc_ui_piano.this, getString(R.string.elemupdated, tipofrase), 1, false);
                                hasChanges = false;
                            }
                        }
                    }, pianoEditor.getMelodyChordName(), pianoEditor.getMelodyChordAuthor());

            // The tint goes on just before show(), and the listener callbacks above remove it
            // again.
            topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.popupbackcolor));

            saveDialog.show();
        }
    }

    /**
     * The metronome toggle turns the editor's metronome click on or off.
     */
    private void setMetronome(boolean enable) {
        // Sets only the editor's flag. After a generated element is loaded, the audio player's
        // sound is also set from the toggle's checked state.
        pianoEditor.setMetronomeOn(enable);
    }

    /**
     * Sticky immersive mode: the status and navigation bars are hidden and the layout extends
     * under them. A swipe brings them back only for a moment.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        // LAYOUT_STABLE with the two LAYOUT_* flags keeps the content laid out at full size, so it
        // does not jump when the bars show or hide.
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
        // Focus can be lost to dialogs or system windows, and the bars may reappear then, so the
        // flags are applied again each time the window regains focus.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * Bound as a method reference to the stop button. It does nothing when the editor is not
     * playing.
     */
    private void onStopClick(View v) {
        if (pianoEditor.isPlaying()) {
            stopPlayback();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView, otherwise the inflated
        // views would not use the no-action-bar theme.
        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);

        // Both calls set the same window fullscreen flag. This is on top of the system UI flags
        // applied by hideSystemUi.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mc_ui_piano);

        hideSystemUi();

        // The toolbars, the metronome toggle, the chord button and the mode view are found before
        // readIntentExtras, because that method restyles the toolbars and resets the chord button
        // for type 4.
        pianoEditor = findViewById(R.id.piano_layout);

        topToolbar = findViewById(R.id.toptoolbar);
        bottomToolbar = findViewById(R.id.bottomtoolbar);
        metronomeToggle = findViewById(R.id.metronome_toggle);
        chordActionButton = findViewById(R.id.btnActionChord);
        modeActionView = findViewById(R.id.modeAction);

        setSupportActionBar(topToolbar);
        ActionBar bar = getSupportActionBar();
        // Throws a NullPointerException if the toolbar could not be installed as the action bar.
        // Otherwise the title is hidden, because the name is shown in rhythmNameText.
        Objects.requireNonNull(bar).setDisplayShowTitleEnabled(false);

        // Sets elementId, instrument, elementType, position, rowId and columnId. It must run
        // before loadElementInfo and initElement, which use elementType and elementId.
        readIntentExtras();

        topLayout = findViewById(R.id.toplayout);
        backButton = findViewById(R.id.btnback);
        insertButton = findViewById(R.id.btninsert);
        saveButton = findViewById(R.id.btnsave);
        rhythmNameText = findViewById(R.id.tvrhythmname);
        varitaButton = findViewById(R.id.btnvarita);
        repeatButton = findViewById(R.id.btnrepeat);
        settingsText = findViewById(R.id.tvsettings);
        bpmText = findViewById(R.id.tvbpmvalue);
        playbackTimeText = findViewById(R.id.playback_edttime);

        playButton = findViewById(R.id.btnplaysong);
        stopButton = findViewById(R.id.btnstop);
        // Stop stays disabled until startPlayback succeeds, and onPlaybackStateChanged disables it
        // again.
        stopButton.setEnabled(false);

        TextView bpmLabel = findViewById(R.id.tvbpm);
        bpmLayout = findViewById(R.id.bpmconstraint);

        // This replaces the settings instance already created in readIntentExtras. From here on,
        // every handler uses this instance.
        songSettings = new AppSettings(this);
        hasChanges = false;

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Always called with null here, so the name shows the placeholder for the type. The scale
        // comes from the saved default settings and is handed to the editor through onScaleSet.
        loadElementInfo(null, elementType);

        // Loads the element with the given id and type into the editor, using the settings and
        // instrument read above.
        pianoEditor.initElement(this, songSettings, instrument, elementType, elementId);

        updateBpmText();

        setupClickListeners();

        // false means the guide appears only while songSettings.firstMelodyEmpty is set, and
        // showing it clears that flag.
        showGuide(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is paused both when the activity is paused and when it is destroyed, so audio
        // never outlives the visible screen.
        pianoEditor.pausePlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pianoEditor.pausePlayback();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupClickListeners() {
        // The click handler on the scale/time-signature text has an empty body, so taps on it have
        // no effect.
        settingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        rhythmNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveDialog();
            }
        });

        bpmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBpmDialog();
            }
        });

        // The selected state is flipped locally. hasPendingChanges reports it and readIntentExtras
        // clears it for chords.
        chordActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chordActionButton.setSelected(!chordActionButton.isSelected());
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirmation dialog appears only when there are active notes and hasChanges is
                // true. Otherwise the activity finishes with no result set.
                if (pianoEditor.hasActiveNotes() && hasChanges) {
                    MessageDialog messageDialog = new MessageDialog(Activity_mc_ui_piano.this, new StateListener() {
                        @Override
                        public void onPause() {
                            topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.transparente));
                        }

                        @Override
                        public void onResume() {
                            // In this dialog, onResume is the discard choice: it closes the editor
                            // without saving.
                            finish();
                        }

                        @Override
                        public void onReady() {
                            topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.transparente));
                        }
                    },
                            getString(R.string.backmessage), getString(R.string.discard), getString(R.string.stay), elementType);
                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.popupbackcolor));
                    messageDialog.show();
                } else {
                    finish();
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The first tap starts playback. A tap while playing only updates the button
                    // from the editor's selection mode and does not stop the editor.
                    if (!pianoEditor.isPlaying()) {
                        startPlayback();
                    } else {
                        updatePlayState();
                    }
                } catch (Exception e) {
                    // Any failure to start playback is tagged with a custom key, reported to
                    // Crashlytics and logged. The activity keeps running.
                    FirebaseCrashlytics.getInstance().setCustomKey("Activity_mc_ui_piano", "Error 1");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(TAG, "Error al reproducir. Pailas!. " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        stopButton.setOnClickListener(this::onStopClick);

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the opposite of the button's current selection. startPlayback later reads
                // that selection as its repeat argument.
                setRepeat(!repeatButton.isSelected());
            }
        });

        metronomeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMetronome(metronomeToggle.isChecked());
            }
        });

        varitaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "Click varita");

                // The wand button generates content: type 2 opens a random-melody dialog seeded
                // with the current melody's scale and instrument, type 4 opens the chord creator,
                // and other types do nothing.
                if (elementType == 2) {
                    // The cast assumes the editor holds a Melody whenever elementType is 2.
                    Melody melody = (Melody) pianoEditor.getMusicalElement();

                    RandomMelodyDialog randomMelodyDialog = new RandomMelodyDialog(Activity_mc_ui_piano.this,
                            new ItemSelectListener() {
                                @Override
                                public void onDismiss() {
                                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.transparente));
                                    // Both dismissing and selecting reset the editor's audio
                                    // player, because the dialog receives that same player.
                                    pianoEditor.resetAudioPlayer();
                                }
                                
                                @Override
                                public void onSelect(Melody selectedMelody, boolean launchPlay) {

                                    Log.e(TAG, "Click insert melody");

                                    pianoEditor.resetAudioPlayer();

                                    // A null selection leaves the current element in place.
                                    // Otherwise the new element replaces it, its notes are
                                    // reloaded and the player's sound follows the metronome
                                    // toggle.
                                    if (selectedMelody != null) {
                                        pianoEditor.setMusicalElement(selectedMelody);
                                        pianoEditor.loadNotes(true);
                                        pianoEditor.getAudioPlayer().setSoundOn(metronomeToggle.isChecked());

                                        // launchPlay asks for playback right after loading. A
                                        // failure is reported like a play-button failure, under
                                        // the key value "Error 2".
                                        if (launchPlay) {
                                            try {
                                                startPlayback();
                                            } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().setCustomKey("Activity_mc_ui_piano", "Error 2");
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                Log.e(TAG, "Error al reproducir melodia creada");
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }, melody.getScale(), melody.getInstrument(), Activity_mc_ui_piano.this.songSettings, pianoEditor.getAudioPlayer());

                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.popupbackcolor));
                    randomMelodyDialog.showDialog();
                } else if (elementType == 4) {
                    // The cast assumes the editor holds a ChordMelody whenever elementType is 4.
                    ChordMelody chordMelody = (ChordMelody) pianoEditor.getMusicalElement();

                    ChordCreatorDialog chordCreatorDialog = new ChordCreatorDialog(Activity_mc_ui_piano.this,
                            new ItemSelectListener() {
                                @Override
                                public void onDismiss() {
                                    pianoEditor.resetAudioPlayer();
                                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.transparente));
                                }
                                
                                @Override
                                public void onSelect(Melody chordMelody, boolean launchPlay) {

                                    Log.e(TAG, "Click insert chord");

                                    pianoEditor.resetAudioPlayer();

                                    if (chordMelody != null) {
                                        pianoEditor.setMusicalElement(chordMelody);
                                        pianoEditor.loadNotes(true);
                                        pianoEditor.getAudioPlayer().setSoundOn(metronomeToggle.isChecked());

                                        if (launchPlay) {
                                            try {
                                                startPlayback();
                                            } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().setCustomKey("Activity_mc_ui_piano", "Error 2");
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                Log.e(TAG, "Error al reproducir acorde creado");
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }, chordMelody.getScale(), chordMelody.getInstrument(), Activity_mc_ui_piano.this.songSettings, pianoEditor.getAudioPlayer());

                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.popupbackcolor));
                    chordCreatorDialog.show();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String newElementAuthor = "";
                // Cast straight to String, which is what the later equals checks against resource
                // strings rely on.
                String elementName = (String) rhythmNameText.getText();

                // The first branch runs when there are notes but the name is a placeholder, or
                // exactly the melody or chord word followed by "_" with nothing after it. In that
                // case the user is asked for a name and author.
                if (pianoEditor.hasActiveNotes() && (elementName.equals(getString(R.string.newmelody)) ||
                        elementName.equals(getString(R.string.newchord)) || elementName.equals(getString(R.string.melody) + "_") ||
                        elementName.equals(getString(R.string.chord) + "_"))) {

                    // Nueva melodía vacia o de Auto ejecución
                    newElementAuthor = pianoEditor.getMelodyChordAuthor();

                    // If the editor has no author (an empty string), the author from the settings
                    // is used instead.
                    if (newElementAuthor.equals("")) {
                        newElementAuthor = songSettings.author;
                    }

                    SaveDialog saveDialog = new SaveDialog(Activity_mc_ui_piano.this, pianoEditor.getElementType(),
                            new TextEditListener() {
                                @Override
                                public void onCancel() {
                                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.transparente));
                                }

                                @Override
                                public void onEdit(String name, String author) {

                                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.transparente));
                                    // The name typed in the dialog is saved with the current bpm.
                                    // On success it becomes the shown name and hasChanges is
                                    // cleared.
                                    if (pianoEditor.saveMusicalElement(name, author, songSettings.bpm, false, true)) {
                                        rhythmNameText.setText(name);

                                        String tipofrase = "Not Assigned";

                                        if (pianoEditor.getElementType() == 2) {
                                            tipofrase = getString(R.string.melody);
                                        } else if (pianoEditor.getElementType() == 4) {
                                            tipofrase = getString(R.string.chord);
                                        }

                                        ToastHelper.show(Activity_mc_ui_piano.this, getString(R.string.elemsaved, tipofrase), 1, false);
                                        hasChanges = false;
                                    } else {
                                        ToastHelper.show(Activity_mc_ui_piano.this, getString(R.string.wrong_data_error), 1, true);
                                    }
                                }

                                @Override
                                public void onCommit(String name, String author) {
                                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.transparente));

                                    if (pianoEditor.saveMelody(name, author, false)) {
                                        rhythmNameText.setText(name);
                                        hasChanges = false;

                                        String tipofrase = "Not Assigned";

                                        if (pianoEditor.getElementType() == 2) {
                                            tipofrase = getString(R.string.melody);
                                        } else if (pianoEditor.getElementType() == 4) {
                                            tipofrase = getString(R.string.chord);
                                        }

                                        ToastHelper.show(Activity_mc_ui_piano.this, getString(R.string.elemupdated, tipofrase), 1, false);
                                    }
                                }
                            }, pianoEditor.getMelodyChordName(), pianoEditor.getMelodyChordAuthor());

                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.popupbackcolor));
                    saveDialog.show();
                } else if (rhythmNameText.getText().equals(getString(R.string.newmelody)) || rhythmNameText.getText().equals(getString(R.string.newchord))) {
                    MessageDialog messageDialog = new MessageDialog(Activity_mc_ui_piano.this, new StateListener() {
                        @Override
                        public void onPause() {
                        }

                        @Override
                        public void onResume() {
                        }

                        @Override
                        public void onReady() {
                        }
                    },
                            getString(R.string.emptyelement), "", getString(R.string.OK), elementType);
                    messageDialog.show();

                } else {
                    // An element that already has a real name is saved again under its current
                    // name and author. The third argument is whether the editor holds any notes.
                    if (pianoEditor.saveMelody(pianoEditor.getMelodyChordName(), pianoEditor.getMelodyChordAuthor(), pianoEditor.hasNotes())) {

                        String tipofrase = "Not Assigned";

                        if (pianoEditor.getElementType() == 2) {
                            tipofrase = getString(R.string.melody);
                        } else if (pianoEditor.getElementType() == 4) {
                            tipofrase = getString(R.string.chord);
                        }

                        ToastHelper.show(Activity_mc_ui_piano.this, getString(R.string.elemupdated, tipofrase), 1, false);
                        hasChanges = false;
                    }
                }
            }
        });

        // The insert button saves the element under an automatic name and returns it to the caller
        // through finishWithResult.
        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newElementName = "";
                // Every element saved by the insert button gets this fixed author string.
                String newElementAuthor = "Music Touch - Example Apps";

                // There are notes and a placeholder name. The auto name is the element word, "_"
                // and the type's counter: with autoMelodyConsec at 7, a melody gets the melody
                // word followed by "_7" and the counter becomes 8.
                if (pianoEditor.hasActiveNotes() && (rhythmNameText.getText().equals(getString(R.string.newmelody)) || rhythmNameText.getText().equals(getString(R.string.newchord)))) {
                    // Se inserta una melodia o un acorde con nombre predeterminado
                    if (elementType == 4) {
                        newElementName = getString(R.string.chord) + "_" + songSettings.autoChordConsec;
                        // The counter is advanced before the save, so a failed save still uses up
                        // that number.
                        songSettings.setAutoChordConsec(songSettings.autoChordConsec + 1);
                    } else if (elementType == 2) {
                        newElementName = getString(R.string.melody) + "_" + songSettings.autoMelodyConsec;
                        songSettings.setAutoMelodyConsec(songSettings.autoMelodyConsec + 1);
                    }

                    // On success the activity returns with update=false. On failure an error toast
                    // is shown and the editor stays open.
                    if (pianoEditor.saveMusicalElement(newElementName, newElementAuthor, songSettings.bpm, true, false)) {
                        rhythmNameText.setText(newElementName);
                        finishWithResult(false);
                    } else {
                        ToastHelper.show(Activity_mc_ui_piano.this, getString(R.string.wrong_data_error), 1, true);
                    }

                } else if (rhythmNameText.getText().equals(getString(R.string.newmelody)) || rhythmNameText.getText().equals(getString(R.string.newchord))) {
                    MessageDialog messageDialog = new MessageDialog(Activity_mc_ui_piano.this, new StateListener() {
                        @Override
                        public void onPause() {
                        }

                        @Override
                        public void onResume() {
                        }

                        @Override
                        public void onReady() {
                        }
                    }, getString(R.string.emptyelementinsert), "", getString(R.string.OK), elementType);
                    messageDialog.show();
                } else {
                    final String newElementAuthorCopy = newElementAuthor;

                    if (elementType == 4) {
                        newElementName = getString(R.string.chord) + "_" + songSettings.autoChordConsec;
                        songSettings.setAutoChordConsec(songSettings.autoChordConsec + 1);
                    } else if (elementType == 2) {
                        newElementName = getString(R.string.melody) + "_" + songSettings.autoMelodyConsec;
                        songSettings.setAutoMelodyConsec(songSettings.autoMelodyConsec + 1);
                    }

                    if (elementType == 2 || elementType == 4) {
                        // Unlike the first branch, the result of this save is not checked. The
                        // activity returns with update=true in every case.
                        pianoEditor.saveMusicalElement(newElementName, newElementAuthorCopy, songSettings.bpm, true, true);
                    }

                    finishWithResult(true);
                }
            }
        });
    }

    /**
     * Mode 1 shows the pause icon and mode 2 the play icon, and both leave the button selected.
     * Any other mode leaves the button unchanged.
     */
    public void updatePlayState() {
        int state = pianoEditor.getPlaybackSelectionMode();

        if (state == 1) {
            playButton.setSelected(true);
            playButton.setImageDrawable(getDrawable(R.drawable.ic_mu_ui_pause_24dp));
        } else if (state == 2) {
            playButton.setSelected(true);
            playButton.setImageDrawable(getDrawable(R.drawable.ic_mu_ui_play_24dp));
        }
    }

    /**
     * Reads the tempo, mode and time signature from the settings, and reads repeat from the repeat
     * button's selection. Only when the editor reports that playback started does it select the
     * play button, enable stop and show the pause icon.
     */
    public void startPlayback() throws Exception {
        if (pianoEditor.startPlayback(songSettings.bpm, songSettings.mode, songSettings.beatCount, songSettings.beatDenominator, repeatButton.isSelected())) {
            playButton.setSelected(true);
            stopButton.setEnabled(true);
            playButton.setImageDrawable(getDrawable(R.drawable.ic_mu_ui_pause_24dp));
        }
    }

    public void onPlaybackStateChanged(int state) {
        // Only states 1 and 3 reset the playback controls; state 3 also rewinds the editor
        if (state != 1) {
            if (state != 3) {
                return;
            }
            pianoEditor.scrollToPlaybackStart();
        }
        playButton.setSelected(false);
        stopButton.setEnabled(false);
        playButton.setImageDrawable(ContextCompat.getDrawable(Activity_mc_ui_piano.this, R.drawable.ic_mu_ui_play_24dp));
    }

    public void stopPlayback() {
        // Allows the screen to sleep again, restores the play icon and pauses the editor. The stop
        // button's enabled state is not changed here.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playButton.setSelected(false);
        playButton.setImageDrawable(ContextCompat.getDrawable(Activity_mc_ui_piano.this, R.drawable.ic_mu_ui_play_24dp));
        pianoEditor.pausePlayback();
    }

    public void showBpmDialog() {
        // The picker is placed at the bpm area's on-screen position: x is in coords[0] and y in
        // coords[1].
        int coords[] = new int[2];

        bpmLayout.getLocationOnScreen(coords);

        BpmPicker bpmpicker = new BpmPicker(this, new SeekListener() {
            @Override
            public void onStart(int value) {
                // Each intermediate value is stored in the settings at once and pushed to the
                // editor's playback range, so the tempo takes effect while the user is still
                // dragging.
                bpmText.setText(Integer.toString(value));
                songSettings.setBpm(value);

                pianoEditor.updatePlaybackRange(value);
            }

            @Override
            public void onStop(int value) {

                // The final value is stored again and the tint is cleared. The editor's range is
                // not updated in this callback.
                topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.transparente));
                bpmText.setText(Integer.toString(value));
                songSettings.setBpm(value);
            }
        }, 30, 180, songSettings.bpm, coords[0], coords[1], songSettings.bpm);

        topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.popupbackcolor));
        bpmpicker.show();
    }

    public void updateBpmText() {
        bpmText.setText(Integer.toString(songSettings.bpm));
    }

    /**
     * The button's selection is the single source of the repeat flag. The editor is also told to
     * show or hide the playback end.
     */
    public void setRepeat(boolean selected) {
        repeatButton.setSelected(selected);
        pianoEditor.setShowPlaybackEnd(selected);
    }

    /**
     * The chord button's selected state: a tapped note then also switches on its chord's notes.
     */
    public boolean hasPendingChanges() {
        // Returns the chord button's selected state, which its click handler flips on each tap.
        return chordActionButton.isSelected();
    }

    /**
     * Sets RESULT_OK with the saved element's item id and type, the caller's row, column and
     * position, and an "update" flag, then closes. edited is true when an already-named element
     * was saved as a new one.
     */
    private void finishWithResult(boolean edited) {
        Intent outIntent = new Intent();
        Bundle outBundle = new Bundle();
        outBundle.putLong("selectedId", pianoEditor.getMusicalElement().getItemId());
        outBundle.putInt("selectedType", pianoEditor.getMusicalElement().getType());
        outBundle.putInt("rowid", rowId);
        outBundle.putInt("columnid", columnId);
        outBundle.putInt("position", position);
        outBundle.putBoolean("update", edited);

        outIntent.putExtras(outBundle);

        setResult(RESULT_OK, outIntent);
        finish();
    }

    public void loadElementInfo(PlayableItem playableItem, int elementType) {
        bpmText.setText(Integer.toString(songSettings.bpm));

        // A null item shows the "new chord" or "new melody" placeholder for the type. For any
        // other type the name is left unchanged.
        if (elementType == 4) {
            if (playableItem == null) {
                rhythmNameText.setText(R.string.newchord);
            } else
                rhythmNameText.setText(playableItem.getName());
        } else if (elementType == 2) {
            if (playableItem == null) {
                rhythmNameText.setText(R.string.newmelody);
            } else
                rhythmNameText.setText(playableItem.getName());
        }

        if (playableItem != null) {
            // A non-null item's name is set again here, whatever the type, and the item is cast to
            // Melody to read its scale.
            rhythmNameText.setText(playableItem.getName());

            Melody melody = (Melody) playableItem;
            Scale scale = melody.getScale();

            // The format is key name, scale short name, then beats over denominator: with
            // beatCount 6 and beatDenominator 8 the text ends in "6/8".
            settingsText.setText(scale.getKeyNote().getNameForIndex(false, 0) + " " + scale.getShortName(true) + " " +
                    songSettings.beatCount + "/" + songSettings.beatDenominator);
        } else {
            try {
                // La melodía viene vacía. Usar la escala predeterminada.
                Scale scale = new Scale();
                // With no element, a scale is built from the default scale id and key note id
                // stored in the settings.
                scale.setId(songSettings.scaleId);
                scale.setKeyNoteId(songSettings.keyNoteId);

                // The text and the editor are updated only when loadById returns true. Any
                // exception is logged and swallowed, which leaves the settings text as it was.
                if (scale.loadById(getBaseContext())) {
                    String scaleName = scale.getShortName(true);

                    settingsText.setText(scale.getKeyNote().getNameForIndex(false, 0) + " " + scaleName + " " + songSettings.beatCount + "/" + songSettings.beatDenominator);

                    pianoEditor.onScaleSet(scale);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error cargando escala con id: " + songSettings.scaleId + "  keyNoteId: " + songSettings.keyNoteId);
            }
        }
    }

    /**
     * Shows the current playback position, formatted by MusicUtils.formatDuration.
     */
    public void showPlaybackTime(long currentTime) {
        playbackTimeText.setText(MusicUtils.formatDuration(currentTime));
    }

    /**
     * Uses getName(false) for the key note, while loadElementInfo uses getNameForIndex(false, 0).
     */
    public void showScaleInfo(Scale scale, int beatCount, int beatDenominator) {
        settingsText.setText(scale.getKeyNote().getName(false) + " " + scale.getShortName(true) + " " + beatCount + "/" + beatDenominator);
    }

    private void showGuide(boolean simulateUsage) {
        // The flag is cleared before the dialog opens, so the automatic guide appears at most
        // once. simulateUsage shows the guide without touching the flag.
        if (songSettings.firstMelodyEmpty || simulateUsage) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.popupbackcolor));

            String melodyMin = getString(R.string.melodyMin);

            // The guide text uses the lowercase word for chord when elementType is 4, and for
            // melody in every other case.
            String guideMessage = getString(R.string.hlpusageguidemel, (elementType == 4 ? getString(R.string.chordMin) : melodyMin));

            if (!simulateUsage) {
                songSettings.setFirstMelodyEmpty(false);
            }

            MessageDialog messageDialog = new MessageDialog(this, new StateListener() {
                @Override
                public void onPause() {
                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.transparente));
                }

                // In this dialog, onResume is the "see guide" choice: it collects screen positions
                // and starts the tutorial activity with request code 1.
                @Override
                public void onResume() {
                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.transparente));
                    Intent tutorialIntent = new Intent(Activity_mc_ui_piano.this, Activity_mc_ui_tutorial.class);

                    // Posiciones horizontal y vertical en el top y width y height de un acorde
                    int coords[] = new int[2];
                    // Uses the view that the editor returns for position (0, 322). Its on-screen
                    // position and visible size are passed to the tutorial.
                    View tunableView = pianoEditor.findViewAtPosition(0, 322);

                    // The same coords array is reused for the save and wand buttons below, so each
                    // pair of extras is put into the intent before the next lookup overwrites it.
                    tunableView.getLocationOnScreen(coords);

                    tutorialIntent.putExtra("chposx", coords[0]);
                    tutorialIntent.putExtra("chposy", coords[1]);

                    Rect bounds = new Rect();
                    tunableView.getGlobalVisibleRect(bounds);

                    tutorialIntent.putExtra("chwidth", bounds.width());
                    tutorialIntent.putExtra("chheight", bounds.height());
                    tutorialIntent.putExtra("hasContent", false);
                    tutorialIntent.putExtra("elementtype", elementType);

                    saveButton.getLocationOnScreen(coords);

                    tutorialIntent.putExtra("saveposx", coords[0]);
                    tutorialIntent.putExtra("saveposy", coords[1]);

                    varitaButton.getLocationOnScreen(coords);

                    tutorialIntent.putExtra("varitaposx", coords[0]);
                    tutorialIntent.putExtra("varitaposy", coords[1]);

                    Activity_mc_ui_piano.this.startActivityForResult(tutorialIntent, 1);
                }

                @Override
                public void onReady() {
                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_piano.this, R.color.transparente));
                }
            },
                    guideMessage, getString(R.string.hlpseeguide), getString(R.string.hlpnothanks), 1);

            messageDialog.show();
        }
    }

    private void readIntentExtras() {

        Intent sourceIntent = getIntent();

        // Missing int extras fall back to their defaults: id 0, element type 2 (melody), position
        // 0, row 0 and column 0.
        elementId = sourceIntent.getIntExtra("id", 0);
        instrument = sourceIntent.getStringExtra("instrument");
        elementType = sourceIntent.getIntExtra("elementType", 2);

        position = sourceIntent.getIntExtra("position", 0);

        // A chord editor gets the gradient top toolbar, a dark orange bottom toolbar and a
        // deselected chord button. A melody keeps the styling from the layout.
        if (elementType == 4) {
            topToolbar.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_cc_ui_toolbar_gradient));
            bottomToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.cc_orange_dark));
            chordActionButton.setSelected(false);
        }

        rowId = sourceIntent.getIntExtra("rowid", 0);
        columnId = sourceIntent.getIntExtra("columnid", 0);

        // Creates a settings instance early; onCreate replaces it with a new one after the views
        // are bound.
        songSettings = new AppSettings(this);
    }
}
