package app.music.model;

import android.content.Context;
import android.database.Cursor;

import app.database.DatabaseManager;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an absolute musical note (pitch) with a name, label and octave
 */
public class Pitch {

    // Constante y atributos para la nota MIDI
    protected static final String TAG = "p";

    /**
     * noteId is the numeric index used for all arithmetic here. setOctave keeps pitch equal to
     * noteId + 11.
     */
    protected long noteId;
    protected String primaryName;
    protected String primaryLabel;
    protected String secondaryName;
    protected String secondaryLabel;
    protected int octave;
    protected int pitch;

    public Pitch() {
        this.noteId = 0;
        this.primaryName = "";
        this.secondaryName = "";
        this.pitch = 0;
        this.octave = 0;
        this.primaryLabel = "";
        this.secondaryLabel = "";
    }

    /*  Returns  # or b or **
            based on name and alias
    */
    public static int accidentalOf(String name) {

        // parseNoteName returns null only when no letter A–G is found; such names count as having
        // no accidental.
        String[] info = parseNoteName(name);
        // so its not base note
        if (info != null) {
            // Mixed accidentals like "#b" fall through to 0.
            if (info[3].equals("b")) {
                return -1;
            } else if (info[3].equals("#")) {
                return 1;
            } else if (info[3].equals("bb")) {
                return -2;
            } else if (info[3].equals("##")) {
                return 2;
            } else {
                // No accidental
                return 0;
            }
        } else {
            // base note
            return 0;
        }
    }

    /**
     * Remainder 0 is moved down one octave. For example, 24 gives 24/12 = 2, minus 1, so octave 1;
     * 25 gives octave 2.
     */
    protected static int octaveFromMidi(long noteId) {
        // Si es una keyNoteId de teclado
        int octave = (int) noteId / 12;
        int resto = (int) (noteId % 12);

        // corregir en caso de nota derivada C (1 mas alta)
        if (resto == 0) octave -= 1;

        return octave;
    }

    /**
     * Parse name, ie. A#1 to {A#, A, 1, #}
     *
     * @param name
     * @return parsed ['Eb', 'E', '3', 'b'] or null
     */
    public static String[] parseNoteName(String name) {
        // get from name keyNote and octave
        Pattern pattern = Pattern.compile("([ABCDEFG])(#*b*)(\\d+)");
        Matcher matcher = pattern.matcher(name);
        if (matcher.find()) {
            String[] result = new String[]{matcher.group(1), matcher.group(1), matcher.group(3), ""};
            if (matcher.group(2) != null) {
                result[3] = matcher.group(2);
                result[0] += matcher.group(2);
            }
            return result;
        } else {
            return parseBaseName(name);
        }
    }

    public static String[] parseBaseName(String name) {
        // get from name keyNote
        Pattern pattern = Pattern.compile("([ABCDEFG])(#*b*)");
        Matcher matcher = pattern.matcher(name);
        if (matcher.find()) {
            String[] result = new String[]{matcher.group(1), matcher.group(1), "0", ""};
            if (matcher.group(2) != null) {
                result[3] = matcher.group(2);
                result[0] += matcher.group(2);
            }
            return result;
        } else {
            return null;
        }
    }

    public void setOctave(int octave) {
        // Keeps the note within the octave and swaps the octave; remainder 0 stands for C as 12.
        // For example, noteId 26 with octave 3 gives 2 + 36 = 38, and pitch 49.
        int note = (int) (this.noteId % 12);
        note = note != 0 ? note : 12; // C
        this.noteId = note + octave * 12;
        this.pitch = (int) (this.noteId + 11);
        this.octave = octave;
    }

    /**
     * A Copy constructor for  Pitch
     *
     * @return Pitch
     */
    @Override
    public Pitch clone() {
        // The constructor zeroes noteId and labels, so they are copied afterwards.
        Pitch clone = new Pitch(this.primaryName, this.secondaryName, this.pitch, this.octave);
        clone.setNoteId(this.noteId);
        clone.primaryLabel = this.primaryLabel;
        clone.secondaryLabel = this.secondaryLabel;

        return clone;
    }

