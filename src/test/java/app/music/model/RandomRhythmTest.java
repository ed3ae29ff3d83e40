/*
 * Generates rhythms for the default drum instruments and checks, bar by bar, that the steps each
 * instrument plays within a four-step bar are all contained in at least one of the
 * Rhythm.MODES_LONG patterns.
 */
package app.music.model;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.database.FreshDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class RandomRhythmTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final FreshDatabase database = new FreshDatabase();

    /** RandomRhythmDialog's high complexity (divisor 1) draws each bar from MODES_LONG. */
    @Test
    public void divisorOneDrawsEveryBarFromTheLongPatterns() throws Exception {
        List<Instrument> drums = RowManager.loadDefaultInstruments(context);
        // Generation is random, so ten attempts are made; a single run could fit the patterns by
        // chance.
        for (int attempt = 0; attempt < 10; attempt++) {
            Rhythm rhythm = Rhythm.generate(context, drums, 16, 4, 1);
            Map<String, TreeSet<Integer>> steps = new TreeMap<>();
            for (RhythmInstrument note : rhythm.getNotes()) {
                // Notes are grouped by instrument and four-step bar: instrument 5 at position 9 is
                // keyed "5@2" and adds step 1.
                String bar = note.getInstrumentId() + "@" + note.getPosition() / 4;
                steps.computeIfAbsent(bar, k -> new TreeSet<>()).add(note.getPosition() % 4);
            }
            for (TreeSet<Integer> bar : steps.values()) {
                assertTrue(bar.toString(), Arrays.stream(Rhythm.MODES_LONG).anyMatch(mode -> {
                    TreeSet<Integer> allowed = new TreeSet<>();
                    // Each mode is a comma-separated list of step indexes; a bar passes when every
                    // one of its steps appears in some mode.
                    for (String step : mode.split(",")) allowed.add(Integer.parseInt(step));
                    return allowed.containsAll(bar);
                }));
            }
        }
    }
}
