/*
 * Runs a full-screen screen around a RecordingMainEditor view that captures audio takes over
 * playback, saves them and returns one to the caller. onCreate reads the launch extras, binds the
 * toolbar and hands the settings and ids to the editor's initialize. The record and latency
 * buttons first pass a microphone check; when permission is pending, the pressed button is
 * remembered and clicked again by onRequestPermissionsResult once access is granted. Recording
 * prepares the take, starts capture and then playback, and setRunning keeps the record and stop
 * buttons opposite. The public methods resetControls, updateTimeText and bindElement show the
 * state, counter and name, and hasChanges marks a take that is not saved yet.
 */
package com.bridelin.musiccreator.uinterface;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.AppSettings;
import app.MusicUtils;
import app.media.StorageHelper;
import app.music.model.PlayableItem;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.StateListener;
import com.bridelin.musiccreator.uinterface.callbacks.TextEditListener;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;
import com.bridelin.musiccreator.uinterface.dialogs.LatencyCalibrator;
import com.bridelin.musiccreator.uinterface.dialogs.MessageDialog;
import com.bridelin.musiccreator.uinterface.dialogs.SaveDialog;
import com.bridelin.musiccreator.uinterface.recording.RecordingMainEditor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

public class Activity_mc_ui_sound_recorder extends AppCompatActivity {

    private static final String TAG = Activity_mc_ui_sound_recorder.class.getSimpleName();

    /**
     * This view performs the capture, playback and storage; the activity drives it and mirrors its
     * state in the controls.
     */
    private RecordingMainEditor recorderEditor;

    Toolbar topToolbar;
    ImageButton backButton, saveButton, insertButton, recordButton, playButton, stopButton, latencyButton;
    ToggleButton metronomeToggle;
    TextView recordingNameText;
    LinearLayout topLayout;

    AppSettings songSettings;

    private int elementId = 0;
    /**
     * Read from the "compositionid" extra and used only by initialize.
     */
    private int compositionId = 0;
    int position, rowId, columnId;
    /**
     * In this class it is set to true only when resetControls receives 11, and to false in
     * onCreate and after a successful save.
     */
    public Boolean hasChanges;

