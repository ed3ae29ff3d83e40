/*
 * Drives the instant-song screens end to end under Robolectric, starting each time from the
 * launcher's chooser dialog, which starts the instant activity for a result. The helpers share the
 * fields set by openFromLauncher, so it must run before fragment, toSongPage or any lookup on
 * activity. The instant activity's view pager holds the genre, tone and song fragments. Network,
 * composition and UI posts finish asynchronously, so every check that depends on them goes through
 * waitFor, which idles the main looper until its condition holds. Results are handed back to the
 * launcher with receiveResult to check what it opens next, and playback is observed through a
 * Recorder.
 */
package com.bridelin.musiccreator.uinterface.composition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.AppSettings;
import app.MusicUtils;
import app.audio.PositionListener;
import app.database.DatabaseManager;
import app.database.FreshDatabase;
import app.database.MusicDatabaseHelper;
import app.music.model.Composition;
import app.music.model.Genre;
import app.net.ContentServer;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.Activity_mc_iu_instant_song;
import com.bridelin.musiccreator.uinterface.Activity_mc_ui_manual_mode;
import com.bridelin.musiccreator.uinterface.Activity_mc_ui_welcome;

import standin.AdFill;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The instant song, from the launcher: genre (after a sync with the content server stand-in), tone,
 * create (downloads + generate), listen, insert. Starts as a free user.
 */
@RunWith(RobolectricTestRunner.class)
public class InstantSongTest {

