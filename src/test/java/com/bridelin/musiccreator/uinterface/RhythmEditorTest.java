package com.bridelin.musiccreator.uinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.database.FreshDatabase;
import app.music.model.Rhythm;
import app.music.model.RhythmInstrument;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.rhythmcreator.RhythmMainEditor;
import com.bridelin.musiccreator.uinterface.rhythmcreator.RhythmNoteView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;
import java.util.TreeSet;

/**
 * The rhythm editor driven through its screen, as a free user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h480dp-land")
public class RhythmEditorTest {

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
    }

    @After
    public void tearDown() throws Exception {
        FreshDatabase.reset();
    }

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

        activity.findViewById(R.id.btnsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edtcompname)).setText("My beat");
        save.findViewById(R.id.btnsave).performClick();
        ShadowLooper.idleMainLooper();
        long id = editor.getMusicalElement().getItemId();
        assertTrue(id > 0);
        assertFalse(activity.hasChanges);

        Rhythm stored = new Rhythm();
        stored.setItemId(id);
        assertTrue(stored.loadFromDb(activity));
        Set<String> pattern = new TreeSet<>();
        for (RhythmInstrument note : stored.getNotes()) {
            pattern.add(note.getInstrumentId() + "@" + note.getPosition());
        }
        assertEquals(expected, pattern);

        Activity_mc_ui_rhythm reloaded = open(new Intent().putExtra("id", (int) id));
        assertEquals("My beat", ((TextView) reloaded.findViewById(R.id.tvrhythmname)).getText().toString());
        Set<String> shown = new TreeSet<>();
        for (RhythmNoteView cell : editor(reloaded).getActiveNotesViews()) {
            shown.add(cell.getRhythmInstrument().getInstrumentId() + "@" + cell.getRhythmInstrument().getPosition());
        }
        assertEquals(expected, shown);
    }

    private static Activity_mc_ui_rhythm open(Intent intent) {
        Activity_mc_ui_rhythm activity = Robolectric.buildActivity(Activity_mc_ui_rhythm.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static RhythmMainEditor editor(Activity_mc_ui_rhythm activity) {
        return activity.findViewById(R.id.rhythm_layout);
    }

    private static String hit(RhythmMainEditor editor, int row, int position) {
        return editor.getRhythmRoll().getInstruments().get(row).getItemId() + "@" + position;
    }

    /** A finger tap on a grid cell. */
    private static void tap(View cell) {
        long now = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
