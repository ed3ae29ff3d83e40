/*
 * Drives the manual-mode activity through Robolectric the way a user would. Each test builds the
 * activity, picks a route in its start dialog, taps rows and the ruler with synthetic touch
 * events, presses dialog and action-menu buttons, and answers the editors it starts by feeding
 * results back through receiveResult. The helpers repeat one pattern: press, run
 * ShadowLooper.idleMainLooper so posted UI work runs, then read ShadowDialog.getLatestDialog for
 * the dialog just opened. Assertions read the editor's rows, AppSettings and saved compositions,
 * often by building a second activity from a saved id. The database is reset around every test,
 * and a content server started for sharing is stopped in tearDown.
 */
package com.bridelin.musiccreator.uinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.AppSettings;
import app.MusicUtils;
import app.database.FreshDatabase;
import app.music.model.Composition;
import app.music.model.Melody;
import app.music.model.MelodyNote;
import app.music.model.Note;
import app.music.model.Scale;
import app.net.ContentServer;

import com.android.providers.media.MediaProvider;
import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.musiccreator.ChannelView;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicMainEditor;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicalSquareView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Manual mode driven through its screen, as a free user: the start dialog, the row taps and the
 * dialogs they open, the action menu and the toolbar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h480dp-land")
public class ManualModeTest {

