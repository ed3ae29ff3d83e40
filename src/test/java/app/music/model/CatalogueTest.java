/*
 * Reads the bundled asset database through the model classes and pins what the pickers would list:
 * the instrument idnames for two kinds, the first two genres and a random rhythm of one of them,
 * the scale count, a scale lookup by idname and key note, and the first chord type for two
 * filters.
 */
package app.music.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.database.FreshDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The lists the pickers and the instant-song screens read from the asset database. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final FreshDatabase database = new FreshDatabase();

    @Test
    public void pickersListTheBuiltInContent() throws Exception {
        Instrument instruments = new Instrument();
        // The helper sorts the idnames, so the row order in the database does not affect these
        // assertions.
        assertEquals(List.of("bass", "pad", "piano"), idnames(instruments.listByKind(context, 6, "")));
        assertEquals(List.of("AH", "AK", "AS", "H", "K", "PC", "S"), idnames(instruments.listByKind(context, 8, "")));

        // The genres come back with Reggaeton before Rock, so the indexes used below are fixed.
        List<Genre> genres = new Genre().loadGenres(context, 4, 4, false);
        assertEquals("Reggaeton", genres.get(0).getGender());
        assertEquals("Rock", genres.get(1).getGender());
        assertEquals("rock_1", genres.get(1).pickRandomRhythm(context).getDatetime());

        assertEquals(5, Scale.loadAll(context).size());
        Scale dMinor = new Scale();
        dMinor.setIdName("minor");
        dMinor.setKeyNoteId(3);
        // loadByIdName must succeed before the key note and the seven-note array can be checked.
        assertTrue(dMinor.loadByIdName(context));
        assertEquals("D", dMinor.getKeyNote().getName());
        assertEquals(7, dMinor.getNotes().length);

        assertEquals("abierto_1", ChordMelody.listChordTypes(context, "any", 4, 4).get(0).idName);
        assertEquals("bajo_1", ChordMelody.listChordTypes(context, "bass", 4, 4).get(0).idName);
    }

    /**
     * Collects the values returned by getDatetime and sorts them in natural order (null
     * comparator), so each list compares as a sorted set of names.
     */
    private static List<String> idnames(List<Instrument> list) {
        List<String> names = new ArrayList<>();
        for (Instrument instrument : list) names.add(instrument.getDatetime());
        names.sort(null);
        return names;
    }
}
