/*
 * Shared base for items placed on a channel: melodies, rhythms, chord melodies and voice
 * recordings. It holds timing, metadata and the owning Channel, and maps a channel type to colors.
 * loadItems reads a channel's rows from the database, wraps each row in a ChannelItem, builds the
 * subclass matching the channel type and asks it to load itself. Subclasses supply loading,
 * saving, JSON conversion, splitting and cloning. Both constructors reset every field through
 * initDefaults before any ChannelItem data is applied.
 */
package app.music.model;

import android.content.Context;
import android.database.Cursor;

import androidx.core.content.ContextCompat;

import app.database.DatabaseManager;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.callbacks.CanvasDrawer;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Base for items placed on a channel. Equality and hashing use only channelPosition, track and the item
 * id itemId.
 */
public abstract class PlayableItem extends SavedItem implements CanvasDrawer {

    /**
     * Start step of the item on its channel; getEnd adds duration to it. It is also part of
     * equality.
     */
    protected int channelPosition;
    protected int beatNumerator;
    protected int beatDenominator;
    /**
     * Set to 4 by initDefaults; only stored and returned here.
     */
    protected int mode;
    protected int duration;
    protected int bpm;
    protected String label;
    protected String author;
    protected String owner;
    protected String visibility;
    protected String highlight;
    /**
     * Owning channel; compared in equals and hashCode, so changing it changes the item's identity.
     */
    protected Channel track;


    /**
     * Load the 'instrument' of the PlayableItem.
     */

    public abstract Instrument getInstrument();
    /**
     * Loads the data of a PlayableItem identified by its {id}
     *
     * @param context    Application Context
     * @param dbManager  DB Handler
     * @return boolean
     * @throws Exception
     */
    public abstract boolean load(Context context, DatabaseManager dbManager) throws Exception;




