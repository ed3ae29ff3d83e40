/*
 * Wraps a single SQLiteDatabase obtained from MusicDatabaseHelper and exposes the reads and writes
 * on the music tables (compositions, channels, instruments, melodies, rhythms, scales, notes,
 * chord types, translations, voice recordings) as SQL strings run through rawQuery. Lookups hand
 * the raw Cursor back to the caller, who then owns it and must close it. Updates and deletes run
 * by moving a throwaway cursor and closing it, and existence checks count the rows. Many read
 * methods catch SQLiteException, report it to Firebase Crashlytics and return null, while the
 * others let the exception reach the caller. Queries that return display names join Language and
 * Translation on appSettings.language, so their rows follow the language setting held when the
 * object was built. startTransaction, commitTransaction and endTransaction forward to the same
 * connection so that callers can group several writes.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import app.AppSettings;
import app.MusicUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Each instance keeps one open SQLiteDatabase handle for its whole life and has no close method of
 * its own. Every public method runs directly on that handle on the calling thread. Callers that
 * need several writes to succeed or fail together wrap them in startTransaction, commitTransaction
 * and endTransaction.
 */
public class DatabaseManager {

    /**
     * Every Log.d and Log.e call in this class uses this tag, so filtering logcat on it shows the
     * SQL strings and database errors written here.
     */
    private static final String TAG = "b";

    /**
     * Comes from MusicDatabaseHelper.getInstance, so every DatabaseManager built with any Context
     * shares the helper that instance returns.
     */
    private MusicDatabaseHelper databaseHelper;
    /**
     * Assigned once in the constructor, after openDatabase succeeds. Every query, update, delete
     * and transaction call in this class runs on this handle.
     */
    private SQLiteDatabase database;
    /**
     * Read on every call for language, isPro and mobileService. Those values pick the Translation
     * rows that are joined and decide whether verspro or isverspro rows are filtered out.
     */
    private AppSettings appSettings;

    /**
     * The database must be prepared and opened before getDatabase is read, so the three helper
     * calls keep this order. If opening throws SQLException, the failure is recorded in
     * Crashlytics and rethrown, so no half-built manager is ever returned.
     */
    public DatabaseManager(Context context) {
        databaseHelper = MusicDatabaseHelper.getInstance(context);

        // Runs before openDatabase and outside the try. An exception thrown here is not recorded
        // with the custom key below; it leaves the constructor unchanged.
        databaseHelper.prepareDatabase();
        try {
            databaseHelper.openDatabase();
            database = databaseHelper.getDatabase();
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("databaseManager", "excepcion SQL 75");
            FirebaseCrashlytics.getInstance().recordException(e);
            // Rethrowing keeps the constructor from finishing. Without it, database would stay
            // null and every later method would fail with a NullPointerException instead.
            throw e;
        }

        // Built last, so a failed open never creates settings. Every localized query reads
        // appSettings.language from this object.
        appSettings = new AppSettings(context);
    }

