/*
 * Builds chord accompaniment melodies from chord sequences, chord types and chord patterns stored
 * in the database. A chord sequence gives the chord degrees, a chord type gives the pass length
 * and the pattern positions where the chord changes, and each chord pattern gives the notes
 * sounded at one position. generateMelody walks the patterns once per pass, moving to the next
 * degree at each change position. buildNotes turns each pattern into notes through the rotation
 * table for the current degree. Overlapping copies of the same note are then trimmed or dropped.
 * The random helpers build or pick these inputs when no stored choice is wanted.
 */
package app.music.model;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.bridelin.musiccreator.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.AppSettings;
import app.MusicUtils;
import app.database.DatabaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChordMelody extends Melody {

    /**
     * Rotation tables, one per zero-based degree 0-6 as returned by parseDegrees. buildNotes uses
     * a pattern's chord-note index to pick an entry, and that entry is the index into the sequence
     * scale's filtered notes. Each table has 12 entries, so chord-note indexes must stay within
     * 0-11.
     */
    public static int[] noteRotation0 = new int[]{0,2,4,7,9,11,14,16,18,7,10,11};
    public static int[] noteRotation1 = new int[]{1,3,5,8,10,12,15,17,19,8,10,12};
    public static int[] noteRotation2 = new int[]{2,4,6,9,11,13,16,18,20,9,11,13};
    public static int[] noteRotation3 = new int[]{3,5,0,7,10,12,14,17,19,10,12,7};
    public static int[] noteRotation4 = new int[]{4,6,1,8,11,13,15,18,20,11,13,8};
    public static int[] noteRotation5 = new int[]{5,0,2,7,9,12,14,16,19,12,7,9};
    public static int[] noteRotation6 = new int[]{6,1,3,8,10,13,15,17,20,13,8,10};

    private static final String TAG2 = "e";

    public ChordMelody() {
    }

    /**
     * Returns every pattern row for the chord type in cursor order, or an empty list when the
     * cursor is null or has no rows. generateMelody matches change positions by scanning forward
     * only, so rows must arrive in ascending position for every change to be found.
     */
    public static List<ChordMelody.ChordPattern> loadChordPatterns(Context ctx, long id) {
        DatabaseManager databaseManager = new DatabaseManager(ctx);
        Cursor c = databaseManager.getChordPatterns(id);
        List<ChordMelody.ChordPattern> chordPatterns = new ArrayList();
        if (c != null && c.moveToFirst()) {
            //Recorremos el cursor hasta que no haya más registros
            do {
                ChordMelody.ChordPattern cs = new ChordMelody.ChordPattern();
                cs.loadFromCursor(c);
                chordPatterns.add(cs);
            } while(c.moveToNext());
            c.close();
        }
        if (c != null) {
            c.close();
        }
        return chordPatterns;
    }

    /**
     * The scale whose idName is "chromatic" loads every stored sequence; any other scale loads
     * only its own. Each row gets a fresh Scale built from the row's idScale but with the caller's
     * key note, and a failure in loadById is thrown to the caller. The sequence is always
     * constructed with a non-null scale here, so ChordSequence.loadFromCursor skips its own scale
     * lookup.
     */
    public static List<ChordMelody.ChordSequence> loadChordSequences(Context ctx, Scale scale) throws Exception {
        DatabaseManager databaseManager = new DatabaseManager(ctx);
        Cursor c;
        if (scale.getIdName().equals("chromatic")) {
            c = databaseManager.getChordSequences();
        } else {
            c = databaseManager.getChordSequencesByScale(scale.getId());
        }

        List<ChordMelody.ChordSequence> chordSequences = new ArrayList();
        if (c != null && c.moveToFirst()) {
            //Recorremos el cursor hasta que no haya más registros
            do {
                int idScale = c.getInt(c.getColumnIndexOrThrow("idScale"));
                Scale rowScale = new Scale();
                rowScale.setKeyNoteId(scale.getKeyNoteId());
                rowScale.setId(idScale);
                rowScale.loadById(ctx);

                ChordMelody.ChordSequence cs = new ChordMelody.ChordSequence(rowScale);
                cs.loadFromCursor(ctx, c);
                chordSequences.add(cs);
            } while(c.moveToNext());
            c.close();
        }
        if (c != null) {
            c.close();
        }
        return chordSequences;
    }

    /**
     * Returns only the first matching row, or null when nothing matches.
     */
    public static ChordMelody.ChordType findChordType(Context ctx, String rhythm, String chordType, int beatNumerator, int beatDenominator) {
        DatabaseManager databaseManager = new DatabaseManager(ctx);
        Cursor c = databaseManager.getChordTypesByName(rhythm, chordType, beatNumerator, beatDenominator);
        if (c != null && c.moveToFirst()) {
            ChordMelody.ChordType s = new ChordMelody.ChordType();
            s.loadFromCursor(c);
            return s;
        }
        if (c != null) {
            c.close();
        }
        return null;
    }

    public static List<ChordMelody.ChordType> listChordTypesAny(Context ctx, String rhythm, int beatNumerator, int beatDenominator) {
        return listChordTypesContaining(ctx, rhythm, "any", beatNumerator, beatDenominator);
    }

    /**
     * The query result is filtered a second time. The row's rhythm column is a comma list, and the
     * row is kept only when one entry equals rhythm exactly. For example "pop,rock" is kept for
     * "rock", but "pop, rock" is not, because entries are not trimmed.
     */
    public static List<ChordMelody.ChordType> listChordTypesContaining(Context ctx, String rhythm, String chordType, int beatNumerator, int beatDenominator) {
        DatabaseManager databaseManager = new DatabaseManager(ctx);
        Cursor c = databaseManager.getChordTypesForRhythm(rhythm, chordType, beatNumerator, beatDenominator);
        List<ChordMelody.ChordType> chordTypes = new ArrayList();
        if (c != null && c.moveToFirst()) {
            //Recorremos el cursor hasta que no haya más registros
            do {
                ChordMelody.ChordType ct = new ChordMelody.ChordType();
                ct.loadFromCursor(c);
                List<String> rhythmList = Arrays.asList(ct.rhythm.split(","));
                if (rhythmList.contains(rhythm)) {
                    chordTypes.add(ct);
                }
            } while(c.moveToNext());
            c.close();
        }
        if (c != null) {
            c.close();
        }
        return chordTypes;
    }

    /**
     * Unlike listChordTypesContaining, rows are returned without any rhythm check.
     */
    public static List<ChordMelody.ChordType> listChordTypes(Context ctx, String idInstrument, int beatNumerator, int beatDenominator) {
        DatabaseManager databaseManager = new DatabaseManager(ctx);
        Cursor c = databaseManager.getChordTypesForInstrument(idInstrument, beatNumerator, beatDenominator);
        List<ChordMelody.ChordType> chordTypes = new ArrayList();
        if (c != null && c.moveToFirst()) {
            //Recorremos el cursor hasta que no haya más registros
            do {
                ChordMelody.ChordType ct = new ChordMelody.ChordType();
                ct.loadFromCursor(c);
                chordTypes.add(ct);
            } while(c.moveToNext());
            c.close();
        }
        if (c != null) {
            c.close();
        }
        return chordTypes;
    }

    /**
     * The sequence supplies the degrees and the chord type supplies the change positions and the
     * pass length. The patterns are repeated until the degrees are covered, and the result is a
     * hidden ChordMelody whose notes have been de-overlapped.
     */
    public static ChordMelody generateMelody(Context ctx, Scale scale, ChordMelody.ChordSequence cs, ChordMelody.ChordType chType, Instrument instr, int minDuration) {
        AppSettings settings = new AppSettings(ctx);
        // The random degree string is written back into the caller's ChordSequence, so that object
        // keeps it after the call.
        if (cs.name.equals("random")) {
            cs.sequence = randomDegreeString();
        }
        // Degrees become zero-based, e.g. "1,5,6,4" gives [0,4,5,3], which selects noteRotation0,
        // 4, 5 and 3.
        int[] seq = parseDegrees(cs.sequence);
        int[] chordPositionArr;
        List<ChordMelody.ChordPattern> chordPatterns;
        // A random chord type has no stored patterns. Four chord slots start at 0, 8, 16 and 24
        // over 32 generated steps, and the loop below moves each slot onto a real pattern position
        // so the matching later in this method can find it.
        if (chType.idName.equals("random")) {
            int chordSize = chType.size / seq.length;
            chordPositionArr = new int[4];
            for(int j = 0; j < 4; ++j) {
                chordPositionArr[j] = j * 8;
            }
            chordPatterns = ChordMelody.generateChordPatterns(8, 32);
            // Slot r takes the first pattern position at or after r*8 that comes after the pattern
            // chosen for slot r-1. Positions 1,3,6,9,12,17,20,25 give slots 1, 9, 17 and 25.
            int r = 0;
            boolean canChange = true;
            for (ChordMelody.ChordPattern cp : chordPatterns) {
                int node = cp.position;
                if (node >= r * 8) {
                    canChange = true;
                }
                if (canChange && r < 4 && node >= chordPositionArr[r]) {
                    chordPositionArr[r] = node;
                    ++r;
                    canChange = false;
                }
            }
        } else {
            // A stored chord type lists, as a comma list, the pattern positions at which the next
            // degree starts.
            chordPositionArr = MusicUtils.parseIntList(chType.changePosition);
            chordPatterns = loadChordPatterns(ctx, chType.chordTypeId);
        }
        ArrayList<MelodyNote> melodyNotes = new ArrayList();
        ChordMelody melodyTemp = new ChordMelody();
        melodyTemp.setInstrument(instr);
        melodyTemp.setScale(scale);
        String chordLabel = ctx.getString(R.string.chord);
        // The settings counter is incremented after use, so each generated chord melody gets a new
        // numeric suffix.
        String melodyName = chordLabel + "_" + settings.autoChordConsec;
        settings.setAutoChordConsec(settings.autoChordConsec + 1);
        melodyTemp.setName(melodyName);
        melodyTemp.setAuthor("Music Touch - SAMPLESTUDIO");
        melodyTemp.setHidden(true);
        // Each pass covers chordPositionArr.length degrees. For example, 8 degrees with 4 change
        // positions give 2 passes. 3 degrees with 4 positions give 0, which is raised to 1, and
        // the degrees then wrap through seq_it % seq.length.
        int repeat = seq.length / chordPositionArr.length;
        if (repeat == 0) {
            ++repeat;
        }
        melodyTemp.setDuration(chType.size * repeat);
        if (melodyTemp.getDuration() < minDuration) {
            melodyTemp.setDuration(minDuration);
        }
        // Starting at -1 means patterns before the first change position produce no notes; the
        // first match moves it to 0.
        int seq_it = -1;

        int chl;
        for(chl = 0; chl < repeat; ++chl) {
            int chordIndex = 0;
            for(int chordPatternIndex = 0; chordPatternIndex < chordPatterns.size(); ++chordPatternIndex) {
                // seq_it is not reset between passes, so with 8 degrees and 4 positions the first
                // pass plays degrees 0-3 and the second plays 4-7.
                if (chordIndex < chordPositionArr.length && chordPositionArr[chordIndex] == chordPatterns.get(chordPatternIndex).position) {
                    ++seq_it;
                    ++chordIndex;
                }

                if (seq_it >= 0) {
                    int rotationIndex = seq[seq_it % seq.length];
                    // Each pass is shifted by the chord type's size, e.g. a pattern at 3 in pass 1
                    // of a size-32 type lands at 35.
                    int notePosition = chl * chType.size + chordPatterns.get(chordPatternIndex).position;
                    melodyNotes.addAll(buildNotes(scale, cs.getScale(), chordPatterns.get(chordPatternIndex).volume, chordPatterns.get(chordPatternIndex).chordNotes, chordPatterns.get(chordPatternIndex).noteSizes, rotationIndex, notePosition, melodyTemp.getDuration()));
                }
            }
        }

        ArrayList<MelodyNote> removeMelodyNotes = new ArrayList();

        // Drop notes repeated at the same position and shorten notes that overlap the next one
        int j;
        // Every pair of notes with the same note id is checked when at least one of them is longer
        // than one step. If they share a position, the later one is marked for removal. Otherwise
        // the earlier-starting note is cut to end where the other starts: a note at 0 of size 4
        // and the same note at 2 leave the first with size 2. Pairs where both notes have size 1
        // are left alone.
        for(chl = 0; chl < melodyNotes.size(); chl = j) {
            j = chl + 1;

            for(int k = j; k < melodyNotes.size(); ++k) {
                if (melodyNotes.get(chl).getNoteId() == melodyNotes.get(k).getNoteId() && (melodyNotes.get(chl).getSize() > 1 || melodyNotes.get(k).getSize() > 1)) {
                    if (melodyNotes.get(chl).getPosition() == melodyNotes.get(k).getPosition()) {
                        removeMelodyNotes.add(melodyNotes.get(k));
                    } else {
                        int overlapStart;
                        if (melodyNotes.get(chl).getPosition() < melodyNotes.get(k).getPosition() && melodyNotes.get(chl).getPosition() + melodyNotes.get(chl).getSize() - 1 >= melodyNotes.get(k).getPosition()) {
                            overlapStart = melodyNotes.get(k).getPosition();
                            melodyNotes.get(chl).setSize(overlapStart - melodyNotes.get(chl).getPosition());
                        } else if (melodyNotes.get(chl).getPosition() > melodyNotes.get(k).getPosition() && melodyNotes.get(k).getPosition() + melodyNotes.get(k).getSize() - 1 >= melodyNotes.get(chl).getPosition()) {
                            overlapStart = melodyNotes.get(chl).getPosition();
                            melodyNotes.get(k).setSize(overlapStart - melodyNotes.get(k).getPosition());
                        }
                    }
                }
            }
        }

        if (removeMelodyNotes.size() > 0) {
            melodyNotes.removeAll(removeMelodyNotes);
        }

        melodyTemp.setNotes(melodyNotes);
        return melodyTemp;
    }

    /**
     * Only the first half of the length is built from random slots, then copied. With noteNumber 8
     * and length 32, groups 0 and 1 are generated and repeated as groups 2 and 3, volumes
     * included. Every pattern sounds chord-note indexes 0, 3, 4 and 5.
     */
    public static List<ChordMelody.ChordPattern> generateChordPatterns(int noteNumber, int length) {
        List<ChordMelody.ChordPattern> chordPatterns = new ArrayList();
        int mult = length / noteNumber;

        for(int x = 0; x < mult / 2; ++x) {
            String[] arr = MusicUtils.buildPatternFull("note", "X", noteNumber, null, 0.25, true);

            for(int i = 0; i < arr.length; ++i) {
                if (arr[i].equals("note")) {
                    ChordMelody.ChordPattern cp = new ChordMelody.ChordPattern();
                    cp.position = x * noteNumber + i;
                    cp.chordNotes = "0,3,4,5";
                    cp.volume = (float)(0.5D + Math.random() * 0.5D);
                    // The default size is 3, clipped so no note passes the end of its group: at
                    // position 6 in group 0, 6+3 reaches 8, so the size becomes 2.
                    cp.noteSizes = "3";
                    if (cp.position + 3 >= (x + 1) * noteNumber) {
                        cp.noteSizes = "" + ((x + 1) * noteNumber - cp.position);
                    }

                    chordPatterns.add(cp);
                }
            }
        }

        // Each pattern is then cut to end where the next one starts. A pattern at 1 of size 3
        // followed by one at 2 becomes size 1.
        for(int i = 1; i < chordPatterns.size(); ++i) {
            ChordMelody.ChordPattern pos = chordPatterns.get(i - 1);
            if (Integer.parseInt(pos.noteSizes) + pos.position >= chordPatterns.get(i).position) {
                pos.noteSizes = "" + (chordPatterns.get(i).position - pos.position);
            }
        }

        int size = chordPatterns.size();

        // The count is taken before the loop, so only the original patterns are copied, each moved
        // two groups later.
        for(int i = 0; i < size; ++i) {
            ChordMelody.ChordPattern cp = chordPatterns.get(i).clone();
            cp.position += noteNumber * 2;
            chordPatterns.add(cp);
        }

        return chordPatterns;
    }

    /**
     * The name "random" makes generateMelody replace the sequence with random degrees, so the
     * initial "1,1,1,1" is not used there.
     */
    public static ChordMelody.ChordSequence randomSequence(Scale scale, String chordNames) {
        ChordMelody.ChordSequence cs = new ChordMelody.ChordSequence(scale);
        cs.name = "random";
        cs.chordNames = chordNames;
        cs.sequence = "1,1,1,1";
        return cs;
    }

    @Override
    public ChordMelody clone() {
        // The copy is built through the ChannelItem constructor and then marked as a chord melody.
        ChordMelody obj = new ChordMelody(super.clone());
        obj.setChord(true);
        return obj;
    }


    @Override
    public void fromJson(Context ctx, JSONObject object) throws Exception {
        super.fromJson(ctx, object);
        this.setChord(true);
    }

    /**
     * The row is read into a plain Melody and then wrapped. The ChordMelody constructor sets the
     * chord flag to true whatever the isChord column holds.
     */
    public static ChordMelody melodyFromCursor(Cursor c, Context ctx) throws Exception {
        Melody m = new Melody();
        c.getLong(c.getColumnIndexOrThrow("idScale"));
        c.getLong(c.getColumnIndexOrThrow("keyNoteId"));
        m.setItemId(c.getLong(c.getColumnIndexOrThrow("idMelody")));
        m.setName(c.getString(c.getColumnIndexOrThrow("name")));
        m.setLabel(c.getString(c.getColumnIndexOrThrow("datetime")));
        m.setHighlight(c.getString(c.getColumnIndexOrThrow("isbuyed")));
        c.getInt(c.getColumnIndexOrThrow("idInstrument"));
        m.setBpm(c.getInt(c.getColumnIndexOrThrow("bpm")));
        m.visibility = c.getString(c.getColumnIndexOrThrow("favorite"));
        m.duration = c.getInt(c.getColumnIndexOrThrow("size"));
        m.setAuthor(c.getString(c.getColumnIndexOrThrow("author")));
        m.setOwner(c.getString(c.getColumnIndexOrThrow("origin")));
        m.setNew(c.getInt(c.getColumnIndexOrThrow("new")) == 1);
        m.setVerspro(c.getInt(c.getColumnIndexOrThrow("verspro")) == 1);
        m.setDownloaded(c.getInt(c.getColumnIndexOrThrow("downloaded")) == 1);
        m.setHidden(c.getInt(c.getColumnIndexOrThrow("hidden")) == 1);
        m.setChord(c.getInt(c.getColumnIndexOrThrow("isChord")) == 1);
        return new ChordMelody(m);
    }

    /**
     * Each chord-note index is mapped through the degree's rotation table to a filtered note of
     * sequenceScale, then matched to a note of scale with findNote. The rotation value must be
     * 0-6.
     */
    public static ArrayList<MelodyNote> buildNotes(Scale scale, Scale sequenceScale,
                                                   float volume, String chordNotes, String noteSizes,
                                                   int rotation, int position, int duration) {
        int[] rotationOrder = getRotation(rotation);
        int[] chordNotesArray = MusicUtils.parseIntList(chordNotes);
        int[] noteSizesArray = MusicUtils.parseIntList(noteSizes);
        ArrayList<MelodyNote> melodyNotes = new ArrayList<>();
        sequenceScale.getFilteredNotes()[0].getNoteId();

        for (int j = 0; j < chordNotesArray.length; ++j) {
            int noteIndex = rotationOrder[chordNotesArray[j]];
            int size;
            // Sizes come per index, else from the first listed size, else 1. With noteSizes "3"
            // and four chord notes, all four notes get size 3.
            if (noteSizesArray.length > j) {
                size = noteSizesArray[j];
            } else if (noteSizesArray.length > 0) {
                size = noteSizesArray[0];
            } else {
                size = 1;
            }

            // With duration 32, position 30 and size 3, the size is clipped to 2 so the note ends
            // inside the melody.
            if (position + size >= duration) {
                size = duration - position;
            }

            Note note = sequenceScale.getFilteredNote(noteIndex);
            Note noteToAdd = scale.findNote(note, true);
            // Volume is scaled to a random 70-100% of the pattern volume, so repeated chords do
            // not sound identical.
            MelodyNote actualNote = new MelodyNote(noteToAdd,
                    volume * (0.7D + Math.random() * 0.3D), position, size);
            melodyNotes.add(actualNote);
        }
        return melodyNotes;
    }

    /**
     * Builds one full-volume MelodyNote per note of the scale's chord for the given note, all at
     * that note's position; returns null when the scale has no chord for it.
     */
    public static MelodyNote[] toNotes(Scale scale, MelodyNote note, String shiftedNote) {
        Note[] arrNotes = scale.getChord(note);
        if (arrNotes != null) {
            MelodyNote[] filteredNotes = new MelodyNote[arrNotes.length];
            int i = 0;
            Note[] chordNotes = arrNotes;
            int count = arrNotes.length;

            for(int k = 0; k < count; ++k) {
                Note n = chordNotes[k];
                filteredNotes[i] = new MelodyNote(n, 1.0D, note.getPosition());
                ++i;
            }

            return filteredNotes;
        } else {
            return null;
        }
    }

    /**
     * Returns the shared static arrays themselves, so callers must not modify the result. Any
     * value outside 0-6 gives null.
     */
    public static int[] getRotation(int rotation) {
        switch(rotation) {
            case 0:
                return noteRotation0;
            case 1:
                return noteRotation1;
            case 2:
                return noteRotation2;
            case 3:
                return noteRotation3;
            case 4:
                return noteRotation4;
            case 5:
                return noteRotation5;
            case 6:
                return noteRotation6;
            default:
                return null;
        }
    }

    /**
     * The product size*100*random, taken modulo size, always falls in 0..size-1. With size 3 and
     * random 0.5, it gives 150 % 3 = 0. Returns null when no sequence exists.
     */
    public static ChordMelody.ChordSequence pickRandomSequence(Context ctx, Scale scale) throws Exception {
        List<ChordMelody.ChordSequence> chordSequences = loadChordSequences(ctx, scale);
        if (chordSequences.size() > 0) {
            int i = (int)(chordSequences.size() * 100.0D * Math.random()) % chordSequences.size();
            return chordSequences.get(i);
        } else {
            return null;
        }
    }

    /**
     * Four degrees are drawn with repetition from 1 and 3-7, so degree 2 is never chosen, and
     * joined with commas, e.g. "5,1,1,6". The trailing comma is cut off afterwards.
     */
    public static String randomDegreeString() {
        String[] tmp = new String[]{"1", "3", "4", "5", "6", "7"};
        Random rand = new Random();
        String degrees = "";

        for(int i = 0; i < 4; ++i) {
            int r = rand.nextInt(6);
            degrees = degrees + tmp[r] + ",";
        }

        degrees = degrees.substring(0, degrees.length() - 1);
        Log.d(TAG2, "random sequence " + degrees);
        return degrees;
    }

    /**
     * Chooses among the types whose chord type is "any" for the rhythm, using the same index
     * formula as pickRandomSequence.
     */
    public static ChordMelody.ChordType pickRandomChordType(Context ctx, String rhythm, int beatNumerator, int beatDenominator) {
        List<ChordMelody.ChordType> chordTypes = listChordTypesAny(ctx, rhythm, beatNumerator, beatDenominator);
        if (chordTypes.size() > 0) {
            int i = (int)(chordTypes.size() * 100.0D * Math.random()) % chordTypes.size();
            return chordTypes.get(i);
        } else {
            return null;
        }
    }

    public static ChordMelody.ChordType pickRandomChordTypeContaining(Context ctx, String rhythm, String idChordType, int beatNumerator, int beatDenominator) {
        List<ChordMelody.ChordType> chordTypes = listChordTypesContaining(ctx, rhythm, idChordType, beatNumerator, beatDenominator);
        if (chordTypes.size() > 0) {
            int i = (int)(chordTypes.size() * 100.0D * Math.random()) % chordTypes.size();
            return chordTypes.get(i);
        } else {
            return null;
        }
    }

    /**
     * Converts one-based comma degrees to zero-based, e.g. "1,5" to [0,4]. A non-numeric entry
     * throws NumberFormatException.
     */
    private static int[] parseDegrees(String string) {
        String[] c = string.split(",");
        int size = c.length;
        int[] arr = new int[size];

        for(int i = 0; i < size; ++i) {
            arr[i] = Integer.parseInt(c[i]) - 1;
        }

        return arr;
    }

    public ChordMelody(ChannelItem obj) {
        super(obj);
    }

    /**
     * Copies the listed properties of any Melody and always marks the result as a chord melody.
     */
    public ChordMelody(Melody model) {
        this.setItemId(model.getItemId());
        this.setLabel(model.getLabel());
        this.setInstrument(model.getInstrument());
        this.setBpm(model.getBpm());
        this.setName(model.getName());
        this.setDuration(model.duration);
        this.setChannelPosition(model.channelPosition);
        this.setScale(model.scale);
        this.setSchema(model.getSchema());
        this.setNotes(model.getNotes());
        this.setOwner(model.getOwner());
        this.setAuthor(model.getAuthor());
        this.setMode(model.mode);
        this.setBeatDenominator(model.beatDenominator);
        this.setBeatNumerator(model.beatNumerator);
        this.setChord(true);
        this.setHidden(model.isHidden());

    }

    @Override
    public int getType() {
        return 4;
    }

    /**
     * Builds "name:instrument:duration:" on one line, then "name(id)," for each note. The final
     * substring removes only the added newline, so the last comma stays. The instrument must be
     * set.
     */
    @Override
    public String toString() {
        String r = this.getName() + ":" + this.getInstrument().getName() + ":" + this.duration + ":\n";

        for(int i = 0; i < this.notes.size(); ++i) {
            r = r + this.notes.get(i).getName() + "(" + this.notes.get(i).getNoteId() + "),";
        }

        r = r + "\n";
        r = r.substring(0, r.length() - 1);
        return r;
    }

    /**
     * A named degree sequence. Without a scale it keeps the default key note id and a zero scale
     * id until loadFromCursor fills them.
     */
    public static class ChordSequence {
        Scale scale;
        long keyNoteId = 37L;
        long scaleId;
        String sequence = "";
        String name = "";
        String chordNames = "";

        public ChordSequence(Scale scale) {
            if (scale != null) {
                this.scaleId = scale.getId();
                this.keyNoteId = scale.getKeyNoteId();
            }

            this.scale = scale;
        }

        /**
         * The name carries the chord markers in its last parentheses, e.g. "Classic(+,-)". With
         * sequence "1,6" this becomes "Classic(<degree 1 name>, <degree 6 name>m)": a "-" marker
         * adds "m". Degrees beyond the marker count are skipped. A name without parentheses keeps
         * the "%%%" marker, so only the first degree is named, and the name changes only if it
         * contains "%%%".
         */
        private void buildChordNames() {
            if (this.scale != null) {
                int[] degrees = ChordMelody.parseDegrees(this.sequence);
                Pattern pattern = Pattern.compile(".+\\((.+)\\)");
                Matcher matcher = pattern.matcher(this.name);
                String strChordTypes = "%%%";
                if (matcher.find()) {
                    strChordTypes = matcher.group(1);
                }

                String[] chordTypes = strChordTypes.split(",");
                String s = "";

                int notePosition;
                for (int i = 0; i < degrees.length; ++i) {
                    if (i < chordTypes.length) {
                        notePosition = degrees[i];
                        Note note = scale.getFilteredNote(notePosition);
                        s = s + note.getNameForIndex(false, 0);
                        if (chordTypes[i].equals("-")) {
                            s = s + "m";
                        }

                        s = s + ", ";
                    }
                }

                s = s.substring(0, s.length() - 2);
                s = this.name.replace(strChordTypes, s);
                this.chordNames = s;
            }

        }

        /**
         * buildChordNames runs last so it uses the given or loaded scale. If neither is available,
         * chordNames keeps its previous value.
         */
        private void loadFromCursor(Context ctx, Cursor c) {
            this.sequence = c.getString(c.getColumnIndexOrThrow("sequence"));
            this.name = c.getString(c.getColumnIndexOrThrow("name"));
            this.scaleId = c.getInt(c.getColumnIndexOrThrow("idScale"));
            c.getInt(c.getColumnIndexOrThrow("idChordSequence"));
            // The scale is looked up from the row only when the constructor got none. If loading
            // fails, the error is recorded and scale stays null.
            if (this.scale == null) {
                Scale rowScale = new Scale();
                rowScale.setKeyNoteId(this.keyNoteId);
                rowScale.setId(this.scaleId);

                try {
                    rowScale.loadById(ctx);
                    this.scale = rowScale;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().setCustomKey("Chord", "Error 1");
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    Log.e(TAG2, "Error al consultar escala " + e.getMessage());
                }
            }

            this.buildChordNames();
        }

        public Scale getScale() {
            return this.scale;
        }

        @Override
        public String toString() {
            return this.chordNames;
        }
    }

    /**
     * A stored rhythm template. size is the length of one pass, changePosition lists the pattern
     * positions that start a new degree, and an idName of "random" makes generateMelody generate
     * its own patterns.
     */
    public static class ChordType {
        long chordTypeId;
        int size;
        String name;
        String idName;
        String changePosition;
        String rhythm;
        boolean pro;

        public ChordType() {
            this.name = "";
            this.idName = "";
            this.changePosition = "";
            this.size = 0;
            this.chordTypeId = 0L;
            this.rhythm = "";
        }

        private void loadFromCursor(Cursor c) {
            this.size = c.getInt(c.getColumnIndexOrThrow("size"));
            c.getInt(c.getColumnIndexOrThrow("order"));
            this.chordTypeId = c.getInt(c.getColumnIndexOrThrow("idChordType"));
            c.getInt(c.getColumnIndexOrThrow("beatn"));
            c.getInt(c.getColumnIndexOrThrow("beatd"));
            c.getInt(c.getColumnIndexOrThrow("favorite"));
            this.name = c.getString(c.getColumnIndexOrThrow("name"));
            this.idName = c.getString(c.getColumnIndexOrThrow("idname"));
            this.changePosition = c.getString(c.getColumnIndexOrThrow("changePosition"));
            this.rhythm = c.getString(c.getColumnIndexOrThrow("rhythm"));
            this.pro = c.getInt(c.getColumnIndexOrThrow("verspro")) == 1;
        }

        public String getName() {
            return this.name;
        }

        public boolean isPro() {
            return this.pro;
        }

        /**
         * changePosition is left null here, so generateMelody can use such a type only when its
         * idName is "random".
         */
        public ChordType(String name, String idName, int size) {
            this.idName = idName;
            this.name = name;
            this.size = size;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * One step of a chord type: its position within a pass, its volume, a comma list of chord-note
     * indexes into a rotation table, and a comma list of note sizes.
     */
    public static class ChordPattern {
        long chordTypeId;
        int position = 0;
        float volume = 0.0F;
        String chordNotes = "";
        String noteSizes = "";

        public ChordPattern() {
        }

        private void loadFromCursor(Cursor c) {
            this.position = c.getInt(c.getColumnIndexOrThrow("position"));
            this.volume = c.getFloat(c.getColumnIndexOrThrow("volume"));
            this.chordTypeId = c.getInt(c.getColumnIndexOrThrow("idChordType"));
            this.chordNotes = c.getString(c.getColumnIndexOrThrow("chordnotes"));
            this.noteSizes = c.getString(c.getColumnIndexOrThrow("notessize"));
        }

        /**
         * Builds a new pattern from the same field values. The strings are immutable, so changing
         * the clone's position or sizes does not affect the original.
         */
        @Override
        public ChordMelody.ChordPattern clone() {
            return new ChordMelody.ChordPattern(this.position, this.volume, this.chordTypeId, this.chordNotes, this.noteSizes);
        }

        @Override
        public String toString() {
            return "ChordPattern{position=" + this.position + ", volume=" + this.volume + ", idChordType=" + this.chordTypeId + ", chordnotes='" + this.chordNotes + "', notessizes='" + this.noteSizes + "'}";
        }

        public ChordPattern(int position, float volume, long idChordType, String chordnotes, String notessizes) {
            this.position = position;
            this.volume = volume;
            this.chordTypeId = idChordType;
            this.chordNotes = chordnotes;
            this.noteSizes = notessizes;
        }
    }

}
