/*
 * Checks that building the launcher activity through setup() leaves a dialog showing. Its three
 * IntroOptionButtons carry the titles from the level_instant, level_guided and level_manual
 * strings.
 */
package com.bridelin.musiccreator.uinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.common.components.IntroOptionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void launcherShowsTheThreeModeChoices() {
        Activity_mc_ui_welcome activity = Robolectric.buildActivity(Activity_mc_ui_welcome.class).setup().get();
        // setup() runs the activity through create, start and resume, so a dialog shown in any of
        // those steps is already recorded as the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.level_instant),
                ((IntroOptionButton) dialog.findViewById(R.id.instantSong)).getTitle());
        assertEquals(activity.getString(R.string.level_guided),
                ((IntroOptionButton) dialog.findViewById(R.id.guidedSong)).getTitle());
        assertEquals(activity.getString(R.string.level_manual),
                ((IntroOptionButton) dialog.findViewById(R.id.manualSong)).getTitle());
    }
}
