/*
 * Runs a full-screen rhythm editing screen around a RhythmMainEditor view, which does the note
 * editing, playback and saving. onCreate reads the launch extras, binds the toolbar widgets, loads
 * the element with the launch id into the editor and then wires the buttons. Playback is started
 * and reset through the editor, and the public methods updatePlayState, onPlaybackStateChanged and
 * updateTime turn the editor's state codes and times into icons and text. The save button and the
 * title open SaveDialog. The insert button saves under an automatic name and finishes with a
 * bundle that echoes the launch row, column and position. Every dialog darkens topLayout, and its
 * callbacks restore it through clearOverlay; hasChanges gates the discard prompt on back.
 */
package com.bridelin.musiccreator.uinterface;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.AppSettings;
import app.MusicUtils;
import app.music.model.Instrument;
import app.music.model.PlayableItem;
import app.music.model.Rhythm;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.SeekListener;
import com.bridelin.musiccreator.uinterface.callbacks.SelectionListener;
import com.bridelin.musiccreator.uinterface.callbacks.StateListener;
import com.bridelin.musiccreator.uinterface.callbacks.TextEditListener;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;
import com.bridelin.musiccreator.uinterface.dialogs.BpmPicker;
import com.bridelin.musiccreator.uinterface.dialogs.MessageDialog;
import com.bridelin.musiccreator.uinterface.dialogs.RandomRhythmDialog;
import com.bridelin.musiccreator.uinterface.dialogs.SaveDialog;
import com.bridelin.musiccreator.uinterface.rhythmcreator.RhythmMainEditor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Rhythm editor screen: hosts RhythmMainEditor with the same toolbar as the piano editor and
 * returns the saved rhythm (type 3) to the caller.
 */
public class Activity_mc_ui_rhythm extends AppCompatActivity {

    private static final String TAG = Activity_mc_ui_rhythm.class.getSimpleName();

    /**
     * All note editing, playback and storage are delegated to this view; the activity only passes
     * settings and reacts to its results.
     */
    private RhythmMainEditor rhythmEditor;

    Toolbar topToolbar;
    ImageButton backButton, insertButton, saveButton, varitaButton, repeatButton, playButton, stopButton;
    ToggleButton metronomeToggle;
    TextView rhythmNameText, settingsText, bpmText, playbackTimeText;
    LinearLayout topLayout;
    ConstraintLayout bpmLayout;

    /**
     * Taken from the launch extra "id", 0 when it is absent, and passed to loadMusicalElement in
     * onCreate.
     */
    private int elementId = 0;
    AppSettings songSettings;

    /**
     * Read from the launch extras only so that finishWithResult can send them back unchanged to
     * the caller.
     */
    int position, rowId, columnId;
    /**
     * Boxed flag set to false in onCreate before any listener can read it; in this class it
     * becomes true only when a library instrument or a random rhythm is applied, and false after a
     * successful save.
     */
    public Boolean hasChanges;

