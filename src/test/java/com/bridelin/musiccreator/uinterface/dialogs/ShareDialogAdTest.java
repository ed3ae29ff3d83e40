/*
 * Checks what happens when a free user in manual mode chooses MP3 in the share dialog and the
 * rewarded ad closes without a reward. The export text stays hidden, the MP3 button stays enabled
 * and no activity is started. setUp resets the database and AdFill and starts a local
 * ContentServer. It stores the server's URL in contentServerUrl before the test builds the
 * activity. tearDown winds down that activity before stopping the server.
 */
package com.bridelin.musiccreator.uinterface.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import app.database.FreshDatabase;
import app.music.model.Channel;
import app.music.model.Composition;
import app.music.model.Rhythm;
import app.music.model.Scale;
import app.net.ContentServer;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.Activity_mc_ui_manual_mode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AdFill;

/**
 * A free user's MP3 export from manual mode, online: the share button hands the screen's AdProvider
 * to ShareDialog, which gates the export behind a rewarded ad.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h480dp-land")
public class ShareDialogAdTest {

    private Context context;
    private ContentServer server;
    private ActivityController<Activity_mc_ui_manual_mode> controller;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.reset();
        AdFill.reset();
        context = RuntimeEnvironment.getApplication();
        server = ContentServer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("contentServerUrl", server.getUrl()).commit();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        server.stop();
        AdFill.reset();
        FreshDatabase.reset();
    }

    @Test
    public void aRewardedAdWatchedWithoutRewardExportsNothing() throws Exception {
        // Only rewarded is set here, unlike the instant-song insert test, which also sets reward.
        AdFill.rewarded = true;
        Rhythm rhythm = new Rhythm();
        rhythm.setItemId(1L);
        // A true result confirms rhythm 1 exists in the reset database, so the song has content to
        // export.
        assertTrue(rhythm.loadFromDb(context));
        Channel channel = new Channel(0, 3, 1);
        channel.addElement(rhythm);
        Composition composition = new Composition();
        composition.setName("song");
        composition.setScale(Scale.loadAll(context).get(0));
        // The song's duration is taken from its single rhythm, so that one channel covers the
        // whole song.
        composition.setDuration(rhythm.getDuration());
        composition.addChannel(channel);
        assertTrue(composition.insertWithChannels(context, null));
        // The id goes in as an int extra, the same form the launcher uses when it opens manual
        // mode on an inserted song.
        Intent intent = new Intent(context, Activity_mc_ui_manual_mode.class).putExtra("compositionid", (int) composition.getItemId());
        controller = Robolectric.buildActivity(Activity_mc_ui_manual_mode.class, intent).setup();
        // the rewarded ad that manual mode requested loads
        ShadowLooper.idleMainLooper();
        controller.get().findViewById(R.id.btnshare).performClick();
        Dialog share = ShadowDialog.getLatestDialog();

        share.findViewById(R.id.btnMp3).performClick();
        // the ad is shown and closed without a reward
        ShadowLooper.idleMainLooper();

        // The hidden export text and the still-enabled MP3 button show no export began. No started
        // activity means nothing was shared either.
        assertEquals(View.INVISIBLE, share.findViewById(R.id.exportText).getVisibility());
        assertTrue(share.findViewById(R.id.btnMp3).isEnabled());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
