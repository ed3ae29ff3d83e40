package com.bridelin.musiccreator.uinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.AppSettings;
import app.database.FreshDatabase;
import app.music.model.Composition;
import app.music.model.Genre;
import app.net.ContentServer;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.composition.InstantGenderFragment;
import com.bridelin.musiccreator.uinterface.composition.InstantSongFragment;
import com.bridelin.musiccreator.uinterface.composition.InstantToneFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The instant song, from the launcher: genre (after a sync with the content server stand-in), tone,
 * create (downloads + generate), insert.
 */
@RunWith(RobolectricTestRunner.class)
public class InstantSongTest {

    private ContentServer server;
    private ActivityController<Activity_mc_ui_welcome> welcome;
    private ActivityController<Activity_mc_iu_instant_song> instant;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
        server = ContentServer.start();
    }

    @After
    public void tearDown() throws Exception {
        if (instant != null) {
            instant.pause().stop().destroy();
        }
        server.stop();
        FreshDatabase.reset();
    }

    @Test
    public void launcherGenreToneCreateInsert() throws Exception {
        Activity_mc_iu_instant_song activity = openFromLauncher();
        InstantGenderFragment genres = fragment(activity, InstantGenderFragment.class);
        Spinner genreSpinner = genres.requireView().findViewById(R.id.spgender);
        View genreNext = genres.requireView().findViewById(R.id.btnnext);
        waitFor(() -> genreSpinner.getAdapter() != null && genreSpinner.getAdapter().getCount() > 1);
        // the placeholder is first: nothing picked, Next stays off
        assertFalse(genreNext.isEnabled());

        select(genreSpinner, firstFreeGenre(genreSpinner));
        assertTrue(genreNext.isEnabled());
        genreNext.performClick();
        assertEquals(1, activity.viewPager.getCurrentItem());

        InstantToneFragment tones = fragment(activity, InstantToneFragment.class);
        Spinner toneSpinner = tones.requireView().findViewById(R.id.layoutbuttons);
        select(toneSpinner, 1);
        tones.requireView().findViewById(R.id.btnnext).performClick();
        assertEquals(2, activity.viewPager.getCurrentItem());

        InstantSongFragment songs = fragment(activity, InstantSongFragment.class);
        songs.requireView().findViewById(R.id.btncreate).performClick();
        waitFor(() -> songs.getCurrentSong() != null);
        Composition song = songs.getCurrentSong();
        assertFalse(song.getChannels().isEmpty());
        assertEquals("minor", song.getScale().getIdName());

        songs.requireView().findViewById(R.id.btnInsert).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("insert", result.getStringExtra("action"));
        long id = result.getLongExtra("selectedId", 0);
        assertTrue(id > 0);
        Composition stored = new Composition();
        stored.setItemId(id);
        assertTrue(stored.loadFromDb(activity, null));
        assertEquals(song.getChannels().size(), stored.getChannels().size());
    }

    private Activity_mc_iu_instant_song openFromLauncher() {
        welcome = Robolectric.buildActivity(Activity_mc_ui_welcome.class).setup();
        PreferenceManager.getDefaultSharedPreferences(welcome.get()).edit()
                .putString("contentServerUrl", server.getUrl()).commit();
        new AppSettings(welcome.get());
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.instantSong).findViewById(R.id.actionbutton).performClick();
        Intent intent = shadowOf(welcome.get()).getNextStartedActivityForResult().intent;
        assertEquals("levelDialog", intent.getStringExtra("gobackto"));
        instant = Robolectric.buildActivity(Activity_mc_iu_instant_song.class, intent).setup();
        return instant.get();
    }

    private static int firstFreeGenre(Spinner spinner) {
        for (int i = 1; i < spinner.getCount(); i++) {
            if (!((Genre) spinner.getItemAtPosition(i)).getVersPro()) {
                return i;
            }
        }
        throw new AssertionError("no free genre");
    }

    private static void select(Spinner spinner, int position) throws Exception {
        spinner.setSelection(position);
        waitFor(() -> spinner.getSelectedItemPosition() == position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static <T extends Fragment> T fragment(Activity_mc_iu_instant_song activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Volley, the compose task and runOnUiThread deliver on the main looper. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
