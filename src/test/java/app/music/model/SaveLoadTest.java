/*
 * Drives the model's save, load and overwrite calls for compositions with channels, melodies,
 * chord melodies, rhythms and voice recordings, each time reloading into a new object to show the
 * data reached the database. The helpers build the shared pieces: a scale loaded by idname and key
 * id, the built-in piano looked up by name, and a two-note melody on that scale. Each test
 * inserts, checks existence by name, updates, and reads back again to see whether the row was
 * rewritten rather than added.
 */
package app.music.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.AppSettings;
import app.database.FreshDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Save, load and overwrite of each item type, called as the editors and SaveDialog call the model. */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final FreshDatabase database = new FreshDatabase();

    @Test
    public void compositionWithChannelsRoundTripsAndIsOverwrittenUnderANewName() throws Exception {
        Composition song = new Composition();
        song.setName("First song");
        song.setAuthor("me");
        song.setBpm(120);
        song.setDuration(64);
        song.setBeatNumerator(4);
        song.setBeatDenominator(4);
        song.setMode(4);
        // scale() asserts that the load succeeds, so a missing scale stops the test here.
        song.setScale(scale("major", 37));
        Channel melodies = new Channel(0, 2, 0);
        melodies.setInstrument(piano());
        // Mute on the first channel and solo on the second let the reload show that each flag is
        // stored for its own channel.
        melodies.setMuted(true);
        melodies.addElement(melody());
        Channel drums = new Channel(0, 3, 1);
        drums.setSolo(true);
        Rhythm rock = new Rhythm();
        // Rhythm 1 comes from the bundled data; its idname is checked below as rock_1.
        rock.setItemId(1);
        assertTrue(rock.loadFromDb(context));
        drums.addElement(rock);
        song.addChannel(melodies);
        song.addChannel(drums);

        // On success the composition holds the item id that load() uses below.
        assertTrue(song.insertWithChannels(context, null));
        assertTrue(Composition.existsByName(context, "First song"));

        Composition loaded = load(song.getItemId());
        assertEquals("First song", loaded.getName());
        // Channel order survives the round trip: index 0 is still the muted melody channel.
        assertEquals(2, loaded.getChannels().size());
        Channel loadedMelodies = loaded.getChannels().get(0);
        assertTrue(loadedMelodies.isMuted());
        assertFalse(loadedMelodies.isSolo());
        assertTrue(loaded.getChannels().get(1).isSolo());
        assertEquals(2, ((Melody) loadedMelodies.getMusicalElements().get(0)).getNotes().size());
        assertEquals("rock_1", loaded.getChannels().get(1).getMusicalElements().get(0).getDatetime());

        // the manual editor's "save as": the same row rewritten under a new name
        loaded.setName("Renamed");
        // The update keeps the same item id, so the old name disappears instead of a second
        // composition appearing.
        assertTrue(loaded.updateWithChannels(context, null));
        assertFalse(Composition.existsByName(context, "First song"));
        Composition renamed = load(song.getItemId());
        assertEquals("Renamed", renamed.getName());
        assertEquals(2, renamed.getChannels().size());
        // The rewritten first channel still has one element, so the update does not double its
        // contents.
        assertEquals(1, renamed.getChannels().get(0).getMusicalElements().size());
    }

    @Test
    public void melodyIsInsertedLoadedAndOverwrittenInPlace() throws Exception {
        Melody melody = melody();
        melody.setName("Tune");
        assertTrue(melody.insert(context, null));
        assertTrue(Melody.isNameTaken(context, "Tune"));

        Melody loaded = new Melody();
        loaded.setItemId(melody.getItemId());
        assertTrue(loaded.load(context, null));
        assertEquals(2, loaded.getNotes().size());
        assertEquals("piano", loaded.getInstrument().getDatetime());

        // Dropping the second note and updating must leave one stored note, which shows that
        // update replaces the note rows.
        loaded.getNotes().remove(1);
        assertTrue(loaded.update(context, null));
        Melody again = new Melody();
        again.setItemId(melody.getItemId());
        assertTrue(again.load(context, null));
        assertEquals(1, again.getNotes().size());
    }

    @Test
    public void chordMelodiesAreNamedInTurnAndRoundTrip() throws Exception {
        Scale cMajor = scale("major", 37);
        // Takes the first chord sequence listed for cMajor and the first chord type for the "any"
        // filter.
        ChordMelody.ChordSequence sequence = ChordMelody.loadChordSequences(context, cMajor).get(0);
        ChordMelody.ChordType open = ChordMelody.listChordTypes(context, "any", 4, 4).get(0);
        Melody first = ChordMelody.generateMelody(context, cMajor, sequence, open, piano(), 64);
        Melody second = ChordMelody.generateMelody(context, cMajor, sequence, open, piano(), 64);
        String chord = context.getString(com.bridelin.musiccreator.R.string.chord);
        // Generated chord melodies are named from the chord string plus a running counter: the
        // first is chord_1 and the next chord_2.
        assertEquals(chord + "_1", first.getName());
        assertEquals(chord + "_2", second.getName());
        // Pins the autoMelodyConsec value that a new AppSettings reads after both generations.
        assertEquals(1, new AppSettings(context).autoMelodyConsec);

        assertTrue(first.insert(context, null));
        // Reads the row written by Melody.insert back through a ChordMelody and compares note
        // counts.
        ChordMelody loaded = new ChordMelody();
        loaded.setItemId(first.getItemId());
        assertTrue(loaded.load(context, null));
        assertEquals(first.getNotes().size(), loaded.getNotes().size());
    }

    @Test
    public void rhythmIsInsertedLoadedAndOverwrittenByIdname() throws Exception {
        Rhythm rhythm = new Rhythm();
        rhythm.setItemId(1);
        assertTrue(rhythm.loadFromDb(context));
        // Item id 0 and a new idname turn the loaded built-in rhythm into a copy to insert under
        // its own id.
        rhythm.setItemId(0);
        rhythm.setDatetime("My beat");
        rhythm.setName("My beat");
        assertTrue(rhythm.insert(context, null));
        assertTrue(Rhythm.exists(context, "My beat"));
        long id = rhythm.getItemId();

        Rhythm loaded = new Rhythm();
        loaded.setItemId(id);
        assertTrue(loaded.loadFromDb(context));
        // The copy keeps the eight notes and three channels of rhythm 1.
        assertEquals(8, loaded.getNotes().size());
        assertEquals(3, loaded.getChannels().size());

        loaded.getNotes().remove(0);
        loaded.setBpm(90);
        // After one note is removed and the bpm is changed, the update must drop the notes to
        // seven while keeping all three channels.
        assertTrue(loaded.update(context, null));
        Rhythm again = new Rhythm();
        again.setItemId(id);
        assertTrue(again.loadFromDb(context));
        assertEquals(7, again.getNotes().size());
        assertEquals(90, again.getBpm());
        assertEquals(3, again.getChannels().size());
    }

    @Test
    public void recordingIsInsertedLoadedAndOverwrittenInPlace() throws Exception {
        // A 400-byte file of zeros in the app's files folder is written for insert; after load
        // only its path is compared.
        File file = new File(context.getFilesDir(), "take.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[400]);
        }
        VoiceRecording take = new VoiceRecording();
        take.setRecordingFile(file);
        take.setName("Take 1");
        take.setBpm(100);
        assertTrue(take.insert(context, null));
        assertTrue(VoiceRecording.recordingExists(context, "Take 1"));

        VoiceRecording loaded = new VoiceRecording();
        loaded.setItemId(take.getItemId());
        assertTrue(loaded.load(context, null));
        assertEquals(file, loaded.getRecordingFile());

        loaded.setName("Take 2");
        // Renaming through update replaces the stored name: Take 1 is gone and Take 2 exists.
        assertTrue(loaded.update(context, null));
        assertFalse(VoiceRecording.recordingExists(context, "Take 1"));
        assertTrue(VoiceRecording.recordingExists(context, "Take 2"));
    }

    /**
     * Loads a composition by item id and fails the test if loadFromDb returns false.
     */
    private Composition load(long id) throws Exception {
        Composition composition = new Composition();
        composition.setItemId(id);
        assertTrue(composition.loadFromDb(context, null));
        return composition;
    }

    private Scale scale(String idname, int key) throws Exception {
        Scale scale = new Scale();
        scale.setIdName(idname);
        scale.setKeyNoteId(key);
        assertTrue(scale.loadByIdName(context));
        return scale;
    }

    /**
     * Looks up the built-in instrument whose idname, set through setDatetime, is piano.
     */
    private Instrument piano() {
        Instrument piano = new Instrument();
        piano.setDatetime("piano");
        assertTrue(piano.loadByName(context));
        return piano;
    }

    private Melody melody() throws Exception {
        Scale scale = scale("major", 37);
        Melody melody = new Melody();
        melody.setName("Melody in a song");
        melody.setInstrument(piano());
        melody.setScale(scale);
        melody.setDuration(16);
        // The two notes come from filtered scale degrees 0 and 2; they are the two notes the load
        // assertions count.
        melody.addNote(new MelodyNote(scale.getFilteredNote(0), 1, 0, 4));
        melody.addNote(new MelodyNote(scale.getFilteredNote(2), 1, 8, 4));
        return melody;
    }
}