    /**
     * Set only by openShareDialog; tearDown stops it when a test started it.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the seeded database, so ids and the last saved composition come
        // from that test alone.
        FreshDatabase.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
        FreshDatabase.reset();
    }

    /** On a phone's screen and density, where the tutorial hints' pixel offsets were meant for, with real text sizes. */
    @Test
    @Config(qualifiers = "w731dp-h411dp-land-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newProjectGetsTheReturnedItemIsSavedAndReloads() throws Exception {
        Activity_mc_ui_manual_mode activity = newProjectWithRhythm();
        MusicalSquareView placed = onlyItem(editor(activity).getChannelAt(0));
        // Item 1 of type 3 is the rhythm that the helper returned as if from the rhythm editor.
        assertEquals(1L, placed.getMusicalElement().getItemId());
        assertEquals(3, placed.getMusicalElement().getType());

        save(activity, "My song");
        long id = editor(activity).getCompositionId();
        assertTrue(id > 0);

        // A second activity opened from the saved id shows that the name, item and position were
        // stored, not just held in memory.
        Activity_mc_ui_manual_mode reloaded = Robolectric.buildActivity(Activity_mc_ui_manual_mode.class,
                new Intent().putExtra("compositionid", (int) id)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("My song", ((TextView) reloaded.findViewById(R.id.tvrhythmname)).getText().toString());
        MusicalSquareView loaded = onlyItem(editor(reloaded).getChannelAt(0));
        assertEquals(1L, loaded.getMusicalElement().getItemId());
        assertEquals(0, loaded.getElementPosition());

        // its guide points at the first element; every hint of every page shows on the screen
        ShadowDialog.getLatestDialog().findViewById(R.id.btnoption1).performClick();
        // The first option of the dialog showing after the reload starts the tutorial, and its
        // intent is used to build that activity.
        Intent guide = shadowOf(reloaded).getNextStartedActivity();
        Activity_mc_ui_tutorial tutorial = Robolectric.buildActivity(Activity_mc_ui_tutorial.class, guide).setup().get();
        // Each of the three pages is selected and the looper idled, so its hints are laid out
        // before they are checked.
        for (int page = 0; page < 3; page++) {
            ((ViewPager) tutorial.findViewById(R.id.view_pager)).setCurrentItem(page);
            ShadowLooper.idleMainLooper();
            TutorialHints.assertOnScreen(tutorial);
        }
    }

    @Test
    public void cutAndPasteMovesTheItem() {
        Activity_mc_ui_manual_mode activity = newProjectWithRhythm();
        ChannelView row = editor(activity).getChannelAt(0);
        View actionMenu = activity.findViewById(R.id.actionmenu);

        // Clicking the placed item selects it and shows the action menu.
        onlyItem(row).performClick();
        assertEquals(View.VISIBLE, actionMenu.getVisibility());
        actionMenu.findViewById(R.id.btncut).performClick();
        // The tap at position 32 picks an empty place as the paste target. After the paste, the
        // same item is the row's only square, now at 32, and the menu is hidden again.
        tap(row, 32);
        actionMenu.findViewById(R.id.btnpaste).performClick();
        ShadowLooper.idleMainLooper();

        MusicalSquareView moved = onlyItem(row);
        assertEquals(32, moved.getElementPosition());
        assertEquals(1L, moved.getMusicalElement().getItemId());
        assertEquals(View.GONE, actionMenu.getVisibility());
    }

    @Test
    public void splittingAMelodyCutsTheNoteThatCrossesTheSplit() throws Exception {
        Activity_mc_ui_manual_mode activity = Robolectric.buildActivity(Activity_mc_ui_manual_mode.class).setup().get();
        startNewProject(activity);
        ChannelView row = editor(activity).getChannelAt(0);
        // Tapping the empty first place opens the type dialog. Melody then OK starts the piano
        // editor, whose result is simulated next.
        tap(row, 0);
        Dialog instruments = ShadowDialog.getLatestDialog();
        instruments.findViewById(R.id.btnmelody).performClick();
        instruments.findViewById(R.id.btnok).performClick();
        Intent piano = shadowOf(activity).getNextStartedActivity();
        // one note from 0 to 4 in a melody of 16
        shadowOf(activity).receiveResult(piano, Activity.RESULT_OK, new Intent().putExtra("selectedId", LibraryTest.saveMelody("Tune"))
                .putExtra("selectedType", 2).putExtra("rowid", 0).putExtra("position", 0));
        MusicalSquareView item = onlyItem(row);
        View actionMenu = activity.findViewById(R.id.actionmenu);

        // Selects the item, enters split mode, taps one position into the square to choose the
        // split point, then confirms.
        item.performClick();
        actionMenu.findViewById(R.id.btnsplit).performClick();
        tap(item, 1);
        actionMenu.findViewById(R.id.btn2).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(2, row.getChildCount());
        Melody head = (Melody) ((MusicalSquareView) row.getChildAt(0)).getMusicalElement();
        Melody tail = (Melody) ((MusicalSquareView) row.getChildAt(1)).getMusicalElement();
        // The note from 0 to 4 is cut at 1. The head keeps a one-step melody with a one-step note,
        // and the tail's note starts at its own position 0 with the other 3 steps.
        assertEquals(1, head.getDuration());
        assertEquals(1, head.getNotes().get(0).getSize());
        assertEquals(0, tail.getNotes().get(0).getPosition());
        assertEquals(3, tail.getNotes().get(0).getSize());
    }

    @Test
    public void aRulerTapPastTheEndMarkerMovesTheEndThere() {
        Activity_mc_ui_manual_mode activity = newProjectWithRhythm();
        View ruler = activity.findViewById(R.id.ruler);
        // A fresh AppSettings is read before and after the tap, so the values come from what the
        // tap stored.
        assertEquals(0, new AppSettings(activity).playbackStart);

        tap(ruler, 40);

        AppSettings settings = new AppSettings(activity);
        assertEquals(16, settings.playbackStart);
        assertEquals(40, settings.playbackEnd);
    }

    @Test
    public void anEditedItemReplacesTheOldOne() {
        Activity_mc_ui_manual_mode activity = newProjectWithRhythm();
        ChannelView row = editor(activity).getChannelAt(0);
        onlyItem(row).performClick();
        activity.findViewById(R.id.actionmenu).findViewById(R.id.btnedit).performClick();
        Intent rhythmEditor = shadowOf(activity).getNextStartedActivity();
        // The rhythm editor is opened on item 1, the placed rhythm.
        assertEquals(1, rhythmEditor.getIntExtra("id", 0));

        // The result echoes the row, column and position the editor was given and sets update, so
        // item 2 replaces item 1 at position 0 instead of being added beside it.
        Intent result = new Intent().putExtra("selectedId", 2L).putExtra("selectedType", 3)
                .putExtra("rowid", rhythmEditor.getIntExtra("rowid", -1))
                .putExtra("columnid", rhythmEditor.getIntExtra("columnid", -1))
                .putExtra("position", rhythmEditor.getIntExtra("position", -1)).putExtra("update", true);
        shadowOf(activity).receiveResult(rhythmEditor, Activity.RESULT_OK, result);

        MusicalSquareView edited = onlyItem(row);
        assertEquals(2L, edited.getMusicalElement().getItemId());
        assertEquals(0, edited.getElementPosition());
    }

    @Test
    public void anInsertedInstantSongOpensInManualMode() {
        Activity_mc_ui_manual_mode composer = newProjectWithRhythm();
        save(composer, "Instant song");
        long id = editor(composer).getCompositionId();

        Activity_mc_ui_welcome welcome = Robolectric.buildActivity(Activity_mc_ui_welcome.class).setup().get();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN is enough to choose this option of the welcome dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.instantSong)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Intent instant = shadowOf(welcome).getNextStartedActivity();
        // The instant-song screen answers with action insert and the saved composition's id as
        // type 1. That sends the welcome screen on to manual mode.
        shadowOf(welcome).receiveResult(instant, Activity.RESULT_OK,
                new Intent().putExtra("action", "insert").putExtra("selectedId", id).putExtra("selectedType", 1));
        Intent manual = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Activity_mc_ui_manual_mode.class.getName(), manual.getComponent().getClassName());

