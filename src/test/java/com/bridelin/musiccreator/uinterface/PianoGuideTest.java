/*
 * Checks the guide offered when the piano editor opens on a new melody and the tutorial it starts.
 * One test follows "see guide" into the tutorial on a phone-sized xxhdpi landscape screen with
 * native graphics: it checks the request code and element type, that the pager starts on its first
 * page, that TutorialHints finds each drawn hint on screen on pages 0 and 1, and that "got it"
 * finishes the tutorial. The other declines and reopens the editor, expecting no new dialog;
 * openEmptyMelody() builds both editors the same way.
 */
package com.bridelin.musiccreator.uinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.database.FreshDatabase;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.tutorial.NoteTutorialFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The guide offered the first time an empty melody opens in the piano editor, and the tutorial it
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PianoGuideTest {

    /**
     * A new database for each test, so whether the guide was already offered does not carry over
     * from the other test.
     */
    @Rule
    public FreshDatabase db = new FreshDatabase();

    /** On a phone's screen and density, where the hints' pixel offsets were meant for, with real text sizes. */
    @Test
    @Config(qualifiers = "w731dp-h411dp-land-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void seeGuideOpensTheTutorialOnItsFirstPageAndGotItClosesIt() throws Exception {
        ActivityController<Activity_mc_ui_piano> piano = openEmptyMelody();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(piano.get().getString(R.string.hlpusageguidemel, piano.get().getString(R.string.melodyMin)),
                ((TextView) offer.findViewById(R.id.messagex)).getText().toString());

        offer.findViewById(R.id.btnoption1).performClick();   // see guide
        // The tutorial is started for a result with request code 1, and its elementtype extra must
        // be 2, the elementType the opener passed.
        ShadowActivity.IntentForResult started = shadowOf(piano.get()).getNextStartedActivityForResult();
        assertEquals(Activity_mc_ui_tutorial.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        assertEquals(2, started.intent.getIntExtra("elementtype", 0));

        ActivityController<Activity_mc_ui_tutorial> tutorial =
                Robolectric.buildActivity(Activity_mc_ui_tutorial.class, started.intent).setup();
        // Idling lets the pager attach its fragments before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = tutorial.get().findViewById(R.id.view_pager);
        assertEquals(0, pager.getCurrentItem());
        NoteTutorialFragment first = null;
        // Keeps the last NoteTutorialFragment found; assertNotNull fails if the pager attached
        // none.
        for (Fragment f : tutorial.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof NoteTutorialFragment) {
                first = (NoteTutorialFragment) f;
            }
        }
        assertNotNull(first);
        // the note and save hints, then the wand's, draw their arrows and texts on the screen
        TutorialHints.assertOnScreen(tutorial.get());

        // Forward moves the pager to page 1, whose hints are checked too; the pager is set back to
        // 0 because "got it" is clicked in the first fragment's view.
        first.requireView().findViewById(R.id.fordward).performClick();
        assertEquals(1, pager.getCurrentItem());
        TutorialHints.assertOnScreen(tutorial.get());
        pager.setCurrentItem(0);
        first.requireView().findViewById(R.id.gotit).performClick();
        assertTrue(tutorial.get().isFinishing());
        // Both controllers run through pause, stop and destroy so each activity's teardown happens
        // inside the test.
        tutorial.pause().stop().destroy();
        piano.pause().stop().destroy();
    }

    @Test
    public void noThanksOpensNothingAndTheGuideIsOfferedOnce() {
        ActivityController<Activity_mc_ui_piano> piano = openEmptyMelody();
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.btnoption2).performClick();   // no thanks
        assertFalse(offer.isShowing());
        assertNull(shadowOf(piano.get()).getNextStartedActivity());
        piano.pause().stop().destroy();

        ActivityController<Activity_mc_ui_piano> again = openEmptyMelody();
        // The same dialog still being the latest means the second editor showed no new offer, so
        // the refusal was remembered across activity instances.
        assertSame(offer, ShadowDialog.getLatestDialog());
        again.pause().stop().destroy();
    }

    private static ActivityController<Activity_mc_ui_piano> openEmptyMelody() {
        // Id 0 with the piano instrument and elementType 2 is the intent these tests use for an
        // empty melody.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_mc_ui_piano.class)
                .putExtra("id", 0).putExtra("instrument", "piano").putExtra("elementType", 2);
        ActivityController<Activity_mc_ui_piano> c = Robolectric.buildActivity(Activity_mc_ui_piano.class, intent).setup();
        // Idling lets the guide dialog posted during setup show before callers fetch it.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }
}
