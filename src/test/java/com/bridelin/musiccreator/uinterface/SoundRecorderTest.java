/*
 * Robolectric tests that drive the sound recorder screen through its buttons and dialogs while a
 * synthetic microphone supplies known samples. feedMicrophone installs a shadow AudioRecord source
 * that computes each sample from a function and sleeps to keep a real-time pace. waitFor advances
 * the main looper's clock in step with wall-clock time, so capture threads and posted callbacks
 * move forward together. The tests check that takes are stored unbroken, saved and reloaded with a
 * duration in beats, inserted into a manual-mode song, refused when space is low, and used to
 * calibrate latency. setUp and tearDown reset the database and the source so no test sees
 * another's data.
 */
package com.bridelin.musiccreator.uinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.AppSettings;
import app.MusicUtils;
import app.audio.MetronomeRenderer;
import app.database.FreshDatabase;
import app.music.model.Composition;
import app.music.model.VoiceRecording;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.musiccreator.ChannelView;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicMainEditor;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicalSquareView;
import com.bridelin.musiccreator.uinterface.recording.RecordingMainEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

/**
 * The sound recorder driven through its screen. The microphone is Robolectric's AudioRecord fed
 * by a source that delivers known 48 kHz mono samples in real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h480dp-land")
public class SoundRecorderTest {

    @Before
    public void setUp() throws Exception {
        // Reset here and in tearDown so ids and names saved by one test cannot collide with those
        // of the next.
        FreshDatabase.reset();
        // the device's free space: 400 MB (Robolectric reports none unless told)
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 200000, 100000, 100000);
    }

    @After
    public void tearDown() throws Exception {
        // Removes the provider installed by feedMicrophone so a later test cannot read this test's
        // stream.
        ShadowAudioRecord.clearSource();
        FreshDatabase.reset();
    }

    @Test
    public void aRecordingOfTheSourceIsSavedWithItsLengthAndReloads() throws Exception {
        // sample n of each capture is n % 1000 + 1
        feedMicrophone(n -> n % 1000 + 1);
        ActivityController<Activity_mc_ui_sound_recorder> controller = Robolectric.buildActivity(Activity_mc_ui_sound_recorder.class).setup();
        Activity_mc_ui_sound_recorder activity = controller.get();

        // the first press asks for the microphone; granting it starts the take
        activity.findViewById(R.id.btnrecord).performClick();
        // Without the permission, the first click only raises the request and does not record yet.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The shadow grants the permission but delivers no callback, so the result is passed in by
        // hand; only after it does the stop button become enabled.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.findViewById(R.id.btnstop).isEnabled());

        // 600 ms of real time is about 28,800 samples (57,600 bytes) at 48 kHz, well above the
        // 9600-byte minimum in assertUnbrokenRun.
        Thread.sleep(600);
        activity.findViewById(R.id.btnstop).performClick();
        // Stopping completes through the looper, so the test waits for the activity to flag the
        // take as changed.
        waitFor(() -> activity.hasChanges);

        VoiceRecording take = (VoiceRecording) editor(activity).getMusicalElement();
        // An offset of 0 checks against the first source, whose values cycle 1 to 1000.
        assertUnbrokenRun(take.getRecordingFile(), 0);

        // its waveform is drawn across the screen, and it plays back to its end
        assertTrue(activity.findViewById(R.id.soundWaveView).getLayoutParams().width > 0);
        playToTheEnd(activity);

        // a second take after the playback captures the new input, and plays back in turn
        feedMicrophone(n -> n % 1000 + 2001);
        activity.findViewById(R.id.btnrecord).performClick();
        Thread.sleep(600);
        // The file is the same object as before and already holds data while the second take is
        // running.
        assertTrue(take.getRecordingFile().length() > 0);
        activity.findViewById(R.id.btnstop).performClick();
        // With offset 2000 the value after 3000 must be (3000 - 2000) % 1000 + 1 + 2000 = 2001. A
        // stale 500 would instead require 1501.
        byte[] pcm = assertUnbrokenRun(take.getRecordingFile(), 2000);
        playToTheEnd(activity);

        activity.findViewById(R.id.btnsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edtcompname)).setText("Take one");
        save.findViewById(R.id.btnsave).performClick();
        ShadowLooper.idleMainLooper();
        long id = take.getItemId();
        assertTrue(id > 0);
        AppSettings settings = new AppSettings(activity);
        int bytesPerBeat = MetronomeRenderer.computeSamplesPerBeat(settings.mode, settings.beatCount, settings.beatDenominator, settings.bpm);
        int beats = pcm.length / bytesPerBeat;
        // Rounds an odd count up to the next even one: 5 becomes 6, while 4 stays 4.
        beats += beats % 2;
        VoiceRecording stored = new VoiceRecording();
        stored.setItemId(id);
        assertTrue(stored.load(activity, null));
        assertEquals(beats, stored.getDuration());
        // The first activity is torn down so the reload below is built only from stored data.
        controller.pause().stop().destroy();

        Activity_mc_ui_sound_recorder reloaded = Robolectric.buildActivity(Activity_mc_ui_sound_recorder.class,
                new Intent().putExtra("id", (int) id)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Take one", ((TextView) reloaded.findViewById(R.id.tvrhythmname)).getText().toString());
        VoiceRecording loaded = (VoiceRecording) editor(reloaded).getMusicalElement();
        assertEquals(take.getRecordingFile(), loaded.getRecordingFile());
        assertEquals(beats, loaded.getDuration());
        // The stored file keeps exactly the bytes of the second take.
        assertEquals(pcm.length, loaded.getRecordingFile().length());
    }

    @Test
    public void aTakeAlongTheSongIsInsertedIntoManualMode() throws Exception {
        // A sawtooth from -10000 to 9900 in steps of 100, repeating every 200 samples, so the
        // drawn waveform has height.
        feedMicrophone(n -> (n % 200) * 100 - 10000);
        // Granting up front lets the first record click start the take directly, with no
        // permission round trip.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // a new project with the seed rhythm 1 on its first row, as the rhythm editor returns it
        Activity_mc_ui_manual_mode manual = Robolectric.buildActivity(Activity_mc_ui_manual_mode.class).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog start = ShadowDialog.getLatestDialog();
        start.findViewById(R.id.newproject).performClick();
        ShadowLooper.idleMainLooper();
        start.findViewById(R.id.btnok).performClick();
        ShadowLooper.idleMainLooper();
        MusicMainEditor song = manual.findViewById(R.id.music_layout);
        // Opens the type dialog on row 0, slot 0, with the rhythm button. The result below mimics
        // the rhythm editor returning item 1 of type 3.
        Intent rhythmEditor = choose(manual, song.getChannelAt(0), 0, R.id.btrhythm);
        shadowOf(manual).receiveResult(rhythmEditor, Activity.RESULT_OK, new Intent().putExtra("selectedId", 1L)
                .putExtra("selectedType", 3).putExtra("rowid", 0).putExtra("position", 0));
        ShadowLooper.idleMainLooper();
        // the song, never saved, is stored when the recorder opens
        song.findViewById(R.id.add_new_row).performClick();
        ChannelView voiceRow = song.getChannelAt(1);
        // Slot 8 of the new second row, with the voice recording button; the intent it starts is
        // returned.
        Intent opened = choose(manual, voiceRow, 8, R.id.btnvoicerec);
        assertEquals(Activity_mc_ui_sound_recorder.class.getName(), opened.getComponent().getClassName());
        long songId = song.getCompositionId();
        assertTrue(songId > 0);
        // The song's id travels to the recorder as an int extra.
        assertEquals(songId, opened.getIntExtra("compositionid", 0));

        ActivityController<Activity_mc_ui_sound_recorder> controller = Robolectric.buildActivity(Activity_mc_ui_sound_recorder.class, opened).setup();
        Activity_mc_ui_sound_recorder recorder = controller.get();
        assertTrue(((RadioButton) recorder.findViewById(R.id.recordAlongComposition)).isChecked());
        assertTrue(editor(recorder).getPlayCurrentComposition());
        // the take runs along the song's 16 beats at 100 bpm
        assertEquals("00:09", ((TextView) recorder.findViewById(R.id.tvEndTime)).getText().toString());
        recorder.findViewById(R.id.btnrecord).performClick();
        // About 19,200 samples are captured.
        Thread.sleep(400);
        recorder.findViewById(R.id.btnstop).performClick();
        waitFor(() -> recorder.hasChanges);
        recorder.findViewById(R.id.btninsert).performClick();
        // Insert ends the recorder with a result instead of saving it under a name.
        assertTrue(recorder.isFinishing());
        Intent result = shadowOf(recorder).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // 5 is the type the placed square reports below; the rhythm used 3.
        assertEquals(5, result.getIntExtra("selectedType", 0));
        long id = result.getLongExtra("selectedId", 0);
        assertTrue(id > 0);
        controller.pause().stop().destroy();

        // The recorder's result is handed back to manual mode as the answer to the intent that
        // opened it.
        shadowOf(manual).receiveResult(opened, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertEquals(1, voiceRow.getChildCount());
        MusicalSquareView placed = (MusicalSquareView) voiceRow.getChildAt(0);
        assertEquals(5, placed.getMusicalElement().getType());
        assertEquals(id, placed.getMusicalElement().getItemId());
        assertEquals(8, placed.getElementPosition());
        // The default name is the recordingMin string with suffix _1.
        assertEquals(recorder.getString(R.string.recordingMin) + "_1", placed.getMusicalElement().getName());
        // its waveform is drawn inside the square's inner padding
        RectF wave = new RectF();
        // This canvas draws nothing. It only records the bounds of paths drawn with the square's
        // voice-recording paint, keeping the last one.
        placed.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                if (paint == placed.getVoiceRecordingPaint()) path.computeBounds(wave, true);
            }
        });
        assertTrue(wave.width() > 0);
        assertTrue(wave.left >= placed.getInnerPaddingDiagram());
        assertTrue(wave.right <= placed.getWidth() - placed.getInnerPaddingDiagram());

        // the user's later save updates that song's row
        manual.findViewById(R.id.btnsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edtcompname)).setText("My song");
        save.findViewById(R.id.btnsave).performClick();
        // Saving reuses the row created when the recorder opened rather than making a new one.
        assertEquals(songId, song.getCompositionId());
        assertEquals(songId, Composition.getIdByName(manual, "My song"));
        // The placeholder song name no longer exists once the row is renamed.
        assertFalse(Composition.existsByName(manual, manual.getString(R.string.newSongName)));
    }

    @Test
    public void belowTwentyMegabytesFreeNothingIsRecorded() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 19 MB free
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 200000, 4864, 4864);
        Activity_mc_ui_sound_recorder activity = Robolectric.buildActivity(Activity_mc_ui_sound_recorder.class).setup().get();
        activity.findViewById(R.id.btnrecord).performClick();
        ShadowLooper.idleMainLooper();

        // The toast uses a view, so its text is read from the view's text field.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(activity.getString(R.string.nospacetorecord), toast.getText().toString());
        // Stop stays disabled and the editor is not recording, so the click did nothing beyond the
        // toast.
        assertFalse(activity.findViewById(R.id.btnstop).isEnabled());
        assertFalse(editor(activity).isElementRecording());
    }

    /** Checks that a take is one unbroken run of the source n % 1000 + 1 + offset; returns its bytes. */
    private static byte[] assertUnbrokenRun(File file, int offset) throws Exception {
        byte[] pcm = Files.readAllBytes(file.toPath());
        // 9600 bytes is 4800 samples, 100 ms at 48 kHz.
        assertTrue(pcm.length >= 9600);
        short[] samples = new short[pcm.length / 2];
        // Samples are decoded as little-endian 16-bit, the order feedMicrophone writes them in.
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        for (int i = 1; i < samples.length; i++) {
            // Only each sample's successor is checked, so the take may begin anywhere in the
            // cycle. Any dropped or repeated sample fails, and the message gives its index.
            assertEquals("gap at " + i, (samples[i - 1] - offset) % 1000 + 1 + offset, samples[i]);
        }
        return pcm;
    }

    private static void playToTheEnd(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.btnplaysong).performClick();
        // Stop is enabled for as long as playback runs.
        assertTrue(activity.findViewById(R.id.btnstop).isEnabled());
        // Playback is over once stop is disabled again.
        waitFor(() -> !activity.findViewById(R.id.btnstop).isEnabled());
        // A seek bar at 90 or more shows playback ran to its end rather than stopping early.
        assertTrue(((SeekBar) activity.findViewById(R.id.playSeeker)).getProgress() >= 90);
    }

    /** Taps an empty place of a row and picks a type in the dialog; returns the editor it starts. */
    private static Intent choose(Activity_mc_ui_manual_mode manual, ChannelView row, int position, int typeButton) {
        // Aims at the middle of the slot: for position 8 that is 8.5 slot widths from the row's
        // left edge.
        float x = (position + 0.5f) * MusicUtils.getPositionSize(row.getContext(), 4);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap on an empty place.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(typeButton).performClick();
        choice.findViewById(R.id.btnok).performClick();
        // Takes the intent the dialog's OK started, so a later call returns the next one.
        return shadowOf(manual).getNextStartedActivity();
    }

    @Test
    public void calibrationMeasuresTheSourcesDelay() throws Exception {
        // 150 ms of silence, then a 440 Hz tone
        feedMicrophone(n -> n < 7200 ? 0 : (int) (10000 * Math.sin(2 * Math.PI * 440 * (n - 7200) / 48000.0)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity_mc_ui_sound_recorder activity = Robolectric.buildActivity(Activity_mc_ui_sound_recorder.class).setup().get();
        activity.findViewById(R.id.btnlatency).performClick();
        Dialog calibrator = ShadowDialog.getLatestDialog();
        calibrator.findViewById(R.id.btnstart).performClick();
        // each run stops its capture 400 ms after the tone was played: the looper's clock follows real time
        waitFor(() -> calibrator.findViewById(R.id.btnsave).isEnabled());

        // The picker shows the measured delay in milliseconds.
        assertEquals(150, ((NumberPicker) calibrator.findViewById(R.id.numberPicker)).getValue());
        assertTrue(((TextView) calibrator.findViewById(R.id.latency_result_text)).getText().toString()
                .startsWith(activity.getString(R.string.latency_measure_success) + " 150."));
        calibrator.findViewById(R.id.btnsave).performClick();
        // Saving stores the measured value in the settings.
        assertEquals(150, new AppSettings(activity).latencyValue);
    }

    /**
     * Every AudioRecord gets its own stream: sample n (from its first read on) is wave(n), paced at
     * 48 kHz.
     */
    private static void feedMicrophone(IntUnaryOperator wave) {
        // Keyed by identity, so each AudioRecord keeps its own position and starts from sample 0.
        final Map<AudioRecord, long[]> positions = new IdentityHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                long[] position;
                // Reads can come from several recording threads, so access to the shared map is
                // synchronized.
                synchronized (positions) {
                    position = positions.computeIfAbsent(record, r -> new long[1]);
                }
                // An odd final byte is left untouched, since each sample needs two bytes.
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    int value = wave.applyAsInt((int) position[0]++);
                    // Writes the low byte, then the high byte. Values are cut to 16 bits, so the
                    // wave functions stay within the short range.
                    audioData[offsetInBytes + i] = (byte) value;
                    audioData[offsetInBytes + i + 1] = (byte) (value >> 8);
                }
                try {
                    // 96 bytes is 48 mono 16-bit samples, 1 ms at 48 kHz. A 3840-byte read
                    // therefore sleeps 40 ms, keeping capture near real time.
                    Thread.sleep(sizeInBytes / 96);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see that it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
                // Every read reports the full requested size.
                return sizeInBytes;
            }
        });
    }

    /** Lets the main looper's clock run with real time until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up with a failure after 30 seconds.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // The looper's clock moves by the same 10 ms just slept, so timers posted to it fire
            // close to when they would in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static RecordingMainEditor editor(Activity activity) {
        // The recorder's editor view, returned as the type the caller needs.
        return activity.findViewById(R.id.recorder_layout);
    }
}