    /**
     * Loads this note's data from the local SQLite Database by its id
     *
     * @param context
     * @return
     */
    public boolean load(Context context) {

        // Opens its own manager. Returns true only when a row with this id is found.
        DatabaseManager dbManager = new DatabaseManager(context);
        Cursor cursor = dbManager.getNoteById(this.noteId);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                this.primaryName = cursor.getString(cursor.getColumnIndexOrThrow("idnamea"));
                this.secondaryName = cursor.getString(cursor.getColumnIndexOrThrow("idnameb"));
                this.pitch = cursor.getInt(cursor.getColumnIndexOrThrow("pitch"));
                this.octave = cursor.getInt(cursor.getColumnIndexOrThrow("octave"));
                this.primaryLabel = cursor.getString(cursor.getColumnIndexOrThrow("namea"));
                this.secondaryLabel = cursor.getString(cursor.getColumnIndexOrThrow("nameb"));
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    /**
     * noteId is reset first, so the result is true only when a row supplied a positive id. The
     * lookup uses the name including its accidental.
     */
    public boolean loadByName(Context context, String name) {
        this.noteId = 0;
        String[] info = parseNoteName(name);
        int octave = Integer.parseInt(info[2]);
        String primaryName = info[0];

        DatabaseManager dbManager = new DatabaseManager(context);
        Cursor cursor = dbManager.getNotesByNameAndOctave(primaryName, octave);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                this.noteId = cursor.getLong(cursor.getColumnIndexOrThrow("idNote"));
                this.secondaryName = cursor.getString(cursor.getColumnIndexOrThrow("idnameb"));
                this.primaryName = cursor.getString(cursor.getColumnIndexOrThrow("idnamea"));
                this.octave = cursor.getInt(cursor.getColumnIndexOrThrow("octave"));
                this.pitch = cursor.getInt(cursor.getColumnIndexOrThrow("pitch"));
                this.primaryLabel = cursor.getString(cursor.getColumnIndexOrThrow("namea"));
                this.secondaryLabel = cursor.getString(cursor.getColumnIndexOrThrow("nameb"));
                cursor.close();
            }
        }
        cursor.close();
        return (this.noteId > 0);
    }

    // Getters

    public long getNoteId() {
        return noteId;
    }

    public String getFullName() {
        return this.primaryName + this.octave;
    }

    public String getName() {
        return (this.primaryName);
    }

    public String getFullLabel() {
        return this.primaryLabel + this.octave;
    }

    public String getAltFullLabel() {
        return this.secondaryLabel + this.octave;
    }

    public int semitoneDistance(Pitch destination) {
        return Math.abs(semitonesTo(destination));
    }

    public int semitonesTo(Pitch destination) {
        // Signed: positive when the destination is higher. semitoneDistance drops the sign.
        return (int) (destination.noteId - this.noteId);
    }

    public AudioSample getAudioSample(Context context, long instrumentId, DatabaseManager dbManager) {
        AudioSample sample = new AudioSample();
        sample.setNoteId(this.noteId);
        // The file row is looked up under instrument 1. The requested instrument id is set only
        // after the lookup succeeds.
        sample.setInstrumentId(1);
        if (sample.load(context, dbManager)) {
            sample.setInstrumentId(instrumentId); // reset id
            return sample;
        } else {
            return null;
        }
    }

    public int toPitchCode(long instrumentId)
    {
        // For example, instrument 3 with noteId 40 gives 340. Instrument and note stay separable
        // only while noteId is below 100.
        return (int) (instrumentId * 100 + this.noteId); // instrument / notaID
    }

    /**
     * Transpose a note to a new one
     * @param context
     * @param interval
     * @return
     */
    public Pitch transpose(Context context, int interval)
    {
        // The result is clamped to the range 0..96 (12 × 8).
        long newNoteId = noteId+interval;

        // Check if _new_Note is BELOW c
        if (newNoteId < 0)
        {
            newNoteId = 0;
        }

        // Check if _newNote is above the highest note
        else if (newNoteId > 12*8)
        {
            newNoteId = 96;
        }

        // Create newNote
        Pitch newNote = new Pitch();
        // Labels are then loaded from the database; the load result is not checked.
        newNote.setNoteId(newNoteId);
        // Loadlabels
        newNote.load(context);
        return newNote;
    }

    public int getOctave() {
        return octave;
    }

    public int getPitch() {
        return this.pitch;
    }

    /**
     * Returns the audio file data stream of an Audio Sample linked to this Note
     *
     * @param context
     * @return InputStream Of the Audio data
     */
    public InputStream openAudioStream(Context context, long instrumentId, DatabaseManager dbManager) throws Exception {

        // Create data
        AudioSample sample = this.getAudioSample(context, instrumentId, dbManager);
        if (sample != null) {
            return sample.openStream(context);
        } else {
            throw new Exception("file instrument for this idNote: " + this.noteId + " idInstrument: " + instrumentId + " not found");
        }
    }

    public boolean hasSingleAccidental() {
        // Only single sharps or flats count, so double accidentals are treated like natural keys.
        int accidental = Pitch.accidentalOf(this.getFullName());
        return (accidental == -1 || accidental == 1);
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    /**
     * Returns CSV format of primaryName,secondaryName,primaryLabel,secondaryLabel,pitch,octave
     *
     * @return
     */
    @Override
    public String toString() {
        return this.primaryName + "," + this.secondaryName + "," + this.primaryLabel + "," + this.secondaryLabel + "," + this.pitch + "," + this.octave;
    }

    public Pitch(String primaryName, String secondaryName, int pitch, int octave) {
        this.noteId = 0;
        this.primaryName = primaryName;
        this.secondaryName = secondaryName;
        this.pitch = pitch;
        this.octave = octave;
        this.primaryLabel = "";
        this.secondaryLabel = "";
    }

}
