/*
 * Runs the catalogue sync and the instrument and rhythm sample downloads against a ContentServer
 * started for each test, with the database helper reset before and after. sync() chains the
 * instrument list fetch and then, unless the first code is 2, the rhythm list fetch, collecting
 * each onStart code and pumping the Robolectric main looper until both codes arrive or an error
 * shows. The download tests sync first so the catalogue rows exist, then run a task on the test
 * thread and check the files in the app's private folders and the rows it updates.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import app.AppSettings;
import app.database.DatabaseManager;
import app.database.FreshDatabase;
import app.music.model.Instrument;
import app.music.model.InstrumentAudioFile;
import app.music.model.Rhythm;
import c.c.a.i.download.InstrumentDownloadTask;
import c.c.a.i.download.RhythmDownloadTask;
import c.c.a.i.listener.InstrumentDownloadListener;
import c.c.a.i.listener.RhythmDownloadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue sync and the downloads a new song needs, against the content server stand-in, the
 * way InstantGenderFragment and CompositionTask join them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {

    private ContentServer server;
    private Activity activity;
    private ApiUrls urls;

    @Before
    public void setUp() throws Exception {
        // The reset comes first so this test opens the database in the new application's data
        // folder.
        FreshDatabase.reset();
        server = ContentServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server URL is written before AppSettings is constructed so the new settings object
        // sees it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("contentServerUrl", server.getUrl()).commit();
        new AppSettings(activity);
        urls = new ApiUrls(ApiUrls.SANDBOX_SERVER, "en");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        FreshDatabase.reset();
    }

    @Test
    public void syncStoresTheServersNewInstrumentsAndRhythms() throws Exception {
        // A first sync reports 0 from both the instrument fetch and the rhythm fetch.
        assertEquals("[0, 0]", sync().toString());

        Instrument guitar = instrument("guitar");
        assertEquals("Guitar", guitar.getName());
        // The sync stores only the instrument row; its samples arrive later through
        // InstrumentDownloadTask.
        assertFalse(guitar.isDownloaded());
        Rhythm rhythm = rhythm("rock_cowbell");
        assertEquals("Rock Cowbell", rhythm.getName());
        assertEquals("Rock", rhythm.getGender());
        assertEquals(16, rhythm.getNotes().size());
        // missingInstruments lists the instrument idnames the rhythm still lacks, here just CB.
        assertEquals("CB", rhythm.missingInstruments(activity));

        // the same catalogue again: nothing new, the rows are updated in place
        assertEquals("[1, 1]", sync().toString());
        // An unchanged note count shows the repeat sync did not append the notes a second time.
        assertEquals(16, rhythm("rock_cowbell").getNotes().size());
    }

    @Test
    public void syncReportsAnErrorWhenTheServerIsDown() throws Exception {
        server.stop();
        // With the server stopped, the instrument fetch reports 2, so sync never starts the rhythm
        // fetch and no guitar row is stored.
        assertEquals("[2]", sync().toString());
        assertFalse(new DatabaseManager(activity).instrumentExists("guitar"));
    }

    @Test
    public void instrumentDownloadUnpacksItsSamplesAndMarksItDownloaded() throws Exception {
        sync();
        // Before the download, queryInstruments returns exactly one instrument for rock_cowbell
        // with these arguments.
        ArrayList<Instrument> list = Rhythm.queryInstruments(activity, "rock_cowbell", "", true);
        assertEquals(1, list.size());

        // downloadInstruments runs on the test thread, so its results can be checked as soon as it
        // returns.
        InstrumentDownloadTask task = new InstrumentDownloadTask(activity, 0, urls.getNotesUrl(), list, new NoInstrumentCallbacks());
        task.downloadInstruments();

        assertTrue(task.isSuccess());
        File samples = new File(dir("instruments"), "guitar");
        // 48 sample files are unpacked into the guitar folder, and no zip is left behind.
        assertEquals(48, samples.list().length);
        assertEquals(0, dir("instruments").list((d, name) -> name.endsWith(".zip")).length);
        assertTrue(new File(dir("images"), "guitar.svg").exists());
        Instrument guitar = instrument("guitar");
        assertTrue(guitar.isDownloaded());
        // The downloaded icon must decode into a bitmap drawable.
        assertNotNull(((BitmapDrawable) guitar.getIcon(activity)).getBitmap());
        // With the samples in place, the same query now returns nothing to download.
        assertTrue(Rhythm.queryInstruments(activity, "rock_cowbell", "", true).isEmpty());
    }

    @Test
    public void rhythmSampleDownloadAddsItsAudioFileRows() throws Exception {
        sync();
        String missing = rhythm("rock_cowbell").missingInstruments(activity);

        // Passes the rhythm's missing-instrument string to the task as it is.
        RhythmDownloadTask task = new RhythmDownloadTask(activity, missing, "compilefiles", 0, urls.getRhythmFileUrl(), null, 3);
        task.downloadRhythm();

        assertTrue(task.isSuccess());
        InstrumentAudioFile audioFile = new InstrumentAudioFile();
        audioFile.setIdInstrument(instrument("CB").getItemId());
        assertTrue(audioFile.loadAudioFile(activity, null));
        // The audio-file row for CB points at cb, matching the cb.wav written to the rhythms
        // folder.
        assertEquals("cb", audioFile.getAudioFile());
        assertTrue(new File(dir("rhythms"), "cb.wav").exists());
        assertTrue(new File(dir("images"), "CB.svg").exists());
        // After the download, nothing is missing for the rhythm.
        assertEquals("", rhythm("rock_cowbell").missingInstruments(activity));
    }

    @Test
    public void anIdTheServerDoesNotHaveFailsCleanly() throws Exception {
        sync();
        RhythmDownloadTask task = new RhythmDownloadTask(activity, "CB-PC", "compilefiles", 0, urls.getRhythmFileUrl(), null, 3);

        // downloadRhythm returns -1 here and leaves no cb.wav behind, and the rhythm still lacks
        // CB.
        assertEquals(-1, (int) task.downloadRhythm());

        assertFalse(task.isSuccess());
        assertFalse(new File(dir("rhythms"), "cb.wav").exists());
        assertEquals("CB", rhythm("rock_cowbell").missingInstruments(activity));
    }

    /** InstantGenderFragment's order: the instrument list, then on 0 or 1 the rhythm list. */
    private List<Integer> sync() throws InterruptedException {
        // Filled by callbacks that run when the loop below idles the main looper, on this same
        // test thread.
        final List<Integer> codes = new ArrayList<>();
        final ContentDownloader downloader = new ContentDownloader();
        downloader.setUrl(urls.getInstrumentListUrl());
        downloader.fetchInstruments(activity, new NoInstrumentCallbacks() {
            @Override
            public void onStart(int id) {
                codes.add(id);
                // Code 2 ends the chain, so a failed instrument fetch leaves the list as [2].
                if (id == 2) {
                    return;
                }
                // The same downloader is reused with its URL switched to the rhythm list.
                downloader.setUrl(urls.getRhythmListUrl());
                downloader.fetchRhythms(activity, new RhythmDownloadListener() {
                    @Override
                    public void onStart(int index) {
                        codes.add(index);
                    }

                    @Override
                    public void onSuccess(int index, int slot) {
                    }

                    @Override
                    public void onProgress(int progress, int index) {
                    }

                    @Override
                    public void onFailure(int index, int slot) {
                    }
                });
            }
        });
        // Volley and runOnUiThread deliver on the main looper
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 seconds for two codes or a 2; each pass runs pending main-looper tasks,
        // then sleeps briefly so the network threads can progress.
        while (System.currentTimeMillis() < end && !(codes.size() == 2 || codes.contains(2))) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // On timeout the partial list is returned, and the caller's assertEquals shows what
        // arrived.
        return codes;
    }

    /**
     * Loads by the idname set through setDatetime and fails the test when no row is found.
     */
    private Instrument instrument(String idname) {
        Instrument instrument = new Instrument();
        instrument.setDatetime(idname);
        assertTrue(instrument.loadByName(activity));
        return instrument;
    }

    private Rhythm rhythm(String idname) throws Exception {
        Rhythm rhythm = new Rhythm();
        // Resolves the rhythm idname to its item id, then loads the rhythm with its notes.
        rhythm.setItemId(new DatabaseManager(activity).getRhythmIdByName(idname));
        assertTrue(rhythm.loadFromDb(activity));
        return rhythm;
    }

    private File dir(String name) {
        // getDir creates the app's private folder for this name if it does not exist yet.
        return new ContextWrapper(activity.getApplicationContext()).getDir(name, Context.MODE_PRIVATE);
    }

    /**
     * An empty listener for tasks whose callbacks the test does not inspect; sync() overrides its
     * onStart.
     */
    private static class NoInstrumentCallbacks implements InstrumentDownloadListener {
        @Override
        public void onStart(int itemId) {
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
    }
}
