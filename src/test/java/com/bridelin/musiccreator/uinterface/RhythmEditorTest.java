/*
 * Drives the rhythm editor through its screen as a free user, in an 820x480 landscape
 * configuration. Each test builds the activity from an intent, toggles grid cells with synthetic
 * taps, and works the save, rename, random, row and measure controls. It then compares what the
 * grid shows with what the Rhythm model or database holds. Hits on both sides are reduced to
 * sorted "instrumentId@position" strings, so the comparisons ignore order. setUp gives every test
 * a fresh database and a running content server, and tearDown stops the server and resets shared
 * state.
 */
package com.bridelin.musiccreator.uinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.AppSettings;
import app.MusicUtils;
import app.audio.PositionListener;
import app.database.FreshDatabase;
import app.music.model.Instrument;
import app.music.model.PlayableItem;
import app.music.model.Rhythm;
import app.music.model.RhythmInstrument;
import app.music.model.RowManager;
import app.net.ContentServer;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.musiccreator.ChannelView;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicMainEditor;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicalSquareView;
import com.bridelin.musiccreator.uinterface.rhythmcreator.RhythmMainEditor;
import com.bridelin.musiccreator.uinterface.rhythmcreator.RhythmNoteView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AdFill;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The rhythm editor driven through its screen, as a free user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h480dp-land")
public class RhythmEditorTest {

    /**
     * Started anew for every test and stopped in tearDown.
     */
    private ContentServer server;

    /** A free user's insert needs the content server online: the stand-in answers on this machine. */
    @Before
    public void setUp() throws Exception {
        // Resetting here as well as in tearDown means each test starts from a fresh database.
        FreshDatabase.reset();
        server = ContentServer.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("contentServerUrl", server.getUrl()).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server first, then resets AdFill and the database. AdFill.reset runs after
        // every test, including the one that sets AdFill.interstitial.
        server.stop();
        AdFill.reset();
        FreshDatabase.reset();
    }

    /**
     * Tapping (2, 12) twice turns that cell back off, so expected holds only the first three hits.
     * The same set must come out of the database and out of the reopened grid.
     */
    @Test
    public void toggledCellsAreSavedAsTheRhythmsPatternAndReload() throws Exception {
        Activity_mc_ui_rhythm activity = open(new Intent());
        RhythmMainEditor editor = editor(activity);
        tap(editor.getNoteViewAt(0, 0));
        tap(editor.getNoteViewAt(1, 4));
        tap(editor.getNoteViewAt(2, 8));
        tap(editor.getNoteViewAt(2, 12));
        tap(editor.getNoteViewAt(2, 12));
        Set<String> expected = new TreeSet<>();
        expected.add(hit(editor, 0, 0));
        expected.add(hit(editor, 1, 4));
        expected.add(hit(editor, 2, 8));

        saveAs(activity, "My beat");
        long id = editor.getMusicalElement().getItemId();
        assertTrue(id > 0);
        assertFalse(activity.hasChanges);

        Rhythm stored = new Rhythm();
        stored.setItemId(id);
        assertTrue(stored.loadFromDb(activity));
        assertEquals(expected, hits(stored));

        // Passing the saved id as an int extra opens the stored rhythm instead of a new one.
        Activity_mc_ui_rhythm reloaded = open(new Intent().putExtra("id", (int) id));
        assertEquals("My beat", ((TextView) reloaded.findViewById(R.id.tvrhythmname)).getText().toString());
        assertEquals(expected, activeCells(editor(reloaded)));
    }

    /**
     * Create, then insert, puts a generated pattern into the editor. It is not saved, so
     * hasChanges stays true.
     */
    @Test
    public void aRandomRhythmIsInsertedWithItsHitsOnTheGrid() throws Exception {
        Activity_mc_ui_rhythm activity = open(new Intent());
        RhythmMainEditor editor = editor(activity);
        activity.findViewById(R.id.btnvarita).performClick();
        Dialog random = ShadowDialog.getLatestDialog();
        random.findViewById(R.id.btncreate).performClick();
        random.findViewById(R.id.btninsert).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(random.isShowing());
        Rhythm inserted = (Rhythm) editor.getMusicalElement();
        assertTrue(inserted.getNotes().size() > 0);
        assertEquals(hits(inserted), activeCells(editor));
        assertTrue(activity.hasChanges);
    }