    /**
     * Opens its own DatabaseManager for the channel query; the items then load with a null
     * manager.
     */
    public static ArrayList<PlayableItem> loadItems(Context context, Channel channel) throws Exception {

        // Connect to database
        DatabaseManager dbManager = new DatabaseManager(context);
        ArrayList<PlayableItem> items = new ArrayList<>();
        Cursor cursor = dbManager.getChannelItems(channel.getId());

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Convert lo ChannelItem
                    ChannelItem data = new ChannelItem();
                    // Position, item id and size are copied from the row, and the channel is
                    // attached so the item knows its track.
                    data.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("position")));
                    data.setId(cursor.getLong(cursor.getColumnIndexOrThrow("idItem")));
                    data.setChannel(channel);
                    data.setSize(cursor.getInt(cursor.getColumnIndexOrThrow("size")));

                    // Prepare the PlayableItem
                    PlayableItem playableItem = null;

                    // Choose the type of PlayableItem to load
                    if (channel.getChannelType() == 2) {
                        // Channel type picks the subclass: 2 gives Melody, 3 Rhythm, 4 ChordMelody
                        // and 5 VoiceRecording.
                        playableItem = new Melody(data);
                    } else if (channel.getChannelType() == 3) {
                        playableItem = new Rhythm(data);
                    } else if (channel.getChannelType() == 4) {
                        playableItem = new ChordMelody(data);
                    } else if (channel.getChannelType() == 5) {
                        playableItem = new VoiceRecording(data);
                    }

                    // Each item loads its own data. Any exception it throws leaves loadItems with
                    // no list at all, not a partial one.
                    playableItem.load(context, null);

                    // Add the item
                    items.add(playableItem);

                } while (cursor.moveToNext());
                cursor.close();
            }
        }

        // Items come back in cursor order; the list is empty when the cursor is null or has no
        // rows.
        return items;
    }


    /* Getters y setters */
    @Override
    public long getItemId() {
        return itemId;
    }

    public abstract String getTypeName();

    /**
     * End step of the item, e.g. channelPosition 8 with duration 4 gives 12.
     */
    public int getEnd() {
        return this.duration + this.channelPosition;
    }

    /**
     * Uses the same type mapping as loadItems: 2 purple, 3 dark orange, 4 orange, 5 light blue,
     * each in its op_80 variant. Any other type gets squareColor.
     */
    public static int strongColorFor(Context context, int channelType) {

        if (channelType == 2) {
            return ContextCompat.getColor(context, R.color.purple_op_80);
        } else if (channelType == 3) {
            return ContextCompat.getColor(context, R.color.orangedark_op_80);
        } else if (channelType == 4) {
            return ContextCompat.getColor(context, R.color.orange_op_80);
        } else if (channelType == 5) {
            return ContextCompat.getColor(context, R.color.bluelight_op_80);
        }
        return ContextCompat.getColor(context, R.color.squareColor);
    }

    /**
     * Same mapping as strongColorFor, using the op_20 variants.
     */
    public static int paleColorFor(Context context, int channelType) {
        if (channelType == 2) {
            return ContextCompat.getColor(context, R.color.purple_op_20);
        } else if (channelType == 3) {
            return ContextCompat.getColor(context, R.color.orangedark_op_20);
        } else if (channelType == 4) {
            return ContextCompat.getColor(context, R.color.orange_op_20);
        } else if (channelType == 5) {
            return ContextCompat.getColor(context, R.color.bluelight_op_20);
        }
        return ContextCompat.getColor(context, R.color.squareColor);
    }

    /**
     * Same mapping with the plain color resources, without opacity.
     */
    public static int solidColorFor(Context context, int channelType){

        if (channelType == 2) {
            return ContextCompat.getColor(context, R.color.purple);
        } else if (channelType == 3) {
            return ContextCompat.getColor(context, R.color.orangedark);
        } else if (channelType == 4) {
            return ContextCompat.getColor(context, R.color.orange);
        } else if (channelType == 5) {
            return ContextCompat.getColor(context, R.color.bluelight);
        }
        return ContextCompat.getColor(context, R.color.squareColor);
    }

    public abstract PlayableItem splitAt(Context context, int position);

    public int getDuration() {
        return duration;
    }

    /**
     * El color fuerte
     *
     * @return
     */
    public int getStrongColor(Context context) {
        // This item's getType() value is used as the channel type, so it selects among the same
        // colors as loadItems' subclass choice.
        return strongColorFor(context, this.getType());
    }

    /**
     * El color pastel
     *
     * @return
     */
    public int getPaleColor(Context context) {
        return paleColorFor(context, this.getType());
    }


    /**
     * El color sólido
     *
     * @return
     */
    public int getSolidColor(Context context) {
        return solidColorFor(context, this.getType());
    }

    public String getAuthor() {
        return author;
    }

    public int getBeatDenominator() {
        return beatDenominator;
    }

    public int getBeatNumerator() {
        return beatNumerator;
    }

    public int getBpm() {
        return bpm;
    }

    public int getChannelPosition() {
        return channelPosition;
    }

    public String getLabel() {
        return label;
    }

    public abstract boolean isEmpty();

    public int getMode() {
        return mode;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Only id, channelPosition, track and duration are carried over. Size stays at ChannelItem's
     * default.
     */
    public ChannelItem toData() {
        // Pairs with the PlayableItem(ChannelItem) constructor, which reads back the id, position
        // and channel.
        ChannelItem data = new ChannelItem(this.itemId, this.channelPosition, this.track, this.duration);
        return data;
    }

    /**
     * Load data from JSON onto the PlayableItem
     *
     * @param jsonObject
     */
    public abstract void fromJson(Context context, JSONObject jsonObject) throws Exception;

    /**
     * @return JSON with data about this SavedItem
     */
    public abstract JSONObject toJsonData();


    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBeatDenominator(int beatDenominator) {
        this.beatDenominator = beatDenominator;
    }

    public void setBeatNumerator(int beatNumerator) {
        this.beatNumerator = beatNumerator;
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public abstract void setInstrument(Instrument instrument);

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setTrack(Channel channel) {
        this.track = channel;
    }

    public void setChannelPosition(int position) {
        this.channelPosition = position;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * @param context   Application Context
     * @param dbManager Database Handler
     * @return boolean
     * @throws Exception
     */
    public abstract boolean insert(Context context, DatabaseManager dbManager) throws Exception;

    /**
     * @param context   Application Context
     * @param dbManager Database Handler
     * @return boolean
     * @throws Exception
     */
    public abstract boolean update(Context context, DatabaseManager dbManager) throws Exception;

    /**
     * Creates a copy of this PlayableItem
     */
    @Override
    public abstract PlayableItem clone();



    /**
     * Defaults: 4/4 in mode 4, bpm 90, owner "own", visibility and highlight "N". Duration is not
     * reset here.
     */
    @Override
    public void initDefaults() {
        // Both constructors call this, so a subclass override runs before that subclass's own
        // field initializers. name, downloaded, verspro and isNew are assigned here but not
        // declared in this class.
        this.itemId = 0;
        this.beatDenominator = 4;
        this.beatNumerator = 4;
        this.mode = 4;
        this.name = "";
        this.bpm = 90;
        this.owner = "own";
        this.label = "";
        this.author = "";
        this.channelPosition = 0;
        this.visibility = "N";
        this.highlight = "N";
        this.track = null;
        this.downloaded = false;
        this.verspro = false;
        this.isNew = false;
    }

    public PlayableItem() {
        initDefaults();
    }

    public PlayableItem(ChannelItem data) {
        // Defaults come first, then the id, the position (narrowed to int) and the channel are
        // applied. The ChannelItem's size is not copied and duration keeps its Java default.
        initDefaults();

        this.itemId = data.getId();
        this.channelPosition = (int) data.getPosition();
        this.track = data.getChannel();
    }

    @Override
    public void setItemId(long id) {
        // Changing the id changes equals and hashCode.
        this.itemId = id;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // Exact class match, so a Melody and a Rhythm with the same id, position and track are
        // never equal.
        if (o == null || getClass() != o.getClass()) return false;
        PlayableItem that = (PlayableItem) o;
        // Objects.equals makes two items with null tracks compare equal on that field.
        return this.channelPosition == that.channelPosition
                && Objects.equals(this.track, that.track)
                && this.itemId == that.itemId
                ;
    }

    // Generate a hashcode based on its "values"
    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal items hash alike. Changing one of
        // them while the item sits in a hash set or map leaves it under its old hash.
        return Objects.hash(this.channelPosition, this.track, this.itemId);
    }
}
