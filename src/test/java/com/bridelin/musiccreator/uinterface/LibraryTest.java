/*
 * Exercises the library activity end to end under Robolectric, as a free user, on a fresh database
 * per test: saved melodies are listed, inserted into a song, previewed and deleted, a saved song
 * is exported as WAV to the share chooser, the request row validates its dialog, and instruments
 * from the content server are downloaded or refused. Each test opens the library with an intent
 * like its real openers, waits in open() for the loader to set the adapter, then reads and clicks
 * rows through row() and names(), which force a tall layout so every row is bound. Tests that need
 * the server call syncInstruments() first, and tearDown() stops that server.
 */
package com.bridelin.musiccreator.uinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.AppSettings;
import app.MusicUtils;
import app.database.FreshDatabase;
import app.music.model.Channel;
import app.music.model.Composition;
import app.music.model.Instrument;
import app.music.model.Melody;
import app.music.model.MelodyNote;
import app.music.model.Rhythm;
import app.music.model.RowManager;
import app.music.model.Scale;
import app.net.ApiUrls;
import app.net.ContentDownloader;
import app.net.ContentServer;
import c.c.a.i.listener.InstrumentDownloadListener;

import com.android.providers.media.MediaProvider;
import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.musiccreator.ChannelView;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicMainEditor;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicalSquareView;
import com.bridelin.musiccreator.uinterface.rhythmcreator.RhythmMainEditor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The library driven through its screen, as a free user, opened the way its openers open it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h480dp-land")
public class LibraryTest {

    /**
     * A new database for each test, so melodies and songs saved by one test never show in
     * another's list.
     */
    @Rule
    public final FreshDatabase database = new FreshDatabase();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by syncInstruments(); stays null in tests that never start the server.
     */
    private ContentServer server;

    @After
    public void tearDown() {
        // Tests that skip syncInstruments() leave the field null, so there is nothing to stop.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void savedMelodiesAreListedAndOneInsertsBackIntoTheSong() throws Exception {
        // Two melodies so the list offers a choice; the id returned for "Tune" is what the placed
        // element must carry at the end.
        long tune = saveMelody("Tune");
        saveMelody("Other tune");

        // manual mode: new project, tap the first row, melody, library
        Activity_mc_ui_manual_mode manual = Robolectric.buildActivity(Activity_mc_ui_manual_mode.class).setup().get();
        // The manual mode screen opens with a start dialog; idling the main looper lets it show
        // before it is fetched as the latest dialog.
        ShadowLooper.idleMainLooper();
        Dialog start = ShadowDialog.getLatestDialog();
        start.findViewById(R.id.newproject).performClick();
        ShadowLooper.idleMainLooper();
        start.findViewById(R.id.btnok).performClick();
        ShadowLooper.idleMainLooper();
        ChannelView row = ((MusicMainEditor) manual.findViewById(R.id.music_layout)).getChannelAt(0);
        // Position 16 on the empty first row; the placed element must land at 16 afterwards, which
        // proves the tapped position survived the round trip through the library.
        tapAt(row, 16);
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.btnmelody).performClick();
        choice.findViewById(R.id.btnlibrary).performClick();
        Intent opened = shadowOf(manual).getNextStartedActivity();
        assertEquals(Activity_mu_ui_CompLibrary.class.getName(), opened.getComponent().getClassName());
        assertEquals("melody", opened.getStringExtra("show"));

        Activity_mu_ui_CompLibrary library = open(opened);
        // The loader's order is not relied on: names are matched by text and their index in the
        // list is used as the row's adapter position.
        List<String> names = names(library);
        assertEquals(2, names.size());
        assertTrue(names.contains("Other tune"));
        row(library, names.indexOf("Tune")).findViewById(R.id.btninsert).performClick();

