/*
 * Base for stored items, holding an id, a name, a datetime, a list position and boolean state
 * flags. Subclasses supply the type code, copying and deletion. Some flags have int getters
 * returning 1 or 0 for integer database columns.
 */
package app.music.model;

import android.content.Context;

/**
 * Base class of stored items with an id, a name and flags for hidden, downloaded,
 * pro version, new, bought, locked and enabled states.
 */

public abstract class SavedItem {
    /**
     * Zero until stored; `Melody` treats only a positive id as an existing row.
     */
    protected long itemId;
    protected String name;
    protected String datetime;
    protected boolean hidden;
    protected boolean downloaded;
    protected boolean verspro;
    private boolean bought;
    protected boolean isNew;
    private boolean locked;
    private boolean enabled;

    private int position;
    public SavedItem() {
        // Runs `initDefaults`, so a new item starts hidden and enabled, with id 0 and empty name
        // and datetime.
        initDefaults();
    }
    
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
    
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    
    public void setVerspro(boolean verspro) {
        this.verspro = verspro;
    }
    
    public int getPosition() {
        return position;
    }
    
    public int getDownloadedInt() {
        return downloaded ? 1 : 0;
    }
    
    public long getItemId() {
        return itemId;
    }
    
    public String getDatetime() {
        return datetime;
    }
    
    public String getName() {
        return name;
    }
    
    public int getNewInt() {
        return isNew ? 1 : 0;
    }
    
    public int getVersproInt() {
        return verspro ? 1 : 0;
    }
    
    public boolean isDownloaded() {
        return downloaded;
    }
    
    public boolean isBought() {
        return bought;
    }
    
    public boolean isHidden() {
        return hidden;
    }

    public int getHiddenInt() {
        return hidden ? 1 : 0;
    }
    
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isNew() {
        return isNew;
    }
    public boolean isLocked() {
        return locked;
    }
    
    public boolean isVerspro() {
        return verspro;
    }
    
    /**
     * Resets id, name, datetime and most flags, but leaves `bought` and `position` unchanged.
     * Items start hidden and enabled.
     */
    public void initDefaults() {
        itemId = 0L;
        name = "";
        datetime = "";
        hidden = true;
        downloaded = false;
        verspro = false;
        isNew = false;
        locked = false;
        enabled = true;
    }
    
    public void setPosition(int position) {
        this.position = position;
    }
    
    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
    
    public void setBought(boolean bought) {
        this.bought = bought;
    }
    
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    
    public void setItemId(long itemId) {
        this.itemId = itemId;
    }
    
    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }
    
    /**
     * Each subclass returns a fixed integer code; `Melody` returns 2.
     */
    abstract public int getType();
    
    @Override
    abstract public SavedItem clone();
    
    /**
     * Removes the stored item; returns whether the operation reported success.
     */
    abstract public boolean delete(Context context);
}
