/*
 * Models one instrument hit inside a rhythm: which instrument, at which step position and volume,
 * for which rhythm. Instances come from database rows via loadForRhythm, from JSON via fromJson,
 * or from the constructors. They go back out through save, whose row is built by toContentValues,
 * or through toJson. The database row carries instrument, position, rhythm and volume only.
 * rowIndex travels only through JSON and clone, so objects loaded from the database keep rowIndex
 * 0.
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

public class RhythmInstrument {
    //================================================================================================= variables
    protected static final String TAG = MelodyNote.class.getSimpleName();

    //============================================================================================ variables db
    private long    instrumentId;
    /**
     * Owning rhythm; 0 until loadForRhythm or setRhythmId sets it, and fromJson leaves it 0, so
     * callers must set it before save.
     */
    private long    rhythmId;
    /**
     * Step column of the hit; RowManager.buildGrid uses it as the grid column and drops the hit
     * when it is not below the rhythm's order index.
     */
    private int     position;
    private double  volume;
    private int     rowIndex;

    //============================================================================================= methods

    public RhythmInstrument() {
        instrumentId        = 0;
        rhythmId            = 0;
        position            = 0;
        volume              = 0;
        rowIndex            = 0;
    }

    /**
     * Leaves rhythmId and rowIndex at 0; set them before save or toJson if they matter.
     */
    public RhythmInstrument(long idInstrument, int posInstrument, double volume) {
        this.instrumentId   = idInstrument;
        rhythmId            = 0;
        position            = posInstrument;
        this.volume         = volume;
        rowIndex            = 0;
    }

    /**
     * Carga de base de datos los instrumentos del ritmo dado
     */
    public static List<RhythmInstrument> loadForRhythm(Context context, long rhythm) {
        DatabaseManager                  db     = new DatabaseManager(context);
        List<RhythmInstrument>           result = new ArrayList<RhythmInstrument>();
        // A null or empty cursor yields an empty list. Each row is bound to the given rhythm id;
        // rowIndex is not read and stays 0.
        Cursor                          cursor = db.getRhythmInstruments(rhythm);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                RhythmInstrument rhythmInstrument = new RhythmInstrument();
                rhythmInstrument.rhythmId       = rhythm;
                rhythmInstrument.instrumentId   = cursor.getInt   ( cursor.getColumnIndexOrThrow("idInstrument"));
                rhythmInstrument.position       = cursor.getInt   ( cursor.getColumnIndexOrThrow("position"));
                rhythmInstrument.volume         = cursor.getDouble( cursor.getColumnIndexOrThrow("volume"));
                result.add(rhythmInstrument);
            }
            while (cursor.moveToNext());
            cursor.close();
        }
        return result;
    }
    /**
     * Builds a RhythmInstrument from its JSON representation
     *
     * @param  context android context for fetching data tables
     * @param  json json object containing the rhythm instrument
     * @return      a RhythmInstrument instance with data from JSON arguments
     */
    public static RhythmInstrument fromJson( Context context, JSONObject json) throws Exception {
        RhythmInstrument rhythmInstrument = new RhythmInstrument();

        // Only the id of the instrument decoded from the nested object is kept, and
        // Instrument.fromJson gets the context for that lookup. A missing key makes the JSONObject
        // getter throw, so partial JSON never yields an object.
        rhythmInstrument.setInstrumentId ( Instrument.fromJson( context, json.getJSONObject("instrument")).getId() );
        rhythmInstrument.setPosition     ( json.getInt   ("position") );
        rhythmInstrument.setVolume       ( json.getDouble("volume") );
        rhythmInstrument.setRowIndex     ( json.getInt   ("rowIndex") );
        return rhythmInstrument;
    }

    /**
     * Clona la info del instrumento de ritmo almacenada en esta instancia
     * @return -- instrumento de ritmo clonado
     */
    @Override
    public RhythmInstrument clone() {
        // Copies every field through the setters; all fields are primitives, so the clone shares
        // no state with this instance.
        RhythmInstrument    result = new RhythmInstrument();
        result.setVolume        ( this.volume);
        result.setPosition      ( this.position);
        result.setRhythmId      ( this.rhythmId);
        result.setInstrumentId  ( this.instrumentId);
        result.setRowIndex      ( this.rowIndex);

        return result;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("idInstrument", instrumentId);
        values.put("position", position);
        values.put("idRhythm", rhythmId);
        values.put("volume", volume);
        return values;
    }

    //======================================================= getters/setters <editor-folder desc="getters/setters" fold="true">
    public long getInstrumentId() {
        return instrumentId;
    }

    public int getPosition() {
        return position;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public double getVolume() {
        return volume;
    }
    //======================================================= database persistence
    public boolean save(Context context, DatabaseManager db) {
        // Passing a manager lets several saves share one database manager; null makes a fresh one
        // on each call.
        if (db == null) {
            db = new DatabaseManager(context);
        }

        // Success means insertRow returned a value above 0; rowIndex is not written.
        return (db.insertRow("RhythmInstrument", toContentValues()) > 0);
    }

    public void setInstrumentId(long instrumentId) {
        this.instrumentId = instrumentId;
    }

    public void setRhythmId(long rhythmId) {
        this.rhythmId = rhythmId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }
    //======================================================= getters/setters </editor-folder>

    /**
     * Is a JSON representation of RhythmInstrument object
     *
     */
    public JSONObject toJson(Instrument instrument)  {
        // The instrument is passed in because only its id is held here; its full JSON is embedded
        // under "instrument" so fromJson can resolve it back. On a JSONException this logs and
        // returns null, so callers must check for null.
        JSONObject  result = null;
        try {
            result = new JSONObject();

            result.put("position", position);
            result.put("instrument", instrument.toJson());
            result.put("volume", volume);
            result.put("rowIndex", rowIndex);
        }
        catch (JSONException e) {
            Log.e(TAG, "Error " + e.getMessage());
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String toString() {
        // Joins id and volume with "&"; for example instrument 6 at volume 0.8 gives "6&0.8".
        return (instrumentId +"&"+ volume);
    }
}
