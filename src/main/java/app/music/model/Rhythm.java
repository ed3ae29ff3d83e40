/*
 * Holds a rhythm as a list of instrument notes at beat positions, and moves it between database
 * rows, JSON, a text pattern and a small drawing. addNote keeps the notes sorted by position and
 * rejects any position at or past the duration, so the duration has to be set before notes are
 * added. Loading from the database fills notes and channels, derives the instrument list from the
 * notes, and then builds the cached schema grid that draw paints; setDuration and splitAt clear
 * that cache, and draw rebuilds it when it is needed. Static factories generate random rhythms or
 * mutate an existing one. Saving writes the main row first and then the notes, genre settings and
 * channels, and it stops at the first failure.
 */
package app.music.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.util.Log;

import app.AppSettings;
import app.MusicUtils;
import app.database.DatabaseManager;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicalSquareView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rhythm extends PlayableItem {

    private static final String TAG = "s";
    /**
     * Sort key read and written through the "orderindex" column and JSON key; it does not affect
     * how notes are ordered.
     */
    private int orderIndex;
    /**
     * Kept in ascending position order when filled through addNote; setNotes, parseNotes and
     * fromJson put notes in directly without sorting or checking them against the duration.
     */
    private List<RhythmInstrument> notes = new ArrayList<>();
    /**
     * Cached grid from RowManager.buildGrid: one int array per row, all rows the same width, and a
     * cell greater than zero is drawn as a dot. A null value means it must be rebuilt.
     */
    private int[][] schema;

    /**
     * Pattern modes passed to MusicUtils.buildPattern when generate runs with rhythmVariation 2;
     * each entry is a comma-separated list of digits.
     */
    public static final String[] MODES_SHORT = {"0", "0,2", "2", "1", "3", "1,3"};
    /**
     * Pattern modes used by generate when rhythmVariation is 1.
     */
    public static final String[] MODES_LONG = {"0", "2", "0,1", "1,2", "2,3", "0,3", "0,2", "1,3", "0,2,3", "0,1,3"};

    private List<Instrument> instruments = new ArrayList<>();
    /**
     * Genre usage entries filled by parseSettings and written by saveToDb and saveAll under this
     * rhythm's idname.
     */
    private List<InstrumentGenre> settings = new ArrayList<>();
    private List<RhythmInstrumentChannel> channels = new ArrayList<>();
    private String gender;
    private String isBuyed;
    private String favorite;
    private String sampleUrl;
    private String instrumentList;

    public Rhythm() {
        datetime = "New rhythm";
    }

    public Rhythm(ChannelItem channel) {
        super(channel);
        datetime = "New rhythm";
    }

    /**
     * The column mapping is shared with loadFromDb. beatd is stored as beatDenominator, beatn as
     * beatNumerator, size as duration, idname as datetime and datetime as label.
     */
    public static Rhythm fromCursor(Context context, Cursor cursor) throws Exception {
        Rhythm item = new Rhythm();
        item.setItemId(cursor.getLong(cursor.getColumnIndexOrThrow("idRhythm")));
        item.setDatetime(cursor.getString(cursor.getColumnIndexOrThrow("idname")));
        item.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        item.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("datetime")));
        item.isBuyed = cursor.getString(cursor.getColumnIndexOrThrow("isbuyed"));
        item.setBpm(cursor.getInt(cursor.getColumnIndexOrThrow("bpm")));
        item.beatDenominator = cursor.getInt(cursor.getColumnIndexOrThrow("beatd"));
        item.beatNumerator = cursor.getInt(cursor.getColumnIndexOrThrow("beatn"));
        item.setFavorite(cursor.getString(cursor.getColumnIndexOrThrow("favorite")));
        item.downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) > 0;
        item.verspro = cursor.getInt(cursor.getColumnIndexOrThrow("isverspro")) > 0;
        item.isNew = cursor.getInt(cursor.getColumnIndexOrThrow("isnew")) > 0;
        item.duration = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
        item.setOwner(cursor.getString(cursor.getColumnIndexOrThrow("origin")));
        // Runs one extra query per row to fetch the notes; channels and the instrument list are
        // not filled here, unlike loadFromDb, so toJsonData and draw on these items have less to
        // work with.
        item.notes = RhythmInstrument.loadForRhythm(context, item.getItemId());
        item.hidden = cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) > 0;
        item.setOrderIndex(cursor.getInt(cursor.getColumnIndexOrThrow("orderindex")));
        item.setGender(cursor.getString(cursor.getColumnIndexOrThrow("gender")));
        item.setSampleUrl(cursor.getString(cursor.getColumnIndexOrThrow("sampleurl")));
        item.setInstrumentList(cursor.getString(cursor.getColumnIndexOrThrow("instrumentlist")));

        return item;
    }

    /**
     * Each row that matches the filters becomes a Rhythm; when at least one row is found, a
     * "Request" placeholder from createRequest is added after them, so callers that show the list
     * get it as the last entry.
     */
    public static List<SavedItem> loadAll(Context context, ContentValues filters) throws Exception {
        DatabaseManager db = new DatabaseManager(context);
        List<SavedItem> list = new ArrayList<>();
        Cursor cursor = db.getRhythms(filters);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Rhythm item = Rhythm.fromCursor(context, cursor);
                    list.add(item);
                } while (cursor.moveToNext());
                list.add(Rhythm.createRequest());
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Loads each distinct instrument referenced by the notes, in first-seen order, and then sorts
     * them by their order value. For example, notes using instruments 5, 2, 5 load 5 and 2 once
     * each. An id with no database row stops the whole build with an exception.
     */
    private List<Instrument> buildInstrumentList(Context context) throws Exception {
        List<Instrument> instrumentList = new ArrayList<>();
        List<Long> ids = new ArrayList<>();

        for (int i = 0; i < getNotes().size(); i++) {
            long instrumentId = getNotes().get(i).getInstrumentId();
            if (!ids.contains(instrumentId)) {
                Instrument item = new Instrument();
                item.setItemId(instrumentId);
                boolean ok = item.loadFromDatabase(context);
                if (!ok) {
                    throw new Exception("Error: Instrument not found by Id " + instrumentId);
                }
                ids.add(instrumentId);
                instrumentList.add(item);
            }
        }

        //sort instruments by their order
        if (instrumentList.size() > 0) {
            Collections.sort(instrumentList, new Comparator<Instrument>() {
                @Override
                public int compare(Instrument o1, Instrument o2) {
                    int i1 = o1.getOrder();
                    int i2 = o2.getOrder();
                    // Plain subtraction gives ascending order; the order values are assumed to be
                    // small enough that the difference cannot overflow.
                    return i1 - i2;
                }
            });

        }

        return instrumentList;
    }

    /**
     * Fills only the first totalBeats / rhythmVariation beats with random notes and, when the
     * variation is above 1, copies them forward. With 16 beats, 4 beats per bar and variation 2:
     * maxBars is 2, the notes land in beats 0 to 7, and the copy shifts them by 8.
     */
    public static Rhythm generate(final Context context, List<Instrument> instruments, int totalBeats, int beatsPerBar, int rhythmVariation) throws Exception {
        AppSettings settings = new AppSettings(context);

        // Integer division, so any remainder bars are left empty.
        int maxBars = totalBeats / beatsPerBar / rhythmVariation;

        String[] modes = null;
        if (rhythmVariation == 2) {
            modes = MODES_SHORT;
        } else if (rhythmVariation == 1) {
            modes = MODES_LONG;
        }

        // Runs after maxBars is computed but before any note is created, so a size that does not
        // divide evenly fails early.
        if (totalBeats % beatsPerBar != 0) {
            throw new Exception("Rhythm size must be a multiple of mode value: mode=" + beatsPerBar);
        }
        Rhythm item = new Rhythm();
        item.setInstruments(instruments);
        // Must come before the addNote calls below, because addNote checks each position against
        // this duration.
        item.setDuration(totalBeats);
        item.setMode(beatsPerBar);
        item.setBeatDenominator(4);
        item.setBeatNumerator(4);
        item.setAuthor("Music Touch - BRIDELIN");
        item.setBpm(100);
        item.setName("Rhythm_" + settings.autoRhythmConsec);
        // Stores the incremented counter right away, so two generated rhythms never take the same
        // sequence number from these settings.
        settings.setAutoRhythmConsec(settings.autoRhythmConsec + 1);

        // Generated rhythms start hidden.
        item.setHidden(true);
        Random ram = new Random();
        //this will generate a sheet with random notes
        int maxAttempts = 10;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            int nCreated = 0;
            for (int bar = 0; bar < maxBars; bar++) {

                //note that the amount of created notes could be 0 because of randomness
                List<Instrument> instrumentsSelected = MusicUtils.pickRandomUnique(instruments, ram.nextInt(4) + 1);
                for (Instrument instrument : instrumentsSelected) {
                    //pattern coordinates are relative to this single bar
                    String[] pattern = MusicUtils.buildPattern("note", "X", beatsPerBar, modes);
                    for (int curStep = 0; curStep < pattern.length; curStep++) {
                        if (pattern[curStep].equals("note")) {
                            // Each pattern step marked "note" becomes a note about 70% of the
                            // time, with a volume between 0.7 and 1.0.
                            if (Math.random() > 0.3f) {
                                //build note
                                double volume = 0.7 + (Math.random() * 0.3);
                                // Converts the bar-relative step into an absolute beat: bar 1,
                                // step 2 with 4 beats per bar gives position 6.
                                item.addNote(new RhythmInstrument(instrument.getItemId(), bar * beatsPerBar + curStep, volume));
                                nCreated++;
                            }
                        }
                    }
                }
            }
            //this is an arbitrary limit but 1 note means there is only one instrument using this rhythm sheet, and maybe we don't need it
            if (nCreated >= 2) {
                break;
            } else {
                //discard notes and try again
                item.clearNotes();
            }
        }

        //duplicate notes until limit
        if (rhythmVariation > 1) {
            // This is the live note list itself, so the copies are gathered in a separate list
            // first; adding them while looping over it would throw a
            // ConcurrentModificationException.
            List<RhythmInstrument> list = item.getNotes();// new notes are collected apart because this list is being iterated
            List<RhythmInstrument> nodes = new ArrayList<>();
            for (int r = 0; r < rhythmVariation - 1; r++) {
                // With variation 2, r is only 0, so the offset equals the length of the generated
                // part (maxBars * beatsPerBar) and the copy starts right after it.
                int offset = maxBars * beatsPerBar + r * beatsPerBar;
                for (RhythmInstrument o : list) {
                    // Each copy is a clone, so moving its position leaves the source note where it
                    // was.
                    RhythmInstrument var = o.clone();
                    var.setPosition(var.getPosition() + offset);
                    nodes.add(var);
                }
            }
            for (RhythmInstrument o : nodes) {
                item.addNote(o);
            }

        }
        return item;
    }


    /**
     * Builds the placeholder entry that loadAll appends: fixed id, "request" idname, visible,
     * marked downloaded, and owner "out".
     */
    private static SavedItem createRequest() {
        Rhythm item = new Rhythm();
        item.setItemId(10000000L);
        item.setDatetime("request");
        item.setName("Request");
        item.setHidden(false);
        item.setDownloaded(true);
        item.setOwner("out");
        return item;
    }

    /**
     * Looks the rhythm up by its name, not by id.
     */
    public static boolean exists(Context context, String rhythm) {
        DatabaseManager db = new DatabaseManager(context);
        return db.rhythmNameExists(rhythm);
    }

    /**
     * Builds a new rhythm beat by beat from position 1 onward. With probability mutationRate a
     * beat is rewritten: about 70% of the time it gets a note for a random instrument, otherwise
     * it gets nothing and any note already there is dropped. Every other beat keeps the note found
     * at that position. The source must have at least one note, or get(0) throws.
     */
    public static Rhythm mutate(Rhythm obj, double mutationRate) throws Exception {
        List<RhythmInstrument> nodes = new ArrayList<>();
        Rhythm item = new Rhythm();
        item.setInstruments(obj.getInstruments());
        item.setBpm(obj.getBpm());
        // Set before any addNote so that positions are checked against the source's size.
        item.setDuration(obj.getDuration());
        item.setMode(obj.getMode());
        item.setAuthor("Music Touch - BRIDELIN");
        //the first note is always kept
        item.addNote(obj.getNotes().get(0));
        for (int i = 1; i < obj.getDuration(); i++) {

            double volume = 0.7 + (Math.random() * 0.3);
            RhythmInstrument instrumentInPlace = null;
            for (RhythmInstrument oItem : obj.getNotes()) {
                if (i == oItem.getPosition()) {
                    // Only the first note found at a beat is taken, so extra notes sharing that
                    // position are not carried over.
                    instrumentInPlace = oItem;
                    break;
                }
            }
            if (Math.random() < mutationRate) {
                //CHANGE
                if (Math.random() > 0.3f) {
                    //create note, the instrument may be the same as the existing one
                    Instrument instrumentRandom = (Instrument) MusicUtils.pickRandom(obj.getInstruments());
                    item.addNote(new RhythmInstrument(instrumentRandom.getItemId(), i, volume));
                }
            } else {
                //MOVE
                if (instrumentInPlace != null) {
                    // Adds the source's own note object rather than a clone, so both rhythms share
                    // it.
                    item.addNote(instrumentInPlace);
                }
            }
        }
        return item;
    }

    /**
     * Linear scan that inserts the note before the first one with a strictly greater position, so
     * notes at the same position stay in the order they were added. With positions [0, 4, 4, 8], a
     * new note at 4 goes in before the 8.
     */
    private void insertNoteSorted(RhythmInstrument newNote) {
        // Find the position to insert the new note based on its position property
        boolean inserted = false;
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).getPosition() > newNote.getPosition()) {
                notes.add(i, newNote);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            // If the new note has the highest position, add it to the end
            notes.add(newNote);
        }
    }

    /**
     * Returns the genre's required (or optional) instruments of the given type that exist by name
     * but are not downloaded yet; names that fail to load are skipped.
     */
    public static ArrayList<Instrument> queryInstruments(Context context, String gme_gender_name, String Ity_type, boolean mandatory) {
        DatabaseManager db = new DatabaseManager(context);
        ArrayList<Instrument> list = new ArrayList<>();
        Cursor cursor = db.getGenreInstrumentRequirements(gme_gender_name, Ity_type, mandatory);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Instrument item = new Instrument();
                    item.setDatetime(cursor.getString(cursor.getColumnIndexOrThrow("idnameI")));
                    if (item.loadByName(context)) {
                        if (!item.isDownloaded()) {
                            list.add(item);
                        }
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns false when no row exists for the current item id. On success, notes and channels are
     * loaded first, then updateChannels applies solo muting, and the instrument list is derived
     * from the notes. That last step throws if a note refers to an instrument that is not in the
     * database.
     */
    public boolean loadFromDb(Context context) throws Exception {
        DatabaseManager db = new DatabaseManager(context);
        Cursor cursor = db.getRhythm(getItemId());
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                this.datetime = cursor.getString(cursor.getColumnIndexOrThrow("idname"));
                this.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                this.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("datetime")));
                this.isBuyed = cursor.getString(cursor.getColumnIndexOrThrow("isbuyed"));
                this.setBpm(cursor.getInt(cursor.getColumnIndexOrThrow("bpm")));
                this.beatDenominator = cursor.getInt(cursor.getColumnIndexOrThrow("beatd"));
                this.beatNumerator = cursor.getInt(cursor.getColumnIndexOrThrow("beatn"));
                this.favorite = cursor.getString(cursor.getColumnIndexOrThrow("favorite"));
                this.author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
                this.downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) > 0;
                this.verspro = cursor.getInt(cursor.getColumnIndexOrThrow("isverspro")) > 0;
                this.isNew = cursor.getInt(cursor.getColumnIndexOrThrow("isnew")) > 0;
                this.duration = cursor.getInt(cursor.getColumnIndexOrThrow("size"));
                this.setOwner(cursor.getString(cursor.getColumnIndexOrThrow("origin")));
                this.setHidden(cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) > 0);
                this.orderIndex = cursor.getInt(cursor.getColumnIndexOrThrow("orderindex"));
                this.gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"));
                this.sampleUrl = cursor.getString(cursor.getColumnIndexOrThrow("sampleurl"));
                this.instrumentList = cursor.getString(cursor.getColumnIndexOrThrow("instrumentlist"));
                cursor.close();
                //load
                this.notes = RhythmInstrument.loadForRhythm(context, getItemId());
                this.channels = RhythmInstrumentChannel.loadForRhythm(context, getItemId());
                updateChannels();
                //build instrument list from the notes
                this.instruments = buildInstrumentList(context);
                //schema
                //will get generated on draw if it does not exist
                if (this.notes.size() > 0 && this.instruments.size() > 0) {
                    this.computeSchema();
                }
                cursor.close();
                return true;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    public void computeSchema() throws Exception {
        schema = RowManager.buildGrid(this);
    }

    /**
     * The "datetime" column always gets the current time as a 14-digit yyyyMMddHHmmss string, so
     * saving replaces the stored label with the save time. The idname column takes the datetime
     * field.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", this.getName());
        values.put("idname", this.datetime);
        SimpleDateFormat dtf = new SimpleDateFormat("yyyyMMddHHmmss");
        values.put("datetime", dtf.format(Calendar.getInstance().getTime()));
        values.put("bpm", this.getBpm());
        values.put("beatd", this.beatDenominator);
        values.put("beatn", this.beatNumerator);
        values.put("author", this.author);
        values.put("downloaded", this.getDownloadedInt());
        values.put("isverspro", this.getVersproInt());
        values.put("isnew", this.getNewInt());
        values.put("isbuyed", this.isBuyed);
        values.put("favorite", this.favorite);
        values.put("size", this.duration);
        values.put("origin", this.getOwner());
        values.put("hidden", this.getHiddenInt());
        values.put("orderindex", this.getOrderIndex());
        values.put("gender", this.getGender());
        values.put("sampleurl", this.sampleUrl);
        values.put("instrumentlist", this.instrumentList);

        return values;
    }

    @Override
    public boolean load(Context context, DatabaseManager db) throws Exception {
        return loadFromDb(context);
    }

    /**
     * Reads instrumentList as comma-separated idnames and returns, joined by "-", those that exist
     * but have no audio file. For "a,b,c" with b and c lacking audio, the result is "b-c". Names
     * with no instrument row are not counted, and an empty string means nothing is missing.
     */
    public String missingInstruments(Context context) {
        String[] instruments = instrumentList.split(",");
        String missing = "";
        //an instrument is missing when it exists but has no audio file
        for (int i = 0; i < instruments.length; i++) {
            Instrument item = new Instrument();
            item.setDatetime(instruments[i]);
            if (item.loadByIdName(context)) {
                InstrumentAudioFile itemMedia = new InstrumentAudioFile();
                itemMedia.setIdInstrument(item.getItemId());
                if (!itemMedia.loadAudioFile(context, null)) {
                    missing = missing + instruments[i] + "-";
                }
            }
        }
        if (!missing.equals("")) {
            // Cuts off the trailing "-" left after the last name.
            return missing.substring(0, missing.lastIndexOf("-"));
        }
        return missing;
    }

    @Override
    public PlayableItem splitAt(Context context, int startBeatOffset) {
        //get all bars from this beatStart onward and move to position 0
        List<RhythmInstrument> list = new ArrayList<>();
        int duration = getDuration() - startBeatOffset;
        for (RhythmInstrument node : notes) {
            if (node.getPosition() >= startBeatOffset) {
                RhythmInstrument item = node.clone();
                item.setPosition(item.getPosition() - startBeatOffset);
                list.add(item);
            }
        }
        Rhythm itemClone = clone();
        // The clone gets id 0 and is hidden, so it does not point at this rhythm's database row.
        itemClone.setItemId(0L);
        itemClone.setNotes(list);
        itemClone.setDuration(duration);
        itemClone.setChannelPosition(getChannelPosition() + startBeatOffset);
        itemClone.setHidden(true);

        //adapt existing rhytm to positions before beat start
        notes.removeIf(v -> v.getPosition() >= startBeatOffset);

        // The schema is cleared and the id reset only when notes remain; the duration below is
        // assigned directly, which skips setDuration's own schema reset.
        if (!isEmpty()) {
            schema = null;
            setItemId(0L);
            setHidden(true);
        }
        this.duration = startBeatOffset;

        return itemClone;
    }

    public String getGender() {
        return gender;
    }

    public List<Instrument> getInstruments() {
        return instruments;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public List<RhythmInstrument> getNotes() {
        return notes;
    }

    @Override
    public int getType() {
        return 3;
    }

    /**
     * Linear search of the derived instrument list; throws instead of returning null, which is why
     * toJsonData fails as a whole when a note's instrument is missing.
     */
    public Instrument findInstrument(long idInstrument) throws Exception {

        for (int i = 0, size = instruments.size(); i < size; i++) {
            if (instruments.get(i).getItemId() == idInstrument) {
                return instruments.get(i);
            }
        }
        throw new Exception("Instrument " + idInstrument + " not found in Rhythm");
    }

    /**
     * Returns null when no channel exists for the instrument.
     */
    public RhythmInstrumentChannel findChannel(long idInstrument) {
        for (RhythmInstrumentChannel item : channels) {
            if (idInstrument == item.getInstrumentId()) {
                return item;
            }
        }
        return null;
    }

    @Override
    public Instrument getInstrument() {
        return null;
    }

    public List<RhythmInstrumentChannel> getChannels() {
        return channels;
    }

    public String getSampleUrl() {
        return sampleUrl;
    }

    public boolean isBuyed() {
        // Only the exact flag "S" counts as bought; null or any other value means not bought.
        if (isBuyed != null) {
            return isBuyed.equals("S");
        }
        return false;
    }

    /**
     * Checks by idname, so a rhythm that is not saved yet can still match an existing row.
     */
    public boolean existsInDb(Context context, DatabaseManager db) {
        if (db == null) {
            db = new DatabaseManager(context);
        }
        return db.rhythmExists(datetime);
    }

    /**
     * Inserts a new main row and stores the returned id even when it is not positive. Notes and
     * channels get the new id; genre settings are keyed by idname. Each loop stops at its first
     * failure, and the later loops do nothing once ok is false.
     */
    public boolean saveToDb(Context context, DatabaseManager db) {
        if (db == null) {
            db = new DatabaseManager(context);
        }
        //main item
        boolean ok;
        long id = db.insertRow("Rhythm", toContentValues());
        ok = id > 0;
        this.setItemId(id);

        if (id > 0) {
            for (RhythmInstrument object : notes) {
                object.setRhythmId(getItemId());
                ok = ok && object.save(context, db);
                if (!ok) {
                    break;
                }
            }

            for (InstrumentGenre o : settings) {
                o.setReferenceName(getDatetime());
                ok = ok && o.insert(context, db);
                if (!ok) {
                    break;
                }
            }

            for (RhythmInstrumentChannel instrumentChannel : channels) {
                instrumentChannel.setRhythmId(getItemId());
                ok = ok && instrumentChannel.save(context, db);
                if (!ok) {
                    break;
                }
            }
        }
        return ok;
    }

    /**
     * Discards the current channels and makes one channel per instrument at full volume, tied to
     * the current item id; solo and mute settings are lost.
     */
    public void rebuildChannels() {
        //create channels for each instrument
        channels.clear();
        for (Instrument instrument : instruments) {
            RhythmInstrumentChannel channelItem = new RhythmInstrumentChannel();
            channelItem.setVolume(1f);
            channelItem.setRhythmId(getItemId());
            channelItem.setInstrumentId(instrument.getItemId());
            channels.add(channelItem);
        }
    }


    /**
     * Updates the flag in memory and in the row that matches this rhythm's idname.
     */
    public void saveDownloaded(Context context, boolean b) {
        this.downloaded = b;
        DatabaseManager db = new DatabaseManager(context);
        db.updateRhythmDownloaded(datetime, getDownloadedInt());
    }

    public void setFavorite(String favorite) {
        this.favorite = favorite;
    }

    @Override
    public boolean isEmpty() {
        return notes.size() == 0;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    @Override
    public void draw(Canvas cv, MusicalSquareView view) {
        float left = view.getPaddingLeft();
        float top = view.getPaddingTop();
        float iWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float iHeight = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();

        //pad draw region if we want it so, dont pass it to new variables or it will change too
        int innerPadding =  (int) view.getInnerPaddingDiagram();
        left += innerPadding;
        top += innerPadding;
        iWidth -= innerPadding * 2;
        iHeight -= innerPadding * 2;

        //schema
        if (schema == null && notes.size() > 0) {
            try {
                computeSchema();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("Rhythm", "Error 1");
                FirebaseCrashlytics.getInstance().recordException(e);

                Log.e(TAG, "Exception when drawing melody notes schema");
                e.printStackTrace();

            }
        }
        if (schema != null  && schema.length>0) {
            float iHeightPart = iHeight / 3f;
            float startY = top + iHeightPart;
            // Assumes every row has the same number of columns as row 0.
            float squareSize = iWidth / schema[0].length;//square size should be constan

            float squareHeight = iHeight * 2f / 3f / schema.length;
            // Uses the smaller side so that each circle stays round and fits inside its cell.
            float diameter = Math.min(squareHeight, squareSize);

            for (int row = 0; row < schema.length; row++) {
                float squareTop = squareHeight * row + startY;
                for (int col = 0; col < schema[row].length; col++) {
                    float squareLeft = left + col * squareSize;
                    if (schema[row][col] > 0) {
                        cv.drawOval(
                                squareLeft,
                                squareTop,
                                squareLeft + diameter,
                                squareTop + diameter,
                                view.getMiniatureSchemaPaint()
                        );
                    }

                }
            }
        }
    }



    @Override
    public void fromJson(Context context, JSONObject json) throws Exception {
        setItemId(0L);

        setBpm(json.getInt("bpm"));
        setName(json.getString("name"));
        setDatetime(json.getString("idname"));
        setDuration(json.getInt("size"));
        setChannelPosition(json.getInt("position"));
        setGender(json.getString("gender"));
        setOrderIndex(json.getInt("orderindex"));
        setOwner(json.getString("origin"));
        setAuthor(json.getString("author"));
        setMode(json.getInt("mode"));
        setBeatDenominator(json.getInt("beatd"));
        setBeatNumerator(json.getInt("beatn"));
        setHidden(json.getBoolean("hidden"));
        setVerspro(json.getBoolean("verspro"));
        setSampleUrl("");
        //load notes
        JSONArray nodes = json.getJSONArray("rhythm");
        // Notes are added without addNote, so they are neither sorted nor checked against the size
        // read above.
        notes = new ArrayList<>();
        for (int j = 0; j < nodes.length(); j++) {
            RhythmInstrument rhythmInstrument = RhythmInstrument.fromJson(context, nodes.getJSONObject(j));
            notes.add(rhythmInstrument);
        }

        //load channels
        JSONArray channels = json.getJSONArray("rhythmInstrumentChannels");
        this.channels = new ArrayList<>();
        this.instruments = new ArrayList<>();
        for (int j = 0; j < channels.length(); j++) {
            JSONObject channel = channels.getJSONObject(j);
            RhythmInstrumentChannel rhythmInstrumentChannel = RhythmInstrumentChannel.fromJson(context, channel);
            Instrument instrument = Instrument.fromJson(context, channel.getJSONObject("instrument"));
            instruments.add(instrument);
            this.channels.add(rhythmInstrumentChannel);
        }
    }


    public void setSampleUrl(String url) {
        this.sampleUrl = url;
    }


    @Override
    public boolean insert(Context context, DatabaseManager db) throws Exception {
        return saveToDb(context, db);
    }

    public void setInstruments(List<Instrument> instruments) {
        this.instruments = instruments;
    }

    @Override
    public boolean delete(Context context) {
        DatabaseManager db = new DatabaseManager(context);
        setItemId(db.getRhythmIdByName(datetime));
        db.deleteRhythm(getItemId());
        db.deleteRhythmInstruments(getItemId());
        return true;

    }


    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public void setNotes(List<RhythmInstrument> notes) {
        this.notes = notes;
    }

    public void setChannels(List<RhythmInstrumentChannel> channels) {
        this.channels = channels;
    }


    public void setSchema(int[][] schema) {
        this.schema = schema;
    }

    /**
     * Parses lines of the form "name:position-volume,position-volume". For example,
     * "kick:0-0.9,4-0.8" gives two notes for kick at 0 and 4. A beat that fails to parse is logged
     * and skipped while the rest go on, and the instrument list is rebuilt from the parsed notes
     * at the end.
     */
    public void parseNotes(Context context, String text) {
        clearNotes();

        String[] instruments = text.split("\n");
        for (int i = 0; i < instruments.length; i++) {
            // Only the text before the first ":" is the instrument idname; everything after it is
            // the beat list.
            String instrumentName = instruments[i].substring(0, instruments[i].indexOf(":"));
            String instrumentBeats = instruments[i].substring(instruments[i].indexOf(":") + 1, instruments[i].length());
            String[] beats = instrumentBeats.split(",");
            for (int q = 0; q < beats.length; q++) {
                try {
                    RhythmInstrument object = new RhythmInstrument();
                    String component[] = beats[q].split("-");
                    object.setPosition(Integer.parseInt(component[0]));
                    object.setVolume(Double.parseDouble(component[1]));

                    Instrument instrument = new Instrument();
                    instrument.setDatetime(instrumentName);
                    // The instrument is looked up again for every beat, and its id is used even if
                    // the lookup did not find it.
                    instrument.loadByIdName(context);

                    object.setInstrumentId(instrument.getItemId());
                    // Added directly, so the notes keep the text's order rather than being sorted
                    // by position.
                    notes.add(object);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().setCustomKey("Rhythm", "Error 2");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Log.e(TAG, "Error reading rhythm from list: " + e.getMessage());
                    Log.e(TAG, "pattern: " + text);

                    e.printStackTrace();
                }
            }
        }
        try {
            this.instruments = buildInstrumentList(context);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("Rhythm", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error asigning instrument list after loading pattern: " + e.getMessage());
            Log.e(TAG, "pattern: " + text);

            e.printStackTrace();
        }
    }

    public void setInstrumentList(String instrumentList) {
        this.instrumentList = instrumentList;
    }


    /**
     * Resolves the id from the idname, updates the main row, and replaces all notes and channels
     * by deleting them and inserting them again. Genre settings are inserted without deleting the
     * old ones first. As in saveToDb, each loop stops at its first failure.
     */
    public boolean saveAll(Context context, DatabaseManager db) {
        if (db == null) {
            db = new DatabaseManager(context);
        }
        //1.main row update
        boolean ok = true;
        this.setItemId(db.getRhythmIdByName(datetime));
        db.updateRhythm(toContentValues());
        //nodes
        db.deleteRhythmInstruments(getItemId());
        db.deleteRhythmInstrumentChannels(getItemId());
        for (RhythmInstrument object : notes) {
            object.setRhythmId(getItemId());
            ok = ok && object.save(context, db);
            if (!ok) {
                break;
            }
        }
        for (InstrumentGenre o : settings) {
            o.setReferenceName(getDatetime());
            ok = ok && o.insert(context, db);
            if (!ok) {
                break;
            }
        }

        for (RhythmInstrumentChannel object : channels) {
            object.setRhythmId(getItemId());
            ok = ok && object.save(context, db);
            if (!ok) {
                break;
            }
        }

        return ok;

    }

    @Override
    public void setDuration(int duration) {
        //change duration leads us to invalidate also schema since it should stay in sync with duration
        super.setDuration(duration);
        // The schema's width depends on the duration, so a stale grid would be drawn at the wrong
        // scale.
        schema = null;
    }


    @Override
    public JSONObject toJsonData() {
        JSONObject json = new JSONObject();

        try {
            //object bar properties first
            json.put("name", getName());
            json.put("idname", getDatetime());
            json.put("bpm", getBpm());
            json.put("size", duration);
            json.put("position", channelPosition);
            json.put("datetime", getLabel());
            json.put("beatd", getBeatDenominator());
            json.put("beatn", getBeatNumerator());
            json.put("mode", mode);
            json.put("hidden", isHidden());
            json.put("author", getAuthor());
            json.put("origin", getOwner());
            json.put("new", isNew());
            json.put("verspro", isVerspro());
            json.put("favorite", favorite);
            json.put("downloaded", downloaded);
            json.put("isbuyed", isBuyed());
            json.put("sampleurl", sampleUrl);
            json.put("gender", gender);
            json.put("orderindex", orderIndex);
            json.put("instrumentlist", instrumentList);
            //children bars
            JSONArray nodes = new JSONArray();
            for (RhythmInstrument object : notes) {
                nodes.put(object.toJson(findInstrument(object.getInstrumentId())));
            }
            json.put("rhythm", nodes);

            JSONArray channels = new JSONArray();
            for (RhythmInstrumentChannel entry : this.channels) {
                JSONObject object =  entry.toJson(findInstrument(entry.getInstrumentId()));
                channels.put(object);
            }
            json.put("rhythmInstrumentChannels", channels);
        } catch (Exception e) {
            Log.e(TAG, "Error " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return json;
    }

    @Override
    public String getTypeName() {
        JSONObject obj = toJsonData();
        if (obj != null) {
            return obj.toString();
        } else {
            return "Error creating JSON for " + TAG;
        }
    }

    @Override
    public boolean update(Context context, DatabaseManager databaseManager) throws Exception {
        return saveAll(context, databaseManager);
    }


    /**
     * Clears the settings, drops the outer pair of characters, and splits the rest on "},". In
     * each entry, field 0 is the instrument name, field 2 is the usage list, and field 3 is the
     * required flag, where "1" means required. A usage of melody and chord, in either order, is
     * stored as "both". The settings are only held in memory until saveToDb or saveAll writes
     * them.
     */
    public void parseSettings(Context context, String text) {
        this.clearSettings();

        text = text.substring(1, text.length() - 1);
        String[] array = text.split("\\},");
        new InstrumentGenre().saveUsage(context, null, this.getDatetime());
        for (int j = 0; j < array.length; j++) {
            InstrumentGenre object = new InstrumentGenre();
            String part = array[j];
            part = part.replace("}", "");
            part = part.replace("{", "");
            String element[] = part.split(":");
            object.setReferenceName(this.getDatetime());
            object.setInstrumentName(element[0].replace("\"", ""));
            // Keeps the text from the second character up to two characters before "]", then
            // strips any quotes.
            String usage = element[2].substring(1, element[2].indexOf("]") - 1).replace("\"", "");
            if (usage.equals("melody,chord") || usage.equals("chord,melody")) {
                usage = "both";
            }
            object.setUsage(usage);
            object.setRequired(element[3].equals("1"));

            settings.add(object);

        }
    }

    /**
     * Rejects positions at or past the duration, so setDuration has to be called before notes are
     * added; valid notes are inserted in sorted order.
     */
    public void addNote(RhythmInstrument item) throws Exception {
        //Validate position falls inside rhythm sizes
        if (item.getPosition() >= duration) {
            throw new Exception("Rhythm note (" + item.toString() + ") position is outside of rhythm size");
        }
        insertNoteSorted(item);
    }

    @Override
    public String toString() {
        // Format is idname:duration (count): followed by each note and a comma.
        StringBuilder text = new StringBuilder(
                datetime + ":" + duration + " (" + notes.size() + "):"
        );
        for (int i = 0, size = notes.size(); i < size; i++) {
            text.append(notes.get(i).toString()).append(",");
        }
        // Drops the final character: the trailing comma, or the colon when there are no notes.
        text = new StringBuilder(text.substring(0, text.length() - 1));
        return text.toString();
    }

    @Override
    public void setInstrument(Instrument object) {
        // rhythms have no single instrument
    }

    /**
     * When any channel is solo, every non-solo channel is marked muted by solo. The flag is only
     * ever set to true here, never cleared.
     */
    public void updateChannels() {
        boolean soloInUse = false;
        for (RhythmInstrumentChannel o : channels) {
            if (o.isSolo()) {
                soloInUse = true;
                break;
            }
        }
        for (RhythmInstrumentChannel o : channels) {
            if (soloInUse) {
                if (!o.isSolo()) {
                    o.setMutedBySolo(true);
                }
            }
        }
    }

    public void clearSettings() {
        settings.clear();
    }

    public void clearNotes() {
        notes.clear();
    }


    @Override
    public Rhythm clone() {
        List<RhythmInstrument> var = new ArrayList<>();
        for (RhythmInstrument o : notes) {
            var.add(o.clone());
        }
        Rhythm item = new Rhythm();
        item.setItemId(getItemId());
        item.setLabel(getLabel());
        item.setNotes(var);
        item.setInstruments(instruments);
        item.setChannels(new ArrayList<>(channels));
        item.setBpm(getBpm());
        item.setName(getName());
        // setDuration clears the schema, so the schema is copied after this call.
        item.setDuration(duration);
        item.setChannelPosition(channelPosition);
        item.setHidden(hidden);
        item.setBeatDenominator(beatDenominator);
        item.setBeatNumerator(beatNumerator);
        item.setMode(mode);
        item.setOwner(getOwner());
        item.setGender(gender);
        item.setOrderIndex(orderIndex);
        item.setSampleUrl(sampleUrl);
        item.setAuthor(author);
        item.setVerspro(verspro);
        item.setInstrumentList(instrumentList);
        if (schema != null) {
            item.setSchema(schema.clone());
        }
        return item;
    }

    @Override
    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

}
