/*
 * Checks that opening the database a second time, after the singleton helper has been closed and
 * forgotten, keeps inserted rows and does not repeat the upgrade steps that would duplicate
 * built-in data.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseRestartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final FreshDatabase database = new FreshDatabase();

    @Test
    public void restartKeepsTheDataAndRunsNoUpgradeStep() throws Exception {
        DatabaseManager first = new DatabaseManager(context);
        // Pins the value that the first open stores under this preference key.
        assertEquals(120, PreferenceManager.getDefaultSharedPreferences(context).getInt("VersionAnt", -1));
        ContentValues song = new ContentValues();
        song.put("name", "Kept");
        first.insertRow("Composition", song);

        // Drops the helper while the database file and the preferences stay, as a process restart
        // would.
        FreshDatabase.reset();
        DatabaseManager second = new DatabaseManager(context);

        assertTrue(second.compositionExists("Kept"));
        // upgradeToV104 would re-insert bass under a new id, upgradeToV60 would copy every rhythm channel again
        assertEquals(9, idOf(second.getInstrumentIdByName("bass")));
        // Exactly three channels for rhythm 1; a copied set would raise this count.
        assertEquals(3, count(second.getRhythmInstrumentChannels(1)));
    }

    /**
     * Reads column 0 of the first row and then closes the cursor; the test fails if the cursor is
     * empty.
     */
    private static long idOf(Cursor cursor) {
        assertTrue(cursor.moveToFirst());
        long id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }
}