    /**
     * Started in setUp for each test; openFromLauncher writes its URL into the contentServerUrl
     * preference.
     */
    private ContentServer server;
    /**
     * These four are null until openFromLauncher runs; tearDown tests instant for that.
     */
    private Activity_mc_ui_welcome welcome;
    private Intent launch;
    private ActivityController<Activity_mc_iu_instant_song> instant;
    private Activity_mc_iu_instant_song activity;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
        server = ContentServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // The && short-circuits, so activity is never read when no controller was built. An
        // activity that is already destroyed is not taken through pause, stop and destroy again.
        if (instant != null && !activity.isDestroyed()) {
            instant.pause().stop().destroy();
        }
        server.stop();
        FreshDatabase.reset();
        AdFill.reset();
    }

    @Test
    public void launcherGenreToneCreateInsert() throws Exception {
        openFromLauncher();
        InstantGenderFragment genres = fragment(InstantGenderFragment.class);
        Spinner genreSpinner = genres.requireView().findViewById(R.id.spgender);
        View genreNext = genres.requireView().findViewById(R.id.btnnext);
        // The adapter is filled after the genre sync completes; a count above one means at least
        // one genre exists besides the placeholder at position 0.
        waitFor(() -> genreSpinner.getAdapter() != null && genreSpinner.getAdapter().getCount() > 1);
        // the placeholder is first: nothing picked, Next stays off
        assertFalse(genreNext.isEnabled());
        // a free user's banner slot keeps to its ad size: the page keeps its controls on screen
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false when nothing of the view is on screen. Equal heights
        // then mean no part of Next is cut off vertically.
        assertTrue(genreNext.getGlobalVisibleRect(shown));
        assertEquals(genreNext.getHeight(), shown.height());

        // firstFreeGenre skips the placeholder and every pro genre, which a free user is refused.
        select(genreSpinner, firstFreeGenre(genreSpinner));
        assertTrue(genreNext.isEnabled());
        genreNext.performClick();
        // The pager pages are 0 for genre, 1 for tone and 2 for the song.
        assertEquals(1, activity.viewPager.getCurrentItem());

        InstantToneFragment tones = fragment(InstantToneFragment.class);
        // findViewById infers Spinner from select's parameter, so layoutbuttons must be a Spinner
        // or this line throws ClassCastException. Tone position 1 is the one expected to give the
        // minor scale checked below.
        select(tones.requireView().findViewById(R.id.layoutbuttons), 1);
        tones.requireView().findViewById(R.id.btnnext).performClick();
        assertEquals(2, activity.viewPager.getCurrentItem());

        InstantSongFragment songs = fragment(InstantSongFragment.class);
        // create clicks Create and returns only once the fragment holds a Composition other than
        // the one it held before.
        Composition song = create(songs);
        assertFalse(song.getChannels().isEmpty());
        assertEquals("minor", song.getScale().getIdName());

        // With no AdFill flags set, Insert finishes the activity at once. This differs from the
        // rewarded case, where finishing is awaited.
        songs.requireView().findViewById(R.id.btnInsert).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("insert", result.getStringExtra("action"));
        // The default 0 cannot equal a stored song's id, so a missing extra fails the next
        // assertion.
        long id = result.getLongExtra("selectedId", 0);
        assertEquals(song.getItemId(), id);
        // Reloading by id from the database shows the song and all its channels were stored, not
        // only kept in memory.
        Composition stored = new Composition();
        stored.setItemId(id);
        assertTrue(stored.loadFromDb(activity, null));
        assertEquals(song.getChannels().size(), stored.getChannels().size());

        // back in the launcher, manual mode opens on it
        shadowOf(welcome).receiveResult(launch, Activity.RESULT_OK, result);
        // The launcher reacts to the insert result by starting manual mode. The id is read as an
        // int extra and widened to long for the comparison.
        Intent manual = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Activity_mc_ui_manual_mode.class.getName(), manual.getComponent().getClassName());
        assertEquals(id, manual.getIntExtra("compositionid", 0));
    }

    @Test
    public void listenPlaySeekPreviousNext() throws Exception {
        InstantSongFragment songs = toSongPage();
        // added before any playback thread exists; it records only once armed
        Recorder recorder = new Recorder();
        songs.player.addListener(recorder);
        // Each create also starts playing the new song; while recorder is unarmed those events are
        // dropped.
        Composition first = create(songs);
        Composition second = create(songs);
        TextView songId = songs.requireView().findViewById(R.id.tvSongId);
        View prev = songs.requireView().findViewById(R.id.btnPrev);
        View next = songs.requireView().findViewById(R.id.btnNext);
        // The first number is the position of the shown song among those created, so after two
        // creates the newest is shown. Only Prev is then enabled.
        assertEquals("2/10", songId.getText().toString());
        assertTrue(prev.isEnabled());
        assertFalse(next.isEnabled());

        prev.performClick();
        // assertSame checks the fragment keeps the very Composition objects returned by create,
        // not reloaded copies.
        assertSame(first, songs.getCurrentSong());
        assertEquals("1/10", songId.getText().toString());
        assertTrue(next.isEnabled());
        next.performClick();
        assertSame(second, songs.getCurrentSong());

        // seek to the middle: the time shown and the next play's start follow it
        SeekBar seeker = songs.requireView().findViewById(R.id.playSeeker);
        // A down and an up at half the width move the bar near its middle. The up ends the touch,
        // which is when SeekBar reports the end of tracking.
        tap(seeker, seeker.getWidth() / 2f);
        assertTrue(songs.seekOffset > 0);
        TextView current = songs.requireView().findViewById(R.id.tvCurrentTime);
        // The progress is divided by 100 into a fraction for timeAt; for example, progress 50
        // gives 0.5, the time half-way into the song.
        assertEquals(MusicUtils.formatDuration(songs.player.timeAt(seeker.getProgress() / 100f)),
                current.getText().toString());

        // Arming just before Play keeps earlier runs' chunks out. A late end event from the
        // stopped auto-play can still arrive, and playedToEnd tolerates it.
        recorder.armed = true;
        songs.requireView().findViewById(R.id.btnPlay).performClick();
        waitFor(recorder::playedToEnd);
        List<Float> chunks = recorder.chunks();
        // A first fraction above 0.3 shows playback started from the seek point and not from zero.
        // A last fraction above 0.9 shows it ran to the end.
        assertTrue(chunks.get(0) > 0.3f);
        assertTrue(chunks.get(chunks.size() - 1) > 0.9f);
    }

    @Test
    public void freeUserIsRefusedAProGenre() throws Exception {
        // The new instance is not kept, so only the constructor's work matters before the helper's
        // database is used.
        new DatabaseManager(RuntimeEnvironment.getApplication());
        // This adds a Jazz rhythm flagged isverspro 1, so the genre list gains a pro genre that a
        // free user must be refused.
        MusicDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabase().execSQL(
                "INSERT INTO Rhythm (idname, name, gender, beatn, beatd, isverspro) VALUES (?, ?, ?, 4, 4, 1)",
                new Object[]{"jazz_1", "Jazz 1", "Jazz"});
        openFromLauncher();
        InstantGenderFragment genres = fragment(InstantGenderFragment.class);
        Spinner genreSpinner = genres.requireView().findViewById(R.id.spgender);
        waitFor(() -> genreSpinner.getAdapter() != null && genreSpinner.getAdapter().getCount() > 1);
        // Starts after the placeholder and walks forward until it reaches the Genre whose gender
        // is Jazz.
        int jazz = 1;
        while (!((Genre) genreSpinner.getItemAtPosition(jazz)).getGender().equals("Jazz")) {
            jazz++;
        }

        select(genreSpinner, jazz);
        // Selecting alone already shows the refusal toast. Clearing toasts before Next means the
        // second check can only pass on a new toast; with none, toastText would throw.
        assertEquals(activity.getString(R.string.onlyvip), toastText());
        ShadowToast.reset();
        genres.requireView().findViewById(R.id.btnnext).performClick();
        assertEquals(activity.getString(R.string.onlyvip), toastText());
        // The pager stays on the genre page.
        assertEquals(0, activity.viewPager.getCurrentItem());
    }

    @Test
    public void freeUserInsertsOnceTheRewardedVideoIsWatched() throws Exception {
        // Both flags are set before the activity opens. The free-user insert then goes through the
        // rewarded video path instead of finishing at once.
        AdFill.rewarded = true;
        AdFill.reward = true;
        InstantSongFragment songs = toSongPage();
        Composition song = create(songs);
        songs.requireView().findViewById(R.id.btnInsert).performClick();
        // the video is shown first; the insert follows its reward
        assertFalse(activity.isFinishing());
        // Finishing only after the reward arrives, and not on the click, shows the insert was held
        // back until the video's reward.
        waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("insert", result.getStringExtra("action"));
        assertEquals(song.getItemId(), result.getLongExtra("selectedId", 0));
    }

    @Test
    public void insertBeforeCreateIsRefusedWithTheCodesMessage() throws Exception {
        InstantSongFragment songs = toSongPage();
        // No song has been created yet, so Insert only shows insert_without_create and leaves the
        // activity open.
        songs.requireView().findViewById(R.id.btnInsert).performClick();
        assertEquals(activity.getString(R.string.insert_without_create), toastText());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelReturnsToTheLauncher() throws Exception {
        openFromLauncher();
        // Cancel on the genre page finishes with RESULT_OK and the action levelDialog. That
        // matches the gobackto extra the launcher put on launch.
        fragment(InstantGenderFragment.class).requireView().findViewById(R.id.btncancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("levelDialog", shadowOf(activity).getResultIntent().getStringExtra("action"));

        // The dialog shown by the launcher is kept, so the check after the result can prove a new
        // dialog was opened instead of the old one staying on top.
        Dialog first = ShadowDialog.getLatestDialog();
        shadowOf(welcome).receiveResult(launch, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedSyncShowsTheStoredGenresAndKeepsTheCheckDue() throws Exception {
        // With the server gone the sync fails. The genres must still come from the database, and
        // lastInstrumentCheck keeps the value the reset database gave it, so the check stays due.
        server.stop();
        openFromLauncher();
        Spinner genreSpinner = fragment(InstantGenderFragment.class).requireView().findViewById(R.id.spgender);
        // Only the adapter is awaited. The count is asserted afterwards, so a list holding just
        // the placeholder fails at once rather than timing out.
        waitFor(() -> genreSpinner.getAdapter() != null);
        assertEquals(activity.getString(R.string.faileddownload), toastText());
        assertTrue(genreSpinner.getCount() > 1);
        assertEquals("20200101", new AppSettings(activity).lastInstrumentCheck);
    }

    /**
     * Fills welcome, launch, instant and activity, which every other helper and tearDown read.
     */
    private void openFromLauncher() {
        welcome = Robolectric.buildActivity(Activity_mc_ui_welcome.class).setup().get();
        // The URL is written with commit, which is synchronous, before AppSettings is constructed.
        // Whatever that constructor reads from preferences therefore sees the local server; the
        // instance itself is discarded.
        PreferenceManager.getDefaultSharedPreferences(welcome).edit()
                .putString("contentServerUrl", server.getUrl()).commit();
        new AppSettings(welcome);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The click goes to the actionbutton view inside the Instant option button, not to the
        // option view itself.
        chooser.findViewById(R.id.instantSong).findViewById(R.id.actionbutton).performClick();
        // The intent the launcher started for a result is captured here. It is reused to build the
        // instant activity and later to hand results back through receiveResult.
        launch = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals("levelDialog", launch.getStringExtra("gobackto"));
        instant = Robolectric.buildActivity(Activity_mc_iu_instant_song.class, launch).setup();
        activity = instant.get();
    }

    /**
     * Goes through genre and tone to the song page. It uses the first free genre and presses
     * tone's Next without choosing a tone.
     */
    private InstantSongFragment toSongPage() throws Exception {
        openFromLauncher();
        InstantGenderFragment genres = fragment(InstantGenderFragment.class);
        Spinner genreSpinner = genres.requireView().findViewById(R.id.spgender);
        waitFor(() -> genreSpinner.getAdapter() != null && genreSpinner.getAdapter().getCount() > 1);
        select(genreSpinner, firstFreeGenre(genreSpinner));
        genres.requireView().findViewById(R.id.btnnext).performClick();
        fragment(InstantToneFragment.class).requireView().findViewById(R.id.btnnext).performClick();
        return fragment(InstantSongFragment.class);
    }

    /** Create and wait for the new song (it starts playing; the next action stops it). */
    private static Composition create(InstantSongFragment songs) throws Exception {
        Composition before = songs.getCurrentSong();
        songs.requireView().findViewById(R.id.btncreate).performClick();
        // The reference check against before spots a new song even when one was already shown; on
        // the first call, before is null.
        waitFor(() -> songs.getCurrentSong() != null && songs.getCurrentSong() != before);
        assertNotSame(before, songs.getCurrentSong());
        return songs.getCurrentSong();
    }

    /**
     * Starts at 1 because position 0 is the placeholder. Returns the first Genre whose getVersPro
     * is false, or fails the test when none is found.
     */
    private static int firstFreeGenre(Spinner spinner) {
        for (int i = 1; i < spinner.getCount(); i++) {
            if (!((Genre) spinner.getItemAtPosition(i)).getVersPro()) {
                return i;
            }
        }
        throw new AssertionError("no free genre");
    }

    /**
     * Waits until the selection registers, then idles the main looper 100 ms. That lets the
     * selection listener's reaction, such as enabling Next or showing a toast, run before the
     * caller asserts.
     */
    private static void select(Spinner spinner, int position) throws Exception {
        spinner.setSelection(position);
        waitFor(() -> spinner.getSelectedItemPosition() == position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Sends a down and then an up 50 ms later at x and mid-height, making one complete tap at that
     * point.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Idles the main looper first so pending fragment transactions are committed. Returns the
     * first attached fragment of the given type.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Reads the R.id.text view inside the latest toast's view. It throws when no toast has been
     * shown since the last ShadowToast.reset.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** Volley, the compose task and runOnUiThread deliver on the main looper. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows up to 180000 ms of real time. Each round idles the looper by 20 ms of simulated
        // time and then sleeps 10 ms, so background threads can make progress.
        long end = System.currentTimeMillis() + 180000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Once armed, records the played fractions and the end of playback (END). */
    private static class Recorder implements PositionListener {
        /**
         * -1 sits below every fraction the tests expect, so an end marker is never mistaken for a
         * chunk.
         */
        private static final float END = -1f;
        /**
         * Playback callbacks add to this list while the test thread iterates it in playedToEnd and
         * chunks; a copy-on-write list lets both happen without ConcurrentModificationException.
         */
        private final List<Float> events = new CopyOnWriteArrayList<>();
        /**
         * volatile makes the test thread's write visible to the thread delivering playback
         * callbacks.
         */
        volatile boolean armed;

        /** A chunk, then the end: an earlier run's late end comes before any chunk. */
        boolean playedToEnd() {
            boolean chunk = false;
            // For example, [END, 0.5, 0.7, END] skips the first END because no chunk has come yet,
            // then returns true at the last END.
            for (float e : events) {
                chunk |= e != END;
                if (chunk && e == END) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Keeps the chunks of the first run only. Leading ENDs are skipped and the first END after
         * a chunk stops the list; [END, 0.4, 0.9, END, 0.1] gives [0.4, 0.9].
         */
        List<Float> chunks() {
            List<Float> chunks = new ArrayList<>();
            for (float e : events) {
                if (e != END) {
                    chunks.add(e);
                } else if (!chunks.isEmpty()) {
                    break;
                }
            }
            return chunks;
        }

        @Override
        public void onChunk(long dataTime, int sampleCount, float fraction) {
            if (armed) {
                events.add(fraction);
            }
        }

        @Override
        public void onPlaybackEnded(long dataTime) {
            if (armed) {
                events.add(END);
            }
        }

        /**
         * The remaining callbacks play no part in the assertions and do nothing.
         */
        @Override
        public void onStartAt(long dataTime) {
        }

        @Override
        public void onPlaybackStopped(long dataTime) {
        }

        @Override
        public void onLoop(long dataTime, int sampleCount) {
        }

        @Override
        public void onPlaybackStarted() {
        }
    }
}
