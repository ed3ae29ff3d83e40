/*
 * Places a stored item on a channel at a given position and size, and writes that placement as a
 * row of the ChannelItem table. The channel must be set before save or toContentValues, because
 * the row takes its idChannel from it; save then replaces id with the value insertRow returns.
 */
package app.music.model;

import android.content.ContentValues;
import android.content.Context;

import app.database.DatabaseManager;

public class ChannelItem {
    ///Info
    private long position;
    private long id;
    private Channel channel;
    private int size;
    ////////// Persistance ////////
    public ChannelItem() {
        super();
        this.position = 0;
        this.id = 0;
        this.channel = null;
        this.size = 0;
    }
    /**
     * A null db is replaced by a new DatabaseManager. The current id is written as idItem and then
     * overwritten by the returned row id, so the result is true only for a positive id.
     */
    public boolean save(Context context, DatabaseManager db) {
        boolean result = false;
        if (db == null) {
            db = new DatabaseManager(context);
        }
        //Save
        this.id = db.insertRow("ChannelItem", toContentValues());
        result = (id > 0);
        return result;
    }
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("idItem", id);
        values.put("idChannel", channel.getId());
        values.put("position", position);
        values.put("size", size);
        return values;
    }
    ///Methods
    public static boolean deleteById(Context context, long id) {
        boolean result = false;
        DatabaseManager db = new DatabaseManager(context);
        result = db.isItemInRhythmChannel(id);
        return result;
    }
    ///Getter
    public long getId() {
        return id;
    }
    public Channel getChannel() {
        return channel;
    }
    public long getPosition() {
        return position;
    }
    public int getSize() {
        return size;
    }
    ///Setter
    public void setId(long id) {
        this.id = id;
    }
    public void setChannel(Channel channel) {
        this.channel = channel;
    }
    public void setPosition(long position) {
        this.position = position;
    }
    public void setSize(int size) {
        this.size = size;
    }
    //Constructor
    public ChannelItem(long id, long position, Channel channel, int size) {
        super();
        this.position  = position;
        this.channel = channel;
        this.id = id;
        this.size = size;
    }
    //Clone
    @Override
    public ChannelItem clone() {
        //Variables
        ChannelItem result = new ChannelItem();
        //Assignment
        result.setId(this.getId());
        // The copy shares the same Channel object and keeps the same id, position and size.
        result.setPosition(this.getPosition());
        result.setChannel(this.getChannel());
        result.setSize(this.getSize());
        //Return
    return result;
    }
}
