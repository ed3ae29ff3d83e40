/*
 * Drives the piano editor through its real screen under Robolectric. Each test opens the editor
 * with an intent, taps grid cells with synthetic touch events, clicks buttons and dialog controls,
 * and then checks one of three things: the views, the Melody stored in the database, or the result
 * intent. The FreshDatabase rule gives each test its own database. Every controller built here
 * goes into opened, so tearDown can finish the lifecycles the tests leave running. Queued
 * main-looper work is drained with idle(), while playback state is polled in real time with
 * waitFor.
 */
package com.bridelin.musiccreator.uinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.AppSettings;
import app.MusicUtils;
import app.database.DatabaseManager;
import app.database.FreshDatabase;
import app.net.ContentServer;
import app.music.model.ChordMelody;
import app.music.model.Melody;
import app.music.model.MelodyNote;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.musiccreator.ChannelView;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicMainEditor;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicalSquareView;
import com.bridelin.musiccreator.uinterface.piano.MelodyNoteView;
import com.bridelin.musiccreator.uinterface.piano.PianoMainEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The piano editor (melody type 2, chord type 4), opened with the extras manual mode passes.
 */
@RunWith(RobolectricTestRunner.class)
public class PianoEditorTest {

    /**
     * Per-test database: melodies saved in one test are not visible to the next.
     */
    @Rule
    public FreshDatabase db = new FreshDatabase();

    /**
     * Collects every activity controller a test builds, including the manual-mode one, so tearDown
     * can shut each down after the test, even when assertions fail midway.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Runs before every test, so every editor opened here starts from the same first-melody
     * setting.
     */
    @Before
    public void setUp() {
        // the guide has its own tests
        new AppSettings(RuntimeEnvironment.getApplication()).setFirstMelodyEmpty(false);
    }

