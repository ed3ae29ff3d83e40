/*
 * A Note placed inside a melody, adding a position, a size, a volume and the id of the melody it
 * belongs to. Notes come in from MelodyNote rows through loadNotes or from JSON through fromJson,
 * and both fill the inherited note data with loadFromDb. They go out through toJson,
 * toContentValues and save, or are copied with clone.
 */
package app.music.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MelodyNote extends Note {

    /**
     * Log tag used when toJson fails.
     */
    protected static final String TAG3 = "n";

    private int size;
    private double volume;
    private int position; // Position of this Note in the Melody
    private long referenceId;


    public MelodyNote() {
        this.referenceId = 0;
    }

    /**
     * Retrieves all notes of a melody
     *
     * @param context
     * @param melodyId
     * @param scale
     * @param dbManager
     * @return
     */
    public static List<MelodyNote> loadNotes(Context context, long melodyId, Scale scale, DatabaseManager dbManager) {

        // Stays empty when the cursor is null or has no rows.
        List<MelodyNote> notes = new ArrayList<>();

        // Results of both calls are not used
        Note.wrapTo12(scale.getKeyNoteId());
        Pitch.octaveFromMidi(scale.getKeyNoteId());

        // Traer DbManager
        DatabaseManager manager = dbManager;
        if (dbManager == null) {
            manager = new DatabaseManager(context);
        }

        // traer notas
        Cursor cursor = manager.getMelodyNotes(melodyId);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Convertir a notas
                    MelodyNote melodyNote = new MelodyNote();
                    // The melody id becomes referenceId, which toContentValues writes as
                    // idReference.
                    melodyNote.setReferenceId(melodyId);

                    // set data
                    melodyNote.noteId = cursor.getInt(cursor.getColumnIndexOrThrow("idNote"));

                    // Get position
                    melodyNote.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("position")));

                    // Get volume
                    melodyNote.setVolume(cursor.getDouble(cursor.getColumnIndexOrThrow("volume")));

                    // Get size
                    melodyNote.setSize(cursor.getInt(cursor.getColumnIndexOrThrow("size")));

                    // load note
                    melodyNote.loadFromDb(context, scale, manager);

                    // add to list
                    notes.add(melodyNote);

                } while (cursor.moveToNext());
                // The cursor is closed only after at least one row was read.
                cursor.close();
            }
        }
        return notes;
    }

    /**
     * Parse a Melody Note from JSON
     *
     * @param jsonObject
     * @return
     */
    public static MelodyNote fromJson(Context context, JSONObject jsonObject, Scale scale) throws Exception {

        // The note must already exist in the database: loadFromDb runs with a null manager, and a
        // failed lookup throws instead of returning a note. Position, size and volume are then
        // taken from the JSON, not from the database.
        MelodyNote note = new MelodyNote();
        // Get noteId
        note.setNoteId(jsonObject.getLong("idNote"));
        // load dbData
        if (!note.loadFromDb(context, scale, null)) {
            throw new Exception("MelodyNote "+jsonObject.getString("idNote")+" not found");
        } else {
            // position
            note.setPosition(jsonObject.getInt("position"));

            // size
            note.setSize(jsonObject.getInt("size"));

            // volume
            note.setVolume(jsonObject.getDouble("volume"));

            // return note
            return note;
        }
    }


    /**
     * @return JSONObject
     */
    @Override
    public JSONObject toJson() {

        // Any JSONException makes toJson return null, so callers must handle a null result.
        try {
            // full data
            JSONObject jsonObject = super.toJson();

            // position
            jsonObject.put("position", this.position);

            // size
            jsonObject.put("size", this.size);

            // volume
            jsonObject.put("volume", this.volume);

            // return note
            return jsonObject;

        } catch (JSONException e) {
            Log.e(TAG3, "Error " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * @return
     */
    @Override
    public MelodyNote clone() {
        // referenceId is copied separately because the four-argument constructor always resets it
        // to 0.
        MelodyNote note = new MelodyNote(super.clone(), this.volume, this.position, this.size);
        note.setReferenceId(this.referenceId);
        return note;
    }

    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        // referenceId ties the row to its melody; it stays 0 unless setReferenceId or loadNotes
        // set it.
        values.put("idReference", this.referenceId);
        values.put("position", this.position);
        values.put("idNote", this.noteId);
        values.put("volume", this.volume);
        values.put("size", this.size);
        return values;
    }


    // Getters y setters
    public int getPosition() {
        return position;
    }

    public int getSize() {
        return size;
    }

    public double getVolume() {
        return volume;
    }

    public boolean save(Context context, DatabaseManager dbManager)
    {
        // traer el DatabaseManager
        DatabaseManager db = dbManager;
        if (db == null) {
            db = new DatabaseManager(context);
        }
        // guardar la entrada
        long newRowId = db.insertRow("MelodyNote", toContentValues());

        // Success means insertRow returned a positive row id.
        return newRowId > 0;
    }

    public void setReferenceId(long referenceId) {
        this.referenceId = referenceId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    @Override
    public String toString() {
        // Size is not part of this text; only volume and position are appended to the note's own
        // text.
        return super.toString()+"&"+this.volume+"&"+this.position;
    }

    /**
     * Same as the four-argument constructor but with size fixed at 1, for example a note spanning
     * a single grid cell.
     */
    public MelodyNote(Note note, double volume, int position)
    {
        super(note, note.getNameType());
        this.referenceId = 0;
        this.position = position;
        this.volume = volume;
        this.size = 1;
    }

    public MelodyNote(Note note, double volume, int position, int size)
    {
        super(note, note.getNameType());
        this.referenceId = 0;
        this.position = position;
        this.volume = volume;
        this.size = size;
    }
}