    /**
     * Sets the interstitial flag and the MobileService preference before opening, so the random
     * dialog runs with an interstitial. Idling while it loads must neither close the dialog nor
     * change the rhythm.
     */
    @Test
    public void anInterstitialThatLoadsInsertsNothingUntilTheUserInserts() throws Exception {
        AdFill.interstitial = true;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MobileService", "hms").commit();
        Activity_mc_ui_rhythm activity = open(new Intent());
        RhythmMainEditor editor = editor(activity);
        activity.findViewById(R.id.btnvarita).performClick();
        Dialog random = ShadowDialog.getLatestDialog();
        // the interstitial loads
        ShadowLooper.idleMainLooper();
        assertTrue(random.isShowing());
        assertFalse(activity.hasChanges);

        random.findViewById(R.id.btncreate).performClick();
        random.findViewById(R.id.btninsert).performClick();
        // the interstitial is shown and closed
        ShadowLooper.idleMainLooper();
        assertFalse(random.isShowing());
        assertTrue(((Rhythm) editor.getMusicalElement()).getNotes().size() > 0);
        assertTrue(activity.hasChanges);
    }

    /**
     * The manual-mode activity is built here without teardown, so it stays alive until the test
     * ends.
     */
    @Test
    public void anInsertedRhythmReturnsToManualMode() throws Exception {
        Activity_mc_ui_manual_mode manual = Robolectric.buildActivity(Activity_mc_ui_manual_mode.class).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog start = ShadowDialog.getLatestDialog();
        start.findViewById(R.id.newproject).performClick();
        ShadowLooper.idleMainLooper();
        start.findViewById(R.id.btnok).performClick();
        ShadowLooper.idleMainLooper();
        ChannelView row = ((MusicMainEditor) manual.findViewById(R.id.music_layout)).getChannelAt(0);
        // Half a position width puts the tap in the middle of the first slot of row 0, where the
        // test expects the inserted rhythm to land.
        float x = 0.5f * MusicUtils.getPositionSize(manual, 4);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.btrhythm).performClick();
        choice.findViewById(R.id.btnok).performClick();
        Intent toEditor = shadowOf(manual).getNextStartedActivity();