    @After
    public void tearDown() {
        // A discard or an insert calls finish, and the activity can reach destroyed before
        // teardown; the isDestroyed check skips those so destroy is not driven twice.
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                // The calls follow the lifecycle order from resumed back to destroyed, because
                // setup() left each activity resumed.
                c.pause().stop().destroy();
            }
        }
    }

    /**
     * Taps toggle a cell, so tapping (9, 8) a second time removes that note and leaves 2 active
     * cells. The list is captured before saving, so the reload is compared with what was on
     * screen.
     */
    @Test
    public void notesTappedInAreSavedAndReload() throws Exception {
        Activity_mc_ui_piano piano = open(2, 0);
        PianoMainEditor editor = piano.findViewById(R.id.piano_layout);
        tap(editor.findViewAtPosition(5, 0));
        tap(editor.findViewAtPosition(7, 4));
        tap(editor.findViewAtPosition(9, 8));
        tap(editor.findViewAtPosition(9, 8));   // tapped again: off
        assertTrue(piano.hasChanges);
        List<String> tapped = activeNotes(piano);
        assertEquals(2, tapped.size());

        // Saving takes two clicks: the toolbar save button opens the naming dialog, and the
        // dialog's own btnsave stores the melody.
        piano.findViewById(R.id.btnsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edtcompname)).setText("Tune one");
        save.findViewById(R.id.btnsave).performClick();
        assertEquals("Tune one", text(piano, R.id.tvrhythmname));
        assertFalse(piano.hasChanges);
        // An id above zero shows the melody got a database row; open passes it back through the id
        // extra.
        long id = editor.getMusicalElement().getItemId();
        assertTrue(id > 0);

        Activity_mc_ui_piano reopened = open(2, id);
        assertEquals("Tune one", text(reopened, R.id.tvrhythmname));
        // activeNotes keeps grid order, so this checks both the note/position pairs and their
        // order after the reload.
        assertEquals(tapped, activeNotes(reopened));
    }

    /**
     * Covers naming rules and an update that keeps the same database entry.
     */
    @Test
    public void renameUpdatesTheStoredMelodyInPlace() throws Exception {
        Activity_mc_ui_piano piano = open(2, 0);
        PianoMainEditor editor = piano.findViewById(R.id.piano_layout);
        tap(editor.findViewAtPosition(3, 2));
        piano.findViewById(R.id.btnsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        EditText name = save.findViewById(R.id.edtcompname);
        name.setText("");
        // With an empty name the dialog's save button is disabled, so the first save can only go
        // through once a name is typed.
        assertFalse(save.findViewById(R.id.btnsave).isEnabled());
        name.setText("First name");
        save.findViewById(R.id.btnsave).performClick();
        long id = editor.getMusicalElement().getItemId();

        // a stored name opens the dialog as an update of that melody
        tap(editor.findViewAtPosition(4, 6));
        piano.findViewById(R.id.tvrhythmname).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals(piano.getString(R.string.update), ((TextView) rename.findViewById(R.id.btnsave)).getText().toString());
        ((EditText) rename.findViewById(R.id.edtcompname)).setText("Second name");
        rename.findViewById(R.id.btnsave).performClick();

        assertEquals("Second name", text(piano, R.id.tvrhythmname));
        assertFalse(piano.hasChanges);
        // The item id is unchanged and the old name is no longer taken, so the rename replaced the
        // row in place rather than adding a second one.
        assertEquals(id, editor.getMusicalElement().getItemId());
        assertFalse(Melody.isNameTaken(piano, "First name"));
        Melody stored = new Melody();
        stored.setItemId(id);
        assertTrue(stored.load(piano, null));
        assertEquals("Second name", stored.getName());
        assertEquals(2, stored.getNotes().size());
    }

    /**
     * Covers the transport controls, the repeat and metronome toggles and the bpm dialog.
     */
    @Test
    public void playStopRepeatMetronomeAndBpm() throws Exception {
        Activity_mc_ui_piano piano = open(2, 0);
        PianoMainEditor editor = piano.findViewById(R.id.piano_layout);
        View play = piano.findViewById(R.id.btnplaysong);
        View stop = piano.findViewById(R.id.btnstop);

        // nothing to play yet
        play.performClick();
        // An empty melody does not start playback.
        assertFalse(editor.isPlaying());

        tap(editor.findViewAtPosition(5, 0));
        piano.findViewById(R.id.btnrepeat).performClick();
        assertTrue(piano.findViewById(R.id.btnrepeat).isSelected());
        piano.findViewById(R.id.metronome_toggle).performClick();
        play.performClick();
        assertTrue(stop.isEnabled());
        // Playback state changes outside the main looper, so the test polls for it instead of
        // idling.
        waitFor(editor::isPlaying);

        stop.performClick();
        idle();
        // The stop click's effect on the play button is posted, so idle() runs before the play
        // button's selected state is checked.
        assertFalse(play.isSelected());

        // Called directly on the player so no audio from this test runs past its end.
        editor.getAudioPlayer().stopPlayback();

        piano.findViewById(R.id.bpmconstraint).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * btnoption2 keeps the editor open and btnoption1 finishes it. A discard sets no result
     * intent, so manual mode gets nothing back.
     */
    @Test
    public void backWithUnsavedChangesAsksToDiscardOrStay() throws Exception {
        Activity_mc_ui_piano piano = open(2, 0);
        PianoMainEditor editor = piano.findViewById(R.id.piano_layout);
        tap(editor.findViewAtPosition(5, 0));

        piano.findViewById(R.id.btnback).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(piano.getString(R.string.backmessage), text(ask, R.id.messagex));
        ask.findViewById(R.id.btnoption2).performClick();   // stay
        assertFalse(piano.isFinishing());

        piano.findViewById(R.id.btnback).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnoption1).performClick();   // discard
        assertTrue(piano.isFinishing());
        assertNull(shadowOf(piano).getResultIntent());
    }

    /**
     * Opens the chord editor (type 4). After the chord button is pressed, a single tap puts down
     * several notes, so the count rises from 1 to more than 2.
     */
    @Test
    public void chordButtonAddsTheChordNotesOfATappedNote() throws Exception {
        Activity_mc_ui_piano piano = open(4, 0);
        PianoMainEditor editor = piano.findViewById(R.id.piano_layout);
        tap(editor.findViewAtPosition(20, 0));
        assertEquals(1, activeNotes(piano).size());

        piano.findViewById(R.id.btnActionChord).performClick();
        tap(editor.findViewAtPosition(20, 4));
        assertTrue(activeNotes(piano).size() > 2);
    }

    /**
     * Edits one note's length and volume, then plays the keyboard keys and adds and removes a
     * measure. Saving at the end checks that size and volume reach the database.
     */
    @Test
    public void resizeVolumeKeysAndMeasures() throws Exception {
        Activity_mc_ui_piano piano = open(2, 0);
        PianoMainEditor editor = piano.findViewById(R.id.piano_layout);
        GridLayout grid = piano.findViewById(R.id.grid);
        MelodyNoteView note = editor.findViewAtPosition(5, 0);
        tap(note);

        // drag the note's right handle two cells on
        float w = note.getWidth();
        // A press at width - 2 lands 2 px inside the note's right edge, where the resize handle
        // is. Moving by exactly 2 * w to 3w - 2 keeps that same offset two cells further on, and
        // the test expects size 4 afterwards.
        touch(note, MotionEvent.ACTION_DOWN, w - 2);
        touch(note, MotionEvent.ACTION_MOVE, 3 * w - 2);
        touch(note, MotionEvent.ACTION_UP, 3 * w - 2);
        assertEquals(4, note.getSize());

        // long press: the volume slider
        touch(note, MotionEvent.ACTION_DOWN, 2);
        // The clock is moved on one second between down and up, so the press counts as a long
        // press; tap() keeps its two events 40 ms apart, so it never triggers this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(note, MotionEvent.ACTION_UP, 2);
        Dialog volume = ShadowDialog.getLatestDialog();
        ((SeekBar) volume.findViewById(R.id.volume)).setProgress(40);
        volume.findViewById(R.id.btncancel).performClick();
        // Progress 40 reads back as 0.4, so each slider step is one hundredth of full volume. The
        // value is checked after the cancel button, so the slider change is already applied when
        // the dialog closes.
        assertEquals(0.4, note.getNote().getVolume(), 0.001);

        // a key of the keyboard plays its note, a greyed one is off
        ViewGroup keys = piano.findViewById(R.id.keys_container);
        int playable = 0;
        // Only enabled TextView children count as playable keys. performClick returns true only
        // when a click listener ran, so each such key must have one.
        for (int i = 0; i < keys.getChildCount(); i++) {
            if (keys.getChildAt(i) instanceof TextView && keys.getChildAt(i).isEnabled()) {
                assertTrue(keys.getChildAt(i).performClick());
                playable++;
            }
        }
        assertTrue(playable > 0);

        // columns holds the width of the single starting measure, so one more measure doubles it.
        int columns = grid.getColumnCount();
        piano.findViewById(R.id.add_more_icon).performClick();
        assertEquals(2 * columns, grid.getColumnCount());
        piano.findViewById(R.id.remove_icon).performClick();
        // The second remove finds only one measure left and changes nothing, so the count goes
        // back to exactly columns.
        piano.findViewById(R.id.remove_icon).performClick();   // one measure always stays
        assertEquals(columns, grid.getColumnCount());
        // The note is looked up again by its id, and the test expects its size of 4 to survive the
        // measure being added and then removed.
        assertEquals(4, editor.findNoteView((int) note.getNote().getNoteId(), 0).getSize());

        piano.findViewById(R.id.btnsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edtcompname)).setText("Long note");
        save.findViewById(R.id.btnsave).performClick();
        Melody stored = new Melody();
        stored.setItemId(editor.getMusicalElement().getItemId());
        assertTrue(stored.load(piano, null));
        assertEquals(1, stored.getNotes().size());
        assertEquals(4, stored.getNotes().get(0).getSize());
        assertEquals(0.4, stored.getNotes().get(0).getVolume(), 0.001);
    }

    @Test
    public void randomMelodyCreateSimilarInsert() throws Exception {
        // The random dialog reads the content server URL from default preferences. The server is
        // started and written there before the editor opens, and finally stops it even when an
        // assertion fails.
        ContentServer server = ContentServer.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("contentServerUrl", server.getUrl()).commit();
            Activity_mc_ui_piano piano = open(2, 0);
            PianoMainEditor editor = piano.findViewById(R.id.piano_layout);
            piano.findViewById(R.id.btnvarita).performClick();
            Dialog random = ShadowDialog.getLatestDialog();
            // each preview plays before the next tap
            random.findViewById(R.id.btncreate).performClick();
            waitFor(() -> editor.getAudioPlayer().isPlaying());
            random.findViewById(R.id.btnsimilar).performClick();
            waitFor(() -> editor.getAudioPlayer().isPlaying());
            random.findViewById(R.id.btninsert).performClick();
            idle();

            assertFalse(random.isShowing());
            List<MelodyNote> notes = ((Melody) editor.getMusicalElement()).getNotes();
            assertFalse(notes.isEmpty());
            // Every note of the inserted melody has exactly one active cell on the grid.
            assertEquals(notes.size(), activeNotes(piano).size());
            editor.getAudioPlayer().stopPlayback();
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the chord generator dialog as a free user. It adds one pro-only chord type so that both
     * kinds exist in the type spinner.
     */
    @Test
    public void chordMelodyFromASequenceAndAFreeChordType() throws Exception {
        ContentServer server = ContentServer.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("contentServerUrl", server.getUrl()).commit();
            addProChordType();
            Activity_mc_ui_piano piano = open(4, 0);
            PianoMainEditor editor = piano.findViewById(R.id.piano_layout);
            piano.findViewById(R.id.btnvarita).performClick();
            Dialog chords = ShadowDialog.getLatestDialog();
            Spinner types = chords.findViewById(R.id.chord_type);
            View insert = chords.findViewById(R.id.btninsert);

            // a free user cannot insert with a pro-only chord type
            types.setSelection(indexOfChordType(types, true));
            idle();
            assertFalse(insert.isEnabled());
            types.setSelection(indexOfChordType(types, false));
            idle();
            assertTrue(insert.isEnabled());
            // the largest size offered: the chord spans it
            Spinner sizes = chords.findViewById(R.id.size);
            sizes.setSelection(sizes.getCount() - 1);

            chords.findViewById(R.id.btncreate).performClick();
            waitFor(() -> editor.getAudioPlayer().isPlaying());
            insert.performClick();
            idle();

            assertFalse(chords.isShowing());
            assertTrue(editor.getMusicalElement() instanceof ChordMelody);
            // The selected item of the size spinner is compared directly with the element's
            // duration, so the sizes offered are the duration values themselves.
            assertEquals(sizes.getSelectedItem(), editor.getMusicalElement().getDuration());
            assertFalse(activeNotes(piano).isEmpty());
            editor.getAudioPlayer().stopPlayback();
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the full round trip from manual mode to the piano editor and back. The result intent
     * must carry the row and position of the original tap.
     */
    @Test
    public void insertedMelodyReturnsToManualModeAtItsRowAndPosition() throws Exception {
        // Turns off the manual-mode guide, as setUp does for the melody guide.
        new AppSettings(RuntimeEnvironment.getApplication()).setFirstCompEmpty(false);
        ActivityController<Activity_mc_ui_manual_mode> manualController =
                Robolectric.buildActivity(Activity_mc_ui_manual_mode.class).setup();
        opened.add(manualController);
        Activity_mc_ui_manual_mode manual = manualController.get();
        Dialog start = ShadowDialog.getLatestDialog();
        start.findViewById(R.id.newproject).performClick();
        idle();
        start.findViewById(R.id.btnok).performClick();
        idle();

        // a tap on an empty place of the first row, then "melody" with the first instrument
        MusicMainEditor song = manual.findViewById(R.id.music_layout);
        ChannelView row = song.getChannelAt(0);
        // The tap goes one pixel into position 8 of the first row, past the boundary between
        // positions 7 and 8, so the editor is asked for that slot. The result extras are expected
        // to echo rowid 0 and position 8.
        float x = 8 * MusicUtils.getPositionSize(manual, new AppSettings(manual).mode) + 1;
        touch(row, MotionEvent.ACTION_DOWN, x);
        touch(row, MotionEvent.ACTION_UP, x);
        Dialog kind = ShadowDialog.getLatestDialog();
        kind.findViewById(R.id.btnmelody).performClick();
        kind.findViewById(R.id.btnok).performClick();

        ShadowActivity.IntentForResult started = shadowOf(manual).getNextStartedActivityForResult();
        assertEquals(Activity_mc_ui_piano.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<Activity_mc_ui_piano> pianoController =
                Robolectric.buildActivity(Activity_mc_ui_piano.class, started.intent).setup();
        opened.add(pianoController);
        Activity_mc_ui_piano piano = pianoController.get();
        idle();
        PianoMainEditor editor = piano.findViewById(R.id.piano_layout);
        // the new song's scale greys out the keys outside it
        tap(enabledCell(editor, 5, 0));
        tap(enabledCell(editor, 10, 4));
        assertEquals(2, activeNotes(piano).size());
        piano.findViewById(R.id.btninsert).performClick();

        // Insert finishes the editor with a result: the saved melody's id and type 2 plus the row
        // and position it was opened for. The melody is saved under the default name melody_1.
        assertTrue(piano.isFinishing());
        Intent result = shadowOf(piano).getResultIntent();
        long id = result.getLongExtra("selectedId", 0);
        assertTrue(id > 0);
        assertEquals(2, result.getIntExtra("selectedType", 0));
        assertEquals(0, result.getIntExtra("rowid", -1));
        assertEquals(8, result.getIntExtra("position", -1));
        assertEquals(piano.getString(R.string.melody) + "_1", text(piano, R.id.tvrhythmname));

        // The result intent is handed back to manual mode by hand. After idling, position 8 of row
        // 0 must hold the same melody with both notes.
        shadowOf(manual).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
        MusicalSquareView placed = row.getItemViewAtPosition(8);
        assertNotNull(placed);
        assertEquals(id, placed.getMusicalElement().getItemId());
        assertEquals(2, ((Melody) placed.getMusicalElement()).getNotes().size());
    }

    /**
     * The long id is cast to an int for the id extra; 0 opens a new, empty element. The rest of
     * the extras are fixed, so every editor opened here looks like it was opened from row 1,
     * position 8.
     */
    private Activity_mc_ui_piano open(int type, long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_mc_ui_piano.class)
                .putExtra("id", (int) id).putExtra("instrument", "piano").putExtra("elementType", type)
                .putExtra("position", 8).putExtra("rowid", 1).putExtra("columnid", -1);
        ActivityController<Activity_mc_ui_piano> c = Robolectric.buildActivity(Activity_mc_ui_piano.class, intent).setup();
        opened.add(c);
        // Drains work posted during setup before the test starts tapping.
        idle();
        return c.get();
    }

    /** "noteId@position" of every active cell, in grid order. */
    private static List<String> activeNotes(Activity activity) {
        // Every grid child is cast to MelodyNoteView, so the grid must hold nothing else.
        GridLayout grid = activity.findViewById(R.id.grid);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            MelodyNoteView v = (MelodyNoteView) grid.getChildAt(i);
            if (v.isActive()) {
                MelodyNote n = v.getNote();
                result.add(n.getNoteId() + "@" + n.getPosition());
            }
        }
        return result;
    }

    /** The database asset holds no pro-only chord type: one as the upgrade steps add them. */
    private static void addProChordType() {
        // The three inserts share one chord type id and identifier: the type row, one pattern row
        // at position 0, and the name shown in the spinner for language 1.
        DatabaseManager dbm = new DatabaseManager(RuntimeEnvironment.getApplication());
        ContentValues type = new ContentValues();
        type.put("idChordType", 28);
        type.put("idname", "merengue_2");
        type.put("instrument", "any");
        // order is an SQL keyword, so the column name is quoted with backticks for the generated
        // statement.
        type.put("`order`", 652);
        type.put("size", 8);
        type.put("beatn", 4);
        type.put("beatd", 4);
        type.put("changePosition", "0");
        type.put("rhythm", "Merengue");
        // verspro is set to 1 here. The chord test expects this inserted type to be the one whose
        // isPro() is true.
        type.put("verspro", 1);
        dbm.insertRow("ChordType", type);
        ContentValues pattern = new ContentValues();
        pattern.put("idChordType", 28);
        pattern.put("position", 0);
        pattern.put("volume", 1.0);
        pattern.put("chordnotes", "0,1,2");
        pattern.put("notessize", "4,4,4");
        dbm.insertRow("ChordPattern", pattern);
        ContentValues name = new ContentValues();
        name.put("idLanguage", 1);
        name.put("identifier", "merengue_2");
        name.put("traslation", "Merengue 2");
        dbm.insertRow("Translation", name);
    }

    /**
     * Returns the first spinner index whose type's isPro() matches pro. If none matches it throws
     * an AssertionError, so the test fails with a message instead of selecting a wrong index.
     */
    private static int indexOfChordType(Spinner spinner, boolean pro) {
        for (int i = 0; i < spinner.getCount(); i++) {
            ChordMelody.ChordType type = (ChordMelody.ChordType) spinner.getItemAtPosition(i);
            if (type.isPro() == pro) {
                return i;
            }
        }
        throw new AssertionError("no chord type with pro=" + pro);
    }

    private static MelodyNoteView enabledCell(PianoMainEditor editor, int fromRow, int column) {
        // The loop has no end condition. It moves to the next row index until a cell in the column
        // is enabled and returns that cell.
        for (int row = fromRow; ; row++) {
            MelodyNoteView v = editor.findViewAtPosition(row, column);
            if (v.isEnabled()) {
                return v;
            }
        }
    }

    /**
     * Sends one event at x with y fixed at 2, so a sequence of these calls can press, drag along
     * the row and release. The event is recycled after dispatch because MotionEvent.obtain takes
     * it from a pool.
     */
    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, 2, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * The up event is stamped 40 ms after the down, well short of the one second used for the long
     * press. Both events hit the point (2, 2), near the cell's top-left corner and away from the
     * right resize handle.
     */
    static void tap(View v) {
        assertNotNull(v);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 2, 2, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Polls every 10 ms for up to 20 seconds of wall-clock time and fails with "timed out" once
     * that deadline passes. The loop only sleeps and never idles the main looper.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Runs the tasks already due on the main looper, such as dialog and view updates posted by a
     * click.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
