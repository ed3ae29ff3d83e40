/*
 * Keeps one SQLite database for the app. On first run it copies a prebuilt database file from the
 * APK assets into the app's databases directory; on later runs it brings the existing copy up to
 * date with hand-written SQL upgrade steps. prepareDatabase drives both paths: it compares the
 * version code saved in default shared preferences under "VersionAnt" with fixed thresholds, calls
 * the upgrade methods in ascending order, and then saves the current version code. Each upgrade
 * method calls openDatabase first so the shared database field is set, then sends its statements
 * through execSql, which reports a failing statement to Crashlytics and carries on with the next.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bridelin.musiccreator.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SQLiteOpenHelper's create and upgrade callbacks stay empty here, so schema changes happen only
 * through prepareDatabase and the upgrade methods below. Those methods run in no transaction, so a
 * step that fails partway leaves the statements before it applied.
 */
public class MusicDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Log tag built from the simple class name and used by the upgrade methods' debug logs.
     */
    private static final String TAG = MusicDatabaseHelper.class.getSimpleName();
    /**
     * Lazily created single instance, set once inside the synchronized getInstance and never
     * cleared.
     */
    private static MusicDatabaseHelper instance = null;
    /**
     * Application context taken from getInstance, used for the database name resource, the assets,
     * the data directory and the package info.
     */
    private final Context context;
    /**
     * Handle that execSql, getDatabase and every upgrade step share. It stays null until
     * openDatabase runs, so calling execSql before that throws a NullPointerException, which its
     * SQLException catch does not handle.
     */
    private SQLiteDatabase database;
    /**
     * Ends with a slash so that appending the DBNAME string gives the full file path, as
     * databaseExists, copyDatabaseFromAssets and openDatabase each do.
     */
    private String databasePath;
    /**
     * Version code of the installed app, filled in by prepareDatabase and written to preferences
     * as the new "VersionAnt" after the copy or the upgrades.
     */
    private int appVersionCode;

    /**
     * Default shared preferences holding "VersionAnt", the version code recorded the last time
     * prepareDatabase finished.
     */
    final SharedPreferences prefs;

    private MusicDatabaseHelper(final Context context) {
        // The database name comes from a string resource, with no cursor factory and a helper
        // version fixed at 1; upgrades are tracked by the app version code in preferences instead.
        super(context, context.getString(R.string.DBNAME), null, 1);
        this.context = context;
        // Built from the application's data directory, for example dataDir + "/databases/" + the
        // DBNAME string once a file name is appended.
        this.databasePath = context.getApplicationInfo().dataDir + "/databases/";
        // Read once here; both branches of prepareDatabase read and write the "VersionAnt" key
        // through this object.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Synchronized so two threads calling at once cannot both build an instance. The application
     * context is taken so the long-lived singleton does not keep the caller's context, and later
     * calls ignore their argument entirely.
     */
    public synchronized static MusicDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MusicDatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Update the Database to v102
     */
    private void upgradeToV102() {
        Log.d(TAG, "Updating DB to v102");
        // Sets the shared handle if it is still null, so this step works even when it is the first
        // one prepareDatabase runs.
        openDatabase();
        execSql("");
        // Writes the verspro column, which upgradeToV60 adds to chordType, so this step depends on
        // that one having run earlier in the chain.
        execSql("update chordType set verspro=1 where idname in ('chachacha_2', 'timba_2','timba_1','chachacha_1','merengue_4','merengue_3','merengue_2')");
        // Three updates hide rhythm rows whose idname is one of three spellings; rows with other
        // idnames are left as they were.
        execSql("update Rhythm set hidden = 1 where idname = 'New rhythm'");
        execSql("update Rhythm set hidden = 1 where idname = 'Nuevo Ritmo'");
        execSql("update Rhythm set hidden = 1 where idname = 'Nova Ritmo'");
    }

    /**
     * Update the Database to v104
     */
    private void upgradeToV104() {
        Log.d(TAG, "Updating DB to v104");
        openDatabase();
        // References to the bass and pad instruments in Melody and Channel are first moved onto
        // ids 1000 and 1001, so the links survive when the old Instrument rows are deleted below.
        execSql("update Melody set idInstrument=1000 where idInstrument in (select idInstrument from Instrument where idname='bass')");
        execSql("update Channel set idInstrument=1000 where idInstrument in (select idInstrument from Instrument where idname='bass')");
        execSql("update Melody set idInstrument=1001 where idInstrument in(select idInstrument from Instrument where idname='pad')");
        execSql("update Channel set idInstrument=1001 where idInstrument in(select idInstrument from Instrument where idname='pad')");

        // Deletion happens only after both Melody and Channel have been moved off these rows;
        // reversing the order would leave the subselects above with nothing to match.
        execSql("delete from Instrument where idname='pad'");
        execSql("delete from Instrument where idname='bass'");

        // The re-inserted rows get whatever idInstrument the table assigns, and their order column
        // is a reserved word and so quoted with backticks.
        execSql("INSERT INTO `Instrument` (idname, classification, type, downloaded, isverspro, isnew, url, urlsample, urlimage, urlnotefiles, `order`, gain) " +
                "values ('bass','string','melody',1,0,0, 'local','local','local','local', 900, 1)");
        execSql("INSERT INTO `Instrument` (idname, classification, type, downloaded, isverspro, isnew, url, urlsample, urlimage, urlnotefiles, `order`, gain) " +
                "values ('pad','wind','melody',1,0,0, 'local','local','local','local', 1600, 1)");

        // Looks the new id up by idname, since the inserts above do not set idInstrument. For
        // example, a Melody row on 1000 ends up on whatever id the new 'bass' row received.
        execSql("update Melody set idInstrument=(select idInstrument from Instrument where idname='bass') where idInstrument=1000");
        execSql("update Channel set idInstrument=(select idInstrument from Instrument where idname='bass') where idInstrument=1000");
        execSql("update Melody set idInstrument=(select idInstrument from Instrument where idname='pad') where idInstrument=1001");
        execSql("update Channel set idInstrument=(select idInstrument from Instrument where idname='pad') where idInstrument=1001");

        // "insert or ignore" skips a row that would break a uniqueness constraint instead of
        // failing, so a translation already present does not produce a recorded error.
        execSql("insert or ignore into Translation (idLanguage, identifier, traslation) values(1, 'bass', 'Bass')");
        execSql("insert or ignore into Translation (idLanguage, identifier, traslation) values(2, 'bass', 'Bajo')");
        execSql("insert or ignore into Translation (idLanguage, identifier, traslation) values(3, 'bass', 'Baio')");

        execSql("insert or ignore into Translation (idLanguage, identifier, traslation) values(1, 'pad', 'Pad')");
        execSql("insert or ignore into Translation (idLanguage, identifier, traslation) values(2, 'pad', 'Pad')");
        execSql("insert or ignore into Translation (idLanguage, identifier, traslation) values(3, 'pad', 'Pad')");

        execSql("insert or ignore into Translation (idLanguage, identifier, traslation) values(1, 'wind', 'Wind')");
        execSql("insert or ignore into Translation (idLanguage, identifier, traslation) values(2, 'wind', 'Viento')");
        execSql("insert or ignore into Translation (idLanguage, identifier, traslation) values(3, 'wind', 'Viento')");

        // The notessize column added in upgradeToV60 defaults to '1'; every row still holding '1'
        // becomes '2' here.
        execSql("update ChordPattern set notessize='2' where notessize='1'");
        // These two updates swap the values upgradeToV60 gave these chord types: id 2 goes from
        // '3,3,3,3' to '8,8,8,8', and id 6 from '8,8,8,8' to '3,3,3,3'.
        execSql("update ChordPattern set notessize = '8,8,8,8' where idChordType=2");
        execSql("update ChordPattern set notessize = '3,3,3,3' where idChordType=6");
    }

    /**
     * Update the Database to v105
     */
    private void upgradeToV105() {
        Log.d(TAG, "Updating DB to v105");
        // The updates below target fixed composition, channel and melody ids, so they change only
        // rows whose ids match exactly.
        openDatabase();

        //Composition 9
        //Channels
        execSql("update Channel set idInstrument = 1 where idComposition = 9 and idChannel = 154");
        execSql("update Channel set idInstrument = 10 where idComposition = 9 and idChannel = 156");
        //Melodies
        execSql("update Melody set idInstrument = 1 where idMelody in (230,231,232,233,235)");
        execSql("update Melody set idInstrument = 10 where idMelody in (236,237,238)");

        //Composition 13
        //Channels
        execSql("update Channel set idInstrument = 1 where idComposition = 13 and idChannel = 220");
        execSql("update Channel set idInstrument = 10 where idComposition = 13 and idChannel = 222");
        //Melodies
        execSql("update Melody set idInstrument = 1 where idMelody in (257,258,259,260,261,262)");
        execSql("update Melody set idInstrument = 10 where idMelody in (263,264,265,266,267)");

        //Funk music genre
        execSql("insert into instrumentGenre (idnameI, idnameR, usage, required) values ('pad', 'funk', 'chord', 1)"); //Pad
        execSql("insert into instrumentGenre (idnameI, idnameR, usage, required) values ('bass', 'funk', 'chord', 1)"); //Bass
        execSql("insert into instrumentGenre (idnameI, idnameR, usage, required) values ('piano', 'funk', 'both', 1)"); //Piano
        execSql("insert into instrumentGenre (idnameI, idnameR, usage, required) values ('trumpet', 'funk', 'melody', 0)"); //Trumpet
        execSql("insert into instrumentGenre (idnameI, idnameR, usage, required) values ('strings', 'funk', 'both', 0)"); //Strings
        execSql("insert into instrumentGenre (idnameI, idnameR, usage, required) values ('brass', 'funk', 'both', 0)"); //Brass
        execSql("insert into instrumentGenre (idnameI, idnameR, usage, required) values ('violin', 'funk', 'both', 0)"); //Violin

    }

    /**
     * Update the Database to v117
     */
    private void upgradeToV117() {
        Log.d(TAG, "Updating DB to v117");
        // Each step opens the handle itself because prepareDatabase may start the chain at any
        // step.
        openDatabase();
        //Sequences
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(32, '2,5,1,1', 1, '2,5,1,1 (-,+,+,+)')");
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(34, '3,6,4,5', 1, '3,6,4,5 (-,-,+,+)')");

        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(33, '1,7,4,4', 2, '1,7,4,4 (-,+,-,-)')");
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(35, '5,1,6,7', 2, '5,1,6,7 (-,-,+,+)')");
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(36, '6,7,1,5', 2, '6,7,1,5 (+,+,-,-)')");
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(37, '4,7,3,3', 2, '4,7,3,3 (-,+,+,+)')");
        // The id is computed from the table at the moment each statement runs, so these two
        // inserts get consecutive ids. If 37 is the largest id after the inserts above, they
        // become 38 and then 39.
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) select max(idChordSequence)+1, '4,5,6,6', 1, '4,5,6,6 (+,+,-,-)' from ChordSequence");
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) select max(idChordSequence)+1, '4,5,6,3', 1, '4,5,6,3 (+,+,-,-)' from ChordSequence");

        //Change order of instruments
        execSql("update `Instrument` set `order`=1710 where idInstrument = 2");
        execSql("update `Instrument` set `order`=260 where idInstrument = 3");
        execSql("update `Instrument` set `order`=820 where idInstrument = 4");
        execSql("update `Instrument` set `order`=1700 where idInstrument = 5");
        execSql("update `Instrument` set `order`=210 where idInstrument = 6");
        execSql("update `Instrument` set `order`=800 where idInstrument = 7");
        execSql("update `Instrument` set `order`=900 where idInstrument = 8");

        //Recreate the genres view
        execSql("DROP VIEW MusicalGendersViewAll");
        execSql("CREATE VIEW [MusicalGendersViewAll] AS SELECT gender, isverspro, beatn, beatd FROM Rhythm where hidden=0 group by gender, isverspro order by gender");
    }

    /**
     * Update the Database to v118
     */
    private void upgradeToV118() {
        Log.d(TAG, "Updating DB to v118");
        openDatabase();
        // Replaces the whole comma-separated rhythm list of the abierto_1 chord type rather than
        // appending to it.
        execSql("update chordType set rhythm='Bolero,Chachacha,Champeta,Dance Hall,Forro,Funk Carioca,Pagode,Reggaeton,Sertanejo,Twist,Rock,Hip Hop,Ragga,Trap,Songo' where idname='abierto_1'");
    }

    /**
     * Update the Database to v36
     */
    private void upgradeToV36() {
        // First step in the chain and the only one without a log line; it still opens the handle
        // before its statements.
        openDatabase();
        // The rhythm column holds a comma-separated list of rhythm names, each update replacing
        // the list of one chord type chosen by id.
        execSql("update ChordType set rhythm='Bolero,Chachacha,Champeta,Dance Hall,Forro,Funk Carioca,Pagode,Reggaeton,Sertanejo,Twist,Rock,Hip Hop,Ragga,Trap' where idChordType = 11");
        execSql("update ChordType set rhythm='Bolero,Chachacha,Champeta,Dance Hall,Forro,Funk Carioca,Pagode,Reggaeton,Sertanejo,Twist,Rock,Hip Hop,Ragga,Trap' where idChordType = 1");
        execSql("update ChordType set rhythm='Bolero,Chachacha,Champeta,Dance Hall,Forro,Funk Carioca,Pagode,Reggaeton,Sertanejo,Rock,Hip Hop,Ragga' where idChordType = 4");
        execSql("update ChordType set rhythm='Champeta,Dance Hall,Forro,Funk Carioca,Pagode,Reggaeton,Sertanejo,Ska,Reggae,Hip Hop,Ragga' where idChordType = 6");
        execSql("update ChordType set rhythm='Champeta,Dance Hall,Forro,Funk Carioca,Pagode,Reggaeton,Sertanejo,Hip Hop,Ragga' where idChordType = 2");
        execSql("update ChordType set rhythm='Bolero,Chachacha,Champeta,Dance Hall,Forro,Funk Carioca,Pagode,Reggaeton,Sertanejo,Twist,Rock,Hip Hop,Ragga,Trap' where idChordType = 12");
        execSql("update ChordType set rhythm='Bolero,Chachacha,Champeta,Dance Hall,Forro,Funk Carioca,Pagode,Reggaeton,Sertanejo,Twist,Rock,Hip Hop,Ragga,Trap' where idChordType = 13");
        execSql("update ChordType set rhythm='Champeta,Dance Hall,Forro,Funk Carioca,Pagode,Reggaeton,Sertanejo,Twist,Ska,Reggae,Hip Hop,Ragga,Trap' where idChordType = 17");
        execSql("update ChordType set rhythm='Champeta,Dance Hall,Forro,Funk Carioca,Pagode,Reggaeton,Sertanejo,Twist,Hip Hop,Ragga,Trap' where idChordType = 18");

        // Chord types 23 and 24 share the idname 'ragga' and differ in the instrument column
        // ('any' against 'bass'), so the pattern rows below tell them apart by id.
        execSql("insert into ChordType (idChordType, idname, instrument,`order`, favorite,size,beatn,beatd,changePosition,rhythm) values(23, 'ragga','any', 700,0,8,4,4,'0','Reggaeton,Ragga,Reggae,Dance Hall')");
        execSql("insert into ChordType (idChordType, idname, instrument,`order`, favorite,size,beatn,beatd,changePosition,rhythm) values(24, 'ragga','bass', 700,0,8,4,4,'0','Reggaeton,Ragga,Reggae,Dance Hall')");
        // Each pattern row puts a comma-separated chordnotes list at one position of its chord
        // type. Here positions 0, 3 and 6 all lie inside the size of 8 given to type 23.
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(23, 0, 1, '0,3,4,5')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(23, 3, 1, '0,3,4,5')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(23, 6, 1, '0,3,4,5')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(24, 0, 1, '0')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(24, 3, 1, '0')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(24, 6, 1, '0')");
        // Translations are keyed by language id 1 to 3 and an identifier equal to the chord type's
        // idname.
        execSql("insert into Translation (idLanguage, identifier, traslation) values(1, 'ragga', 'Ragga')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(2, 'ragga', 'Ragga')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(3, 'ragga', 'Ragga')");
        // Each ChordSequence row keeps a comma-separated sequence with a scale id and a display
        // name; ids 22 to 31 are set explicitly.
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(22, '1,6,5,4', 1, '1,6,5,4 (+,-,+,+)')");
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(23, '1,4,5,6', 1, '1,4,5,6 (+,+,+,-)')");
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(24, '1,4,6,5', 1, '1,4,6,5 (+,+,-,+)')");
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(25, '1,5,4,6', 1, '1,5,4,6 (+,+,+,-)')");
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(26, '1,4,5,1', 1, '1,4,5,1 (+,+,+,+)')");
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(27, '1,3,7,6', 2, '1,3,7,6 (-,+,+,+)')");
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(28, '1,3,6,7', 2, '1,3,6,7 (-,+,+,+)')");
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(29, '1,6,7,3', 2, '1,6,7,3 (-,+,+,+)')");
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(30, '1,7,3,6', 2, '1,7,3,6 (-,+,+,+)')");
        execSql("insert into ChordSequence (idChordSequence, sequence, idScale, name) values(31, '1,7,6,3', 2, '1,7,3,6 (-,+,+,+)')");

        // The two remaps cannot chain, since neither result equals the other's source: '7' becomes
        // '0', then '9' becomes '2'.
        execSql("update ChordPattern set chordnotes='0' where chordnotes='7'");
        execSql("update ChordPattern set chordnotes='2' where chordnotes='9'");

        // Clears the isverspro flag of the single rhythm with id 5.
        execSql("update Rhythm set isverspro=0 where idRhythm = 5");

        // First form of this view, grouping visible rhythms with origin 'out' by gender and
        // isverspro; upgradeToV117 drops and recreates it with more columns.
        execSql("CREATE VIEW [MusicalGendersViewAll] AS SELECT gender, isverspro FROM Rhythm where hidden=0 and origin='out' group by gender, isverspro order by gender");
    }


    /**
     * Update the Database to v60
     */
    private void upgradeToV60() {
        Log.d(TAG, "Updating DB to v60");
        openDatabase();
        //Add columns to the tables
        execSql("ALTER TABLE chordType ADD COLUMN verspro INTEGER;");
        // Existing rows get NULL in the new column, so all of them are first set to 0, and then
        // salsa and merengue are set to 1.
        execSql("update chordType set verspro=0");
        execSql("update chordType set verspro=1 where idname in ('salsa', 'merengue')");
        // The composite primary key allows one row per instrument, rhythm and usage, which
        // upgradeToV105 relies on when it inserts its rows.
        execSql("CREATE TABLE 'InstrumentGenre' ('idnameI' TEXT, 'idnameR' TEXT, 'usage' TEXT, 'required' INTEGER, PRIMARY KEY('idnameI','idnameR','usage'))");
        //Create the column size in the MelodyNote
        execSql("alter table MelodyNote add column size INT default 1");
        //Insert rows to the tables
        execSql("insert into ChordType (idChordType, idname, instrument,`order`, favorite,size,beatn,beatd,changePosition,rhythm, verspro) values(25, 'powerchord','any', 675,0,8,4,4,'0','Rock', 0)");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(25, 0, 1, '0,2')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(25, 2, 1, '0,2')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(25, 4, 1, '0,2')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(25, 6, 1, '0,2')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(3, 'powerchord', 'Power Chord')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(2, 'powerchord', 'Power Chord')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(1, 'powerchord', 'Power Chord')");
        execSql("insert into ChordType (idChordType, idname, instrument,`order`, favorite,size,beatn,beatd,changePosition,rhythm, verspro) values(26, 'cumbia','bass', 575,0,8,4,4,'0','Reggaeton', 0)");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(26, 0, 1, '0')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(26, 4, 1, '1')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(26, 6, 1, '2')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(3, 'cumbia', 'Cumbia')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(2, 'cumbia', 'Cumbia')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(1, 'cumbia', 'Cumbia')");
        // The timba bass type has size 32 and changePosition '0,11,16,23'; its pattern rows below
        // sit at positions 0 to 30, all inside that size.
        execSql("insert into ChordType (idChordType, idname, instrument,`order`, favorite,size,beatn,beatd,changePosition,rhythm, verspro) values(27, 'timba','bass', 900,0,32,4,4,'0,11,16,23','Timba', 0)");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(27, 0, 1, '0')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(27, 3, 1, '2')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(27, 4, 1, '2')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(27, 11, 1, '0')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(27, 12, 1, '0')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(27, 13, 1, '1')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(27, 16, 1, '0')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(27, 20, 1, '1')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(27, 21, 1, '1')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(27, 23, 1, '0')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(27, 28, 1, '0')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(27, 30, 1, '2')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(3, 'timba', 'Timba')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(2, 'timba', 'Timba')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(1, 'timba', 'Timba')");
        execSql("insert into ChordType (idChordType, idname, instrument,`order`, favorite,size,beatn,beatd,changePosition,rhythm, verspro) values(28, 'merengue_2','any', 652,0,8,4,4,'0','Merengue', 0)");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(28, 0, 1, '3,6')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(28, 1, 1, '0,1,2')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(28, 3, 1, '4,5')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(28, 4, 1, '3,6')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(28, 5, 1, '0,1,2')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(28, 6, 1, '4,5')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(3, 'merengue_2', 'Merengue 2')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(2, 'merengue_2', 'Merengue 2')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(1, 'merengue_2', 'Merengue 2')");
        execSql("insert into ChordType (idChordType, idname, instrument,`order`, favorite,size,beatn,beatd,changePosition,rhythm, verspro) values(29, 'merengue_3','any', 654,0,16,4,4,'0,8','Merengue', 0)");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(29, 0, 1, '4,5')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(29, 1, 1, '0,2')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(29, 2, 1, '1')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(29, 3, 1, '4,5')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(29, 4, 1, '3,6')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(29, 6, 1, '0,1,2')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(29, 8, 1, '4,5')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(29, 10, 1, '0,1,2')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(29, 12, 1, '3,6')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(29, 14, 1, '0,1,2')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(3, 'merengue_3', 'Merengue 3')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(2, 'merengue_3', 'Merengue 3')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(1, 'merengue_3', 'Merengue 3')");
        execSql("insert into ChordType (idChordType, idname, instrument,`order`, favorite,size,beatn,beatd,changePosition,rhythm, verspro) values(30, 'merengue_4','any', 656,0,8,4,4,'0','Merengue', 0)");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(30, 0, 1, '3,6')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(30, 1, 1, '0,2')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(30, 2, 1, '1')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(30, 3, 1, '4,5')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(30, 4, 1, '3,6')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(30, 5, 1, '0,2')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(30, 6, 1, '1')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(30, 7, 1, '4,5')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(3, 'merengue_4', 'Merengue 4')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(2, 'merengue_4', 'Merengue 4')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(1, 'merengue_4', 'Merengue 4')");
        execSql("insert into ChordType (idChordType, idname, instrument,`order`, favorite,size,beatn,beatd,changePosition,rhythm, verspro) values(31, 'chachacha_1','any', 350,0,8,4,4,'0','Chachacha', 0)");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(31, 0, 1, '0,3,6')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(31, 2, 1, '1,4')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(31, 4, 1, '2,5')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(31, 6, 1, '0,3,6')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(3, 'chachacha_1', 'Chachacha 1')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(2, 'chachacha_1', 'Chachacha 1')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(1, 'chachacha_1', 'Chachacha 1')");
        // This insert leaves out verspro, so chachacha_2 gets NULL rather than 0 until
        // upgradeToV102 sets it to 1 by idname.
        execSql("insert into ChordType (idChordType, idname, instrument,`order`, favorite,size,beatn,beatd,changePosition,rhythm) values(34, 'chachacha_2','any', 350,0,32,4,4,'0,8,18,24','Chachacha')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(34, 0, 1, '1,5')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(34, 2, 1, '3,7')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(34, 4, 1, '2,6')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(34, 6, 1, '1,5')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(34, 8, 1, '0,4')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(34, 10, 1, '1,5')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(34, 12, 1, '0,4')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(34, 14, 1, '1,5')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(34, 18, 1, '2,6')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(34, 19, 1, '1,5')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(34, 20, 1, '0,4')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(34, 22, 1, '0,4')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(34, 24, 1, '0,4')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(34, 28, 1, '0,4')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(3, 'chachacha_2', 'Chachacha 2')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(2, 'chachacha_2', 'Chachacha 2')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(1, 'chachacha_2', 'Chachacha 2')");
        // Timba_1 and timba_2 each have size 16, with one pattern row for every position from 0 to
        // 15.
        execSql("insert into ChordType (idChordType, idname, instrument,`order`, favorite,size,beatn,beatd,changePosition,rhythm, verspro) values(32, 'timba_1','any', 900,0,16,4,4,'0,8','Timba', 0)");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 0, 1, '2,5,8')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 1, 1, '3,6')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 2, 1, '4,7')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 3, 1, '2,5,8')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 4, 1, '3')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 5, 1, '3,6,7')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 6, 1, '4')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 7, 1, '2,5,8')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 8, 1, '3')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 9, 1, '3,6,7')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 10, 1, '4')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 11, 1, '2,5,8')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 12, 1, '3')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 13, 1, '3,6,7')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 14, 1, '4')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(32, 15, 1, '2,5,8')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(3, 'timba_1', 'Timba 1')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(2, 'timba_1', 'Timba 1')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(1, 'timba_1', 'Timba 1')");
        execSql("insert into ChordType (idChordType, idname, instrument,`order`, favorite,size,beatn,beatd,changePosition,rhythm, verspro) values(33, 'timba_2','any', 902,0,16,4,4,'0,8','Timba', 0)");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 0, 1, '2,5,8')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 1, 1, '3,6')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 2, 1, '4,7')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 3, 1, '2,5,8')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 4, 1, '3,5,8')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 5, 1, '4,6')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 6, 1, '7')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 7, 1, '2,5,8')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 8, 1, '3')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 9, 1, '3,6,7')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 10, 1, '4')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 11, 1, '2,5,8')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 12, 1, '3,5,8')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 13, 1, '4,6')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 14, 1, '7')");
        execSql("insert into ChordPattern (idChordType, position, volume, chordnotes) values(33, 15, 1, '2,5,8')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(3, 'timba_2', 'Timba 2')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(2, 'timba_2', 'Timba 2')");
        execSql("insert into Translation (idLanguage, identifier, traslation) values(1, 'timba_2', 'Timba 2')");
        //Update scale notes
        execSql("update ScaleNote set idNote = 9 where idNote = 10 and idScale = 6 and keyNoteId = 1"); //Note 1
        execSql("update ScaleNote set idNote = 12 where idNote = 11 and idScale = 6 and keyNoteId = 1"); //Note 1
        execSql("update ScaleNote set idNote = 10 where idNote = 11 and idScale = 6 and keyNoteId = 2"); //Note 2
        execSql("update ScaleNote set idNote = 13 where idNote = 12 and idScale = 6 and keyNoteId = 2"); //Note 2
        execSql("update ScaleNote set idNote = 11 where idNote = 12 and idScale = 6 and keyNoteId = 3"); //Note 3
        execSql("update ScaleNote set idNote = 14 where idNote = 13 and idScale = 6 and keyNoteId = 3"); //Note 3
        execSql("update ScaleNote set idNote = 12 where idNote = 13 and idScale = 6 and keyNoteId = 4"); //Note 4
        execSql("update ScaleNote set idNote = 15 where idNote = 14 and idScale = 6 and keyNoteId = 4"); //Note 4
        execSql("update ScaleNote set idNote = 13 where idNote = 14 and idScale = 6 and keyNoteId = 5"); //Note 5
        execSql("update ScaleNote set idNote = 16 where idNote = 15 and idScale = 6 and keyNoteId = 5"); //Note 5
        execSql("update ScaleNote set idNote = 14 where idNote = 15 and idScale = 6 and keyNoteId = 6"); //Note 6
        execSql("update ScaleNote set idNote = 17 where idNote = 16 and idScale = 6 and keyNoteId = 6"); //Note 6
        execSql("update ScaleNote set idNote = 15 where idNote = 16 and idScale = 6 and keyNoteId = 7"); //Note 7
        execSql("update ScaleNote set idNote = 18 where idNote = 17 and idScale = 6 and keyNoteId = 7"); //Note 7
        execSql("update ScaleNote set idNote = 16 where idNote = 17 and idScale = 6 and keyNoteId = 8"); //Note 8
        execSql("update ScaleNote set idNote = 19 where idNote = 18 and idScale = 6 and keyNoteId = 8"); //Note 8
        execSql("update ScaleNote set idNote = 17 where idNote = 18 and idScale = 6 and keyNoteId = 9"); //Note 9
        execSql("update ScaleNote set idNote = 20 where idNote = 19 and idScale = 6 and keyNoteId = 9"); //Note 9
        execSql("update ScaleNote set idNote = 18 where idNote = 19 and idScale = 6 and keyNoteId = 10"); //Note 10
        execSql("update ScaleNote set idNote = 21 where idNote = 20 and idScale = 6 and keyNoteId = 10"); //Note 10
        execSql("update ScaleNote set idNote = 19 where idNote = 20 and idScale = 6 and keyNoteId = 11"); //Note 11
        execSql("update ScaleNote set idNote = 22 where idNote = 21 and idScale = 6 and keyNoteId = 11"); //Note 11
        execSql("update ScaleNote set idNote = 20 where idNote = 21 and idScale = 6 and keyNoteId = 12"); //Note 12
        execSql("update ScaleNote set idNote = 23 where idNote = 22 and idScale = 6 and keyNoteId = 12"); //Note 12
        // A note becomes size 2 when a later position of the same note in the same reference lies
        // more than 1 step ahead. With no later match the subquery yields NULL and the comparison
        // is false, so the size stays 1.
        execSql("update MelodyNote set size=2 where (MelodyNote.idReference, MelodyNote.position, MelodyNote.idNote) IN (select idReference, position, " +
                "idNote from MelodyNote outerr where 1 < (select position from MelodyNote where idReference = outerr.idReference and idNote = " +
                "outerr.idNote and position> outerr.position)-position)");
        // Runs after the size-2 pass and overrides it when the gap exceeds 2. For a note at
        // position 4 that recurs at 8, the gap is 4, so the note ends at size 3; a gap of 2 leaves
        // size 2.
        execSql("update MelodyNote set size=3 where (MelodyNote.idReference, MelodyNote.position, MelodyNote.idNote) IN (select idReference, position, " +
                "idNote from MelodyNote outerr where 2 < (select position from MelodyNote where idReference = outerr.idReference and idNote = " +
                "outerr.idNote and position> outerr.position)-position)");
        // Gives pad channels of channel type 4 the abierto_1 chord type by name.
        execSql("update CPChannel set chordType = 'abierto_1' where instrument = 'pad' and channelType = 4");
        //Correct the instrument order
        execSql("update Instrument set `order` = 30 where idname = 'AK'");
        execSql("update Instrument set `order` = 10 where idname = 'AH'");
        execSql("update Instrument set `order` = 20 where idname = 'AS'");
        execSql("update Instrument set `order` = 31 where idname = 'K'");
        execSql("update Instrument set `order` = 11 where idname = 'H'");
        execSql("update Instrument set `order` = 21 where idname = 'S'");
        execSql("update Instrument set `order` = 40 where idname = 'PC'");

        //Create the table rhythm instrument channel
        execSql("CREATE TABLE RhythmInstrumentChannel ('idRhythmInstrumentChannel' INTEGER PRIMARY KEY AUTOINCREMENT, 'idInstrument' INTEGER, 'idRhythm' INTEGER," +
                " 'volume' REAL, 'mute' TEXT, 'solo' TEXT)");
        //To initialize with the channels and all of them active
        execSql("insert into RhythmInstrumentChannel(idInstrument, idRhythm, volume, mute, solo) select " +
                "DISTINCT idInstrument, idRhythm, 1 as volume, 0 as muted, 0 as solo from RhythmInstrument");
        //To add the notessize column to the chord pattern table
        execSql("alter table ChordPattern add column notessize String default '1'");
        execSql("update ChordPattern set notessize = '8,8,8,8' where idChordType=1");
        execSql("update ChordPattern set notessize = '3,3,3,3' where idChordType=11");
        execSql("update ChordPattern set notessize = '8,8,8,8' where idChordType=6");
        execSql("update ChordPattern set notessize = '3,3,3,3' where idChordType=2");
        execSql("update ChordPattern set notessize = '3' where idChordType=4");
        execSql("update ChordPattern set notessize = '3,3,3,3' where idChordType=8");
        execSql("update ChordPattern set notessize = '3,3,3,3' where idChordType=23");
        execSql("update ChordPattern set notessize = '8' where idChordType=12");
        execSql("update ChordPattern set notessize = '3' where idChordType=13");
        execSql("update ChordPattern set notessize = '8' where idChordType=18");
        execSql("update ChordPattern set notessize = '3' where idChordType=26"); //Cumbia
        execSql("update ChordPattern set notessize = '3' where idChordType=20");
        execSql("update ChordPattern set notessize = '3' where idChordType=21");
        execSql("update ChordPattern set notessize = '3' where idChordType=24"); //Bass ragga

        // Reached even when some statements failed, since execSql only records errors.
        Log.d(TAG, "DB updated");
    }

    /**
     * Check if a database exists or not
     *
     * @return true if exists, false otherwise
     */
    private boolean databaseExists() {
        // Checks only that the file exists, so a file of any content or length counts and is then
        // upgraded rather than copied.
        File dbFile = new File(databasePath + context.getString(R.string.DBNAME));
        return dbFile.exists();
    }

    /**
     * Copy the database from assets
     *
     * @throws IOException If there is any input/output issue
     */
    private void copyDatabaseFromAssets() throws IOException {
        context.getAssets().list(databasePath);
        // Opens the asset whose name equals the DBNAME string at the root of the APK assets.
        InputStream dbInput = context.getAssets().open(context.getString(R.string.DBNAME));
        String outFileName = databasePath + context.getString(R.string.DBNAME);
        // FileOutputStream truncates the empty file that getReadableDatabase created in
        // prepareDatabase, so the asset bytes replace it completely.
        OutputStream dbOutput = new FileOutputStream(outFileName);

        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop; every chunk of 1 to 1024 bytes is
        // written with its exact length.
        while ((length = dbInput.read(buffer)) > 0) {
            dbOutput.write(buffer, 0, length);
        }

        // Flushes and closes the output before the input, once all bytes are written.
        dbOutput.flush();
        dbOutput.close();
        dbInput.close();
    }

    ///////////////////////
    // Public methods    //
    ///////////////////////

    /**
     * Execute a SQL sentence
     */
    public void execSql(String sentence) {
        // Catches only SQLException, the type SQLiteDatabase.execSQL throws for SQL errors. It
        // tags the report with "Error 3" and does not rethrow, so the caller cannot tell a
        // statement failed and the next statement still runs.
        try {
            database.execSQL(sentence);
        } catch (SQLException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DBHelper", "Error 3");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Returns the shared handle, which is null until openDatabase has run.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Open the database
     *
     * @throws SQLException raise when there is an error following SQL
     */
    public void openDatabase() throws SQLException {
        // The file path is the same one databaseExists checks and copyDatabaseFromAssets writes.
        String databasePathname = databasePath + context.getString(R.string.DBNAME);
        // Opens only the first time, so each upgrade step can call this freely and all of them
        // reuse one handle.
        if (database == null) {
            // With no OPEN_READONLY flag the database opens read-write. NO_LOCALIZED_COLLATORS
            // opens it without the locale metadata table that SQLiteOpenHelper usually expects,
            // which a file copied from assets may lack.
            database = SQLiteDatabase.openDatabase(databasePathname, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }

    }

    /**
     * Closes the handle opened by openDatabase, then lets SQLiteOpenHelper close the one
     * getReadableDatabase opened.
     */
    @Override
    public synchronized void close() {

        if (database != null) {
            database.close();
        }

        super.close();
    }

    /**
     * getReadableDatabase calls this when prepareDatabase creates the file for the first time; no
     * tables are made because the asset copy then overwrites the file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //Left blank because it will be implement in prepareDatabase
    }

    /**
     * With the helper version fixed at 1, the helper's own upgrade path is not used to change this
     * database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Left blank because it will be implement in prepareDatabase

    }

    /**
     * Must run before the data is used. A missing file is created empty, overwritten with the
     * asset copy, and stamped with the current version code. An existing file instead gets every
     * upgrade step whose threshold is above the stored version, in ascending order, and is then
     * stamped the same way.
     */
    public void prepareDatabase() {
        boolean dbExist = databaseExists();
        PackageInfo pInfo = null;
        try {
            // Reads the installed package's info to get its versionCode; a lookup failure is
            // reported to Crashlytics with key "Error 1".
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DBHelper", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        appVersionCode = pInfo.versionCode;

        if (!dbExist) {
            // Creates an empty database file in the app's databases directory, which also makes
            // sure that directory exists before the copy writes into it. Closing right after
            // releases the file for the overwrite.
            this.getReadableDatabase();
            this.close();
            try {
                copyDatabaseFromAssets();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().setCustomKey("DBHelper", "Error 2");
                FirebaseCrashlytics.getInstance().recordException(e);
                // An Error is unchecked, so a failed copy is not caught by ordinary callers and
                // ends the start-up.
                throw new Error("Error copying database" + e.toString());
            }
            SharedPreferences.Editor editor = prefs.edit();
            // Storing the current version code means no upgrade step runs on the next launch of
            // this same version, because the copied asset is taken to be current already.
            editor.putInt("VersionAnt", appVersionCode);
            // commit writes synchronously, so the stored version is on disk before prepareDatabase
            // returns.
            editor.commit();
        } else {

            // -1 is the default when the key was never written, so every step from upgradeToV36
            // onward runs.
            int oldVersion = prefs.getInt("VersionAnt", -1);

            // The order of these checks matters, since later steps write columns and tables that
            // earlier ones add. For example, upgradeToV102 and upgradeToV104 depend on columns
            // from upgradeToV60.
            if (oldVersion < 36) {
                upgradeToV36();
            }
            if (oldVersion < 60) {
                upgradeToV60();
            }
            // Thresholds do not match the method names: a stored version of 102 runs
            // upgradeToV102, upgradeToV104, upgradeToV105, upgradeToV117 and upgradeToV118, while
            // 110 runs only the last two.
            if (oldVersion < 103) {
                upgradeToV102();
            }
            if (oldVersion < 104) {
                upgradeToV104();
            }
            if (oldVersion < 106) {
                upgradeToV105();
            }
            if (oldVersion < 117) {
                upgradeToV117();
            }
            if (oldVersion < 120) {
                upgradeToV118();
            }

            // Saved after all applicable steps have run, including any whose statements failed
            // inside execSql, so those steps are not tried again on later launches.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("VersionAnt", appVersionCode);
            editor.commit();
        }
    }
}