    /**
     * Returns the channel rows of one composition, with order, type, name, volume, mute, solo and
     * instrument. The id is inserted as a number, and the rows come back in no declared order.
     */
    public Cursor getChannelsByComposition(long compositionId) {
        String sqlStr = "select idChannel, channelorder, channeltype, name, volume, mute, solo, idInstrument from Channel where idComposition=" + compositionId;
        Cursor cursor = null;

        // This try wraps only the rawQuery call. If SQLite rejects the statement, the method logs
        // the error, reports it to Crashlytics and returns null, so callers must check for null
        // before reading the cursor.
        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 29");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Finds the composition id for an exact name match. The name passes through
     * MusicUtils.escapeSpecialChars before it is placed between single quotes. The cursor is empty
     * when no composition has that name.
     */
    public Cursor getCompositionIdByName(String name) {
        name = MusicUtils.escapeSpecialChars(name);
        String sqlStr = "select idComposition from Composition where name='" + name + "'";
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 22");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same exact-name lookup as getCompositionIdByName, but against Instrument.idname. It has no
     * try/catch, so any SQLiteException reaches the caller.
     */
    public Cursor getInstrumentIdByName(String name) {
        name = MusicUtils.escapeSpecialChars(name);
        String sqlStr = "select idInstrument from Instrument where idname='" + name + "'";
        return database.rawQuery(sqlStr, null);
    }

    /**
     * Loads one instrument with its translated name and classification. t1 supplies the
     * translation of idname and t2 the translation of classification, both in the current
     * language. An instrument missing either Translation row in that language returns no rows.
     */
    public Cursor getInstrumentDetails(long instrumentId) {
        // This join condition is repeated in several instrument queries below. A change to how
        // names are translated has to be made in each copy.
        String whereClause = "l.abr='" + appSettings.language + "' and l.idLanguage=t1.idLanguage and l.idLanguage=t2.idLanguage and i.idname=t1.identifier and i.classification=t2.identifier";
        String sqlStr = "select i.idname, i.type, i.classification, i.downloaded, i.isverspro, i.isnew, i.`order`, i.gain, t1.traslation as name," +
                "t2.traslation as classificationT, url, urlsample, urlimage, urlnotefiles " +
                "from Instrument as i,Language as l, Translation as t1,Translation as t2 where " + whereClause + " and idInstrument=" + instrumentId;
        return database.rawQuery(sqlStr, null);
    }

    /**
     * Same localized instrument row as getInstrumentDetails, but keyed by idname and returning
     * idInstrument instead. The name is bound through the ? placeholder rather than escaped into
     * the string.
     */
    public Cursor getInstrumentByName(String instrumentName) {
        String whereClause = "l.abr='" + appSettings.language + "' and l.idLanguage=t1.idLanguage and l.idLanguage=t2.idLanguage and i.idname=t1.identifier and i.classification=t2.identifier";
        String sqlStr = "select i.idInstrument, i.type, i.classification, i.downloaded, i.isverspro, i.isnew, i.`order`, i.gain, t1.traslation as name," +
                "t2.traslation as classificationT, url, urlsample, urlimage, urlnotefiles " +
                "from Instrument as i,Language as l, Translation as t1,Translation as t2 where " + whereClause + " and idname=?";
        return database.rawQuery(sqlStr, new String[]{instrumentName});
    }

    /**
     * Returns the localized row of one instrument only when InstrumentGenre links it to the given
     * genre with usage exactly equal to mode. If that link is missing, the cursor is empty even
     * though the instrument exists.
     */
    public Cursor getGenreInstruments(String instrument, String genre, String mode) {
        String whereClause = "l.abr='" + appSettings.language + "' and l.idLanguage=t1.idLanguage and l.idLanguage=t2.idLanguage and i.idname=t1.identifier and i.classification=t2.identifier";
        String innerWhereClause = "i.idname=ig.idnameI and ig.idnameR=? and ig.usage=?";
        String sqlStr = "select i.idInstrument, i.type, i.classification, i.downloaded, i.isverspro, i.isnew, i.`order`, i.gain, t1.traslation as name," +
                "t2.traslation as classificationT, url, urlsample, urlimage, urlnotefiles " +
                "from Instrument as i,Language as l, Translation as t1,Translation as t2, InstrumentGenre as ig where " +
                whereClause + " and " + innerWhereClause + " and idname=?";

        Log.d(TAG, "consInstrument " + sqlStr);
        // The array order has to match the placeholder order: idnameR=? takes genre, usage=? takes
        // mode, and the final idname=? takes instrument.
        return database.rawQuery(sqlStr, new String[]{genre, mode, instrument});
    }

    /**
     * Lists the audiofile values stored for one instrument id. It returns null if the statement
     * fails to prepare.
     */
    public Cursor getInstrumentAudioFiles(long instrumentId) {
        Cursor cursor = null;

        String sqlStr = "select audiofile from InstrumentAudioFile where idInstrument=" + instrumentId;
        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 3");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }

        return cursor;
    }


    /**
     * Looks up one Language row by its abbreviation and aliases idLanguage as _id. The
     * abbreviation is escaped and quoted inline.
     */
    public Cursor getLanguageByAbbreviation(String abbr) {
        Cursor cursor = null;

        abbr = MusicUtils.escapeSpecialChars(abbr);
        String sqlStr = "select idLanguage as _id, name, abr from Language where abr='" + abbr + "'";

        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 9");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Substring search on composition names, ordered by idComposition. The term is wrapped in %
     * and bound as a parameter, so "jazz" matches any name that contains jazz. An empty term
     * matches every row.
     */
    public Cursor searchCompositions(String searchString) {
        Cursor cursor = null;

        String sqlStr = "select name, author, bpm, beatn, beatd, mode, datetime, idScale, keyNoteId, origin, size, idComposition, downloaded, verspro, new " +
                "from Composition where name like ? order by idComposition";

        try {
            cursor = database.rawQuery(sqlStr, new String[]{"%" + searchString + "%"});
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 23");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns every column of one Melody row by id. Exceptions are not caught here.
     */
    public Cursor getMelody(long melodyId) {
        String sqlStr = "select * from Melody where idMelody=" + melodyId;
        return database.rawQuery(sqlStr, null);
    }

    /**
     * Returns the notes of one melody in position order. MelodyNote links to its melody through
     * idReference, and the melody id is matched against that column.
     */
    public Cursor getMelodyNotes(long melodyId) {
        Cursor cursor = null;

        String sqlStr = "select volume, position, size, idNote from MelodyNote where idReference=" + melodyId + " order by position";
        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 16");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Loads one note by id, with both its idnamea and idnameb names translated into the current
     * language. A note missing either translation returns no rows.
     */
    public Cursor getNoteById(long idNote) {
        Cursor cursor = null;

        String sqlStr = "select idNote as_id, idnamea, idnameb, pitch, octave, t1.traslation as namea, t2.traslation as nameb " +
                "from Note as n,Language as l, Translation as t1,Translation as t2 where " +
                "l.abr='" + appSettings.language + "' and l.idLanguage=t1.idLanguage and l.idLanguage=t2.idLanguage and n.idnamea=t1.identifier and n.idnameb=t2.identifier " +
                "and n.idNote=" + idNote;

        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 11");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Finds notes whose idnamea or idnameb equals noteName at the given octave. The same escaped
     * name is compared against both columns, so a note is found under either of its two names.
     */
    public Cursor getNotesByNameAndOctave(String noteName, int octave) {
        Cursor cursor = null;

        String sqlStr = "select idNote, idnamea, idnameb, pitch, octave, t1.traslation as namea, t2.traslation as nameb " +
                "from Note as n,Language as l, Translation as t1,Translation as t2 where " +
                "l.abr='" + appSettings.language + "' and l.idLanguage=t1.idLanguage and l.idLanguage=t2.idLanguage and n.idnamea=t1.identifier and n.idnameb=t2.identifier " +
                "and (idnamea='" + MusicUtils.escapeSpecialChars(noteName) + "' or idnameb='" + MusicUtils.escapeSpecialChars(noteName) + "') and octave=" + octave;

        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 12");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Returns the audiofile rows for one note played by one instrument. Both ids must match.
     */
    public Cursor getNoteFiles(long idNote, long idInstrument) {
        Cursor cursor = null;

        String sqlStr = "select audiofile from NoteFile where idNote=" + idNote + " and idInstrument=" + idInstrument;
        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 17");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns every column of one Rhythm row by id. Exceptions are not caught here.
     */
    public Cursor getRhythm(long idRhythm) {
        String sqlStr = "select * from Rhythm where idRhythm=" + idRhythm;
        return database.rawQuery(sqlStr, null);
    }

    /**
     * Returns 0 when no rhythm has that idname, so callers treat 0 as not found. When several rows
     * match, the first one returned wins.
     */
    public long getRhythmIdByName(String idName) {
        long idRhythm = 0;
        idName = MusicUtils.escapeSpecialChars(idName);

        String sqlStr = "select idRhythm from Rhythm where idname='" + idName + "'";
        Cursor cursor = database.rawQuery(sqlStr, null);

        // moveToFirst is false on an empty result, so idRhythm keeps its default of 0.
        // getColumnIndexOrThrow throws if the column is missing from the result.
        if (cursor != null) {
            if (cursor.moveToFirst())
                idRhythm = cursor.getLong(cursor.getColumnIndexOrThrow("idRhythm"));
        }
        return idRhythm;
    }

    /**
     * Returns the per-instrument channel settings (volume, mute, solo) of one rhythm, in no
     * declared order.
     */
    public Cursor getRhythmInstrumentChannels(long idRhythm) {
        Cursor cursor = null;

        String sqlStr = "select volume, idInstrument, mute, solo, idRhythmInstrumentChannel from RhythmInstrumentChannel where idRhythm=" + idRhythm;
        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 7");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns the instruments of one rhythm ordered by position, which is the order callers read
     * them in.
     */
    public Cursor getRhythmInstruments(long idRhythm) {
        Cursor cursor = null;

        String sqlStr = "select volume, position, idInstrument from RhythmInstrument where idRhythm=" + idRhythm + " order by position";
        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 7");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns the localized row of a scale only when both idScale and keyNoteId match. The same
     * scale with another key note gives an empty cursor.
     */
    public Cursor getScale(long idScale, long keyNoteId) {
        String sqlStr = "select s.idScale as _id, s.idname as idname, t.traslation as name, keyNoteId from " +
                "Scale as s, Language as l, Translation as t where l.abr='" + appSettings.language + "' and l.idLanguage=t.idLanguage and s.idname=t.identifier " +
                "and s.idScale=" + idScale + " and s.keyNoteId=" + keyNoteId;
        return database.rawQuery(sqlStr, null);
    }

    /**
     * Looks up a scale by its idname and key note instead of by id, returning the same columns as
     * getScale. It has no try/catch, and the full SQL is written to the debug log.
     */
    public Cursor getScaleByNameAndKey(String idName, long keyNoteId) {
        idName = MusicUtils.escapeSpecialChars(idName);
        Cursor cursorScale = null;
        String sqlScale = "select s.idScale as _id, s.idname as idname, t.traslation as name, keyNoteId from Scale as s, Language as l, Translation as t " +
                "where l.abr='" + appSettings.language + "' and l.idLanguage=t.idLanguage and s.idname=t.identifier and s.idname='" + idName + "' and s.keyNoteId=" + keyNoteId;
        cursorScale = database.rawQuery(sqlScale, null);

        Log.d(TAG, sqlScale);
        return cursorScale;
    }

    /**
     * Reads ScaleNoteView for the current language and returns at most the rows for idNoteBase and
     * idNoteBase + 12. For example, a base of 40 asks for notes 40 and 52 of that scale and key.
     */
    public Cursor getScaleNotesInOctave(long idScale, long keyNoteId, long idNoteBase) {
        Cursor cursor = null;

        // The + 12 is computed in Java inside parentheses. Without the parentheses, string
        // concatenation would append the digits 12 to the id instead of adding them.
        String sqlStr = "select selectedName, idNote, idnamea, idnameb, pitch, octave, namea, nameb from ScaleNoteView where abr='" + appSettings.language + "' and idScale=" + idScale + " and keyNoteId=" + keyNoteId +
                " and (idNote=" + idNoteBase + " or idNote=" + (idNoteBase + 12) + ")";
        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 13");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Same ScaleNoteView read as getScaleNotesInOctave, without the note filter, so it returns
     * every note row for the scale and key note in the current language.
     */
    public Cursor getScaleNotes(long idScale, long keyNoteId) {
        Cursor cursor = null;

        String sqlStr = "select selectedName, idNote, idnamea, idnameb, pitch, octave, namea, nameb from ScaleNoteView where abr='" + appSettings.language + "' and idScale=" + idScale + " and keyNoteId=" + keyNoteId;
        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 14");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns every column of one voice recording by id. Exceptions are not caught here.
     */
    public Cursor getVoiceRecording(long idVoiceRecording) {
        String sqlStr = "select * from VoiceRecording where idVoiceRecording=" + idVoiceRecording;
        return database.rawQuery(sqlStr, null);
    }

    /**
     * A DELETE returns no rows, so moveToFirst returns false once it has run and the method
     * returns true. True therefore means the statement ran, whether or not any channel existed
     * with that id.
     */
    public boolean deleteChannel(long idChannel) {
        String sqlDeleteChannel = "delete from Channel where idChannel=" + idChannel;
        // the statement only runs once the cursor is moved
        Cursor cursor = database.rawQuery(sqlDeleteChannel, null);
        boolean deleted = cursor.moveToFirst();
        cursor.close();

        // Negated because a successful DELETE yields an empty cursor. A false result would only
        // come from a statement that produced a row.
        return (!deleted);
    }

    /**
     * Deletes every ChannelItem of one channel and reports the result the same way as
     * deleteChannel.
     */
    public boolean deleteChannelItem(long idChannel) {
        String sqlStr = "delete from ChannelItem where idChannel=" + idChannel;
        Cursor cursor = database.rawQuery(sqlStr, null);

        boolean deleted = cursor.moveToFirst();
        cursor.close();

        return (!deleted);
    }

    /**
     * Deletes only the Composition row. Its channels and channel items are removed separately
     * through deleteChannelsOfComposition.
     */
    public boolean deleteComposition(long idComposition) {
        String sqlCompositionDelete = "delete from Composition where idComposition=" + idComposition;
        Cursor cursor = database.rawQuery(sqlCompositionDelete, null);
        boolean deleted = cursor.moveToFirst();
        cursor.close();

        return (!deleted);
    }

    /**
     * Marks the current transaction as successful. It changes nothing until endTransaction is
     * called, and it must be called after startTransaction and before endTransaction on the same
     * thread.
     */
    public void commitTransaction() {
        database.setTransactionSuccessful();
    }

    /**
     * Deletes a composition's ChannelItem rows first and then its Channel rows. The order matters
     * because the first statement finds the items through a subquery on Channel, which would match
     * nothing once the channels were gone.
     */
    public boolean deleteChannelsOfComposition(long idComposition) {
        String sqlStr = "delete from ChannelItem where idChannel in (select idChannel from Channel where idComposition=" + idComposition + ")";
        Cursor cursor = database.rawQuery(sqlStr, null);
        boolean deleted = cursor.moveToFirst();

        // The Channel delete runs only if the ChannelItem delete produced no row, which is the
        // normal case for a DELETE.
        if (!deleted) {

            String sqlStr1 = "delete from Channel where idComposition=" + idComposition;
            cursor = database.rawQuery(sqlStr1, null);
            deleted = cursor.moveToFirst();
        }
        // Only the last cursor is closed here. When the second query runs, the first cursor is
        // replaced without being closed.
        cursor.close();

        return (!deleted);
    }

    /**
     * Exact-name existence check. getCount forces the query to run and count its rows, so the
     * cursor can be closed right after and no caller ever sees it.
     */
    public boolean compositionExists(String compositionName) {
        String sqlStr = "SELECT name from Composition where name='" + MusicUtils.escapeSpecialChars(compositionName) + "'";
        Cursor cursor = database.rawQuery(sqlStr, null);
        // Any count above zero counts as existing, so duplicate names still return true.
        boolean result = cursor.getCount() > 0;
        cursor.close();

        return result;
    }

    /**
     * Deletes one Melody row. Its MelodyNote rows are removed by deleteMelodyNotes. Both steps
     * only take effect once moveToFirst runs the statement.
     */
    public void deleteMelody(long idMelody) {
        String sqlStr = "delete from Melody where idMelody=" + idMelody;
        Cursor cursor = database.rawQuery(sqlStr, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Checks for a rhythm by its idname. rhythmNameExists checks the separate name column instead.
     */
    public boolean rhythmExists(String rhythmName) {
        String sqlStr = "SELECT idname from Rhythm where idname='" + MusicUtils.escapeSpecialChars(rhythmName) + "'";
        boolean result;
        Cursor cursor = database.rawQuery(sqlStr, null);
        result = cursor.getCount() > 0;
        cursor.close();

        return result;
    }

    /**
     * Deletes the notes of one melody, matching the melody id against idReference as
     * getMelodyNotes does.
     */
    public void deleteMelodyNotes(long idMelody) {
        String sqlStr = "delete from MelodyNote where idReference=" + idMelody;
        Cursor cursor = database.rawQuery(sqlStr, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Ends the transaction begun by startTransaction. It commits only if commitTransaction was
     * called first; otherwise every change since startTransaction is rolled back.
     */
    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Deletes only the Rhythm row. Its instruments and channels are removed by
     * deleteRhythmInstruments and deleteRhythmInstrumentChannels.
     */
    public void deleteRhythm(long idRhythm) {
        String sqlStr = "delete from Rhythm where idRhythm=" + idRhythm;
        Cursor cursor = database.rawQuery(sqlStr, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * True when a Translation row exists for this identifier in the given language id. Other
     * languages are not checked.
     */
    public boolean translationExists(String name, int idLanguage) {
        String sqlStr = "SELECT identifier from Translation where idLanguage=" + idLanguage + " and identifier='" + MusicUtils.escapeSpecialChars(name) + "'";
        Cursor cursor = database.rawQuery(sqlStr, null);
        boolean result = cursor.getCount() > 0;
        cursor.close();

        return result;
    }

    /**
     * Removes every InstrumentGenre link whose idnameR equals the given name. It does not look at
     * idnameI.
     */
    public void deleteInstrumentGenre(String idName) {
        String sqlStr = "delete from InstrumentGenre where idnameR='" + MusicUtils.escapeSpecialChars(idName) + "'";
        Cursor cursor = database.rawQuery(sqlStr, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Returns every chord sequence, ordered by id. It returns null if the statement fails to
     * prepare.
     */
    public Cursor getChordSequences() {
        Cursor cursor = null;
        String strSQL = "select * from ChordSequence order by idChordSequence";
        try {
            cursor = database.rawQuery(strSQL, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 33");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Deletes the channel settings of one rhythm. It runs once moveToFirst is called, like the
     * other deletes.
     */
    public void deleteRhythmInstrumentChannels(long idRhythm) {
        String sqlStr = "delete from RhythmInstrumentChannel where idRhythm=" + idRhythm;
        Cursor cursor = database.rawQuery(sqlStr, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Returns the chord sequences of one scale, ordered by id.
     */
    public Cursor getChordSequencesByScale(long idScale) {
        Cursor cursor = null;
        String strSQL = "select * from ChordSequence where idScale=" + idScale + " order by idChordSequence";
        try {
            cursor = database.rawQuery(strSQL, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 32");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Deletes the instrument rows of one rhythm.
     */
    public void deleteRhythmInstruments(long idRhythm) {
        String sqlStr = "delete from RhythmInstrument where idRhythm=" + idRhythm;
        Cursor cursor = database.rawQuery(sqlStr, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Returns localized chord types for an instrument and time signature whose rhythm column
     * contains the given text, ordered by the order column. When appSettings.isPro is false, only
     * rows with verspro=0 are kept.
     */
    public Cursor getChordTypesForRhythm(String rhythm, String instrument, int beatn, int beatd) {
        Cursor cursor = null;
        String strSQL;

        String strFilter = "l.abr='" + appSettings.language + "' and l.idLanguage=t1.idLanguage and ct.idname=t1.identifier";

        // The two branches differ only in the extra verspro=0 condition of the else branch. Any
        // other change has to be made in both strings.
        if (appSettings.isPro) {
            strSQL = "select idChordType, idname, `order`, favorite, size, beatn, beatd,changePosition,rhythm,instrument, t1.traslation as name, verspro from " +
                    "ChordType as ct,Language as l, Translation as t1 where " + strFilter + " and rhythm like ? and instrument ='" + MusicUtils.escapeSpecialChars(instrument) + "' and beatd=" + beatd + " and beatn=" + beatn + " order by `order`";
        } else {
            strSQL = "select idChordType, idname, `order`, favorite, size, beatn, beatd,changePosition,rhythm,instrument, t1.traslation as name, verspro from " +
                    "ChordType as ct,Language as l, Translation as t1 where " + strFilter + " and rhythm like ? and instrument ='" + MusicUtils.escapeSpecialChars(instrument) + "' and beatd=" + beatd + " and beatn=" + beatn + " and verspro=0 order by `order`";
        }

        try {
            // The single bound argument fills the rhythm LIKE placeholder. For example, "rock"
            // becomes %rock%, which matches any rhythm value that contains rock.
            cursor = database.rawQuery(strSQL, new String[]{"%" + rhythm + "%"});
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 36");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Deletes the Translation rows for this identifier in every language at once.
     */
    public void deleteTranslation(String identifier) {
        String sqlStr = "delete from Translation where identifier='" + MusicUtils.escapeSpecialChars(identifier) + "'";
        Cursor cursor = database.rawQuery(sqlStr, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Returns localized chord types for an instrument and time signature, ordered by the order
     * column. The only difference between the branches is that mobileService equal to "hms" adds
     * verspro=0.
     */
    public Cursor getChordTypesForInstrument(String instrument, int beatn, int beatd) {
        Cursor cursor = null;
        String strFilter = "l.abr='" + appSettings.language + "' and l.idLanguage=t1.idLanguage and ct.idname=t1.identifier";
        String strSQL;

        // The comparison is case-sensitive, and calling equals on a null mobileService would throw
        // a NullPointerException.
        if (appSettings.mobileService.equals("hms")) {
            strSQL = "select idChordType, idname, `order`, favorite, size, beatn, beatd,changePosition, verspro, rhythm,instrument, t1.traslation as name from " +
                    "ChordType as ct,Language as l, Translation as t1 where " + strFilter + " and instrument ='" + MusicUtils.escapeSpecialChars(instrument) + "' and beatn =" + beatn + " and beatd =" + beatd + " and verspro=0 order by `order`";
        } else {
            strSQL = "select idChordType, idname, `order`, favorite, size, beatn, beatd,changePosition, verspro, rhythm,instrument, t1.traslation as name from " +
                    "ChordType as ct,Language as l, Translation as t1 where " + strFilter + " and instrument ='" + MusicUtils.escapeSpecialChars(instrument) + "' and beatn =" + beatn + " and beatd =" + beatd + " order by `order`";
        }

        Log.d(TAG, " " + strSQL);

        try {
            cursor = database.rawQuery(strSQL, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 37");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Deletes one voice recording row by id.
     */
    public void deleteVoiceRecording(long idVoiceRecording) {
        String sqlStr = "delete from VoiceRecording where IdVoiceRecording=" + idVoiceRecording;
        Cursor cursor = database.rawQuery(sqlStr, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Builds the origin filter from the own and out flags. Both true gives (origin='own' or
     * origin='out'), own alone gives (origin='own'), out alone gives origin='out', and neither
     * gives origin='', which matches only rows whose origin is empty. A non-empty search then adds
     * a bound name LIKE. Rows come newest first by datetime.
     */
    public Cursor searchCompositionsByFilter(ContentValues filters) {
        Cursor cursor = null;

        String query = filters.getAsString("search");

        // getAsBoolean returns a Boolean object, so a filters map without "own" or "out" throws a
        // NullPointerException when it is unboxed here. The same holds for a missing "search" key,
        // which fails at query.equals.
        boolean own = filters.getAsBoolean("own");
        boolean out = filters.getAsBoolean("out");

        String whereClause = "";

        // The parenthesis opened here is closed either by the or-branch below or by the check at
        // the next if, so own=true always ends up with balanced parentheses.
        if (own)
            whereClause = "(origin='own'";
        else
            whereClause = "origin=''";

        // Tells the two starting states apart by their text. When own was false, out replaces
        // origin='' entirely instead of being OR-ed with it.
        if (out) {
            if (!whereClause.equals("origin=''"))
                whereClause += (" or origin='out')");
            else
                whereClause = "origin='out'";
        }

        // This only matches when out was false. The own-only clause becomes (origin='own').
        if (whereClause.equals("(origin='own'"))
            whereClause += ")";

        String[] args = null;
        // An empty search adds no condition and leaves args null, so rawQuery receives no bind
        // arguments. Any other text, for example "blue", is bound as %blue%.
        if (!query.equals("")) {
            whereClause += " and name like ?";
            args = new String[]{"%" + query + "%"};
        }

        if (!whereClause.equals(""))
            whereClause = "where " + whereClause;

        // Every column list used for Composition in this class has the same 15 columns in the same
        // order, so readers that look up columns by index work on any of these cursors.
        String strSQL = "select name, author, bpm, beatn, beatd, mode, datetime, idScale, keyNoteId, origin, size, idComposition, downloaded, verspro, new " +
                "from Composition " + whereClause + " order by datetime desc";

        try {
            cursor = database.rawQuery(strSQL, args);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 24");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns at most one idComposition, from the newest row by datetime. Composition ids 9 and 13
     * are left out.
     */
    public Cursor getLastComposition() {
        Cursor cursor = null;
        String strSQL = "select idComposition from Composition where idComposition not in (9,13) order by datetime desc LIMIT 1";
        try {
            cursor = database.rawQuery(strSQL, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 25");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns the idnames of downloaded real instruments linked to a genre whose usage is the
     * given value or 'both'. bass and pad are always left out, and when isPro is false only
     * isverspro=0 rows are kept.
     */
    public Cursor getRealInstrumentNames(String genre, String usage) {
        String strSQL = "";

        if (appSettings.isPro) {
            strSQL = "select idname from RealInstrumentView as R, InstrumentGenre as I where " +
                    "R.idname=I.idnameI and I.idnameR='" + MusicUtils.escapeSpecialChars(genre) + "' and I.usage in ('" + MusicUtils.escapeSpecialChars(usage) + "','both') and R.downloaded=1 and R.idname<>'bass' and R.idname<>'pad'";
        } else {
            strSQL = "select idname from RealInstrumentView as R, InstrumentGenre as I where " +
                    "R.idname=I.idnameI and I.idnameR='" + MusicUtils.escapeSpecialChars(genre) + "' and I.usage in ('" + MusicUtils.escapeSpecialChars(usage) + "','both') and R.downloaded=1 and R.idname<>'bass' and R.idname<>'pad' and R.isverspro=0";
        }
        return database.rawQuery(strSQL, null);
    }

    /**
     * Exact-idname existence check on Instrument, counted and closed like the other exists
     * methods.
     */
    public boolean instrumentExists(String instrumentName) {
        boolean result;
        String sqlStr = "SELECT idInstrument from Instrument where idname='" + MusicUtils.escapeSpecialChars(instrumentName) + "'";
        Cursor cursor = database.rawQuery(sqlStr, null);
        result = cursor.getCount() > 0;
        cursor.close();

        return result;
    }

    /**
     * Returns the ids of rhythms with the given gender value and time signature, leaving out rows
     * with hidden set. The gamma argument is escaped, quoted and compared with the gender column.
     */
    public Cursor getRhythmIdsByGender(String gamma, int beatn, int beatd) {
        String strSQL;

        strSQL = "select idRhythm from Rhythm where gender='" + MusicUtils.escapeSpecialChars(gamma) + "' and beatn=" + beatn + " and beatd=" + beatd + " and hidden=0";
        Log.d(TAG, strSQL);
        return database.rawQuery(strSQL, null);
    }

    /**
     * True when the item sits in at least one ChannelItem that belongs to a channel whose
     * channeltype is 5.
     */
    public boolean isItemInRhythmChannel(long idItem) {
        boolean result;
        String sqlStr = "SELECT position from ChannelItem as a, Channel  as b where a.idChannel=b.idChannel and b.channeltype=5 and a.idItem=" + idItem;

        Cursor cursor = database.rawQuery(sqlStr, null);
        result = cursor.getCount() > 0;
        cursor.close();

        return result;
    }

    /**
     * Returns every column of MusicalGendersViewAll for one time signature. Exceptions are not
     * caught here.
     */
    public Cursor getMusicalGenders(int beatn, int beatd) {
        String strSQL = "select * from MusicalGendersViewAll where beatn=" + beatn + " and beatd=" + beatd;
        Log.d(TAG, strSQL);

        return database.rawQuery(strSQL, null);
    }

    /**
     * Exact-name existence check on Melody.
     */
    public boolean melodyExists(String melodyName) {
        String sqlStr = "SELECT name from Melody where name='" + MusicUtils.escapeSpecialChars(melodyName) + "'";
        Cursor cursor = database.rawQuery(sqlStr, null);
        boolean result = cursor.getCount() > 0;
        cursor.close();

        return result;
    }

    /**
     * Lists downloaded real instruments with localized names, sorted by name. An empty query lists
     * them all, and any other text is bound as a %text% filter on name.
     */
    public Cursor getDownloadedInstruments(String query) {
        String strSQL;
        String[] args = null;

        String strFilter = "l.abr='" + appSettings.language + "' and l.idLanguage=t1.idLanguage and l.idLanguage=t2.idLanguage and i.idname=t1.identifier and i.classification=t2.identifier and downloaded=1";

        // The two branches differ only in the name LIKE condition and its single bound argument;
        // args stays null when nothing is bound.
        if (query.equals("")) {
            strSQL = "select idInstrument, idname, type, classification, downloaded, isverspro, isnew, `order`, gain, t1.traslation as name," +
                    "t2.traslation as classificationT, url, urlsample, urlimage, urlnotefiles from RealInstrumentView as i ,Language as l, Translation as t1,Translation as t2 where " + strFilter + " order by name";
        } else {
            strSQL = "select idInstrument, idname, type, classification, downloaded, isverspro, isnew, `order`, gain, t1.traslation as name," +
                    "t2.traslation as classificationT, url, urlsample, urlimage, urlnotefiles from RealInstrumentView as i ,Language as l, Translation as t1,Translation as t2 where " + strFilter + " and name like ? order by name";
            args = new String[]{"%" + query + "%"};
        }
        Log.d(TAG, strSQL);
        return database.rawQuery(strSQL, args);
    }

    /**
     * Checks the Rhythm name column. rhythmExists checks idname instead.
     */
    public boolean rhythmNameExists(String rhythmName) {
        boolean result;
        String sqlStr = "SELECT name from Rhythm where name='" + MusicUtils.escapeSpecialChars(rhythmName) + "'";
        Cursor cursor = database.rawQuery(sqlStr, null);
        result = cursor.getCount() > 0;
        cursor.close();

        return result;
    }

    /**
     * Lists downloaded instruments of one type with localized names, sorted by name. type is
     * always bound, and a non-empty query adds a name LIKE before it.
     */
    public Cursor getInstrumentsByType(String type, String query) {
        String strSQL;
        String[] args = null;

        String strFilter = "l.abr='" + appSettings.language + "' and l.idLanguage=t1.idLanguage and l.idLanguage=t2.idLanguage and i.idname=t1.identifier and i.classification=t2.identifier and downloaded=1";

        if (query.equals("")) {
            strSQL = "select idInstrument, idname, type, classification, downloaded, isverspro, isnew, `order`, gain, t1.traslation as name," +
                    "t2.traslation as classificationT, url, urlsample, urlimage, urlnotefiles from Instrument as i ,Language as l, Translation as t1,Translation as t2 where " + strFilter + " and type=? order by name";
            args = new String[]{type};
        } else {
            strSQL = "select idInstrument, idname, type, classification, downloaded, isverspro, isnew, `order`, gain, t1.traslation as name," +
                    "t2.traslation as classificationT, url, urlsample, urlimage, urlnotefiles from Instrument as i ,Language as l, Translation as t1,Translation as t2 where " + strFilter + " and name like ? and type=? order by name";
            // The argument order follows the placeholders: the LIKE pattern first, then type.
            args = new String[]{"%" + query + "%", type};
        }
        return database.rawQuery(strSQL, args);
    }

    /**
     * The one insert path in this class. Unlike the other writes, it uses insertOrThrow, which
     * returns the new row id and throws SQLException when the insert fails.
     */
    public long insertRow(String tableName, ContentValues contentValues) throws SQLException {
        return database.insertOrThrow(tableName, null, contentValues);
    }

    /**
     * Filters real instruments by classification flags. str, per and win are OR-ed inside one
     * parenthesis; for example per and win give and (classification='percussion' or
     * classification='wind'). With no flag set, only classification='' matches. A non-empty search
     * is matched against the translated name, and results are sorted by it.
     */
    public Cursor getInstrumentsByFilter(ContentValues filters) {
        Cursor cursor = null;

        String query = filters.getAsString("search");

        boolean str = filters.getAsBoolean("str");
        boolean per = filters.getAsBoolean("per");
        boolean win = filters.getAsBoolean("win");

        String strFilter = "l.abr='" + appSettings.language + "' and l.idLanguage=t1.idLanguage and l.idLanguage=t2.idLanguage and i.idname=t1.identifier and i.classification=t2.identifier";

        String queryFilter = "";
        // Whichever flag is true first opens the parenthesis with "and (", and each later true
        // flag adds "or". The closing parenthesis after these ifs then always balances it.
        if (str || per || win) {

            if (str)
                queryFilter += " and (classification='string'";

            if (per) {
                if (str)
                    queryFilter += " or classification='percussion'";
                else
                    queryFilter += " and (classification='percussion'";
            }

            if (win) {
                if (str || per)
                    queryFilter += " or classification='wind'";
                else
                    queryFilter += " and (classification='wind'";
            }

            queryFilter += ")";
        } else
            queryFilter += " and classification=''";

        // When mobileService is "hms", instruments with isverspro set are also left out.
        if (appSettings.mobileService.equals("hms")) {
            queryFilter += " and isverspro=0 ";
        }
        String strSQL = "select idInstrument, idname, type, classification, downloaded, isverspro, isnew, `order`, gain, t1.traslation as name," +
                "t2.traslation as classificationT, url, urlsample, urlimage, urlnotefiles from RealInstrumentView as i ,Language as l, Translation as t1,Translation as t2 where " +
                strFilter;
        String[] args = null;
        // The search is matched against t1.traslation, the localized name, rather than idname, so
        // it finds what the user sees in the current language.
        if (!query.equals("")) {
            strSQL += queryFilter + " and t1.traslation like ? order by t1.traslation";
            args = new String[]{"%" + query + "%"};
        } else
            strSQL += queryFilter + " order by t1.traslation";

        try {
            cursor = database.rawQuery(strSQL, args);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Sets the downloaded column of the rhythm with this idname to the given value.
     */
    public void updateRhythmDownloaded(String idName, int downloaded) {
        String strSQL = "update Rhythm set downloaded=" + downloaded + " where idname='" + MusicUtils.escapeSpecialChars(idName) + "'";
        Cursor cursor = database.rawQuery(strSQL, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Reads InstrumentGenre links for a genre. usage "" drops the usage test, and any other value
     * matches that usage or 'both'. When required is true, only rows with required=1 are kept.
     */
    public Cursor getGenreInstrumentRequirements(String genre, String usage, boolean required) {
        Cursor cursor = null;
        String strSQL = "";

        // The argument count follows the usage branch chosen below: one bound value when usage is
        // empty and two otherwise. Changing only one of the two checks would give a bind-count
        // mismatch.
        String[] args;
        if (usage.equals(""))
            args = new String[]{genre};
        else
            args = new String[]{genre, usage};

        if (required) {
            if (usage.equals(""))
                strSQL = "select idnameI, required from InstrumentGenre where idnameR=? and required=1";
            else
                strSQL = "select idnameI, required from InstrumentGenre where idnameR=? and usage in (?,'both') and required=1";
        } else {
            if (usage.equals(""))
                strSQL = "select idnameI, required from InstrumentGenre where idnameR=?";
            else
                strSQL = "select idnameI, required from InstrumentGenre where idnameR=? and usage in (?,'both')";
        }

        try {
            cursor = database.rawQuery(strSQL, args);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 40");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Begins a transaction on the shared connection. Close it with endTransaction, calling
     * commitTransaction first to keep the changes.
     */
    public void startTransaction() {
        database.beginTransaction();
    }

    /**
     * Reads MelodyInstrumentView, limited to rows with hidden=0 and isChord 1 or 0 depending on
     * withChords. The origin, name and classification filters are built as in
     * searchCompositionsByFilter and getInstrumentsByFilter. Rows come newest first by datetime.
     */
    public Cursor getMelodies(ContentValues filters, boolean withChords) {
        Cursor cursor = null;
        String query = filters.getAsString("search");

        boolean own = filters.getAsBoolean("own");
        boolean out = filters.getAsBoolean("out");

        boolean str = filters.getAsBoolean("str");
        boolean per = filters.getAsBoolean("per");
        boolean win = filters.getAsBoolean("win");

        String queryFilter = "";
        // The origin part is built first so that the name LIKE and classification parts can be
        // appended after it with "and".
        if (own)
            queryFilter = "(origin='own'";
        else
            queryFilter = "origin=''";

        if (out) {
            if (!queryFilter.equals("origin=''"))
                queryFilter += (" or origin='out')");
            else
                queryFilter = "origin='out'";
        }
        if (queryFilter.equals("(origin='own'"))
            queryFilter += ")";

        String[] args = null;
        if (!query.equals("")) {
            queryFilter += " and name like ?";
            args = new String[]{"%" + query + "%"};
        }

        // Example with str and win set: own-only, no search and no chords give where hidden=0 and
        // isChord=0 and (origin='own') and (classification='string' or classification='wind').
        if (str || per || win) {

            if (str)
                queryFilter += " and (classification='string'";

            if (per) {
                if (str)
                    queryFilter += " or classification='percussion'";
                else
                    queryFilter += " and (classification='percussion'";
            }

            if (win) {
                if (str || per)
                    queryFilter += " or classification='wind'";
                else
                    queryFilter += " and (classification='wind'";
            }

            queryFilter += ")";
        } else
            queryFilter += "and classification=''";

        // The hidden and isChord conditions are put in front last, so the whole filter comes after
        // a single where.
        queryFilter = " where hidden=0 and isChord=" + (withChords ? "1" : "0") + " and " + queryFilter;
        String strSQL = "select * from MelodyInstrumentView" + queryFilter + " order by datetime desc";

        try {
            cursor = database.rawQuery(strSQL, args);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 4");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Rewrites every listed column of the composition with the given idComposition. Strings are
     * escaped and quoted, and numbers are inlined. A missing numeric key concatenates as null,
     * which stores SQL NULL in that column.
     */
    public boolean updateComposition(ContentValues composition) {
        String sqlStr = "update Composition set " +
                "name='" + MusicUtils.escapeSpecialChars(composition.getAsString("name")) +
                "' , author='" + MusicUtils.escapeSpecialChars(composition.getAsString("author"))
                + "' , bpm=" + composition.getAsInteger("bpm") + ", beatn=" + composition.getAsInteger("beatn") + ", beatd=" + composition.getAsInteger("beatd") + ", mode=" + composition.getAsInteger("mode")
                + ", datetime='" + MusicUtils.escapeSpecialChars(composition.getAsString("datetime")) + "', idScale=" + composition.getAsInteger("idScale") + ", keyNoteId=" + composition.getAsInteger("keyNoteId")
                + ", origin='" + MusicUtils.escapeSpecialChars(composition.getAsString("origin")) + "', size=" + composition.getAsInteger("size")
                + " where idComposition=" + composition.getAsLong("idComposition");

        // The UPDATE only runs once moveToFirst is called. It yields no row, so the method returns
        // true once the statement has run.
        Cursor cursor = database.rawQuery(sqlStr, null);
        boolean inserted = cursor.moveToFirst();
        cursor.close();

        return (!inserted);
    }

    /**
     * Lists rhythm-type instruments from RhythmInstrumentView with localized names, sorted by the
     * translated name. When mobileService is "hms", isverspro rows are left out. The str, per and
     * win flags are read but never added to the SQL.
     */
    public Cursor getRhythmInstrumentsByFilter(ContentValues filters) {
        Cursor cursor = null;

        String query = filters.getAsString("search");

        boolean str = filters.getAsBoolean("str");
        boolean per = filters.getAsBoolean("per");
        boolean win = filters.getAsBoolean("win");

        String strFilter = "l.abr='" + appSettings.language + "' and l.idLanguage=t1.idLanguage and l.idLanguage=t2.idLanguage and i.idname=t1.identifier and i.classification=t2.identifier";

        String queryFilter = "";
        // type='rhythm' is always part of the filter, whatever the search or flags.
        queryFilter += " and type='rhythm'";

        if (appSettings.mobileService.equals("hms")) {
            queryFilter += " and isverspro=0";
        }

        String strSQL = "select idInstrument, idname, type, classification, downloaded, isverspro, isnew, `order`, gain, t1.traslation as name," +
                "t2.traslation as classificationT, url, urlsample, urlimage, urlnotefiles from RhythmInstrumentView as i ,Language as l, Translation as t1,Translation as t2 where " +
                strFilter;
        String[] args = null;
        if (!query.equals("")) {
            strSQL += queryFilter + " and t1.traslation like ? order by t1.traslation";
            args = new String[]{"%" + query + "%"};
        } else
            strSQL += queryFilter + " order by t1.traslation";

        try {
            cursor = database.rawQuery(strSQL, args);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Updates the instrument with this idname. type and the four URL columns are bound, gain and
     * isverspro are inlined as numbers, and classification is escaped inline.
     */
    public void updateInstrument(ContentValues instrument) {
        String sqlStr = "update Instrument set " +
                "gain=" + instrument.getAsDouble("gain") +
                " , type=?" +
                " , classification='" + MusicUtils.escapeSpecialChars(instrument.getAsString("classification")) +
                "' , url=?" +
                ", urlimage=?" +
                ", urlsample=?" +
                " , urlnotefiles=?" +
                ", isverspro=" + instrument.getAsInteger("isverspro") +
                " where idname='" + MusicUtils.escapeSpecialChars(instrument.getAsString("idname")) + "'";
        // String.valueOf of a missing key gives the four-letter text "null", so a missing URL is
        // stored as that text rather than as SQL NULL.
        String[] args = new String[]{
                String.valueOf(instrument.getAsString("type")),
                String.valueOf(instrument.getAsString("url")),
                String.valueOf(instrument.getAsString("urlimage")),
                String.valueOf(instrument.getAsString("urlsample")),
                String.valueOf(instrument.getAsString("urlnotefiles"))};
        Cursor cursor = database.rawQuery(sqlStr, args);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Lists non-hidden rhythms for one time signature, filtered by origin and an optional name
     * search, and ordered by idname and then newest datetime. When mobileService is "hms",
     * isverspro rows are also left out.
     */
    public Cursor getRhythms(ContentValues filters) {
        Cursor cursor = null;

        String query = filters.getAsString("search");

        boolean own = filters.getAsBoolean("own");
        boolean out = filters.getAsBoolean("out");

        // beatn and beatd are unboxed into int, so a filters map missing either key throws a
        // NullPointerException here.
        int beatn = filters.getAsInteger("beatn");
        int beatd = filters.getAsInteger("beatd");

        String queryFilter = "";
        if (own)
            queryFilter = "(origin='own'";
        else
            queryFilter = "origin=''";

        if (out) {
            if (!queryFilter.equals("origin=''"))
                queryFilter += (" or origin='out')");
            else
                queryFilter = "origin='out'";
        }
        if (queryFilter.equals("(origin='own'"))
            queryFilter += ")";

        String[] args = null;
        if (!query.equals("")) {
            queryFilter += " and name like ?";
            args = new String[]{"%" + query + "%"};
        }

        String beatQuery = "";
        // The beat condition is appended right after queryFilter with no space before "and"; the
        // two branches differ only in the isverspro=0 condition.
        if (appSettings.mobileService.equals("hms")) {
            beatQuery = " where hidden=0 and isverspro=0 and " + queryFilter + "and beatn=" + beatn + " and beatd=" + beatd;
        } else {
            beatQuery = " where hidden=0 and " + queryFilter + "and beatn=" + beatn + " and beatd=" + beatd;
        }

        String strSQL = "select * from Rhythm" + beatQuery + " order by idname, datetime desc";
        try {
            cursor = database.rawQuery(strSQL, args);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 5");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Same update as updateRhythmDownloaded, but for Instrument. Note the parameter order:
     * downloaded comes before idName.
     */
    public void updateInstrumentDownloaded(int downloaded, String idName) {
        String strSQL = "update Instrument set downloaded=" + downloaded + " where idname='" + MusicUtils.escapeSpecialChars(idName) + "'";
        Cursor cursor = database.rawQuery(strSQL, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Returns each scale once per translated name in the current language, ordered by orderindex
     * and then by that name. No key note is involved.
     */
    public Cursor getScales() {
        String sqlScales = "select DISTINCT traslation, idname, idScale from Scale as a, Translation as b, Language as c where " +
                "c.abr='" + appSettings.language + "' and b.idLanguage=c.idLanguage and a.idname=b.identifier order by a.orderindex, traslation";
        return database.rawQuery(sqlScales, null);
    }

    /**
     * Shortcut for updateInstrumentDownloaded(1, instrumentName).
     */
    public void markInstrumentDownloaded(String instrumentName) {
        String sqlStr = "update Instrument set downloaded=1 where idname='" + MusicUtils.escapeSpecialChars(instrumentName) + "'";
        Cursor cursor = database.rawQuery(sqlStr, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Lists voice recordings with the same own/out origin filter and optional name search as the
     * composition filter, newest first. There is no classification or beat filter here.
     */
    public Cursor getVoiceRecordings(ContentValues filters) {
        Cursor cursor = null;

        boolean own = filters.getAsBoolean("own");
        boolean out = filters.getAsBoolean("out");

        String whereClause = "";
        if (own)
            whereClause = "(origin='own'";
        else
            whereClause = "origin=''";

        if (out) {
            if (!whereClause.equals("origin=''"))
                whereClause += (" or origin='out')");
            else
                whereClause = "origin='out'";
        }
        if (whereClause.equals("(origin='own'"))
            whereClause += ")";

        String query = filters.getAsString("search");
        String[] args = null;
        if (!query.equals("")) {
            whereClause += " and name like ?";
            args = new String[]{"%" + query + "%"};
        }

        // whereClause always holds at least the origin condition at this point, so the fixed
        // "where" prefix always has something after it.
        String strSQL = "select * from VoiceRecording where " + whereClause + " order by datetime desc";

        try {
            cursor = database.rawQuery(strSQL, args);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 39");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Rewrites one Melody row chosen by idMelody. favorite is written as a quoted string. Missing
     * numeric keys become SQL NULL, and a missing string key has null passed to
     * escapeSpecialChars.
     */
    public void updateMelody(ContentValues melody) {

        String sqlMelody = "update Melody set idScale=" + melody.getAsInteger("idScale") + " , keyNoteId=" + melody.getAsInteger("keyNoteId")
                + ", name='" + MusicUtils.escapeSpecialChars(melody.getAsString("name")) + "' , datetime='" + MusicUtils.escapeSpecialChars(melody.getAsString("datetime"))
                + "' , idInstrument=" + melody.getAsLong("idInstrument") + " , bpm=" + melody.getAsInteger("bpm")
                + " , favorite='" + MusicUtils.escapeSpecialChars(melody.getAsString("favorite")) + "' , size=" + melody.getAsInteger("size") + " , hidden=" + melody.getAsInteger("hidden") +
                " where idMelody=" + melody.getAsInteger("idMelody");

        Cursor cursor = database.rawQuery(sqlMelody, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Returns the position, item and size rows of ChannelItem. The argument is compared against
     * idChannel, so callers pass a channel id despite the parameter name.
     */
    public Cursor getChannelItems(long compositionId) {
        Cursor cursor = null;

        String sqlStr = "select position, idItem, size from ChannelItem where idChannel=" + compositionId;
        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 31");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Rewrites the rhythm whose idName matches. sampleurl and instrumentlist are bound, which
     * makes a missing value the text "null", while the other strings are escaped inline.
     */
    public void updateRhythm(ContentValues rhythm) {

        String sqlStr = "update Rhythm set " +
                "name='" + MusicUtils.escapeSpecialChars(rhythm.getAsString("name")) +
                "' , datetime='" + MusicUtils.escapeSpecialChars(rhythm.getAsString("datetime"))
                + "' , bpm=" + rhythm.getAsInteger("bpm") + " , favorite='"
                + MusicUtils.escapeSpecialChars(rhythm.getAsString("favorite")) + "' , size=" + rhythm.getAsInteger("size")
                + ", beatn=" + rhythm.getAsInteger("beatn") + " , beatd=" + rhythm.getAsInteger("beatd")
                + " , gender='" + MusicUtils.escapeSpecialChars(rhythm.getAsString("gender"))
                + "' , sampleurl=?" +
                " , instrumentlist=?" +
                " , isverspro=" + rhythm.getAsInteger("isverspro") +
                " , hidden=" + rhythm.getAsInteger("hidden") +
                " where idName='" + MusicUtils.escapeSpecialChars(rhythm.getAsString("idname")) + "'";
        // These two values fill the two ? placeholders in the order they appear in the SQL:
        // sampleurl first, then instrumentlist.
        String[] args = new String[]{
                String.valueOf(rhythm.getAsString("sampleurl")),
                String.valueOf(rhythm.getAsString("instrumentlist"))};

        Cursor cursor = database.rawQuery(sqlStr, args);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Returns ChordPattern rows in position order. The argument is compared against idChordType.
     */
    public Cursor getChordPatterns(long idRhythm) {
        String sqlStr = "select * from ChordPattern where idChordType=" + idRhythm + " order by position";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 38");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Changes the text of one translation, chosen by both idLanguage and identifier, so the other
     * languages keep their text.
     */
    public void updateTranslation(ContentValues translation) {
        String strSQL = "update Translation set traslation='" + MusicUtils.escapeSpecialChars(translation.getAsString("traslation")) + "' where idLanguage=" + translation.getAsInteger("idLanguage")
                + " and identifier='" + MusicUtils.escapeSpecialChars(translation.getAsString("identifier")) + "'";
        Cursor cursor = database.rawQuery(strSQL, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Looks up localized chord types by exact idname, instrument and time signature. It has no
     * try/catch, and it writes the SQL with Log.e even when the query succeeds.
     */
    public Cursor getChordTypesByName(String name, String instrument, int beatn, int beatd) {
        Cursor cursor = null;
        String strSQL;
        String strFilter = "l.abr='" + appSettings.language + "' and l.idLanguage=t1.idLanguage and ct.idname=t1.identifier";
        strSQL = "select idChordType, idname, `order`, favorite, size, beatn, beatd, changePosition,rhythm,instrument, t1.traslation as name, verspro from " +
                "ChordType as ct,Language as l, Translation as t1 where " + strFilter + " and idname='" + MusicUtils.escapeSpecialChars(name) + "' and instrument ='" + MusicUtils.escapeSpecialChars(instrument) + "' and beatn=" + beatn + " and beatd=" + beatd;

        Log.e(TAG, strSQL);
        cursor = database.rawQuery(strSQL, null);

        return cursor;
    }

    /**
     * Rewrites one voice recording chosen by idVoiceRecording. All four text columns, settings
     * included, are escaped and quoted inline.
     */
    public void updateVoiceRecording(ContentValues voiceRecording) {

        String sqlStr = "update VoiceRecording set " +
                "name='" + MusicUtils.escapeSpecialChars(voiceRecording.getAsString("name")) +
                "' , datetime='" + MusicUtils.escapeSpecialChars(voiceRecording.getAsString("datetime"))
                + "' , fileUrl='" + MusicUtils.escapeSpecialChars(voiceRecording.getAsString("fileUrl"))
                + "', settings='" + MusicUtils.escapeSpecialChars(voiceRecording.getAsString("settings"))
                + "', bpm=" + voiceRecording.getAsInteger("bpm") + " , size=" + voiceRecording.getAsInteger("size") +
                " where idVoiceRecording=" + voiceRecording.getAsInteger("idVoiceRecording");
        Cursor cursor = database.rawQuery(sqlStr, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Returns the standard 15 Composition columns for one id, or null if the statement fails to
     * prepare.
     */
    public Cursor getComposition(long idComposition) {
        Cursor cursor = null;

        String sqlStr = "select name, author, bpm, beatn, beatd, mode, datetime, idScale, keyNoteId, origin, size, idComposition, downloaded, verspro, new " +
                "from Composition where idComposition=" + idComposition;
        try {
            cursor = database.rawQuery(sqlStr, null);
        } catch (SQLiteException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DatabaseManager", "Error 20");
            FirebaseCrashlytics.getInstance().recordException(e);

            Log.e(TAG, "Error getting data from DB " + e.getMessage());
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Exact-name existence check on VoiceRecording, counted and closed like the other exists
     * methods.
     */
    public boolean voiceRecordingExists(String voiceName) {
        String sqlStr = "SELECT name from VoiceRecording where name='" + MusicUtils.escapeSpecialChars(voiceName) + "'";
        Cursor cursor = database.rawQuery(sqlStr, null);
        boolean result = cursor.getCount() > 0;
        cursor.close();

        return result;
    }
}