        // Insert finishes the library with RESULT_OK and the chosen id; Robolectric does not route
        // that result back on its own, so receiveResult hands it to the manual screen with the
        // same opening intent.
        assertTrue(library.isFinishing());
        Intent result = shadowOf(library).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        assertEquals(tune, result.getLongExtra("selectedId", 0));
        shadowOf(manual).receiveResult(opened, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();

        // The row held nothing before the insert, so exactly one child means the melody was placed
        // once.
        assertEquals(1, row.getChildCount());
        MusicalSquareView placed = (MusicalSquareView) row.getChildAt(0);
        assertEquals(tune, placed.getMusicalElement().getItemId());
        assertEquals(2, placed.getMusicalElement().getType());
        assertEquals(16, placed.getElementPosition());
    }

    @Test
    public void aMelodyPreviewPlaysAndStops() throws Exception {
        saveMelody("Tune");
        Activity_mu_ui_CompLibrary library = open(opener("melody"));
        View play = row(library, 0).findViewById(R.id.btnplay);

        // The first click starts the preview, locking its item while it plays; playback begins off
        // the main thread, so the loop polls up to 500 × 10 ms, about 5 s, before the second click
        // stops it.
        play.performClick();
        assertTrue(library.items.get(0).isLocked());
        assertTrue(library.player.getEngine().getTotalTime() > 0);
        for (int i = 0; i < 500 && !library.player.isPlaying(); i++) {
            Thread.sleep(10);
        }
        play.performClick();
        for (int i = 0; i < 500 && library.player.isPlaying(); i++) {
            Thread.sleep(10);
        }
        // Idling runs the main-thread work the stop posts, which is where the item gets unlocked,
        // before the final checks.
        ShadowLooper.idleMainLooper();

        assertFalse(library.player.isPlaying());
        assertFalse(library.items.get(0).isLocked());
    }

    @Test
    public void aDeletedMelodyIsGone() throws Exception {
        saveMelody("Keep");
        long gone = saveMelody("Throw away");
        Activity_mu_ui_CompLibrary library = open(opener("melody"));
        List<String> names = names(library);
        assertEquals(2, names.size());
        assertTrue(names.contains("Keep"));

        row(library, names.indexOf("Throw away")).findViewById(R.id.btntrash).performClick();

        // The list refreshes at once to only "Keep", and load() returning false for the deleted id
        // shows the melody left the database, not just the list.
        assertEquals("[Keep]", names(library).toString());
        Melody deleted = new Melody();
        deleted.setItemId(gone);
        assertFalse(deleted.load(context, null));
    }

