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
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import app.AppSettings;
import app.database.FreshDatabase;
import app.music.model.Melody;
import app.music.model.MelodyNote;

import com.bridelin.musiccreator.R;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The piano editor (melody type 2, chord type 4), opened with the extras manual mode passes.
 */
@RunWith(RobolectricTestRunner.class)
public class PianoEditorTest {

    @Rule
    public FreshDatabase db = new FreshDatabase();

    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // the guide has its own tests
        new AppSettings(RuntimeEnvironment.getApplication()).setFirstMelodyEmpty(false);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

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

        piano.findViewById(R.id.btnsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edtcompname)).setText("Tune one");
        save.findViewById(R.id.btnsave).performClick();
        assertEquals("Tune one", text(piano, R.id.tvrhythmname));
        assertFalse(piano.hasChanges);
        long id = editor.getMusicalElement().getItemId();
        assertTrue(id > 0);

        Activity_mc_ui_piano reopened = open(2, id);
        assertEquals("Tune one", text(reopened, R.id.tvrhythmname));
        assertEquals(tapped, activeNotes(reopened));
    }

    @Test
    public void renameUpdatesTheStoredMelodyInPlace() throws Exception {
        Activity_mc_ui_piano piano = open(2, 0);
        PianoMainEditor editor = piano.findViewById(R.id.piano_layout);
        tap(editor.findViewAtPosition(3, 2));
        piano.findViewById(R.id.btnsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        EditText name = save.findViewById(R.id.edtcompname);
        name.setText("");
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
        assertEquals(id, editor.getMusicalElement().getItemId());
        assertFalse(Melody.isNameTaken(piano, "First name"));
        Melody stored = new Melody();
        stored.setItemId(id);
        assertTrue(stored.load(piano, null));
        assertEquals("Second name", stored.getName());
        assertEquals(2, stored.getNotes().size());
    }

    @Test
    public void playStopRepeatMetronomeAndBpm() throws Exception {
        Activity_mc_ui_piano piano = open(2, 0);
        PianoMainEditor editor = piano.findViewById(R.id.piano_layout);
        View play = piano.findViewById(R.id.btnplaysong);
        View stop = piano.findViewById(R.id.btnstop);

        // nothing to play yet
        play.performClick();
        assertFalse(editor.isPlaying());

        tap(editor.findViewAtPosition(5, 0));
        piano.findViewById(R.id.btnrepeat).performClick();
        assertTrue(piano.findViewById(R.id.btnrepeat).isSelected());
        piano.findViewById(R.id.metronome_toggle).performClick();
        play.performClick();
        assertTrue(editor.isPlaying());
        assertTrue(stop.isEnabled());

        stop.performClick();
        idle();
        assertFalse(play.isSelected());

        editor.getAudioPlayer().stopPlayback();

        piano.findViewById(R.id.bpmconstraint).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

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

    private Activity_mc_ui_piano open(int type, long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_mc_ui_piano.class)
                .putExtra("id", (int) id).putExtra("instrument", "piano").putExtra("elementType", type)
                .putExtra("position", 8).putExtra("rowid", 1).putExtra("columnid", -1);
        ActivityController<Activity_mc_ui_piano> c = Robolectric.buildActivity(Activity_mc_ui_piano.class, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    /** "noteId@position" of every active cell, in grid order. */
    private static List<String> activeNotes(Activity activity) {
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
