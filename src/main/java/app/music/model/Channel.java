/*
 * Holds one track of a composition: its type, order, name, volume, mute and solo flags, instrument
 * and list of playable items. It moves a track between a database row, a JSON object and live
 * objects. loadForComposition builds channels from a composition's rows, loading each channel's
 * items through PlayableItem and its instrument by id. save writes the channel row first, which
 * sets the id, and then saves each item; fromJson and toJson round-trip the same fields, and clone
 * copies a channel with cloned items. isEffectivelyMuted combines the stored muted flag, the solo
 * flag and the runtime mutedBySolo flag.
 */
package app.music.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.database.DatabaseManager;

import com.bridelin.musiccreator.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel {

    private static final String TAG = "c";

    /**
     * id stays 0 until save stores the id returned by insertRow or loadForComposition reads it
     * from the row; compositionId must be set before save, because toContentValues writes it.
     */
    private long id, compositionId;
    private String name;
    private int order;
    private int channelType;
    private float volume;
    /**
     * muted and solo are written to the database and JSON, but mutedBySolo is set only through its
     * setter: neither loadForComposition nor fromJson reads it back, so restored channels start
     * with it false.
     */
    private boolean muted, solo, mutedBySolo;
    /**
     * addElement keeps this list free of duplicates through its contains check; setMusicalElements
     * replaces the whole list without that check.
     */
    private ArrayList<PlayableItem> musicalElements;
    private Instrument instrument;

    ////////// Persistence ///////////
    /// Static
    public static List<Channel> loadForComposition(Context context, long idComposition) throws Exception {
        //Generate the data managers
        DatabaseManager db = new DatabaseManager(context);
        //Variables
        Channel current;
        Cursor channelItem;
        //Construction
        List<Channel> channels = new ArrayList<>();
        //Load channelData
        channelItem = db.getChannelsByComposition(idComposition);
        // The rows are read and the cursor closed only when the cursor is non-null and has a first
        // row; an empty result returns an empty list.
        if (channelItem != null && channelItem.moveToFirst()) {
            do {
                //Create a new channel
                current = new Channel();
                current.setCompositionId(idComposition);
                //Properties
                current.setId(channelItem.getLong(channelItem.getColumnIndexOrThrow("idChannel")));
                current.setOrder(channelItem.getInt(channelItem.getColumnIndexOrThrow("channelorder")));
                current.setChannelType(channelItem.getInt(channelItem.getColumnIndexOrThrow("channeltype")));
                current.setName(channelItem.getString(channelItem.getColumnIndexOrThrow("name")));
                current.setVolume((float) channelItem.getFloat(channelItem.getColumnIndexOrThrow("volume")));
                // The mute and solo columns hold 1/0 as toContentValues stores them. A null column throws here.
                current.setMuted(channelItem.getString(channelItem.getColumnIndexOrThrow("mute")).equals("1")); //Default false
                current.setSolo(channelItem.getString(channelItem.getColumnIndexOrThrow("solo")).equals("1"));
                //Load the musical elements of the channel
                current.musicalElements.clear();
                // loadItems is handed the channel itself, with its id and type already set; the
                // list is cleared first so that only the loaded items remain.
                current.musicalElements.addAll(PlayableItem.loadItems(context, current));
                //Load instrument
                long instrumentId = channelItem.getLong(channelItem.getColumnIndexOrThrow("idInstrument"));
                // A new Instrument gets only the stored id and then fills itself from the
                // database; a stored idInstrument of 0, which toContentValues writes when no
                // instrument is set, still produces an Instrument object here.
                Instrument selectedInstrument = new Instrument();
                selectedInstrument.setItemId(instrumentId);
                selectedInstrument.loadFromDatabase(context);

                current.setInstrument(selectedInstrument);
                channels.add(current);
            } while (channelItem.moveToNext());
            channelItem.close();
        }
        return channels;
    }
    ///JSON///
    public static Channel fromJson(Context context, JSONObject object) throws Exception {
        // name falls back to an empty string when absent, while order, channelType, volume, solo,
        // muted, instrument and musicalElements are required and a missing key throws
        // JSONException. toJson writes muted as isEffectivelyMuted, so a channel with muted false,
        // mutedBySolo true and solo false is written as muted true and comes back muted.
        Channel channel = new Channel();
        channel.setName(object.optString("name"));
        channel.setOrder(object.getInt("order"));
        // channelType must be set before the element loop, because it picks the class of each
        // element: 2 builds a Melody, 3 a Rhythm and 4 a ChordMelody.
        channel.setChannelType(object.getInt("channelType"));
        channel.setVolume((float) object.getDouble("volume"));
        channel.setSolo(object.getBoolean("solo"));
        channel.setMuted(object.getBoolean("muted"));
        channel.setInstrument(Instrument.fromJson(context, object.getJSONObject("instrument")));
        //Musical elements
        JSONArray musicalElementsObject = object.getJSONArray("musicalElements");
        for (int u=0; u<musicalElementsObject.length(); u++) {
            JSONObject musicalElementObject = musicalElementsObject.getJSONObject(u);
            PlayableItem newElement = null;
            //Es melody, crear melody
            if (channel.getChannelType() == 2) {
                newElement = new Melody();
            }//Rhythm is it
            else if (channel.getChannelType() == 3) {
                //Create a new rhythm
                newElement = new Rhythm();
            } else if (channel.getChannelType() == 4) {
                //Create a new chord melody
                newElement = new ChordMelody();
            }
            //Re-build from the JSON
            newElement.fromJson(context, musicalElementObject);
            //Add
            channel.addElement(newElement);
        }
        return channel;
    }
    /**
     * Reads the raw JSON of one channel without building objects and returns each instrument
     * idname once, in the order it is first met. Types 2 and 4 carry one instrument per element,
     * and type 3 carries a rhythmInstrumentChannels list in each element; any other type adds
     * nothing. Example: two melody elements using the same idname give a one-entry list.
     */
    public static List<String> collectInstrumentNames(JSONObject object) throws Exception {
        JSONArray musicalElementsObjects = object.getJSONArray("musicalElements");
        JSONObject current = null;
        List<String> result = new ArrayList<>();
        int type = object.getInt("channelType");
        //Collect all of them
        for (int i = 0; i < musicalElementsObjects.length(); i++) {
            current = musicalElementsObjects.getJSONObject(i);
            if (type == 2 || type == 4) {
                String instrumentID = current.getJSONObject("instrument").getString("idname");
                if (!result.contains(instrumentID)) {
                    result.add(instrumentID);
                }
            } else if (type == 3) {
                //It is a rhythm, get the ITER
                JSONArray rhythmChannels = current.getJSONArray("rhythmInstrumentChannels");
                // Each rhythm element carries its own rhythmInstrumentChannels, read in turn; the
                // contains check drops instruments already collected.
                for (int j=0; j<rhythmChannels.length(); j++) {
                    String instrumentID = rhythmChannels.getJSONObject(j).getJSONObject("instrument").getString("idname");
                    if (!result.contains(instrumentID)) {
                        result.add(instrumentID);
                    }
                }
            }
        }
        return result;
    }
    ///Constructor & DB
    public Channel() {
        // The defaults describe an unsaved channel: id and compositionId 0, volume 1, all flags
        // false, type 0 and no instrument, so getInstrumentId returns 0 until one is set.
        super();
        this.id = 0;
        this.compositionId = 0;
        this.name = "";
        this.order = 0;
        this.volume = 1;
        this.muted = false;
        this.solo = false;
        this.mutedBySolo = false;
        this.channelType = 0;
        this.musicalElements = new ArrayList<>();
    }
    /**
     * Uses the same defaults as the no-argument constructor, apart from the given id, type and
     * order.
     */
    public Channel(long id, int type, int order) {
        this.id = id;
        this.compositionId = 0;
        this.name = "";
        this.order = order;
        this.volume = 1;
        this.muted = false;
        this.solo = false;
        this.mutedBySolo = false;
        this.channelType = type;
        this.musicalElements = new ArrayList<>();
    }
    /**
     * The channel row is inserted first and id replaced by the returned value; items are saved
     * only when that id is positive. Each item whose id is still 0 is inserted, then its toData()
     * record is saved. The loop stops at the first failure and returns false, leaving earlier rows
     * in place. With no items the result is simply whether the row got a positive id.
     */
    public boolean save(Context context, DatabaseManager db) throws Exception {
        boolean result = true;
        //Save
        this.id = db.insertRow("Channel", toContentValues());
        //Saved.. then persist all the internal elements................................................
        result = (id > 0);
        if (result) {
            //Save the channel items
            for (int i = 0; i < musicalElements.size(); i++) {
                //Saved?
                if (musicalElements.get(i).getItemId() == 0)
                {
                    //Save and persist!
                    musicalElements.get(i).insert(context, db);
                }
                //Persist the channel item
                result = musicalElements.get(i).toData().save(context, db);
                if (!result)
                {
                    break;
                }
            }
        }
        return result;
    }
    ///Settes
    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setCompositionId(long id) {
        this.compositionId = id;
    }
    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }
    public void setMusicalElements(ArrayList<PlayableItem> musicalElements) {
        this.musicalElements = musicalElements;
    }
    public void setMuted(boolean muted) {
        this.muted = muted;
    }
    public void setMutedBySolo(boolean mutedBySolo) {
        this.mutedBySolo = mutedBySolo;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setOrder(int order) {
        this.order = order;
    }
    public void setSolo(boolean solo) {
        this.solo = solo;
    }
    public void setVolume(float volume) {
        this.volume = volume;
    }
    //Public
    public JSONObject toJson() {
        //Create an object
        JSONObject result = new JSONObject();
        // Any JSONException is logged and the method returns null instead of a partial object. The
        // muted key holds isEffectivelyMuted rather than the stored flag, and the instrument key
        // is left out when no instrument is set.
        try {
            //Position
            result.put("name", getName());
            result.put("order", getOrder());
            result.put("channelType", getChannelType());
            result.put("volume", getVolume());
            result.put("muted", isEffectivelyMuted());
            result.put("mutedBySolo", isMutedBySolo());
            result.put("solo", isSolo());
            //Instrument
            if (instrument != null) {
                result.put("instrument", instrument.toJson());
            }
            //Musical elements
            if (this.musicalElements != null) {
                //Fill
                JSONArray musicalElementsObject =  new JSONArray();
                //Iterate
                for (PlayableItem p : this.musicalElements) {
                    musicalElementsObject.put(p.toJsonData());
                }
                //Add
                result.put("musicalElements", musicalElementsObject);
            }
            //Return
            return result;
        } catch (JSONException ex) {
            Log.e(TAG, "Error " + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }
    //Preferences
    public void applyPlaybackSettings(Scale currentScale) {
        //Must be channel melody or chord
        if (getChannelType() == 2 || getChannelType() == 4) {
            //Update all the elements
            for (int u = 0; u < this.musicalElements.size(); u++) {
                // Only channels of type 2 or 4 are touched, and within them only elements whose
                // own type is 2 or 4; those are cast to Melody to receive the scale.
                if (this.musicalElements.get(u).getType() == 2 || this.musicalElements.get(u).getType() == 4) {
                    ((Melody) this.musicalElements.get(u)).setScale(currentScale);
                }
            }
        }
    }
    //Info
    public void addElement(PlayableItem item) {
        // setTrack runs even when the item is already listed, so adding it again still points it
        // at this channel; contains relies on PlayableItem's equals, so an equal item is not added
        // twice.
        item.setTrack(this);
        if (!this.musicalElements.contains(item))
        {
            this.musicalElements.add(item);
        }
    }
    /**
     * The copy keeps the same id and composition id. muted is taken from isEffectivelyMuted, so
     * muted true with solo true gives a clone with muted false. The cloned items go in through
     * setMusicalElements rather than addElement, so setTrack is not called on them here.
     */
    @Override
    public Channel clone() {
        // The instrument reference is shared with the clone. Items are
        // cloned one by one.
        Channel result = new Channel();
        result.setInstrument(getInstrument());
        //Set
        result.setId(getId());
        result.setCompositionId(getCompositionId());
        result.setName(getName());
        result.setOrder(getOrder());
        result.setChannelType(getChannelType());
        result.setVolume(getVolume());
        result.setMuted(isEffectivelyMuted());
        result.setMutedBySolo(isMutedBySolo());
        result.setSolo(isSolo());

        //Values
        ArrayList<PlayableItem> copy = new ArrayList<>();
        if (this.musicalElements != null) {
            for (PlayableItem p : this.musicalElements) {
                PlayableItem newP = p.clone();
                copy.add(newP);
            }
        }
        result.setMusicalElements(copy);
        return result;
    }
    ///Methods
    public boolean deleteFromDatabase(Context context, DatabaseManager db) {
        // A null db is replaced by a new DatabaseManager; the delete goes by this channel's id,
        // and the item rows are handled separately by deleteChannelItemsFromDatabase with the same
        // id.
        boolean result = false;
        if (db == null) {
            db = new DatabaseManager(context);
        }
        //Delete the channel
        result = db.deleteChannel(getId());
        //Return
        return result;
    }
    public boolean deleteChannelItemsFromDatabase(Context context,  DatabaseManager db) {
        boolean result = false;
        if (db == null) {
            db = new DatabaseManager(context);
        }
        //Delete the channel items
        result = db.deleteChannelItem(getId());
        //Return
        return result;
    }
    public void clearElements() {
        this.musicalElements.clear();
    }
    public void removeElement(PlayableItem item) {
        this.musicalElements.remove(item);
    }
    /**
     * An id that matches no item leaves the list unchanged; remove then drops the first element
     * equal to the one found.
     */
    public void removeElementWithId(int itemId) {
        //Variables
        PlayableItem toRemove = null;
        //Search
        for (int i = 0; i < this.musicalElements.size(); i++) {
            // Only the first item with that id is removed.
            if (this.musicalElements.get(i).getItemId() == itemId) {
                toRemove = this.musicalElements.get(i);
                break;
            }
        }
        //Remove if exists
        if (toRemove != null) {
            this.musicalElements.remove(toRemove);
        }
    }
    /**
     * Gives the same answer as hasNoElements, since both read the list size.
     */
    public boolean isEmpty() {
        return this.musicalElements.size() <= 0;
    }
    public boolean hasElementWithId(int itemId) {
        //Search
        for (int i = 0; i < this.musicalElements.size(); i++) {
            if (this.musicalElements.get(i).getItemId() == itemId) {
                return true;
            }
        }
        return false;
    }
    /**
     * The row id and mutedBySolo are not written, so the database supplies the id on insert and
     * save reads it back.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("idComposition", compositionId);
        values.put("channelorder", order);
        values.put("channeltype", channelType);
        values.put("name", name);
        values.put("volume", volume);
        values.put("mute", muted);
        values.put("solo", solo);
        values.put("idInstrument", (instrument != null) ? instrument.getItemId() : 0); //0 Means no instument
        return values;
    }
    ///Getter
    //Drawings
    public int getLabel(Context context) {
        // The label colour depends only on the channel type, not on the instrument.
        return PlayableItem.strongColorFor(context, this.channelType);
    }
    /**
     * The instrument's own icon is used when an instrument with a positive id is set and the type
     * is neither 3 nor 5; otherwise the type picks a built-in drawable. Example: a type 3 channel
     * with instrument id 7 still gets the type 3 logo, and a type 0 channel with no instrument
     * gets null.
     */
    public Drawable getIcon(Context context) {
        if ( getInstrumentId() > 0 && !(this.channelType == 3 || this.channelType == 5) ) {
            //Return what the instrument has
            return this.instrument.getIcon(context);
        } else if (this.channelType  == 2) {
            return ContextCompat.getDrawable(context,R.drawable.ic_ui_mc_logo_24dp);
        } else if (this.channelType  == 3) {
            return ContextCompat.getDrawable(context,R.drawable.ic_ui_rc_logo_24dp);
        } else if (this.channelType  == 4) {
            return ContextCompat.getDrawable(context,R.drawable.ic_ui_cc_logo_24dp);
        } else if (this.channelType == 5) {
            return ContextCompat.getDrawable(context,R.drawable.ic_ui_vr_logo_24dp);
        }
        return null;
    }
    //Info
    public int getChannelType() {
        return channelType;
    }
    public long getId() {
        return id;
    }
    public long getCompositionId() {
        return compositionId;
    }
    public long getInstrumentId() {
        return (instrument != null) ?  instrument.getItemId() : 0;
    }
    public Instrument getInstrument() {
        return instrument;
    }
    public ArrayList<PlayableItem> getMusicalElements() {
        return musicalElements;
    }
    public String getName() {
        return name;
    }
    public int getOrder() {
        return order;
    }
    public float getVolume(){
        return volume;
    }
    public boolean hasNoElements() {
        return this.musicalElements.size() == 0;
    }
    public boolean isMuted() {
        return muted;
    }
    /**
     * Solo always wins, so a soloed channel is never effectively muted; otherwise muted or
     * mutedBySolo silences it. Example: muted false, mutedBySolo true, solo false gives true.
     */
    public boolean isEffectivelyMuted() {
        return (mutedBySolo || muted) && !solo;
    }

    public boolean isMutedBySolo() {
        //Return
        return mutedBySolo;
    }

    public boolean isSolo() {
        return solo;
    }
}