        Activity_mc_ui_rhythm activity = open(toEditor);
        RhythmMainEditor editor = editor(activity);
        tap(editor.getNoteViewAt(0, 0));
        tap(editor.getNoteViewAt(1, 2));
        activity.findViewById(R.id.btninsert).performClick();
        assertTrue(activity.isFinishing());
        // The editor must finish with RESULT_OK. Its result intent is passed back to manual mode,
        // which places a type 3 element with the same item id, the name rhythm_1 and both hits.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(manual).receiveResult(toEditor, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals(1, row.getChildCount());
        PlayableItem placed = ((MusicalSquareView) row.getChildAt(0)).getMusicalElement();
        assertEquals(3, placed.getType());
        assertEquals(editor.getMusicalElement().getItemId(), placed.getItemId());
        assertEquals(activity.getString(R.string.rhythm) + "_1", placed.getName());
        assertEquals(2, ((Rhythm) placed).getNotes().size());
    }

    /**
     * The rename goes through the name label. The reloaded entry, looked up by the id from the
     * first save, must carry the new name and still hold both hits.
     */
    @Test
    public void renamingASavedRhythmKeepsItsEntryAndPattern() throws Exception {
        Activity_mc_ui_rhythm activity = open(new Intent());
        RhythmMainEditor editor = editor(activity);
        tap(editor.getNoteViewAt(0, 0));
        tap(editor.getNoteViewAt(2, 6));
        saveAs(activity, "My beat");
        long id = editor.getMusicalElement().getItemId();

        activity.findViewById(R.id.tvrhythmname).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edtcompname)).setText("Renamed beat");
        rename.findViewById(R.id.btnsave).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Renamed beat", ((TextView) activity.findViewById(R.id.tvrhythmname)).getText().toString());
        Rhythm stored = new Rhythm();
        stored.setItemId(id);
        assertTrue(stored.loadFromDb(activity));
        assertEquals("Renamed beat", stored.getName());
        assertEquals(2, stored.getNotes().size());
    }

    /**
     * ticks is the measure length in grid positions, so ticks + 3 is the fourth position of the
     * second measure; with 16 ticks it would be position 19.
     */
    @Test
    public void anAddedMeasureKeepsTheHitsAndARemovedOneDropsThoseInIt() {
        Activity_mc_ui_rhythm activity = open(new Intent());
        RhythmMainEditor editor = editor(activity);
        int ticks = new AppSettings(activity).getMeasureTicks();
        tap(editor.getNoteViewAt(0, 1));
        editor.findViewById(R.id.add_more_icon).performClick();
        assertEquals(2, editor.getCurrentNumColumns());
        tap(editor.getNoteViewAt(1, ticks + 3));
        Set<String> both = new TreeSet<>();
        both.add(hit(editor, 0, 1));
        both.add(hit(editor, 1, ticks + 3));
        assertEquals(both, activeCells(editor));

        // Removing the second measure drops the hit inside it and keeps the one at position 1. The
        // second remove is refused, leaving one column.
        editor.findViewById(R.id.remove_icon).performClick();
        assertEquals(1, editor.getCurrentNumColumns());
        Set<String> first = new TreeSet<>();
        first.add(hit(editor, 0, 1));
        assertEquals(first, activeCells(editor));
        editor.findViewById(R.id.remove_icon).performClick();
        assertEquals(1, editor.getCurrentNumColumns());
    }

    /**
     * The rhythm starts with three rows, so an added instrument makes four. The spinner's default
     * instrument is read before the dialog button is clicked, and that same instrument must now be
     * among the rows.
     */
    @Test
    public void theAddRowDialogsInstrumentBecomesARow() {
        Activity_mc_ui_rhythm activity = open(new Intent());
        RhythmMainEditor editor = editor(activity);
        editor.findViewById(R.id.add_new_row).performClick();
        ShadowLooper.idleMainLooper();
        Dialog choice = ShadowDialog.getLatestDialog();
        Instrument offered = (Instrument) ((Spinner) choice.findViewById(R.id.spinstrument)).getSelectedItem();
        choice.findViewById(R.id.btnlibrary).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(4, editor.getRhythmRoll().getInstruments().size());
        assertTrue(editor.getRhythmRoll().containsInstrument(offered));
    }

    /**
     * Selecting the last spinner entry opens the library for rhythm instruments instead of adding
     * a row at once. The library's answer is then handed back by hand.
     */
    @Test
    public void anInstrumentChosenInTheLibraryBecomesARow() {
        Activity_mc_ui_rhythm activity = open(new Intent());
        RhythmMainEditor editor = editor(activity);
        editor.findViewById(R.id.add_new_row).performClick();
        ShadowLooper.idleMainLooper();
        Spinner instruments = ShadowDialog.getLatestDialog().findViewById(R.id.spinstrument);
        instruments.setSelection(instruments.getCount() - 1);
        ShadowLooper.idleMainLooper();
        Intent toLibrary = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_mu_ui_CompLibrary.class.getName(), toLibrary.getComponent().getClassName());
        assertEquals("rhythminstrument", toLibrary.getStringExtra("show"));

        shadowOf(activity).receiveResult(toLibrary, Activity.RESULT_OK,
                new Intent().putExtra("selectedId", 2L).putExtra("selectedType", 6));
        ShadowLooper.idleMainLooper();

        assertEquals(4, editor.getRhythmRoll().getInstruments().size());
        int row = 0;
        while (editor.getRhythmRoll().getInstruments().get(row).getItemId() != 2) row++;
        tap(editor.getNoteViewAt(row, 5));
        assertTrue(activeCells(editor).contains("2@5"));
    }

    /**
     * Long-pressing a row's icon opens its settings, where mute and delete act on that row. The
     * delete needs a confirm with btnoption1.
     */
    @Test
    public void rowSettingsMuteTheRowAndDeleteIt() {
        Activity_mc_ui_rhythm activity = open(new Intent());
        RhythmMainEditor editor = editor(activity);
        tap(editor.getNoteViewAt(0, 0));
        tap(editor.getNoteViewAt(1, 0));
        RowManager.RowEntry first = editor.getRhythmRoll().getRows().get(0);
        first.iconView.performLongClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.mute).performClick();
        assertTrue(first.isMute());

        settings.findViewById(R.id.btndeleterow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnoption1).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(2, editor.getRhythmRoll().getRows().size());
        assertFalse(editor.getRhythmRoll().getRows().contains(first));
        Set<String> left = new TreeSet<>();
        // After the first row is deleted, row index 0 belongs to what was the second row, so only
        // its hit at position 0 remains.
        left.add(hit(editor, 0, 0));
        assertEquals(left, activeCells(editor));
    }

    @Test
    public void repeatedPlaybackLoopsUntilStopped() throws Exception {
        Activity_mc_ui_rhythm activity = open(new Intent());
        RhythmMainEditor editor = editor(activity);
        tap(editor.getNoteViewAt(0, 0));
        final AtomicInteger wraps = new AtomicInteger();
        // Only onLoop is counted. The other callbacks are left empty because the test checks only
        // wrap-arounds.
        editor.getAudioPlayer().addListener(new PositionListener() {
            @Override
            public void onStartAt(long dataTime) {
            }

            @Override
            public void onChunk(long dataTime, int sampleCount, float gain) {
            }

            @Override
            public void onPlaybackStopped(long dataTime) {
            }

            @Override
            public void onPlaybackEnded(long dataTime) {
            }

            @Override
            public void onLoop(long dataTime, int loops) {
                wraps.incrementAndGet();
            }

            @Override
            public void onPlaybackStarted() {
            }
        });
        activity.findViewById(R.id.btnrepeat).performClick();
        activity.findViewById(R.id.btnplaysong).performClick();
        assertTrue(activity.findViewById(R.id.btnstop).isEnabled());
        // Waits up to 500 sleeps of 10 ms, about 5 seconds, for at least two loops, so repeat mode
        // must wrap more than once while still playing.
        for (int i = 0; i < 500 && wraps.get() < 2; i++) {
            Thread.sleep(10);
        }
        assertTrue(wraps.get() >= 2);
        assertTrue(editor.isAudioPlaying());

        activity.findViewById(R.id.btnstop).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(editor.isAudioPlaying());
        // After stop, the time label still shows text, play is no longer selected and stop is
        // disabled again.
        assertTrue(((TextView) activity.findViewById(R.id.playback_edttime)).getText().length() > 0);
        assertFalse(activity.findViewById(R.id.btnplaysong).isSelected());
        assertFalse(activity.findViewById(R.id.btnstop).isEnabled());
    }

    /**
     * With no hits the insert shows the emptyelementinsert message, and the activity does not
     * finish.
     */
    @Test
    public void insertingWithoutHitsKeepsTheEditorOpen() {
        Activity_mc_ui_rhythm activity = open(new Intent());
        activity.findViewById(R.id.btninsert).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.emptyelementinsert),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messagex)).getText().toString());
    }

    /**
     * Opens the save dialog, types the name and confirms, then idles so posted updates to the name
     * label and the change flag have run before the caller checks them.
     */
    private static void saveAs(Activity_mc_ui_rhythm activity, String name) {
        activity.findViewById(R.id.btnsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edtcompname)).setText(name);
        save.findViewById(R.id.btnsave).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds the same "instrumentId@position" strings as activeCells and hit, so a stored rhythm
     * and the grid can be compared with assertEquals.
     */
    private static Set<String> hits(Rhythm rhythm) {
        Set<String> hits = new TreeSet<>();
        for (RhythmInstrument note : rhythm.getNotes()) {
            hits.add(note.getInstrumentId() + "@" + note.getPosition());
        }
        return hits;
    }

    /**
     * Only the note views the editor reports as active are counted. Positions come from each
     * view's RhythmInstrument, not from where the view sits in the grid.
     */
    private static Set<String> activeCells(RhythmMainEditor editor) {
        Set<String> shown = new TreeSet<>();
        for (RhythmNoteView cell : editor.getActiveNotesViews()) {
            shown.add(cell.getRhythmInstrument().getInstrumentId() + "@" + cell.getRhythmInstrument().getPosition());
        }
        return shown;
    }

    /**
     * An empty intent opens a new rhythm. Idling after setup runs the work posted while the screen
     * was built.
     */
    private static Activity_mc_ui_rhythm open(Intent intent) {
        Activity_mc_ui_rhythm activity = Robolectric.buildActivity(Activity_mc_ui_rhythm.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static RhythmMainEditor editor(Activity_mc_ui_rhythm activity) {
        return activity.findViewById(R.id.rhythm_layout);
    }

    /**
     * Row is an index into the editor's current instrument list, so the string changes when rows
     * are added or deleted.
     */
    private static String hit(RhythmMainEditor editor, int row, int position) {
        return editor.getRhythmRoll().getInstruments().get(row).getItemId() + "@" + position;
    }

    /** A finger tap on a grid cell. */
    private static void tap(View cell) {
        // Down and up are 50 ms apart at (5, 5), so the cell gets a short tap rather than a long
        // press.
        long now = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
