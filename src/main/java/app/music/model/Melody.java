/*
 * Models a melody or chord line: notes placed on a step grid of `duration` steps, tied to one
 * scale and one instrument, plus a cached int grid used for drawing. A melody is filled from a
 * database row by `loadFromDb` (row, then instrument, scale and notes), from JSON, by random
 * generation, or by mutating or splitting another melody. `addNote` checks each note against the
 * scale and the duration and keeps the list ordered by position, which `toDescriptor` relies on.
 * Changing the duration or transposing clears the schema, and `draw` rebuilds it on demand. Saving
 * writes the row from `toContentValues`, then one row per note tied to the melody id.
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

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicalSquareView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Melody extends PlayableItem {

    private static final String TAG = "m";

    // Short rhythm patterns of note positions
    public static final String[] SHORT_PATTERNS = {"0", "0,2", "2"};

    // Long rhythm patterns of note positions
    public static final String[] LONG_PATTERNS = {"0", "2", "0,1", "1,2", "2,3", "0,3", "0,2", "1,3"};

    /**
     * Built by `PianoKeyboard.buildNoteGrid`; null means not built or invalidated, and `draw`
     * rebuilds it when notes exist. `draw` lays rows top to bottom and columns left to right,
     * where a cell greater than 0 is drawn as a bar that many columns wide.
     */
    protected int[][] schema; // Draw schema with the length of each note at its position
    private Instrument instrument = null;
    /**
     * Ordered by position only when filled through `addNote`; `setNotes`, `fromJson` and
     * `loadFromCursor` take lists in the order given.
     */
    protected List<MelodyNote> notes = new ArrayList<>();
    protected Scale scale;
    protected boolean chord; // Wether is a melody or a chord

    public Melody() {
        super();
        // Not favorite and not bought by default
        this.visibility = "N";
        this.highlight = "N";
    }


    /**
     * Reads the current cursor row into this melody, then loads the instrument and the scale by
     * the row's ids and throws if either is not found. Notes are fetched by `getItemId()`, which
     * this method does not set, so the caller must set the id first, as `loadFromDb` does. The
     * schema is built only when at least one note was loaded.
     */
    private void loadFromCursor(Cursor cursor, Context context, DatabaseManager db)
            throws Exception {
        long idScale = cursor.getLong(cursor.getColumnIndexOrThrow("idScale"));
        long keyNoteId = cursor.getLong(cursor.getColumnIndexOrThrow(
                "keyNoteId"));
        this.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        this.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("datetime")));
        this.highlight = cursor.getString(cursor.getColumnIndexOrThrow("isbuyed"));
        long idInstrument = cursor.getInt(cursor.getColumnIndexOrThrow("idInstrument"));
        this.setBpm(cursor.getInt(cursor.getColumnIndexOrThrow(
                "bpm")));
        this.visibility = cursor.getString(cursor.getColumnIndexOrThrow(
                "favorite"));
        this.duration = cursor.getInt(cursor.getColumnIndexOrThrow(
                "size"));
        this.setAuthor(cursor.getString(cursor.getColumnIndexOrThrow(
                "author")));
        this.setOwner(cursor.getString(cursor.getColumnIndexOrThrow(
                "origin")));
        this.setNew(cursor.getInt(cursor.getColumnIndexOrThrow("new")) == 1);
        this.setVerspro(cursor.getInt(cursor.getColumnIndexOrThrow("verspro")) == 1);
        this.setDownloaded(cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) == 1);
        this.setHidden(cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) == 1);
        this.setChord(cursor.getInt(cursor.getColumnIndexOrThrow("isChord"))
                == 1);
        instrument = new Instrument();
        instrument.setItemId(idInstrument);
        if (!instrument.loadFromDatabase(context)) {
            throw new Exception("Instrument with id=" + idInstrument +
                    " not found");
        }

        // The scale is loaded before the notes because `MelodyNote.loadNotes` receives it.
        scale = new Scale();
        scale.setKeyNoteId(keyNoteId);
        scale.setId(idScale);
        if (!scale.loadById(context)) {
            throw new Exception("Scale with idScale=" + idScale +
                    " and keyNoteId=" + keyNoteId + " not found");
        }
        // Load melody notes
        notes = MelodyNote.loadNotes(context, getItemId(), scale, db);
        if (notes.size() > 0) {
            buildSchema(context);
        }
    }

    /**
     * Builds a list entry from the row's own columns, including `idMelody`, leaving instrument and
     * scale null and the note list empty. Calling `load` on the result fills them through
     * `loadFromDb`, which uses the id set here.
     */
    private static Melody fromCursor(Cursor cursor, Context context)
            throws Exception {
        Melody melody = new Melody();
        long idScale = cursor.getLong(cursor.getColumnIndexOrThrow("idScale"));
        long keyNoteId = cursor.getLong(cursor.getColumnIndexOrThrow(
                "keyNoteId"));
        melody.setItemId(cursor.getLong(cursor.getColumnIndexOrThrow(
                "idMelody")));
        melody.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        melody.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("datetime")));
        melody.setHighlight(cursor.getString(cursor.getColumnIndexOrThrow("isbuyed")));
        long idInstrument = cursor.getInt(cursor.getColumnIndexOrThrow("idInstrument"));
        melody.setBpm(cursor.getInt(cursor.getColumnIndexOrThrow(
                "bpm")));
        melody.visibility = cursor.getString(cursor.getColumnIndexOrThrow(
                "favorite"));
        melody.duration = cursor.getInt(cursor.getColumnIndexOrThrow(
                "size"));
        melody.setAuthor(cursor.getString(cursor.getColumnIndexOrThrow(
                "author")));
        melody.setOwner(cursor.getString(cursor.getColumnIndexOrThrow(
                "origin")));
        melody.setNew(cursor.getInt(cursor.getColumnIndexOrThrow("new")) == 1);
        melody.setVerspro(cursor.getInt(cursor.getColumnIndexOrThrow("verspro")) == 1);
        melody.setDownloaded(cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) == 1);
        melody.setHidden(cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) == 1);
        melody.setChord(cursor.getInt(cursor.getColumnIndexOrThrow("isChord"))
                == 1);

        return melody;

    }

    /**
     * Starts from the scale's key note and, for the instrument kinds listed, as returned by
     * `getDatetime()`, sets its octave to 4; any other kind keeps the key note's own octave.
     * `createRandom` uses it, via `getFingering`, as the first note of every random melody.
     */
    public static Note fingeringFor(Scale scale, Instrument instrument) {
        Note fingering = scale.getKeyNote();
        switch (instrument.getDatetime()) {
            case "violin":
            case "trumpet":
            case "guitar":
            case "electricguitar":
            case "bass":
                fingering.setOctave(4);
        }
        return fingering;

    }


    /**
     * Asks the database through a fresh `DatabaseManager` whether a melody with this name is
     * stored.
     */
    public static boolean isNameTaken(Context context, String name) {
        DatabaseManager db = new DatabaseManager(context);
        return db.melodyExists(name);
    }


    /**
     * Creates a Melody object with any random pattern (mode) for building a random rhythm
     *
     * @param scale         the notes are taken from
     * @param instrument    of the melody
     * @param length        of the rhythm
     * @param mode          of 4/4 6/8 etc.
     * @param interval      passed to the scale when choosing the next note
     * @param patterns      used to build the rhythm
     */
    public static Melody createRandom(Context context,
                                      Scale scale,
                                      Instrument instrument,
                                      int length,
                                      int mode,
                                      int interval,
                                      String[] patterns)
            throws Exception {
        AppSettings settings = new AppSettings(context);
        // The length must split into whole blocks of `mode` steps. For example, length 16 with
        // mode 4 gives four blocks, while mode 3 throws. A mode of 0 fails here with
        // `ArithmeticException`.
        if (length % mode != 0) {
            throw new Exception("Melody size must be a multiple of mode "
                    + "value: mode=" + mode);
        }
        Random rand = new Random();
        Melody melody = new Melody();
        melody.setScale(scale);
        melody.setDuration(length);
        melody.setInstrument(instrument);
        melody.setMode(mode);
        melody.setBeatDenominator(4);
        melody.setBeatNumerator(4);
        melody.setAuthor("Sound Lab - Example Apps");
        melody.setBpm(100);
        String defName = context.getString(R.string.melody) + "_" + settings.autoMelodyConsec;
        // The naming counter advances once for every call that passes the length check, even if a
        // later `addNote` throws.
        settings.setAutoMelodyConsec(settings.autoMelodyConsec + 1);
        melody.setName(defName);
        melody.setHidden(true);
        // Build melody pattern
        int executions = length / mode;
        // Up to ten attempts are made, and an attempt is kept once `count` reaches 4; `count` also
        // includes notes that the repeat rule below rejects. If all ten fall short, the last
        // attempt is cleared too, and the melody is returned with no notes.
        for (int ns = 0; ns < 10; ns++) {
            int count = 0;
            MelodyNote prev = null;
            for (int n = 0; n < executions; n++) {
                // A new pattern is built for each block of `mode` steps from the given patterns;
                // only slots equal to "note" receive a note.
                String[] pattern = MusicUtils.buildPattern("note", "X", mode, patterns);
                for (int i = 0; i < pattern.length; i++) {
                    // Volume falls in [0.7, 1.0).
                    double volume = Math.random() * 0.3 + 0.7;
                    // The duration is 1 to 16/mode steps, e.g. 1 to 4 for mode 4. A mode above 16
                    // makes the bound 0, and `nextInt` then throws.
                    int duration = rand.nextInt((16 / mode)) + 1;
                    int pos = n * mode + i;
                    // Clamps the note so it ends on the last step: with length 16, pos 14 and
                    // duration 4, 14+4-1 = 17 >= 16, so duration becomes 2.
                    if (duration + pos - 1 >= length) {
                        duration = length - pos;
                    }
                    // For the first note, use the fingering of the melody
                    if (n == 0 && i == 0) {
                        prev = new MelodyNote(melody.getFingering(), volume, pos, duration);
                        prev.setReferenceId(melody.getItemId());
                        melody.addNote(prev);
                        count++;
                    } else if (pattern[i].equals("note")) {
                        Note nextNote = scale.maybeNextNote(prev, interval, 0.3f);
                        // A null from `maybeNextNote` leaves the slot empty and keeps `prev` and
                        // `count` unchanged.
                        if (nextNote != null) {
                            MelodyNote note = new MelodyNote(nextNote, volume, pos, duration);
                            note.setReferenceId(melody.getItemId());
                            // A note cannot be added after the same note if its duration + position is not bellow the position
                            // of currentNote
                            if (prev == null || !(prev.getSize() > 1 && prev.getNoteId() == note.getNoteId())
                                    || (prev.getSize() + prev.getPosition() - 1 < note.getPosition())) {
                                melody.addNote(note);
                            }
                            // A rejected note still counts and becomes `prev`, so the next repeat
                            // check compares against it.
                            count++;
                            prev = note;
                        }
                    }
                }
            }
            if (count >= 4) // Have enough notes to build a rhythm
                break;
            melody.clearNotes();
        }

        // Shorten any note that overlaps the next one
        for (int i = 1; i < melody.notes.size(); i++) {
            int position = melody.notes.get(i - 1).getPosition();
            int amount = melody.notes.get(i - 1).getSize();
            // Example: a note at 2 of size 4 covers steps 2 to 5. The next note is at 4, and 2+4-1
            // = 5 >= 4, so the size becomes 4-2 = 2.
            if (position + amount - 1 >= melody.notes.get(i).getPosition()) {
                // so that position + amount = next position
                melody.notes.get(i - 1).setSize(melody.notes
                        .get(i).getPosition() - position);
            }
        }
        return melody;
    }



    /**
     * Builds a variant of `source` on the same grid, copying instrument, bpm, scale, duration and
     * mode, but not name, author or flags. `source` must hold at least one note, because its first
     * note is read without a check. That note and every kept source note are added as the same
     * objects, not clones, so both melodies share them. Mutated notes are also checked by
     * `addNote`, which throws if a produced note is outside the scale.
     */
    public static Melody mutateMelody(Melody source, int interval, double mutationRate) throws Exception {
        Scale scale = source.getScale();
        Melody melody = new Melody();
        melody.setInstrument(source.getInstrument());
        melody.setBpm(source.getBpm());
        melody.setScale(scale);
        melody.setDuration(source.getDuration());
        melody.setMode(source.getMode());

        int size = melody.getDuration();
        Random rand = new Random();

        MelodyNote prev = source.getNotes().get(0);
        melody.addNote(source.getNotes().get(0));
        for (int n = 1; n < source.getDuration(); n++) {
            MelodyNote currentNote = null;
            // Length of a newly made note: 2 to 5 steps, cut down below so it ends on the last
            // step.
            int noteLength = rand.nextInt(4) + 2;
            // Finds the source note that starts exactly at step n; the first match wins.
            for (MelodyNote note: source.getNotes()) {
                if (n == note.getPosition()) {
                    currentNote = note;
                    break;
                }
            }
            if (n + noteLength - 1 >= size) {
                noteLength = size - n;
            }
            double volume = Math.random() * 0.3 + 0.7;
            // With probability mutationRate the step may be changed. A new note is made only with
            // chance 1/(interval+1), e.g. interval 3 gives 25%.
            if (Math.random() < mutationRate) {
                if (Math.random() > (double) (interval) / (interval + 1)) {
                    MelodyNote note = null;
                    if (currentNote != null) {
                        // The new note steps from the source note at n, or from `prev` when source
                        // has nothing at n.
                        note = new MelodyNote(
                            scale.nextNote(currentNote, interval),
                            volume, n, noteLength);
                    } else {
                        note = new MelodyNote(
                                scale.nextNote(prev, interval),
                                volume, n, noteLength);
                    }
                    // A note cannot be added after the same note if its duration + position is not bellow the position
                    // of the new note
                    note.setReferenceId(melody.getItemId());
                    // Same repeat rule as in `createRandom`: skip only when `prev` is longer than
                    // one step, has the same note id and still sounds at n. A skipped note still
                    // becomes `prev`.
                    if (prev == null || !(prev.getSize() > 1 && prev.getNoteId() == note.getNoteId())
                            || (prev.getSize() + prev.getPosition() - 1 < note.getPosition())) {
                        melody.addNote(note);
                    }
                    prev = note;
                }
            } else {
                // Without mutation, the source note at n is kept as is. An empty step stays empty
                // and leaves `prev` unchanged. When the mutation draw is taken but makes no note,
                // any source note at n is dropped.
                if (currentNote != null) {
                    melody.addNote(currentNote);
                    prev = currentNote;
                }
            }
        }
        return melody;
    }


    // Updates the stored melody and rewrites its notes
    private boolean updateInDb(Context context, DatabaseManager db) {

        // A null `db` is replaced by a new `DatabaseManager`.
        if (db == null) {
            db = new DatabaseManager(context);
        }
        ContentValues values = this.toContentValues();
        db.updateMelody(values);
        // Delete previous melody notes
        db.deleteMelodyNotes(getItemId());
        // and insert the current ones
        boolean result = true;
        // Each note is saved under this id, and the loop stops at the first failed save and
        // returns false. Because the old notes were already deleted, the stored notes are then
        // only those saved before the failure.
        for (MelodyNote note : notes) {
            note.setReferenceId(getItemId());
            result = result && note.save(context, db);
            if (!result)
                break;
        }
        return result;
    }

    /**
     * Inserts before the first note with a strictly greater position, so notes sharing a position
     * keep the order they were added in. For example, positions [0, 2, 4] plus a new note at 2
     * give [0, 2, new 2, 4].
     */
    private void insertNoteSorted(MelodyNote note) {
        for (int i = 0; i < notes.size(); i++) {
            if (notes.get(i).getPosition() > note.getPosition()) {
                notes.add(i, note);
                return;
            }
        }
        notes.add(note);
    }

    /**
     * Loads the stored melodies or chords matching the given criteria.
     */
    public static List<SavedItem> loadMelodies(Context context,
                                               ContentValues criteria,
                                               boolean chord)
            throws Exception {

        DatabaseManager db = new DatabaseManager(context);
        List<SavedItem> favs = new ArrayList<>();
        Cursor cursor = db.getMelodies(criteria, chord);
        // Each row becomes a `ChordMelody` when `chord` is true, or a `Melody` from `fromCursor`
        // otherwise. A null cursor or no rows gives an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (chord) {
                    favs.add(app.music.model.ChordMelody.melodyFromCursor(cursor, context));
                } else {
                    favs.add(Melody.fromCursor(cursor, context));
                }
            } while (cursor.moveToNext());
            cursor.close();
        }
        return favs;
    }

    public List<MelodyNote> getNotes() {
        return notes;
    }

    public int[][] getSchema() {
        return this.schema;
    }

    public Note getFingering() {
        // Recomputed on each call, so scale and instrument must both be set.
        return fingeringFor(this.scale, this.instrument);
    }

    public Scale getScale() {
        return this.scale;
    }

    @Override
    public PlayableItem splitAt(Context context, int position) {
        // Splits at step `position`: notes starting there or later move into the returned part,
        // shifted left by `position`, and a note spanning the split is copied into both parts.
        // Example: duration 16, split at 6, a note at 4 of size 4 and one at 8. The returned part
        // has duration 10 and holds the first note at 0 with size 2 and the second at 2. This
        // melody keeps the first note with size 2 and gets duration 6.
        List<MelodyNote> notesDisplay = new ArrayList<>();
        int durationDisplay = this.duration - position;
        for (MelodyNote note : notes) {
            if (note.getPosition() >= position) {
                MelodyNote noteClone = note.clone();
                // Move the notes after the separation point to their new place
                noteClone.setPosition(noteClone.getPosition() - position);
                notesDisplay.add(noteClone);
            } else if (note.getPosition() + note.getSize() - 1 >= position) {
                // A note crossing the separation point is split in both parts
                MelodyNote noteClone = note.clone();
                noteClone.setPosition(0);
                // The steps of the crossing note that fall at or after the split: 4+4-6 = 2 in the
                // example.
                noteClone.setSize(note.getPosition() + note.getSize() - position);
                notesDisplay.add(noteClone);
            }
        }
        // Clone the melody and set the notes after the separation point
        Melody playable = this.clone();
        // The returned part has id 0 and is hidden, so it is not yet a stored melody.
        playable.setItemId(0L);
        playable.setNotes(notesDisplay);
        playable.setDuration(durationDisplay);
        playable.setChannelPosition(getChannelPosition() + position);
        playable.setHidden(true);
        // Keep the notes before the separation point
        notes.removeIf(note -> note.getPosition() >= position);
        // Decrease duration of the last ones
        for (MelodyNote note : notes) {
            // Notes running past the split are cut so they end at it.
            if (note.getPosition() + note.getSize() > position) {
                // In the example, the note at 4 becomes size 6-4 = 2, so the two parts together
                // keep all 4 of its steps.
                note.setSize(position - note.getPosition());
            }
        }
        // Reset schema, id and visibility while notes remain
        if (!isEmpty()) {
            this.schema = null;
            this.setItemId(0L);
            this.setHidden(true);
        }
        // Assigned directly rather than through `setDuration`, so the schema is cleared only by
        // the branch above.
        duration = position;
        return playable;
    }

    public boolean isPurchased() {
        // A highlight of "S" counts as purchased; any other value, including the default "N", does
        // not.
        return highlight.equals("S");
    }

    public boolean isChord() {
        return chord;
    }

    public int getChordInt() {
        return chord ? 1 : 0;
    }

    /**
     * Inserts the melody and its notes into the database.
     */
    public boolean insertIntoDb(Context context, DatabaseManager db) {

        if (db == null) {
            db = new DatabaseManager(context);
        }
        // If `itemId` is already positive, `toContentValues` includes it as `idMelody`. The
        // returned id replaces `itemId` even when it is 0 or less, and such an id means no notes
        // are written.
        long id = db.insertRow("Melody", this.toContentValues());
        setItemId(id);
        boolean result = id > 0;
        if (id > 0) {
            for (MelodyNote note : notes) {
                note.setReferenceId(getItemId());
                // The first failed note save stops the loop and makes the result false; notes
                // saved before it stay stored.
                result = result && note.save(context, db);
                if (!result)
                    break;
            }
        }

        return result;
    }

    public void setChord(boolean chord) {
        this.chord = chord;
    }

    public void setNotes(List<MelodyNote> notes) {
        this.notes = notes;
    }

    protected void setSchema(int[][] schema) {
        this.schema = schema;
    }

    public void setScale(Scale scale) {
        this.scale = scale;
    }

    /**
     * Writes name:instrumentId:duration: followed by one entry per step, which is "X" when no note
     * starts there, or the note's display name, with "(size,position)" appended when
     * `includeInterval` is set. For example, duration 4 with notes N1 at 0 and N2 at 2 gives
     * name:id:4:N1,X,N2,X. The single index j assumes the notes are sorted by position.
     */
    public String toDescriptor(boolean includeInterval) {
        String text = this.getName() + ":" + instrument.getItemId() +
                ":" + duration + ":";
        int j = 0;
        for (int i = 0; i < duration; i++) {
            if (j >= notes.size() || notes.get(j).getPosition() != i) {
                text += "X,";
            } else {
                text += notes.get(j).getDisplayName();
                // Add the size and position after the note
                if (includeInterval) {
                    text += "(" + notes.get(j).getSize() + "," + notes.get(j).getPosition() + ")";
                }
                text += ",";
                j++;
            }
        }

        // Drops the trailing comma. With duration 0 it drops the last colon instead, giving
        // name:instrumentId:0.
        text = text.substring(0, text.length() - 1);

        return text;
    }

    @Override
    public Instrument getInstrument() {
        return this.instrument;
    }

    public void transposeNotes(Context context,
                               int differenceInSemitones)
            throws Exception {
        System.out.println("diff " + differenceInSemitones);
        List<MelodyNote> newList = new ArrayList<>();
        // Move all melody notes by the difference and look them up in the scale;
        // notes not found are dropped
        for (MelodyNote note : notes) {
            // Each note's pitch is shifted and looked up in the scale, so the scale must already
            // be in the target key. Notes with no match are dropped, and volume, position and size
            // are carried over.
            Pitch newNote = note.transpose(context, differenceInSemitones);
            Note result = this.scale.findNote(newNote, true);
            if (result != null) {
                MelodyNote current = new MelodyNote(
                    result,
                    note.getVolume(),
                    note.getPosition(),
                    note.getSize()
            );
                newList.add(current);
            }
        }
        notes = newList;
        // The notes changed, so the grid is rebuilt on the next draw.
        this.schema = null;
        System.out.println("New melody " + this.notes.toString());
    }

    public void transposeTo(Context context,
                            Note keyNote)
            throws Exception {
        System.out.println("Transposing from " + scale.getKeyNote().toString() + " to " + keyNote.toString());
        System.out.println("Current melody " + this.notes.toString());
        // When the key note id is unchanged, nothing changes and the id is kept.
        if (scale.getKeyNote().noteId == keyNote.noteId)
            return;
        // The semitone distance is measured from the current key before the scale is changed; the
        // notes are then looked up in the changed scale.
        int semitones = scale.getKeyNote().semitonesTo(keyNote);
        // Change the melody scale to render any new note
        scale.changeKeyNote(context, keyNote);
        transposeNotes(context, semitones);
        // A transposed melody is a new one: the next save inserts it, and the stored one stays as it was.
        setItemId(0);
    }



    @Override
    public boolean isEmpty() {
        return notes.size() == 0;
    }

    @Override
    public boolean load(Context context, DatabaseManager db) throws Exception {
        // Reads the row for the current `itemId` through `loadFromDb`, which opens its own
        // `DatabaseManager`.
        return loadFromDb(context);
    }

    @Override
    public void draw(Canvas canvas, MusicalSquareView view) {
        // The drawing box is the view size minus its padding, shrunk by the inner diagram padding
        // on each side.
        float initX = view.getPaddingLeft();
        float initY = view.getPaddingTop();
        float startX = initX;
        float startY = initY;
        float scaleX = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float scaleY = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        startX += (int) view.getInnerPaddingDiagram();
        startY += (int) view.getInnerPaddingDiagram();
        scaleX -= (int) view.getInnerPaddingDiagram() * 2;
        scaleY -= (int) view.getInnerPaddingDiagram() * 2;

        // Draw the schema for the melody
        if (schema == null && notes.size() > 0) {
            try {
                buildSchema(view.getContext());
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().setCustomKey("Melody", "Error 1");
                FirebaseCrashlytics.getInstance().recordException(ex);
                Log.e(TAG, "Exception when drawing melody notes schema");
                ex.printStackTrace();
            }
        }
        if (schema != null && schema.length > 0) {
            // Draw the notes as rectangles from the top third up to the end of the container
            float offsetY = scaleY / 3f;
            // Every row is assumed to have as many columns as row 0. For example, a width of 320
            // with 16 columns gives 20 per column, so a cell of 3 at column 5 is drawn from
            // startX+102 with width 56.
            float offsetX = (float) scaleX / schema[0].length;
            float height = (float) scaleY * 2f / 3f / (float) schema.length;
            for (int i = 0; i < schema.length; i++) {
                float y = startY + offsetY + (float) height * (float) i;
                for (int j = 0; j < schema[i].length; j++) {
                    float width = (float) offsetX * schema[i][j] - 4;
                    float x1 = startX + (offsetX * j) + 2f;
                    // Draw thin rectangles to show all notes and intervals clearly
                    if (schema[i][j] > 0) {
                        canvas.drawRect(x1, y,
                                x1 + width, y + height, view.getMiniatureSchemaPaint());
                    }
                }
            }
        }
    }

    @Override
    public void fromJson(Context context, JSONObject jsonData) throws Exception {
        // An id of 0 makes the next `insert` create a new row rather than reuse an id.
        setItemId(0L);
        setInstrument(Instrument.fromJson(context, jsonData.getJSONObject("instrument")));
        setBpm(jsonData.getInt("bpm"));
        setName(jsonData.getString("name"));
        setDuration(jsonData.getInt("size"));
        setChannelPosition(jsonData.getInt("position"));

        // The scale is set before the notes, because each note is parsed against it.
        setScale(Scale.fromJson(context, jsonData.getJSONObject("scale")));
        setOwner(jsonData.getString("origin"));
        setAuthor(jsonData.getString("author"));
        setMode(jsonData.getInt("mode"));
        setBeatDenominator(jsonData.getInt("beatd"));
        setBeatNumerator(jsonData.getInt("beatn"));
        setHidden(jsonData.getBoolean("hidden"));
        // JSON always yields a melody, not a chord.
        setChord(false);
        setVerspro(jsonData.getBoolean("verspro"));

        // Notes are added in array order without `addNote`'s scale, range or sort checks. A
        // missing key anywhere above throws `JSONException`.
        JSONArray notesArray = jsonData.getJSONArray("melody");
        notes = new ArrayList<>();
        for (int i = 0; i < notesArray.length(); i++) {
            MelodyNote note = MelodyNote.fromJson(
                    context,
                    notesArray.getJSONObject(i),
                    scale);
            notes.add(note);
        }
    }

    @Override
    public boolean insert(Context context, DatabaseManager db) throws Exception {
        // A new row each time, never an update in place.
        return insertIntoDb(context, db);
    }

    @Override
    public boolean delete(Context context) {
        DatabaseManager db = new DatabaseManager(context);
        // Removes the melody row and its notes and always reports true.
        db.deleteMelody(this.getItemId());
        db.deleteMelodyNotes(this.getItemId());
        return true;
    }

    @Override
    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }


    @Override
    public void setDuration(int duration) {
        super.setDuration(duration);
        // The grid depends on the melody length, so `draw` rebuilds it.
        schema = null;
    }



    @Override
    public JSONObject toJsonData() {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("name", this.getName());
            jsonData.put("bpm", this.getBpm());
            jsonData.put("size", this.duration);
            // Written as an int; fromJson reads "position" into channelPosition.
            jsonData.put("position", channelPosition);
            jsonData.put("datetime", this.getLabel());
            jsonData.put("scale", this.getScale().toJson());
            jsonData.put("instrument", this.instrument.toJson());
            jsonData.put("beatd", this.getBeatDenominator());
            jsonData.put("beatn", this.getBeatNumerator());
            jsonData.put("mode", this.mode);
            jsonData.put("hidden", this.isHidden());
            jsonData.put("author", this.getAuthor());
            jsonData.put("origin", this.getOwner());
            jsonData.put("new", this.isNew());
            jsonData.put("verspro", this.isVerspro());
            jsonData.put("favorite", this.visibility);
            jsonData.put("downloaded", this.downloaded);
            // Written as a boolean from `isPurchased`, while the database column stores the
            // highlight string.
            jsonData.put("isbuyed", this.isPurchased());

            // Build JSONArray
            JSONArray melody = new JSONArray();
            for (MelodyNote note : this.notes) {
                melody.put(note.toJson());
            }
            jsonData.put("melody", melody);
        } catch (JSONException e) {
            Log.e(TAG, "Error " + e.getMessage());
            e.printStackTrace();
            // Any `JSONException` makes the whole result null.
            return null;
        }
        return jsonData;
    }

    @Override
    public String getTypeName() {
        // Returns the JSON text, or an error message when `toJsonData` returned null.
        JSONObject data = this.toJsonData();
        if (data != null) {
            return data.toString();
        }
        return "Error creating JSON for " + TAG;
    }


    @Override
    public boolean update(Context context, DatabaseManager db) throws Exception {
        return updateInDb(context, db);
    }

    /**
     * Adds a note in position order.
     *
     * @param note to add, must be in the scale and inside the melody size
     * @throws Exception if the note is not in the scale or outside of the melody
     */
    public void addNote(MelodyNote note) throws Exception {
        // Checks the scale first, then the start position; the duration must therefore be set
        // before notes are added. Only the start is checked, so a note may run past the end.
        if (!scale.containsNote(note)) {
            throw new Exception("Melody note " + note.toString() +
                    " is not in current scale " + scale.getDisplayName());
        }
        if (note.getPosition() >= duration) {
            throw new Exception("Melody note (" + note.getDisplayName() +
                    ") position is outside of melody size");
        }
        insertNoteSorted(note);
    }

    @Override
    public String toString() {
        return toDescriptor(false);
    }

    public void clearNotes() {
        notes.clear();
    }

    @Override
    public Melody clone() {
        // Notes are copied one by one, but the instrument and scale objects are shared with the
        // copy.
        List<MelodyNote> notesCpy = new ArrayList<>();
        for (MelodyNote note : notes) {
            notesCpy.add(note.clone());
        }
        Melody melodyCpy = new Melody();
        // The copy keeps the same id, so saving it as an update targets the same stored melody.
        melodyCpy.setItemId(this.getItemId());
        melodyCpy.setLabel(this.getLabel());
        melodyCpy.setInstrument(this.instrument);
        melodyCpy.setBpm(this.getBpm());
        melodyCpy.setName(this.getName());
        melodyCpy.setDuration(this.duration);
        melodyCpy.setChannelPosition(this.channelPosition);
        melodyCpy.setScale(this.scale);
        if (this.schema != null) {
            // Copies only the outer array; the row arrays are shared with this melody.
            melodyCpy.setSchema(this.schema.clone());
        }
        melodyCpy.setNotes(notesCpy);
        melodyCpy.setOwner(this.getOwner());
        melodyCpy.setAuthor(this.getAuthor());
        melodyCpy.setMode(mode);
        melodyCpy.setBeatDenominator(beatDenominator);
        melodyCpy.setBeatNumerator(beatNumerator);
        // Visibility, highlight, new and downloaded are not copied, so the copy has the
        // constructor's defaults for them.
        melodyCpy.setHidden(this.isHidden());
        melodyCpy.setChord(this.isChord());
        melodyCpy.setVerspro(this.isVerspro());
        return melodyCpy;
    }

    public boolean loadFromDb(Context context) throws Exception {
        DatabaseManager db = new DatabaseManager(context);
        // Reads the row for the current `itemId` and returns false when there is none.
        Cursor cursor = db.getMelody(this.getItemId());

        if (cursor != null && cursor.moveToFirst()) {
            loadFromCursor(cursor, context, db);
            cursor.close();
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * Builds the draw schema of the notes.
     *
     * @param context
     * @throws Exception
     */
    public void buildSchema(Context context) throws Exception {

        // The grid is built from the scale's key note and this melody's notes and duration.
        PianoKeyboard keyboard = new PianoKeyboard(context,
                scale.getKeyNote()
        );
        schema = keyboard.buildNoteGrid(
                this);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // `idMelody` is sent only for an id above 0, so a fresh insert lets the database assign
        // it.
        if (itemId > 0L) {
            values.put("idMelody", itemId);
        }
        values.put("idScale", scale.getId());
        values.put("keyNoteId", scale.getKeyNoteId());
        values.put("name", this.getName());
        SimpleDateFormat format =
                new SimpleDateFormat("yyyyMMddHHmmss");
        // The stored datetime is the current time at save, formatted as fourteen digits year
        // first; it is not the loaded label.
        values.put("datetime", format.format(Calendar.getInstance().getTime()));
        values.put("isbuyed", this.highlight);
        values.put("idInstrument", this.instrument.getItemId());
        values.put("bpm", this.getBpm());
        values.put("favorite", this.visibility);
        values.put("size", this.duration);
        values.put("origin", this.getOwner());
        values.put("author", this.getAuthor());
        values.put("downloaded", this.getDownloadedInt());
        values.put("verspro", this.getVersproInt());
        values.put("new", this.getNewInt());
        values.put("hidden", this.getHiddenInt());
        values.put("isChord", this.getChordInt());
        return values;
    }

    /**
     * Copies the channel item through the parent constructor, then sets the same defaults as the
     * no-argument constructor.
     */
    public Melody(ChannelItem item) {
        super(item);
        this.visibility = "N";
        this.highlight = "N";
    }

    @Override
    public int getType() {
        return 2;
    }
}