    /**
     * Immersive sticky mode hides the status and navigation bars; a swipe shows them briefly, and
     * they hide again on their own.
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
        // The hide flags can be lost while a dialog or another window holds focus, so they are
        // applied again each time this window regains it.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-action-bar theme must be set before super.onCreate builds the window, because
        // setSupportActionBar later throws if the window already supplies an action bar.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mc_ui_rhythm);

        hideSystemUi();

        rhythmEditor = findViewById(R.id.rhythm_layout);
        topToolbar = findViewById(R.id.toptoolbar);
        metronomeToggle = findViewById(R.id.metronome_toggle);

        setSupportActionBar(topToolbar);
        // The toolbar's own title is hidden; the rhythm name is shown in rhythmNameText instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The extras must be read before loadMusicalElement, which needs elementId.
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
        // Stop starts disabled; startPlayback enables it and onPlaybackStateChanged disables it
        // again.
        stopButton.setEnabled(false);
        bpmLayout = findViewById(R.id.bpmconstraint);

        // The settings object supplies the bpm, meter, mode, default author, name counter and
        // first-run flag used throughout the screen.
        songSettings = new AppSettings(this);
        hasChanges = false;

        // A saved rhythm replaces this "new" title when the editor loads it.
        loadElement(null);
        // Runs after loadElement(null) has set the placeholder title and meter, so the editor can
        // overwrite them for a stored rhythm.
        rhythmEditor.loadMusicalElement(this, songSettings, elementId);

        // The listeners are attached only after every view field is bound, and the guide is shown
        // last, once the grid exists.
        updateBpmText();
        setupClickListeners();
        showGuide(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is reset both here and in onPause, so sound stops whenever the screen is left.
        rhythmEditor.resetPlaybackPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        rhythmEditor.resetPlaybackPlayer();
    }

    /**
     * The library returns the chosen rhythm instrument, which becomes a new row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result carrying "selectedId" is handled; the 0 default is never used because
        // hasExtra is checked first.
        if (resultCode == RESULT_OK && data != null && data.hasExtra("selectedId")) {
            Instrument instrument = Instrument.loadById(this, data.getLongExtra("selectedId", 0));
            if (instrument != null) {
                // The row is added from the instrument's getDatetime value; an unknown id (null
                // instrument) changes nothing.
                rhythmEditor.addRowFromName(instrument.getDatetime());
                hasChanges = true;
            }
        }
    }

    public void setupClickListeners() {
        rhythmNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title opens the save dialog only for a rhythm that has notes and
                // already has a real name; a new rhythm is named through the save button instead.
                if (rhythmEditor.hasActiveNotes() && !rhythmNameText.getText().toString().equals(getString(R.string.newrhythm))) {
                    showSaveDialog(rhythmEditor.getRhythmAuthor());
                }
            }
        });

        bpmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBpmDialog();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt appears only when there are notes and unsaved changes; otherwise the
                // screen closes without calling setResult, so the caller receives RESULT_CANCELED.
                if (rhythmEditor.hasActiveNotes() && hasChanges) {
                    // Both onPause and onReady only restore the overlay and keep the screen open.
                    MessageDialog messageDialog = new MessageDialog(Activity_mc_ui_rhythm.this, new StateListener() {
                        @Override
                        public void onPause() {
                            clearOverlay();
                        }

                        @Override
                        public void onResume() {
                            // "discard": close without a result
                            finish();
                        }

                        @Override
                        public void onReady() {
                            clearOverlay();
                        }
                    }, getString(R.string.backmessage), getString(R.string.discard), getString(R.string.stay), 4);
                    // The overlay is darkened after the dialog is built and before it is shown;
                    // the callbacks clear it again.
                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_rhythm.this, R.color.popupbackcolor));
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
                    // With nothing playing a new playback starts; while playing, updatePlayState
                    // refreshes the icon from the editor's state.
                    if (!rhythmEditor.isAudioPlaying()) {
                        startPlayback();
                    } else {
                        updatePlayState();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().setCustomKey("Activity_mc_ui_rhythm", "Error 1");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(TAG, "Error al reproducir. " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rhythmEditor.isAudioPlaying()) {
                    stopPlayback();
                }
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The repeat state lives in the button's selected flag; startPlayback reads it as
                // its last argument, and it also toggles the loop lines.
                repeatButton.setSelected(!repeatButton.isSelected());
                rhythmEditor.setLoopLinesVisible(repeatButton.isSelected());
            }
        });

        metronomeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rhythmEditor.setMetronomeOn(metronomeToggle.isChecked());
            }
        });

        varitaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the editor's roll, the settings and the editor's audio
                // player, which lets it work on the same grid and player.
                RandomRhythmDialog randomRhythmDialog = new RandomRhythmDialog(Activity_mc_ui_rhythm.this,
                        new SelectionListener() {
                            @Override
                            public void onSelect(Rhythm rhythm, boolean launchPlay) {
                                // The audio player is reset before a choice is applied, and again
                                // when the dialog is dismissed.
                                rhythmEditor.resetAudioPlayer();

                                // A null selection only resets the player; the grid and hasChanges
                                // stay as they were.
                                if (rhythm != null) {
                                    rhythmEditor.setMusicalElement(rhythm);
                                    // Called after setMusicalElement, so it acts on the newly set
                                    // rhythm.
                                    rhythmEditor.restoreActiveNotes(true);
                                    hasChanges = true;

                                    // With launchPlay the new rhythm plays at once; a failure is
                                    // recorded under "Error 2" and does not undo the applied
                                    // rhythm.
                                    if (launchPlay) {
                                        try {
                                            startPlayback();
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().setCustomKey("Activity_mc_ui_rhythm", "Error 2");
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            Log.e(TAG, "Error al reproducir ritmo creado");
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onDismiss() {
                                clearOverlay();
                                rhythmEditor.resetAudioPlayer();
                            }
                        }, rhythmEditor.getRhythmRoll(), songSettings, rhythmEditor.getAudioPlayer());

                topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_rhythm.this, R.color.popupbackcolor));
                randomRhythmDialog.showDialog();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The decision below rests on the title text, not on a stored flag.
                String elementName = rhythmNameText.getText().toString();

                // A new rhythm, or one with a bare automatic name, is named first.
                if (rhythmEditor.hasActiveNotes() && (elementName.equals(getString(R.string.newrhythm)) ||
                        elementName.equals(getString(R.string.rhythm) + "_"))) {
                    String newElementAuthor = rhythmEditor.getRhythmAuthor();
                    // An empty author falls back to the default author from the settings.
                    if (newElementAuthor.equals("")) {
                        newElementAuthor = songSettings.author;
                    }
                    showSaveDialog(newElementAuthor);
                } else if (elementName.equals(getString(R.string.newrhythm))) {
                    showEmptyMessage(R.string.emptyelement);
                } else if (rhythmEditor.saveRhythmAs(rhythmEditor.getRhythmName(), rhythmEditor.getRhythmAuthor(), false)) {
                    ToastHelper.show(Activity_mc_ui_rhythm.this, getString(R.string.elemupdated, getString(R.string.rhythm)), 1, false);
                    hasChanges = false;
                }
            }
        });

        insertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fixed author string is used for every inserted rhythm, not the settings
                // author.
                String newElementAuthor = "Music Touch - Example Apps";
                boolean isNew = rhythmNameText.getText().toString().equals(getString(R.string.newrhythm));

                // Only an empty new rhythm is refused; a saved rhythm whose notes were all removed
                // still goes through.
                if (!rhythmEditor.hasActiveNotes() && isNew) {
                    showEmptyMessage(R.string.emptyelementinsert);
                    return;
                }

                // The rhythm is stored under an automatic name made from the type label, "_" and a
                // counter; an edited saved rhythm goes back as an update of its entry.
                String newElementName = getString(R.string.rhythm) + "_" + songSettings.autoRhythmConsec;
                // The counter is advanced before the save, so a failed save still consumes its
                // number. Example: counter 4 gives label_4 and stores 5.
                songSettings.setAutoRhythmConsec(songSettings.autoRhythmConsec + 1);

                // The last argument, !isNew, makes a rhythm that already had a real title go back
                // as an update of its entry.
                if (rhythmEditor.saveRhythm(newElementName, newElementAuthor, songSettings.bpm, true, !isNew)) {
                    rhythmNameText.setText(newElementName);
                    // The update flag in the result matches that same !isNew test.
                    finishWithResult(!isNew);
                } else {
                    // On failure the screen stays open with the grid unchanged.
                    ToastHelper.show(Activity_mc_ui_rhythm.this, getString(R.string.wrong_data_error), 1, true);
                }
            }
        });
    }

    /**
     * Undoes the darkening that each dialog applies to topLayout before it is shown.
     */
    private void clearOverlay() {
        topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.transparente));
    }

    /**
     * Informational dialog with an empty first button and an OK button; the overlay is not
     * darkened here, so its callbacks have nothing to clear.
     */
    private void showEmptyMessage(int messageId) {
        new MessageDialog(this, new StateListener() {
            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }

            @Override
            public void onReady() {
            }
        }, getString(messageId), "", getString(R.string.OK), 4).show();
    }

    /**
     * A new name is saved as a new rhythm (onEdit); the rhythm's own stored name is updated in
     * place (onCommit).
     */
    private void showSaveDialog(String author) {
        // The dialog is prefilled with the editor's stored rhythm name and the given author.
        SaveDialog saveDialog = new SaveDialog(Activity_mc_ui_rhythm.this, 3,
                new TextEditListener() {
                    @Override
                    public void onCancel() {
                        clearOverlay();
                    }

                    @Override
                    public void onEdit(String name, String author) {
                        clearOverlay();
                        // The new rhythm is saved with the current bpm; the title changes only if
                        // the save succeeds, and a failure shows an error toast.
                        if (rhythmEditor.saveRhythm(name, author, songSettings.bpm, false, true)) {
                            rhythmNameText.setText(name);
                            ToastHelper.show(Activity_mc_ui_rhythm.this, getString(R.string.elemsaved, getString(R.string.rhythm)), 1, false);
                            hasChanges = false;
                        } else {
                            ToastHelper.show(Activity_mc_ui_rhythm.this, getString(R.string.wrong_data_error), 1, true);
                        }
                    }

                    @Override
                    public void onCommit(String name, String author) {
                        clearOverlay();
                        // Updates under the entered name and author; unlike onEdit, a failure
                        // shows no message.
                        if (rhythmEditor.saveRhythmAs(name, author, false)) {
                            rhythmNameText.setText(name);
                            ToastHelper.show(Activity_mc_ui_rhythm.this, getString(R.string.elemupdated, getString(R.string.rhythm)), 1, false);
                            hasChanges = false;
                        }
                    }
                }, rhythmEditor.getRhythmName(), author);

        topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_rhythm.this, R.color.popupbackcolor));
        saveDialog.show();
    }

    /**
     * Mode 1 shows the pause icon and mode 2 the play icon.
     */
    public void updatePlayState() {
        // Any state other than 1 or 2 leaves the button as it is.
        int state = rhythmEditor.getPlaybackState();

        if (state == 1) {
            playButton.setSelected(true);
            playButton.setImageDrawable(getDrawable(R.drawable.ic_mu_ui_pause_24dp));
        } else if (state == 2) {
            playButton.setSelected(true);
            playButton.setImageDrawable(getDrawable(R.drawable.ic_mu_ui_play_24dp));
        }
    }

    public void startPlayback() throws Exception {
        // The controls switch to playing only when the editor reports that playback started;
        // exceptions reach the callers, which log them.
        if (rhythmEditor.startPlayback(songSettings.bpm, songSettings.mode, songSettings.beatCount, songSettings.beatDenominator, repeatButton.isSelected())) {
            playButton.setSelected(true);
            stopButton.setEnabled(true);
            playButton.setImageDrawable(getDrawable(R.drawable.ic_mu_ui_pause_24dp));
        }
    }

    /**
     * State 1 resets the controls; state 3 first scrolls back to the playback start.
     */
    public void onPlaybackStateChanged(int state) {
        // Any state other than 1 or 3 is ignored; state 3 falls through into the same control
        // reset as state 1.
        if (state != 1) {
            if (state != 3) {
                return;
            }
            rhythmEditor.scrollToPlaybackStart();
        }
        playButton.setSelected(false);
        stopButton.setEnabled(false);
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mu_ui_play_24dp));
    }

    public void stopPlayback() {
        // Drops the keep-screen-on flag and resets the play icon before the player itself is
        // reset.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playButton.setSelected(false);
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mu_ui_play_24dp));
        rhythmEditor.resetPlaybackPlayer();
    }

    public void showBpmDialog() {
        // The picker is positioned at the bpm control's screen location: coords[0] is x and
        // coords[1] is y.
        int coords[] = new int[2];
        bpmLayout.getLocationOnScreen(coords);

        BpmPicker bpmpicker = new BpmPicker(this, new SeekListener() {
            @Override
            public void onStart(int value) {
                // onStart stores the value and also passes it to the editor's playback range;
                // onStop only stores it and removes the overlay.
                bpmText.setText(Integer.toString(value));
                songSettings.setBpm(value);
                rhythmEditor.updatePlaybackRange(value);
            }

            @Override
            public void onStop(int value) {
                clearOverlay();
                bpmText.setText(Integer.toString(value));
                songSettings.setBpm(value);
            }
        }, 30, 180, songSettings.bpm, coords[0], coords[1], songSettings.bpm);

        topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.popupbackcolor));
        bpmpicker.show();
    }

    public void updateBpmText() {
        bpmText.setText(Integer.toString(songSettings.bpm));
    }

    /**
     * Returns the rhythm's id and type with the row, column and position received at launch.
     */
    private void finishWithResult(boolean edited) {
        Intent outIntent = new Intent();
        Bundle outBundle = new Bundle();
        // The caller gets the editor element's id and type, together with the launch position
        // values it sent.
        outBundle.putLong("selectedId", rhythmEditor.getMusicalElement().getItemId());
        outBundle.putInt("selectedType", rhythmEditor.getMusicalElement().getType());
        outBundle.putInt("rowid", rowId);
        outBundle.putInt("columnid", columnId);
        outBundle.putInt("position", position);
        outBundle.putBoolean("update", edited);
        outIntent.putExtras(outBundle);

        setResult(RESULT_OK, outIntent);
        finish();
    }

    /**
     * Title and meter of the rhythm; a null item is a new rhythm.
     */
    public void loadElement(PlayableItem playableItem) {
        rhythmNameText.setText(playableItem == null ? getString(R.string.newrhythm) : playableItem.getName());
        // The meter is shown as count/denominator; for example, beatCount 3 and beatDenominator 4
        // give "3/4".
        settingsText.setText(songSettings.beatCount + "/" + songSettings.beatDenominator);
    }

    public void updateTime(long currentTime) {
        // The editor's playback time, in milliseconds, is formatted for the time field.
        playbackTimeText.setText(MusicUtils.formatDuration(currentTime));
    }

    /**
     * Shown automatically once, while firstRhythmEmpty is set.
     */
    private void showGuide(boolean simulateUsage) {
        // simulateUsage shows the guide regardless of the flag and leaves the flag untouched;
        // onCreate calls it with false.
        if (songSettings.firstRhythmEmpty || simulateUsage) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.popupbackcolor));

            if (!simulateUsage) {
                // The flag is cleared as soon as the guide appears, before any choice, so a
                // dismissed guide does not come back.
                songSettings.setFirstRhythmEmpty(false);
            }

            MessageDialog messageDialog = new MessageDialog(this, new StateListener() {
                @Override
                public void onPause() {
                    clearOverlay();
                }

                @Override
                public void onResume() {
                    clearOverlay();
                    // "see guide": the tutorial points at a grid cell, the save and the varita
                    // buttons.
                    Intent tutorialIntent = new Intent(Activity_mc_ui_rhythm.this, Activity_mc_ui_tutorial.class);
                    int coords[] = new int[2];
                    // The tutorial receives the screen position and visible size of grid cell (0,
                    // 0); getGlobalVisibleRect measures only the visible part of the cell.
                    View cell = rhythmEditor.getNoteViewAt(0, 0);
                    cell.getLocationOnScreen(coords);
                    tutorialIntent.putExtra("chposx", coords[0]);
                    tutorialIntent.putExtra("chposy", coords[1]);

                    Rect bounds = new Rect();
                    cell.getGlobalVisibleRect(bounds);
                    tutorialIntent.putExtra("chwidth", bounds.width());
                    tutorialIntent.putExtra("chheight", bounds.height());
                    tutorialIntent.putExtra("hasContent", false);
                    tutorialIntent.putExtra("elementtype", 3);

                    // The coords array is reused; each pair of values is stored in the intent
                    // before the next call overwrites it.
                    saveButton.getLocationOnScreen(coords);
                    tutorialIntent.putExtra("saveposx", coords[0]);
                    tutorialIntent.putExtra("saveposy", coords[1]);

                    varitaButton.getLocationOnScreen(coords);
                    tutorialIntent.putExtra("varitaposx", coords[0]);
                    tutorialIntent.putExtra("varitaposy", coords[1]);

                    // Request code 1; its result reaches onActivityResult, which acts only on a
                    // result carrying "selectedId".
                    startActivityForResult(tutorialIntent, 1);
                }

                @Override
                public void onReady() {
                    clearOverlay();
                }
            }, getString(R.string.hlpusageguidemel, getString(R.string.rhythmMin)), getString(R.string.hlpseeguide), getString(R.string.hlpnothanks), 4);

            messageDialog.show();
        }
    }

    private void readIntentExtras() {
        Intent sourceIntent = getIntent();
        // Each missing extra defaults to 0.
        elementId = sourceIntent.getIntExtra("id", 0);
        position = sourceIntent.getIntExtra("position", 0);
        rowId = sourceIntent.getIntExtra("rowid", 0);
        columnId = sourceIntent.getIntExtra("columnid", 0);
    }
}