    // The button that asked for the microphone; it is pressed again once the permission is granted.
    private View permissionRequester;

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
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mc_ui_sound_recorder);

        hideSystemUi();

        recorderEditor = findViewById(R.id.recorder_layout);

        topToolbar = findViewById(R.id.toptoolbar);
        setSupportActionBar(topToolbar);
        // getSupportActionBar returns the toolbar set on the line above; requireNonNull would turn
        // an unexpected null into an immediate exception.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        readIntentExtras();

        topLayout = findViewById(R.id.toplayout);
        backButton = findViewById(R.id.btnback);
        saveButton = findViewById(R.id.btnsave);
        insertButton = findViewById(R.id.btninsert);
        recordButton = findViewById(R.id.btnrecord);
        playButton = findViewById(R.id.btnplaysong);
        stopButton = findViewById(R.id.btnstop);
        latencyButton = findViewById(R.id.btnlatency);
        metronomeToggle = findViewById(R.id.metronome_toggle);
        recordingNameText = findViewById(R.id.tvrhythmname);
        // Stop starts disabled; setRunning(true) enables it once playback or recording is running.
        stopButton.setEnabled(false);

        songSettings = new AppSettings(this);
        hasChanges = false;

        // Called after the extras are read and the settings exist, because it needs both ids and
        // the settings.
        recorderEditor.initialize(this, songSettings, elementId, compositionId);

        setupClickListeners();
    }

    /**
     * Capture and playback are stopped whenever the screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAll();
    }

    private void stopAll() {
        // Shared by onPause, onDestroy, the stop button and the latency button; both playback and
        // capture are stopped.
        recorderEditor.stopPlayback();
        recorderEditor.stopCapture();
    }

    public void setupClickListeners() {
        recordButton.setOnClickListener(v -> {
            // The button passes itself, so a permission granted later clicks record again.
            if (checkRecordPermission(v)) {
                startRecording();
            }
        });

        latencyButton.setOnClickListener(v -> {
            if (checkRecordPermission(v)) {
                // Everything is stopped before calibrating. topLayout is darkened and also handed
                // to the calibrator's show.
                stopAll();
                topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.popupbackcolor));
                new LatencyCalibrator(this, songSettings).show(topLayout);
            }
        });

        playButton.setOnClickListener(v -> {
            try {
                // With nothing playing a new playback starts; otherwise updatePlayState refreshes
                // the icon. Failures are logged under "Error 1".
                if (!recorderEditor.isPlaybackActive()) {
                    startPlayback();
                } else {
                    updatePlayState();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("Activity_mc_ui_sound_recorder", "Error 1");
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "Error al reproducir. " + e.getMessage());
                e.printStackTrace();
            }
        });

        stopButton.setOnClickListener(v -> stopAll());

        metronomeToggle.setOnClickListener(v -> recorderEditor.setMetronomeOn(metronomeToggle.isChecked()));

        // The save button and the title open the same dialog, and both do nothing while there is
        // no take.
        saveButton.setOnClickListener(v -> showSaveDialog());
        recordingNameText.setOnClickListener(v -> showSaveDialog());

        insertButton.setOnClickListener(v -> insertRecording());

        backButton.setOnClickListener(v -> {
            // The discard prompt appears only for a take with unsaved changes; otherwise the
            // screen closes without a result.
            if (recorderEditor.isElementRecording() && hasChanges) {
                MessageDialog messageDialog = new MessageDialog(this, new StateListener() {
                    @Override
                    public void onPause() {
                        topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_sound_recorder.this, R.color.transparente));
                    }

                    @Override
                    public void onResume() {
                        finish();
                    }

                    @Override
                    public void onReady() {
                        topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_sound_recorder.this, R.color.transparente));
                    }
                },
                        getString(R.string.backmessage), getString(R.string.discard), getString(R.string.stay), 1);
                topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.popupbackcolor));
                messageDialog.show();
            } else {
                finish();
            }
        });
    }

    /**
     * True when the microphone can be used now. Otherwise the permission is asked (request code 2)
     * and the button is pressed again when it is granted.
     */
    private boolean checkRecordPermission(View requester) {
        // Low space shows a toast, a pending request remembers the requester, and any state other
        // than AUDIO_READY returns false.
        int state = StorageHelper.checkRecordPermission(this);
        if (state == StorageHelper.AUDIO_LOW_SPACE) {
            ToastHelper.show(this, getString(R.string.nospacetorecord), 1, true);
        } else if (state == StorageHelper.PERMISSION_PENDING) {
            permissionRequester = requester;
        }
        return state == StorageHelper.AUDIO_READY;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked; on denial nothing is clicked, and
        // permissionRequester is overwritten on the next pending check.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && permissionRequester != null) {
            permissionRequester.performClick();
        }
    }

    /**
     * A new take: the capture file is prepared, the capture thread started, and the playback
     * (song and/or click) started; capture keeps what arrives from the playback's start on.
     */
    private void startRecording() {
        // No take starts while playback is active, including plain playback started with the play
        // button.
        if (recorderEditor.isPlaybackActive()) return;
        try {
            if (recorderEditor.resumeRecording()) {
                recorderEditor.startCapture();
                if (recorderEditor.startPlayback(songSettings.bpm, songSettings.mode, songSettings.beatCount, songSettings.beatDenominator, true)) {
                    // The screen is kept on for the duration of the take; resetControls clears the
                    // flag.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    setRunning(true);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("Activity_mc_ui_sound_recorder", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error al grabar. " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void startPlayback() throws Exception {
        // Plain playback passes false as the last argument, where recording passes true.
        if (recorderEditor.startPlayback(songSettings.bpm, songSettings.mode, songSettings.beatCount, songSettings.beatDenominator, false)) {
            setRunning(true);
            playButton.setSelected(true);
            playButton.setImageDrawable(getDrawable(R.drawable.ic_mu_ui_pause_24dp));
        }
    }

    /**
     * 1 resumed (pause icon), 2 paused now (play icon).
     */
    public void updatePlayState() {
        // Other states leave the icon as it is; unlike a new playback, the selected flag is not
        // changed here.
        int state = recorderEditor.getPlaybackState();

        if (state == 1) {
            playButton.setImageDrawable(getDrawable(R.drawable.ic_mu_ui_pause_24dp));
        } else if (state == 2) {
            playButton.setImageDrawable(getDrawable(R.drawable.ic_mu_ui_play_24dp));
        }
    }

    private void setRunning(boolean running) {
        // Record and stop are always enabled opposite to each other, so a second take cannot start
        // while one is running.
        recordButton.setEnabled(!running);
        stopButton.setEnabled(running);
        recorderEditor.setRecordingCounterVisible(running);
    }

    /**
     * Called by the editor: 1 playback ended, 3 playback stopped, 11 a take was captured.
     */
    public void resetControls(int state) {
        // Every state clears keep-screen-on and resets the controls; only 11 marks the screen as
        // having unsaved changes.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRunning(false);
        playButton.setSelected(false);
        playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mu_ui_play_24dp));
        if (state == 11) {
            hasChanges = true;
        }
    }

    public void updateTimeText(long ms) {
        // The time in milliseconds is formatted and shown in the editor's recording counter.
        recorderEditor.setRecordingCounter(MusicUtils.formatDuration(ms));
    }

    public void bindElement(PlayableItem item) {
        // item must not be null; its name becomes the title.
        recordingNameText.setText(item.getName());
    }

    private void showSaveDialog() {
        if (!recorderEditor.isElementRecording()) return;
        // onEdit and onCommit both save the same way; only the toast text differs.
        SaveDialog saveDialog = new SaveDialog(this, 5, new TextEditListener() {
            @Override
            public void onCancel() {
                topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mc_ui_sound_recorder.this, R.color.transparente));
            }

            @Override
            public void onEdit(String name, String author) {
                saveRecording(name, author, R.string.elemsaved);
            }

            @Override
            public void onCommit(String name, String author) {
                saveRecording(name, author, R.string.elemupdated);
            }
        }, recorderEditor.getRecordingName(), recorderEditor.getRecordingAuthor());

        topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.popupbackcolor));
        saveDialog.show();
    }

    private void saveRecording(String name, String author, int messageId) {
        topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.transparente));
        // The overlay is cleared first, whatever the outcome; the title and hasChanges change only
        // when the save succeeds.
        if (recorderEditor.saveRecording(name, author, songSettings.bpm, false, true)) {
            recordingNameText.setText(name);
            ToastHelper.show(this, getString(messageId, getString(R.string.recordingMin)), 1, false);
            hasChanges = false;
        } else {
            ToastHelper.show(this, getString(R.string.wrong_data_error), 1, true);
        }
    }

    /**
     * A take not saved yet is saved under an automatic name "<recording>_<n>" before it is returned.
     */
    private void insertRecording() {
        if (!recorderEditor.isElementRecording()) {
            ToastHelper.show(this, getString(R.string.noplayablecontent), 1, true);
            return;
        }
        // A take with unsaved changes, or one with no stored id yet (itemId 0), is saved first;
        // otherwise the stored take is returned as it is. Example: counter 2 gives the name
        // label_2 and stores 3.
        if (hasChanges || recorderEditor.getMusicalElement().getItemId() == 0) {
            String author = recorderEditor.getRecordingAuthor();
            if (author.equals("")) {
                author = songSettings.author;
            }
            String name = getString(R.string.recordingMin) + "_" + songSettings.autoRecordingConsec;
            songSettings.setAutoRecordingConsec(songSettings.autoRecordingConsec + 1);
            // A failed save keeps the screen open, and the counter stays advanced.
            if (!recorderEditor.saveRecording(name, author, songSettings.bpm, true, true)) {
                ToastHelper.show(this, getString(R.string.wrong_data_error), 1, true);
                return;
            }
        }
        // The update flag is true only when the screen was launched with an existing id.
        finishWithResult(elementId > 0);
    }

    private void finishWithResult(boolean edited) {
        Intent outIntent = new Intent();
        Bundle outBundle = new Bundle();
        outBundle.putLong("selectedId", recorderEditor.getMusicalElement().getItemId());
        // Unlike the rhythm screen, the type comes from getElementType rather than from the
        // element.
        outBundle.putInt("selectedType", recorderEditor.getElementType());
        outBundle.putInt("rowid", rowId);
        outBundle.putInt("columnid", columnId);
        outBundle.putInt("position", position);
        outBundle.putBoolean("update", edited);

        outIntent.putExtras(outBundle);

        setResult(RESULT_OK, outIntent);
        finish();
    }

    private void readIntentExtras() {
        Intent sourceIntent = getIntent();
        // Each missing extra defaults to 0.
        elementId = sourceIntent.getIntExtra("id", 0);
        compositionId = sourceIntent.getIntExtra("compositionid", 0);
        position = sourceIntent.getIntExtra("position", 0);
        rowId = sourceIntent.getIntExtra("rowid", 0);
        columnId = sourceIntent.getIntExtra("columnid", 0);
    }
}
