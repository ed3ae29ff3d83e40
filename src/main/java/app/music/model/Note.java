/*
 * Holds a pitch together with which of its two names to show, and loads such notes for a scale
 * from the local database. loadNotes builds a new list from one query and shifts each row's
 * relative octave by the octave of the scale's key note, while loadFromDb fills an existing note
 * in place from the row that matches its own id. The stored nameType then drives getName,
 * getDisplayName and toString.
 */
package app.music.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Note extends Pitch {
    // variables propias
    protected int nameType = 0;

    // constructor basico
    public Note() {
        super();
        nameType = 0;
    }

    // copia del pitch a note
    public Note(Pitch pitch, int nameType) {
        // The super constructor takes only names, pitch and octave, so the id and both labels are
        // copied here; clone relies on this copy.
        super(pitch.primaryName, pitch.secondaryName, pitch.getPitch(), pitch.octave);
        noteId = pitch.getNoteId();
        this.nameType = nameType;
        primaryLabel = pitch.primaryLabel;
        secondaryLabel = pitch.secondaryLabel;
    }

    // retorna el idNote de 1 al 12 de la escala en cuestion
    protected static long wrapTo12(long noteId) {
        // Maps an id onto 1 to 12, with multiples of 12 giving 12 instead of 0: 24 gives 12, 14
        // gives 2. A negative id keeps Java's negative remainder, so -1 gives -1.
        long r = noteId % 12;
        return r == 0 ? 12 : r;
    }

    // carga las notas de una escala que se indica
    public static List<Note> loadNotes(Context context, Scale scale) {
        List<Note> notes = new ArrayList<Note>();
        // The query takes the wrapped key, while the octave comes from the unwrapped key id.
        long id = wrapTo12(scale.getKeyNoteId());
        int currentOctave = Pitch.octaveFromMidi(scale.getKeyNoteId());

        DatabaseManager dbm = new DatabaseManager(context);
        Cursor c = dbm.getScaleNotes(scale.getId(), id);

        if (c != null && c.moveToFirst()) {
            do {
                Note note = new Note();
                note.nameType = c.getInt(c.getColumnIndexOrThrow("selectedName"));
                note.primaryName = c.getString(c.getColumnIndexOrThrow("idnamea"));
                note.secondaryName = c.getString(c.getColumnIndexOrThrow("idnameb"));
                note.pitch = c.getInt(c.getColumnIndexOrThrow("pitch"));
                note.octave = c.getInt(c.getColumnIndexOrThrow("octave"));
                note.primaryLabel = c.getString(c.getColumnIndexOrThrow("namea"));
                note.secondaryLabel = c.getString(c.getColumnIndexOrThrow("nameb"));
                note.noteId = c.getInt(c.getColumnIndexOrThrow("idNote"));
                // Stored octaves are relative to the key: a row octave of 1, in a scale whose key
                // note gives octave 4, is passed to setOctave as 5.
                note.setOctave(note.getOctave() + currentOctave);

                notes.add(note);
            } while (c.moveToNext());
            c.close();
        }
        return notes;
    }

    public String getDisplayName() {
        return getName(true);
    }

    /**
     * With b true the full labels built by Pitch are used, otherwise the bare labels; nameType 0
     * picks the primary one and anything else the secondary.
     */
    public String getName(boolean b) {
        String name = "-";
        if (b) {
            if (nameType == 0) name = this.getFullLabel();
            else name = this.getAltFullLabel();
        } else {
            if (nameType == 0) name = primaryLabel;
            else name = secondaryLabel;
        }
        return name;
    }

    /**
     * Same selection as getName, but by the given index instead of the stored nameType, so a
     * caller can show either name without changing the note.
     */
    public String getNameForIndex(boolean b, int index) {
        String name = "-";
        if (b) {
            if (index == 0) name = this.getFullLabel();
            else name = this.getAltFullLabel();
        } else {
            if (index == 0) name = primaryLabel;
            else name = secondaryLabel;
        }
        return name;
    }

    public int getNameType() {
        return nameType;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // Only the id is written; names, pitch and octave are not part of the JSON. Returns
            // null if the put fails.
            obj.put("idNote", this.noteId);
        } catch (JSONException ex) {
            Log.e(TAG, "Error " + ex.getMessage());
            ex.printStackTrace();
            obj = null;
        }
        return obj;
    }

    public String toString() {
        return this.getName(false);
    }

    public Note clone() {
        return new Note(this, this.nameType);
    }

    public boolean loadFromDb(Context context, Scale scale, DatabaseManager dbm) {
        if (dbm == null) dbm = new DatabaseManager(context);

        long id = wrapTo12(scale.getKeyNoteId());
        // The octave comes from this note's own id, not from the scale key, and replaces the
        // octave read from the row below.
        int currentOctave = Pitch.octaveFromMidi(noteId);
        long keyNote = wrapTo12((long) this.noteId);

        // Selects the scale row for this note's position within the octave and reads only the
        // first row. With no match the fields are left as they were and false is returned.
        Cursor c = dbm.getScaleNotesInOctave(scale.getId(), id, keyNote);
        if (c != null && c.moveToFirst()) {
            nameType = c.getInt(c.getColumnIndexOrThrow("selectedName"));
            primaryName = c.getString(c.getColumnIndexOrThrow("idnamea"));
            secondaryName = c.getString(c.getColumnIndexOrThrow("idnameb"));
            pitch = c.getInt(c.getColumnIndexOrThrow("pitch"));
            octave = c.getInt(c.getColumnIndexOrThrow("octave"));
            primaryLabel = c.getString(c.getColumnIndexOrThrow("namea"));
            secondaryLabel = c.getString(c.getColumnIndexOrThrow("nameb"));
            this.setOctave(currentOctave);
            c.close();
            return true;
        }
        // Reached with no rows, or with a null cursor, in which case there is nothing to close.
        if (c != null) c.close();
        return false;
    }
}
