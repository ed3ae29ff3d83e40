/*
 * Holds the mixer state of one instrument inside a rhythm: volume, mute and solo, plus a derived
 * mutedBySolo flag. loadForRhythm and fromJson build channels, while save and toJson write them
 * out. RowManager wraps each channel in a row entry, recomputes mutedBySolo in updateMuteStates
 * and relies on isSilenced to decide audibility. Only instrument, rhythm, mute, volume and solo
 * reach the database or JSON; mutedBySolo and channelId are never filled from either.
 */
package app.music.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class  RhythmInstrumentChannel {
    //**************************************************************************************** variables
    private static final String TAG = "w";

    //**************************************************** constants db
    private long    channelId;
    private long    rhythmId;
    private long    instrumentId;
    private boolean mute;
    private boolean solo;
    /**
     * Set only from outside through setMutedBySolo, by RowManager.updateMuteStates. It starts
     * false and is neither loaded nor saved, so it must be recomputed after loading or after any
     * solo change.
     */
    private boolean mutedBySolo;
    private float   volume;

    //********************************************************************************* methods
    public RhythmInstrumentChannel(){
        rhythmId        = 0;
        channelId       = 0;
        instrumentId    = 0;
        mute            = false;
        solo            = false;
        // New channels start unmuted and unsoloed at volume 0.8; mutedBySolo relies on the Java
        // default of false.
        volume          = (float) 0.8;
    }
    public static List<RhythmInstrumentChannel> loadForRhythm(Context context, long rhythm) {
        DatabaseManager                    db      = new DatabaseManager(context);
        List<RhythmInstrumentChannel>      result  = new ArrayList<RhythmInstrumentChannel>();
        // A null or empty cursor gives an empty list; each channel is bound to the requested
        // rhythm id.
        Cursor                              cursor  = db.getRhythmInstrumentChannels(rhythm);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                RhythmInstrumentChannel rhythmInstrumentChannel = new RhythmInstrumentChannel();

                //================================================== values
                rhythmInstrumentChannel.rhythmId      = rhythm;
                rhythmInstrumentChannel.instrumentId  = cursor.getInt     ( cursor.getColumnIndexOrThrow("idInstrument"));
                // Mute and solo are read as text and are true only when the column holds exactly
                // "1"; any other text, such as "true", reads as false.
                rhythmInstrumentChannel.mute          = (cursor.getString ( cursor.getColumnIndexOrThrow("mute")).equals("1"));
                rhythmInstrumentChannel.volume        = cursor.getFloat   ( cursor.getColumnIndexOrThrow("volume"));
                rhythmInstrumentChannel.solo          = (cursor.getString ( cursor.getColumnIndexOrThrow("solo")).equals("1"));

                result.add(rhythmInstrumentChannel);
            }
            while (cursor.moveToNext());
            cursor.close();
        }
        return result;
    }
    /**
     * Builds a RhythmInstrumentChannel from its JSON representation
     *
     * @param  context android context for fetching data tables
     * @param  json json object containing the channel
     * @return      a RhythmInstrumentChannel instance with data from JSON arguments
     */
    public static RhythmInstrumentChannel fromJson( Context context, JSONObject json) throws Exception {
        RhythmInstrumentChannel rhythmInstrumentChannel = new RhythmInstrumentChannel();

        // Only the instrument id survives from the nested instrument object, and rhythmId stays 0
        // until set before save. The JSON volume is a double narrowed to float, and a missing key
        // makes its getter throw.
        rhythmInstrumentChannel.setInstrumentId   ( Instrument.fromJson( context, json.getJSONObject("instrument")).getId() );
        rhythmInstrumentChannel.setMute           ( json.getBoolean("mute") );
        rhythmInstrumentChannel.setVolume         ( (float) json.getDouble ("volume") );
        rhythmInstrumentChannel.setSolo           ( json.getBoolean("solo"));
        return rhythmInstrumentChannel;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("idInstrument",    instrumentId);
        values.put("idRhythm",        rhythmId);
        // Booleans go in through ContentValues, and loadForRhythm reads them back by comparing the
        // stored text with "1".
        values.put("mute",            mute);
        values.put("volume",          volume);
        values.put("solo",            solo);
        return values;
    }
    //*********************************************************************** gets & sets
    public long getInstrumentId() {
        return instrumentId;
    }
    public float getVolume() {
        return volume;
    }
    public boolean isMute() {
        return mute;
    }
    /**
     * Combines mute & solo: the channel is silenced when it is muted
     * (by itself or by another channel's solo) and not soloed
     * @return true if silenced
     */
    public boolean  isSilenced() {
        // Worked cases: muted and not soloed gives true; muted and soloed gives false, because
        // solo wins. Unmuted while another row is soloed (mutedBySolo true) gives true, and
        // neither flag set gives false.
        return ( (mutedBySolo || mute) && ! solo);
    }
    public boolean isSolo() {
        return solo;
    }

    //**************************************************** database persistence

    /**
     * Inserts this channel as a new row
     *
     * @param  db alternate db manager for transaction, or null to create one
     * @param  context android context
     * @return  true if the row was inserted
     */
    public boolean save(Context context, DatabaseManager db) {
        if (db == null) {
            db = new DatabaseManager(context);
        }

        // Success means insertRow returned a row id above 0; mutedBySolo is not written.
        return (db.insertRow("RhythmInstrumentChannel", toContentValues()) > 0);
    }
    public void setInstrumentId(long instrumentId) {
        this.instrumentId = instrumentId;
    }
    public void setRhythmId(long rhythmId) {
        this.rhythmId = rhythmId;
    }
    public void setMute(boolean mute) {
        this.mute = mute;
    }
    public void setMutedBySolo(boolean mute) {
        this.mutedBySolo = mute;
    }

    public void setSolo(boolean solo) {
        this.solo = solo;
    }
    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * Is a JSON representation of RhythmInstrumentChannel object
     *
     */
    public JSONObject toJson(Instrument instrument)  {
        // Any exception, including one from a null instrument, is logged and turns the result into
        // null, so callers must check for null.
        JSONObject  result = new JSONObject();
        try {
            result.put("instrument", instrument.toJson());
            result.put("volume", volume);
            result.put("mute", mute);
            result.put("solo", solo);
        }
        catch (Exception e) {
            Log.e(TAG, "Error " + e.getMessage());
            result = null;
            e.printStackTrace();
        }
        return result;
    }
    @Override
    public String toString() {
        // Lists every field, including the unsaved mutedBySolo and channelId, for logging.
        return "RhythmInstrumentChannel{" +
                "idRhythmInstrumentChannel=" + channelId +
                ", idRhythm=" + rhythmId +
                ", idInstrument=" + instrumentId +
                ", mute=" + mute +
                ", solo=" + solo +
                ", mutedBySolo=" + mutedBySolo +
                ", volume=" + volume +
                '}';
    }
}