        Activity_mc_ui_manual_mode activity = Robolectric.buildActivity(Activity_mc_ui_manual_mode.class, manual).setup().get();
        assertEquals("Instant song", ((TextView) activity.findViewById(R.id.tvrhythmname)).getText().toString());
        assertEquals(1L, onlyItem(editor(activity).getChannelAt(0)).getMusicalElement().getItemId());
    }

    @Test
    public void rowSettingsMuteAndDeleteTheRow() {
        Activity_mc_ui_manual_mode activity = newProjectWithRhythm();
        MusicMainEditor editor = editor(activity);
        // A second row is added, so deleting the first can be seen to move it into place 0.
        activity.findViewById(R.id.add_new_row).performClick();
        ChannelView row = editor.getChannelAt(0);
        ChannelView added = editor.getChannelAt(1);

        long now = SystemClock.uptimeMillis();
        // The volume area of the row icon opens the row settings on ACTION_DOWN.
        row.getRowIcon().findViewById(R.id.icon_volume_layout)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.mute).performClick();
        assertTrue(row.getChannel().isMuted());
        // Delete asks for confirmation, and its first option confirms.
        settings.findViewById(R.id.btndeleterow).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnoption1).performClick();

        assertEquals(added, editor.getChannelAt(0));
        assertNull(editor.getChannelAt(1));
        assertTrue(activity.hasChanges);
    }

    @Test
    public void playRunsTheCompositionToItsEndAndResetsTheControls() throws Exception {
        Activity_mc_ui_manual_mode activity = newProjectWithRhythm();
        View play = activity.findViewById(R.id.btnplaysong);
        View stop = activity.findViewById(R.id.btnstop);
        // Play selects the play button and enables stop; both go back when playback ends.
        play.performClick();
        assertTrue(play.isSelected());
        assertTrue(stop.isEnabled());
        // Polls up to 100 times at 50 ms each, five seconds, idling the looper each time so
        // callbacks posted to the main thread at the end of playback can run.
        for (int i = 0; i < 100 && stop.isEnabled(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(stop.isEnabled());
        // The time label then shows the length: 16 measures of four beats at 0.6 s a beat is 38.4
        // s, displayed as 00:38.
        assertFalse(play.isSelected());
        // 16 measures of 4/4 at 100 bpm
        assertEquals("00:38", ((TextView) activity.findViewById(R.id.playback_edttime)).getText().toString());
    }

    @Test
    public void keyChangeMovesTheCompositionToTheChosenKeyAndSavesTheTransposedMelody() throws Exception {
        Activity_mc_ui_manual_mode activity = Robolectric.buildActivity(Activity_mc_ui_manual_mode.class).setup().get();
        Intent piano = chooseOnNewProject(activity, R.id.btnmelody);
        // The melody is saved to the library first. Its stored id lets the test check later that
        // the original was left alone.
        long stored = LibraryTest.saveMelody("Tune");
        shadowOf(activity).receiveResult(piano, Activity.RESULT_OK, new Intent().putExtra("selectedId", stored)
                .putExtra("selectedType", 2).putExtra("rowid", 0).putExtra("position", 0));
        List<Long> before = noteIds(onlyItem(editor(activity).getChannelAt(0)));

        activity.findViewById(R.id.tvsettings).performClick();
        ShadowLooper.idleMainLooper();
        Dialog keyDialog = ShadowDialog.getLatestDialog();
        Spinner keys = keyDialog.findViewById(R.id.spkey);
        // Picks the third key. Idling lets the selection settle before the chosen Note is read
        // back.
        keys.setSelection(2);
        ShadowLooper.idleMainLooper();
        Note key = (Note) keys.getSelectedItem();
        keyDialog.findViewById(R.id.btnok).performClick();

        // The key change sets the scale's key note, starts the settings label with the key's name,
        // and rewrites the melody's note ids.
        Scale scale = editor(activity).getComposition().getScale();
        assertEquals(key.getNoteId(), scale.getKeyNoteId());
        assertTrue(((TextView) activity.findViewById(R.id.tvsettings)).getText().toString()
                .startsWith(key.getName(false) + " "));
        List<Long> transposed = noteIds(onlyItem(editor(activity).getChannelAt(0)));
        assertFalse(transposed.equals(before));

        // After saving, the reloaded melody has the transposed ids under a new item id. Loading
        // the stored id directly still gives the original notes.
        save(activity, "My song");
        Activity_mc_ui_manual_mode reloaded = Robolectric.buildActivity(Activity_mc_ui_manual_mode.class,
                new Intent().putExtra("compositionid", (int) editor(activity).getCompositionId())).setup().get();
        ShadowLooper.idleMainLooper();
        MusicalSquareView loaded = onlyItem(editor(reloaded).getChannelAt(0));
        assertEquals(transposed, noteIds(loaded));
        assertTrue(loaded.getMusicalElement().getItemId() != stored);
        Melody original = new Melody();
        original.setItemId(stored);
        original.load(activity, null);
        assertEquals(before, noteIds(original));
    }

    private static List<Long> noteIds(MusicalSquareView view) {
        return noteIds((Melody) view.getMusicalElement());
    }

    /**
     * Collects the note ids in the melody's note order, so comparing two lists checks both pitches
     * and order.
     */
    private static List<Long> noteIds(Melody melody) {
        List<Long> ids = new ArrayList<>();
        for (MelodyNote note : melody.getNotes()) {
            ids.add(note.getNoteId());
        }
        return ids;
    }

    @Test
    public void savingUnderTheSameNameUpdatesTheComposition() {
        Activity_mc_ui_manual_mode activity = newProjectWithRhythm();
        save(activity, "My song");
        long id = editor(activity).getCompositionId();
        // Adding a row marks the composition changed, so the second save has something to store.
        activity.findViewById(R.id.add_new_row).performClick();

        // The same name makes the dialog offer update instead of save. The unchanged id, the last
        // saved id and the cleared change flag show that no new composition was made.
        Dialog update = save(activity, "My song");
        assertEquals(activity.getString(R.string.update), ((TextView) update.findViewById(R.id.btnsave)).getText().toString());
        assertEquals(id, editor(activity).getCompositionId());
        assertEquals(id, Composition.getLastId(activity));
        assertFalse(activity.hasChanges);
    }

    @Test
    public void aSongWithNoItemsYetIsStoredWhenTheRecorderOpens() {
        Activity_mc_ui_manual_mode activity = Robolectric.buildActivity(Activity_mc_ui_manual_mode.class).setup().get();
        // Choosing the voice recorder on a new, empty song saves the song first, so the recorder
        // receives a real id.
        Intent recorder = chooseOnNewProject(activity, R.id.btnvoicerec);
        assertTrue(editor(activity).getCompositionId() > 0);
        assertEquals(editor(activity).getCompositionId(), recorder.getIntExtra("compositionid", 0));
    }

    @Test
    public void anEmptyNameCannotBeSaved() {
        Activity_mc_ui_manual_mode activity = newProjectWithRhythm();
        activity.findViewById(R.id.btnsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        EditText name = save.findViewById(R.id.edtcompname);
        name.setText("My song");
        // The save button follows the name field: enabled while it has text, disabled once it is
        // emptied.
        assertTrue(save.findViewById(R.id.btnsave).isEnabled());
        name.setText("");
        assertFalse(save.findViewById(R.id.btnsave).isEnabled());
        // the disabled button shows the disabled colour
        ShapeDrawable shown = (ShapeDrawable) save.findViewById(R.id.btnsave).getBackground().getCurrent();
        assertEquals(activity.getColor(R.color.disabled), shown.getPaint().getColor());
        // Nothing was saved, so the composition id is still 0.
        assertEquals(0, editor(activity).getCompositionId());
    }

    @Test
    public void loadLastRouteOpensTheLastSavedComposition() {
        // With one saved composition, a fresh activity's start dialog defaults to loading the last
        // project.
        save(newProjectWithRhythm(), "My song");

        Activity_mc_ui_manual_mode activity = Robolectric.buildActivity(Activity_mc_ui_manual_mode.class).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog start = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) start.findViewById(R.id.loadlastproject)).isChecked());
        start.findViewById(R.id.btnok).performClick();

        assertEquals("My song", ((TextView) activity.findViewById(R.id.tvrhythmname)).getText().toString());
        assertEquals(1L, onlyItem(editor(activity).getChannelAt(0)).getMusicalElement().getItemId());
    }

    @Test
    public void freeUsersWavExportEndsInTheShareChooserWithAValidFile() throws Exception {
        Activity_mc_ui_manual_mode activity = newProjectWithRhythm();
        Dialog share = openShareDialog(activity);
        share.findViewById(R.id.btnWav).performClick();

        Intent chooser = null;
        // Waits up to 600 times at 50 ms each, 30 seconds, for the export to finish and start the
        // share chooser, idling the looper so its callbacks run.
        for (int i = 0; i < 600 && chooser == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("no share chooser", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose EXTRA_STREAM is the exported file's URI, which is
        // read back through the content resolver.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] file;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            file = in.readAllBytes();
        }
        ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(file, 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WAVE", new String(file, 8, 4, StandardCharsets.US_ASCII));
        assertEquals("data", new String(file, 36, 4, StandardCharsets.US_ASCII));
        int dataSize = wav.getInt(40);
        // The canonical 44-byte header puts the data size at byte 40 and the samples after it. The
        // data must be non-empty and fit inside the file.
        assertTrue(dataSize > 0 && 44 + dataSize <= file.length);
        boolean sound = false;
        // Scans 16-bit samples from the start of the data and stops at the first nonzero one.
        for (int i = 44; i < 44 + dataSize && !sound; i += 2) {
            sound = wav.getShort(i) != 0;
        }
        assertTrue("the placed rhythm is not in the file", sound);
    }

    @Test
    public void freeUsersMidiExportIsRefused() throws Exception {
        Activity_mc_ui_manual_mode activity = newProjectWithRhythm();
        Dialog share = openShareDialog(activity);
        share.findViewById(R.id.btnMidi).performClick();
        // Gives background work time to finish before the looper is idled for the toast.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        // The toast uses a custom view, so its text is read from that view's R.id.text.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(activity.getString(R.string.onlyvip), toast.getText().toString());
        // A refused export starts no activity and leaves the MIDI button enabled for another try.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(share.findViewById(R.id.btnMidi).isEnabled());
    }

    @Test
    public void guidedChoiceOpensManualModeWithItsGuide() {
        Activity_mc_ui_welcome welcome = Robolectric.buildActivity(Activity_mc_ui_welcome.class).setup().get();
        // A user who has seen the first-use guide still gets it in guided mode.
        new AppSettings(welcome).setFirstCompEmpty(false);
        long now = SystemClock.uptimeMillis();
        ShadowDialog.getLatestDialog().findViewById(R.id.guidedSong)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Intent manual = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Activity_mc_ui_manual_mode.class.getName(), manual.getComponent().getClassName());

        Activity_mc_ui_manual_mode activity = Robolectric.buildActivity(Activity_mc_ui_manual_mode.class, manual).setup().get();
        startNewProject(activity);
        Dialog guide = ShadowDialog.getLatestDialog();
        guide.findViewById(R.id.btnoption1).performClick();
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_mc_ui_tutorial.class.getName(), tutorial.getComponent().getClassName());
        // The guide started from the new project carries element type 1 and a positive row height.
        assertEquals(1, tutorial.getIntExtra("elementtype", 0));
        assertTrue(tutorial.getIntExtra("chheight", 0) > 0);
    }

    /** The free user's path needs the content server online: the stand-in answers on this machine. */
    private Dialog openShareDialog(Activity_mc_ui_manual_mode activity) throws Exception {
        // Kept in the field so tearDown stops it even when the test fails.
        server = ContentServer.start();
        // commit writes synchronously, so the URL is stored before the next line runs.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("contentServerUrl", server.getUrl()).commit();
        new AppSettings(activity);
        MediaProvider.register();
        activity.findViewById(R.id.btnshare).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the save dialog so a caller can still read its button afterwards; idling lets the
     * save finish.
     */
    private static Dialog save(Activity_mc_ui_manual_mode activity, String name) {
        activity.findViewById(R.id.btnsave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.edtcompname)).setText(name);
        save.findViewById(R.id.btnsave).performClick();
        ShadowLooper.idleMainLooper();
        return save;
    }

    private static MusicalSquareView onlyItem(ChannelView row) {
        // Fails the test unless the row holds exactly one square.
        assertEquals(1, row.getChildCount());
        return (MusicalSquareView) row.getChildAt(0);
    }

    /**
     * Starts manual mode, takes the new-project route and places the seed rhythm 1 on the first
     * row, as the rhythm editor returns it.
     */
    private Activity_mc_ui_manual_mode newProjectWithRhythm() {
        Activity_mc_ui_manual_mode activity = Robolectric.buildActivity(Activity_mc_ui_manual_mode.class).setup().get();
        Intent rhythmEditor = chooseOnNewProject(activity, R.id.btrhythm);
        assertEquals(Activity_mc_ui_rhythm.class.getName(), rhythmEditor.getComponent().getClassName());
        // Echoes the rowid, columnid and position extras the editor was started with, or -1 if
        // absent, so the activity places the result where the user tapped. update false marks it
        // as a new item.
        Intent result = new Intent().putExtra("selectedId", 1L).putExtra("selectedType", 3)
                .putExtra("rowid", rhythmEditor.getIntExtra("rowid", -1))
                .putExtra("columnid", rhythmEditor.getIntExtra("columnid", -1))
                .putExtra("position", rhythmEditor.getIntExtra("position", -1)).putExtra("update", false);
        shadowOf(activity).receiveResult(rhythmEditor, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The start dialog's new-project route with its default scale, key and metre. */
    private static void startNewProject(Activity_mc_ui_manual_mode activity) {
        // Idles first so the start dialog posted during setup is showing.
        ShadowLooper.idleMainLooper();
        Dialog start = ShadowDialog.getLatestDialog();
        start.findViewById(R.id.newproject).performClick();
        ShadowLooper.idleMainLooper();
        start.findViewById(R.id.btnok).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The new-project route, then a tap on the first row's first place and a type picked; returns the editor started. */
    private static Intent chooseOnNewProject(Activity_mc_ui_manual_mode activity, int typeButton) {
        startNewProject(activity);
        // Taps the first row's first place. The chosen type button then OK starts that type's
        // editor, whose intent is returned.
        tap(editor(activity).getChannelAt(0), 0);
        Dialog types = ShadowDialog.getLatestDialog();
        types.findViewById(typeButton).performClick();
        types.findViewById(R.id.btnok).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static MusicMainEditor editor(Activity activity) {
        // The generic findViewById returns the view typed as the editor.
        return activity.findViewById(R.id.music_layout);
    }

    /** A tap on an empty place of a row, on a square or on the ruler, at the given position. */
    private static void tap(View row, int position) {
        // Aims at the middle of the cell: position 32 with a cell width s gives x = 32.5 s, and y
        // 5 is just inside the top.
        float x = (position + 0.5f) * MusicUtils.getPositionSize(row.getContext(), 4);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        // The up event comes at the same point 50 ms later, which makes a tap rather than a drag
        // or a long press.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
    }
}