    @Test
    public void aSavedSongExportsFromItsRowAsWavToTheShareChooser() throws Exception {
        // A song of duration 16 at 120 bpm in 4/4 with one channel holding rhythm 1, loaded from
        // the database, so the export has notes to render rather than silence.
        Composition song = new Composition();
        song.setName("Song");
        song.setOwner("own");
        song.setBpm(120);
        song.setDuration(16);
        song.setBeatNumerator(4);
        song.setBeatDenominator(4);
        song.setMode(4);
        Channel drums = new Channel(0, 3, 0);
        Rhythm rock = new Rhythm();
        rock.setItemId(1);
        assertTrue(rock.loadFromDb(context));
        drums.addElement(rock);
        song.addChannel(drums);
        assertTrue(song.insertWithChannels(context, null));
        // The export goes through MediaStore, so its provider is registered before the library
        // opens.
        MediaProvider.register();
        Activity_mu_ui_CompLibrary library = open(opener("composition"));

        row(library, 0).findViewById(R.id.btnwav).performClick();
        Intent chooser = null;
        // Rendering runs off the main thread; the loop waits up to 600 × 50 ms, about 30 s, idling
        // the main looper each time so the chooser start posted there can happen.
        for (int i = 0; i < 600 && chooser == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            chooser = shadowOf(library).getNextStartedActivity();
        }

        // The chooser wraps the send intent under EXTRA_INTENT, and the file is read back through
        // the Uri in that intent's EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        byte[] file;
        try (InputStream in = library.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            file = in.readAllBytes();
        }
        // A WAV with the standard 44-byte header has "RIFF" at byte 0 and the data size as a
        // little-endian int at byte 40; the size must be positive and fit after the header, so a
        // 100-byte file passes with any size from 1 to 56.
        assertEquals("RIFF", new String(file, 0, 4, StandardCharsets.US_ASCII));
        int dataSize = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).getInt(40);
        assertTrue(dataSize > 0 && 44 + dataSize <= file.length);
        // Any non-zero byte after the header counts as sound; an all-zero render fails.
        boolean sound = false;
        for (int i = 44; i < file.length && !sound; i++) {
            sound = file[i] != 0;
        }
        assertTrue(sound);
    }

    @Test
    public void aListedInstrumentDownloadsFromTheContentServer() throws Exception {
        syncInstruments();
        Activity_mu_ui_CompLibrary library = open(opener("instrument"));
        // Guitar is listed from the synced catalogue but not yet downloaded, so the insert below
        // has to fetch it.
        int guitar = names(library).indexOf("Guitar");
        assertFalse(library.items.get(guitar).isDownloaded());

        // Insert downloads first and finishes the library only once the download ends, hence the
        // wait.
        row(library, guitar).findViewById(R.id.btninsert).performClick();
        waitUntilFinished(library);

        Intent result = shadowOf(library).getResultIntent();
        // The returned id must lead to an instrument named "guitar" by getDatetime, now marked
        // downloaded, with 48 sample files in the app's private instruments directory.
        assertEquals(6, result.getIntExtra("selectedType", 0));
        Instrument downloaded = Instrument.loadById(context, result.getLongExtra("selectedId", 0));
        assertEquals("guitar", downloaded.getDatetime());
        assertTrue(downloaded.isDownloaded());
        File samples = new File(new ContextWrapper(context).getDir("instruments", Context.MODE_PRIVATE), "guitar");
        assertEquals(48, samples.list().length);
    }

    @Test
    public void theRequestRowRefusesAnEmptyRequestAndLogsTheRequestWithItsLink() throws Exception {
        Activity_mu_ui_CompLibrary library = open(opener("instrument"));
        List<String> names = names(library);
        // The last row is the request row, titled with requestNewRhythm formatted with the
        // instrument word.
        String request = library.getString(R.string.requestNewRhythm, library.getString(R.string.instrumentMin));
        assertEquals(request, names.get(names.size() - 1));

        // The request row's play button opens the request dialog instead of a preview.
        row(library, names.size() - 1).findViewById(R.id.btnplay).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View send = dialog.findViewById(R.id.btnrequest);
        // the dialog's fixed window holds every control, Request at its full height
        ShadowLooper.idleMainLooper();
        // getGlobalVisibleRect returns false for a view clipped away entirely, and a visible
        // height equal to the measured one means no part is cut off.
        Rect shown = new Rect();
        for (int id : new int[]{R.id.btncancel, R.id.edtrequest, R.id.edtlink, R.id.btnrequest}) {
            View control = dialog.findViewById(id);
            assertTrue(control.getGlobalVisibleRect(shown));
            assertEquals(control.getMeasuredHeight(), shown.height());
        }
        // With both fields empty, Request stays disabled and the error line shows elemEmpty;
        // filling the request and link enables it.
        assertFalse(send.isEnabled());
        assertEquals(library.getString(R.string.elemEmpty, library.getString(R.string.instrumentMin)),
                ((TextView) dialog.findViewById(R.id.tvmsgerror)).getText().toString());
        ((TextView) dialog.findViewById(R.id.edtrequest)).setText("Banjo");
        ((TextView) dialog.findViewById(R.id.edtlink)).setText("https://example.org/banjo");
        assertTrue(send.isEnabled());
        // Sending closes the dialog and writes an analytics line captured by ShadowLog; any single
        // entry holding the request and its link satisfies the check, as logged only ever turns
        // true.
        send.performClick();

        assertFalse(dialog.isShowing());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.startsWith("Library_request ") && item.msg.contains("Value=Banjo")
                    && item.msg.contains("Value1=https://example.org/banjo");
        }
        assertTrue(logged);
    }

    @Test
    public void aProInstrumentIsNotDownloadedForAFreeUser() throws Exception {
        syncInstruments();
        Activity_mu_ui_CompLibrary library = open(opener("instrument"));
        // For a free user Flute is refused: the library stays open, the onlyvip toast shows, and
        // the stored flute stays not downloaded.
        int flute = names(library).indexOf("Flute");

        row(library, flute).findViewById(R.id.btninsert).performClick();

        assertFalse(library.isFinishing());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(library.getString(R.string.onlyvip), toast.getText().toString());
        Instrument stored = new Instrument();
        stored.setDatetime("flute");
        assertTrue(stored.loadByName(context));
        assertFalse(stored.isDownloaded());
    }

    @Test
    public void theRhythmEditorsNewRowDownloadsItsInstrumentAndGetsIt() throws Exception {
        syncInstruments();
        // The rhythm editor opened with an empty intent; the row count is taken before a row is
        // added.
        Activity_mc_ui_rhythm rhythm = Robolectric.buildActivity(Activity_mc_ui_rhythm.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        RhythmMainEditor editor = rhythm.findViewById(R.id.rhythm_layout);
        int rows = editor.getRhythmRoll().getRows().size();
        editor.findViewById(R.id.add_new_row).performClick();
        Spinner instruments = ShadowDialog.getLatestDialog().findViewById(R.id.spinstrument);
        // Choosing the spinner's last entry opens the library in rhythminstrument mode instead of
        // adding a row directly.
        instruments.setSelection(instruments.getCount() - 1);
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(rhythm).getNextStartedActivity();
        assertEquals("rhythminstrument", opened.getStringExtra("show"));

        Activity_mu_ui_CompLibrary library = open(opened);
        // Inserting Cowbell downloads it before the library finishes, and its result is then
        // handed back to the rhythm editor.
        row(library, names(library).indexOf("Cowbell")).findViewById(R.id.btninsert).performClick();
        waitUntilFinished(library);
        shadowOf(rhythm).receiveResult(opened, Activity.RESULT_OK, shadowOf(library).getResultIntent());
        ShadowLooper.idleMainLooper();

        List<String> names = new ArrayList<>();
        for (RowManager.RowEntry entry : editor.getRhythmRoll().getRows()) {
            names.add(entry.instrument.getDatetime());
        }
        // One new row, named "CB", plus cb.wav in the app's private rhythms directory, shows the
        // instrument was both downloaded and used.
        assertEquals(rows + 1, names.size());
        assertTrue(names.contains("CB"));
        assertTrue(new File(new ContextWrapper(context).getDir("rhythms", Context.MODE_PRIVATE), "cb.wav").exists());
    }

    /**
     * Waits up to 400 × 50 ms, about 20 s, idling the main looper each round so callbacks posted
     * there run; the assertion fails the test if the activity still isn't finishing.
     */
    private static void waitUntilFinished(Activity activity) throws InterruptedException {
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * Tests that don't go through an editor open the library with this intent; only "show" varies,
     * the other extras are fixed at "" or 0.
     */
    private Intent opener(String show) {
        return new Intent(context, Activity_mu_ui_CompLibrary.class).putExtra("show", show)
                .putExtra("instrument", "").putExtra("rowid", 0).putExtra("columnid", 0).putExtra("position", 0);
    }

    /** Starts the library and waits for its loader to hand over the list. */
    private static Activity_mu_ui_CompLibrary open(Intent intent) throws InterruptedException {
        Activity_mu_ui_CompLibrary library = Robolectric.buildActivity(Activity_mu_ui_CompLibrary.class, intent).setup().get();
        list(library);
        return library;
    }

    private static RecyclerView list(Activity_mu_ui_CompLibrary library) throws InterruptedException {
        RecyclerView list = library.findViewById(R.id.complist);
        // The adapter is set only once the loader delivers through the main looper, so the loop
        // polls up to 200 × 10 ms, idling each time.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // An exact 820 × 4000 px layout binds a view holder for every row, so
        // findViewHolderForAdapterPosition can reach rows beyond a screen's height; redoing it on
        // each call keeps rows in step with the adapter, which is how names() sees a deletion.
        list.measure(View.MeasureSpec.makeMeasureSpec(820, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 820, 4000);
        return list;
    }

    private static View row(Activity_mu_ui_CompLibrary library, int position) throws InterruptedException {
        // Yields an NPE rather than a failed assertion if the position is past the adapter's end.
        return list(library).findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> names(Activity_mu_ui_CompLibrary library) throws InterruptedException {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(library);
        // Names come from the bound rows in adapter order, so an index into this list is the
        // position row() expects.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvcompname)).getText().toString());
        }
        return names;
    }

    /** A one-note piano melody in C major, stored as the piano editor stores it; returns its id. */
    static long saveMelody(String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The scale and the piano are looked up in the database and the assertions fail the test
        // if either is missing.
        Scale scale = new Scale();
        scale.setIdName("major");
        scale.setKeyNoteId(37);
        assertTrue(scale.loadByIdName(context));
        Instrument piano = new Instrument();
        piano.setDatetime("piano");
        assertTrue(piano.loadByName(context));
        Melody melody = new Melody();
        melody.setName(name);
        melody.setOwner("own");
        melody.setInstrument(piano);
        melody.setScale(scale);
        melody.setDuration(16);
        melody.addNote(new MelodyNote(scale.getFilteredNote(0), 1, 0, 4));
        // insert() returns false on failure, which the assertion turns into a test failure; the
        // item id is read after the insert.
        assertTrue(melody.insert(context, null));
        return melody.getItemId();
    }

    /** The catalogue sync the instant song runs, from the stand-in, so the server's instruments are listed. */
    private void syncInstruments() throws Exception {
        // The server's URL is committed to the default preferences under contentServerUrl before
        // AppSettings is constructed.
        server = ContentServer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("contentServerUrl", server.getUrl()).commit();
        new AppSettings(context);
        final List<Integer> codes = new ArrayList<>();
        ContentDownloader downloader = new ContentDownloader();
        // The instrument list is fetched from the sandbox server's URL for "en".
        downloader.setUrl(new ApiUrls(ApiUrls.SANDBOX_SERVER, "en").getInstrumentListUrl());
        // A plain Activity is built only to give fetchInstruments an activity to work in.
        downloader.fetchInstruments(Robolectric.buildActivity(Activity.class).setup().get(), new InstrumentDownloadListener() {
            @Override
            public void onStart(int itemId) {
                // Only onStart is recorded; the other callbacks are left empty.
                codes.add(itemId);
            }

            @Override
            public void onSuccess(int itemId) {
            }

            @Override
            public void onProgress(int progress, int itemId, String name) {
            }

            @Override
            public void onFailure(int itemId) {
            }
        });
        // Polls up to 2000 × 10 ms, about 20 s; exactly one start with item id 0 is expected.
        for (int i = 0; i < 2000 && codes.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("[0]", codes.toString());
    }

    /** A tap on an empty place of a row, at the given position. */
    private static void tapAt(ChannelView row, int position) {
        // x is the centre of the given position: position 16 gives 16.5 times the position size,
        // and y is 5 px from the row's top.
        float x = (position + 0.5f) * MusicUtils.getPositionSize(row.getContext(), 4);
        long now = SystemClock.uptimeMillis();
        // Down and up at one point 50 ms apart form a tap; idling then lets the row's handling run
        // so its dialog shows.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        ShadowLooper.idleMainLooper();
    }
}
