/*
 * Keeps the app's user settings in memory as public fields backed by the default SharedPreferences
 * of the given context. The constructor reads every stored key once through loadSettings. If any
 * key holds a value of the wrong type, loadSettings wipes all keys and reads the defaults instead.
 * Each setter updates its field, then writes and commits that one key through a single shared
 * editor, so the field and the stored value stay in step. quantizeToBeat and getMeasureTicks
 * derive timing values from the stored time-signature fields through MusicUtils.
 */
package app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.audio.AudioUtil;

import com.bridelin.musiccreator.uinterface.DrawUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AppSettings {
    /**
     * Stored under the key "Verspro". For most fields here the key name differs from the field
     * name, so a key string in readPreferences and the matching one in its setter must be changed
     * together.
     */
    public boolean isPro;
    public String language;
    public boolean firstTime;
    public boolean firstRhythms;
    public boolean languageChanged;
    public int channelVolume;
    public String author;
    public boolean stereoMode;
    public boolean ownChecked;
    public boolean importedChecked;
    public boolean melodyChecked;
    public boolean rhythmChecked;
    public boolean chordChecked;
    public boolean stringChecked;
    public boolean percussionChecked;
    public boolean windChecked;
    /**
     * Read from "mode" with default 4. getMeasureTicks multiplies it by 4, and the default
     * playback end multiplies it by beatDenominator and 16.
     */
    public int mode;
    /**
     * Time-signature numerator, stored as "beatN". It is also the step quantizeToBeat rounds down
     * to, so it must not be zero.
     */
    public int beatCount;
    /**
     * Time-signature denominator, stored as "beatD". getMeasureTicks divides by it, so zero would
     * throw ArithmeticException.
     */
    public int beatDenominator;
    public int scaleId;
    public int keyNoteId;
    public int bpm;
    public boolean firstCompEmpty;
    public boolean firstCompWithContent;
    public boolean firstMelodyEmpty;
    public boolean firstRhythmEmpty;
    public boolean latencyMeasured;
    public int latencyValue;
    /**
     * Playback range positions. When no end is stored, it defaults to beatDenominator * mode * 16,
     * which is 256 with the defaults of 4 and 4.
     */
    public int playbackStart, playbackEnd;
    public String mobileService;
    /**
     * Counters read from the "automatic...Consec" keys. Each defaults to 1 and is persisted by its
     * own setter.
     */
    public int autoRhythmConsec;
    public int autoChordConsec;
    public int autoMelodyConsec;
    public int autoRecordingConsec;
    public int autoCompositionConsec;
    /**
     * -1 when the "AutoSavedSongId" key is absent.
     */
    public long autoSavedSongId;
    /**
     * Both default to 80 dp converted to pixels for the context's display, so the fallback differs
     * between devices.
     */
    public int preferredHeight,preferredWidth;

    public String lastInstrumentCheck;
    public int daysToCheckInstruments;
    /**
     * Changed only by incrementTimesRated.
     */
    public int timesRated;
    public boolean appRated;

    public boolean serverTester;
    /** Content server address, read from "contentServerUrl"; ApiUrls builds on it. */
    public static String contentServerUrl = InstrumentCatalog.firstServerUrl;
    public boolean becomeTester;

    /**
     * editor is created once in the constructor and reused by every setter, so a put made on it
     * from anywhere is written by the next commit of any setter.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Must be set before loadSettings runs, since readPreferences uses it to convert the dp
     * defaults to pixels.
     */
    public Context context;

    public AppSettings(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        // Fields are filled here, so a new instance reflects what is stored at construction time.
        loadSettings();
    }

    /**
     * Rounds value down to a multiple of beatCount: with beatCount 4, 10 becomes 8 and 7 becomes
     * 4. Negative values round toward zero, so -10 becomes -8.
     */
    public int quantizeToBeat(int value) {
        return MusicUtils.roundDownToMultiple(beatCount, value);
    }

    /**
     * Computes beatCount * mode * 4 / beatDenominator with integer division: the defaults 4, 4, 4
     * give 16, and 3/8 with mode 4 gives 48 / 8 = 6.
     */
    public int getMeasureTicks() {
        return MusicUtils.computeMeasureTicks(mode, beatCount, beatDenominator);
    }

    public void loadSettings() {
        // A stored value of a different type than the getter asks for makes that getter throw
        // ClassCastException. The recovery reports it to Crashlytics, then clears every key and
        // reads again, so all fields take their defaults.
        try {
            readPreferences();
        } catch (ClassCastException ex) {

            FirebaseCrashlytics.getInstance().setCustomKey("Settings", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(ex);

            Log.e("Error", "Data prefs mismatch -  clearing preferences");
            // clear removes every stored key, not just the mismatched one. commit finishes the
            // write before the second read.
            editor.clear().commit();
            readPreferences();
        }
    }

    private void readPreferences() throws ClassCastException {
        isPro = prefs.getBoolean("Verspro", false);
        language = prefs.getString("Language", "en");
        languageChanged = prefs.getBoolean("changedLanguage", false);
        firstTime = prefs.getBoolean("PrimeraVez", true);
        prefs.getBoolean("prvezInstrumentos", true);
        firstRhythms = prefs.getBoolean("prvezRitmos", true);
        prefs.getBoolean("NewProject", true);
        channelVolume = prefs.getInt("ChannelDefaultVolume", 80);
        author = prefs.getString("Author", "");
        mode = prefs.getInt("mode", 4);
        beatCount = prefs.getInt("beatN", 4);
        beatDenominator = prefs.getInt("beatD", 4);
        playbackStart = prefs.getInt("playbackStartPosition", 0);
        // Its default is built from mode and beatDenominator, so those two must be read before
        // this line.
        playbackEnd = prefs.getInt("playbackEndPosition", beatDenominator * mode * 16);
        bpm = prefs.getInt("BPM", 100);
        ownChecked = prefs.getBoolean("ownChecBox", true);
        importedChecked = prefs.getBoolean("importedCheckBox", true);
        melodyChecked = prefs.getBoolean("melodyCheckBox", true);
        rhythmChecked = prefs.getBoolean("rhythmCheckBox", true);
        chordChecked = prefs.getBoolean("chordCheckBox", true);
        stringChecked = prefs.getBoolean("stringCheckBox", true);
        percussionChecked = prefs.getBoolean("percussionCheckBox", true);
        windChecked = prefs.getBoolean("windCheckBox", true);
        scaleId = prefs.getInt("idScale", 3);
        keyNoteId = prefs.getInt("keyNoteId", 37);
        autoSavedSongId = prefs.getLong("AutoSavedSongId", -1);
        mobileService = prefs.getString("MobileService", "gms");
        firstCompEmpty = prefs.getBoolean("firstTimeCompEmpty", true);
        firstCompWithContent = prefs.getBoolean("firstTimeCompWithContent", true);
        firstMelodyEmpty = prefs.getBoolean("firstTimeMelodyEmpty", true);
        firstRhythmEmpty = prefs.getBoolean("firstTimeRhythmEmpty", true);
        latencyMeasured = prefs.getBoolean("latencyMeasured", false);
        latencyValue = prefs.getInt("latencyValue", AudioUtil.fallbackLatencyMs);
        stereoMode = prefs.getBoolean("StereoMode",false);
        autoRhythmConsec = prefs.getInt("automaticRhythmConsec", 1);
        autoChordConsec = prefs.getInt("automaticChordConsec", 1);
        autoMelodyConsec = prefs.getInt("automaticMelodyConsec", 1);
        autoRecordingConsec = prefs.getInt("automaticRecordingConsec", 1);
        autoCompositionConsec = prefs.getInt("automaticCompositionConsec", 1);
        prefs.getInt("createRandomMelody", 0);
        prefs.getInt("createRandomRhythm", 0);
        preferredWidth = prefs.getInt("preferredWidth", DrawUtils.dpToPxInt(context, 80));
        preferredHeight = prefs.getInt("preferredHeight", DrawUtils.dpToPxInt(context, 80));

        daysToCheckInstruments = prefs.getInt("daystochecknewInstr", 30);
        serverTester = prefs.getBoolean("serverTester",false);
        // Overwrites the static contentServerUrl, which all instances share, so loading any
        // instance replaces the value for the whole process.
        contentServerUrl = prefs.getString("contentServerUrl", InstrumentCatalog.firstServerUrl);
        becomeTester = prefs.getBoolean("becomeTester",false);
        lastInstrumentCheck = prefs.getString("lastDateCheckedInstruments","20200101");
        timesRated = prefs.getInt("timestorate",0);
        appRated = prefs.getBoolean("apprated",false);
    }

    /**
     * Each setter below follows the same pattern: assign the field, put the value under its key,
     * and commit, which writes to disk on the calling thread. Boolean parameters are unboxed by
     * putBoolean, so passing null throws NullPointerException.
     */
    public void setChordChecked(Boolean chordChecked) {
        this.chordChecked = chordChecked;
        editor.putBoolean("chordCheckBox", chordChecked);
        editor.commit();
    }

    public void setLatencyMeasured(Boolean latencyMeasured) {
        this.latencyMeasured = latencyMeasured;
        editor.putBoolean("latencyMeasured", latencyMeasured);
        editor.commit();
    }

    public void setLatencyValue(int latencyValue) {
        this.latencyValue = latencyValue;
        editor.putInt("latencyValue", latencyValue);
        editor.commit();
    }

    public void setMelodyChecked(Boolean melodyChecked) {
        this.melodyChecked = melodyChecked;
        editor.putBoolean("melodyCheckBox", melodyChecked);
        editor.commit();
    }

    public void setRhythmChecked(Boolean rhythmChecked) {
        this.rhythmChecked = rhythmChecked;
        editor.putBoolean("rhythmCheckBox", rhythmChecked);
        editor.commit();
    }

    public void setFirstTime(Boolean firstTime) {
        this.firstTime = firstTime;
        editor.putBoolean("PrimeraVez", firstTime);
        editor.commit();
    }

    public void setFirstRhythms(Boolean firstRhythms) {
        this.firstRhythms = firstRhythms;
        editor.putBoolean("prvezRitmos", firstRhythms);
        editor.commit();
    }

    public void setLanguageChanged(Boolean languageChanged) {
        this.languageChanged = languageChanged;
        editor.putBoolean("changedLanguage", languageChanged);
        editor.commit();
    }

    public void setStringChecked(Boolean stringChecked) {
        this.stringChecked = stringChecked;
        editor.putBoolean("stringCheckBox", stringChecked);
        editor.commit();
    }

    public void setPercussionChecked(Boolean percussionChecked) {
        this.percussionChecked = percussionChecked;
        editor.putBoolean("percussionCheckBox", percussionChecked);
        editor.commit();
    }

    public void setWindChecked(Boolean windChecked) {
        this.windChecked = windChecked;
        editor.putBoolean("windCheckBox", windChecked);
        editor.commit();
    }

    public void setMobileService(String mobileService) {
        this.mobileService = mobileService;
        editor.putString("MobileService", mobileService);
        editor.commit();
    }

    public void setLanguage(String language) {
        this.language = language;
        editor.putString("Language", language);
        editor.commit();
    }

    public void setAuthor(String author) {
        this.author = author;
        editor.putString("Author", author);
        editor.commit();
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
        editor.putInt("BPM", bpm);
        editor.commit();
    }

    public void setPlaybackStart(int playbackStart) {
        this.playbackStart = playbackStart;
        editor.putInt("playbackStartPosition", playbackStart);
        editor.commit();
    }

    public void setPlaybackEnd(int playbackEnd) {
        this.playbackEnd = playbackEnd;
        editor.putInt("playbackEndPosition", playbackEnd);
        editor.commit();
    }

    public void setBecomeTester(Boolean becomeTester) {
        this.becomeTester = becomeTester;
        editor.putBoolean("becomeTester",becomeTester);
        editor.commit();
    }

    public void setDaysToCheckInstruments(int daysToCheckInstruments) {
        this.daysToCheckInstruments = daysToCheckInstruments;
        editor.putInt("daystochecknewInstr",daysToCheckInstruments);
        editor.commit();
    }

    /**
     * Sets only the serverTester field and the "serverTester" key, whatever the parameter is
     * named. The becomeTester field changes only through setBecomeTester.
     */
    public void setServerTester(Boolean becomeTester)
    {
        this.serverTester = becomeTester;
        editor.putBoolean("serverTester",becomeTester);
        editor.commit();
    }

    public void setStereoMode(Boolean stereoMode)
    {
        this.stereoMode = stereoMode;
        editor.putBoolean("StereoMode",stereoMode);
        editor.commit();
    }

    public void setLastInstrumentCheck(String lastInstrumentCheck) {
        this.lastInstrumentCheck = lastInstrumentCheck;
        editor.putString("lastDateCheckedInstruments",this.lastInstrumentCheck );
        editor.commit();
    }

    public void setImportedChecked(Boolean importedChecked) {
        this.importedChecked = importedChecked;
        editor.putBoolean("importedCheckBox", importedChecked);
        editor.commit();
    }

    public void setAutoRhythmConsec(int autoRhythmConsec) {

        this.autoRhythmConsec = autoRhythmConsec;
        editor.putInt("automaticRhythmConsec", autoRhythmConsec);
        editor.commit();
    }

    public void setAutoSavedSongId(long autoSavedSongId) {
        this.autoSavedSongId = autoSavedSongId;
        editor.putLong("AutoSavedSongId", autoSavedSongId);
        editor.commit();
    }

    public void setAutoRecordingConsec(int autoRecordingConsec) {
        this.autoRecordingConsec = autoRecordingConsec;
        editor.putInt("automaticRecordingConsec", autoRecordingConsec);
        editor.commit();
    }

    public void setAutoChordConsec(int autoChordConsec) {
        this.autoChordConsec = autoChordConsec;
        editor.putInt("automaticChordConsec", autoChordConsec);
        editor.commit();
    }

    public void setAutoMelodyConsec(int autoMelodyConsec) {
        this.autoMelodyConsec = autoMelodyConsec;
        editor.putInt("automaticMelodyConsec", autoMelodyConsec);
        editor.commit();
    }

    public void setAutoCompositionConsec(int autoCompositionConsec) {
        this.autoCompositionConsec = autoCompositionConsec;
        editor.putInt("automaticCompositionConsec", autoCompositionConsec);
        editor.commit();
    }

    /**
     * Adds one to the in-memory count first, then persists the new value, so each call raises the
     * stored count by one.
     */
    public void incrementTimesRated() {
        timesRated += 1;
        editor.putInt("timestorate", timesRated);
        editor.commit();
    }

    public void setAppRated(Boolean appRated) {
        this.appRated = appRated;
        editor.putBoolean("apprated", appRated);
        editor.commit();
    }

    public void setPreferredWidth(int preferredWidth) {
        this.preferredWidth = preferredWidth;
        editor.putInt("preferredWidth", preferredWidth);
        editor.commit();
    }

    public void setPreferredHeight(int preferredHeight) {
        this.preferredHeight = preferredHeight;
        editor.putInt("preferredHeight", preferredHeight);
        editor.commit();
    }

    public void setKeyNoteId(int keyNoteId) {
        this.keyNoteId = keyNoteId;
        editor.putInt("keyNoteId", keyNoteId);
        editor.commit();
    }

    public void setOwnChecked(Boolean ownChecked) {
        this.ownChecked = ownChecked;
        editor.putBoolean("ownChecBox", ownChecked);
        editor.commit();
    }

    /**
     * getMeasureTicks sees the new mode at once, but the stored playbackEnd is not recomputed.
     */
    public void setMode(int newMode) {
        mode = newMode;
        editor.putInt("mode", mode);
        editor.commit();
    }

    public void setFirstCompEmpty(Boolean firstCompEmpty) {
        this.firstCompEmpty = firstCompEmpty;
        editor.putBoolean("firstTimeCompEmpty", firstCompEmpty);
        editor.commit();
    }

    public void setFirstCompWithContent(Boolean b) {
        this.firstCompWithContent = b;
        editor.putBoolean("firstTimeCompWithContent", b);
        editor.commit();
    }

    public void setFirstMelodyEmpty(Boolean b) {
        this.firstMelodyEmpty = b;
        editor.putBoolean("firstTimeMelodyEmpty", b);
        editor.commit();
    }
    public void setFirstRhythmEmpty(Boolean b) {
        this.firstRhythmEmpty = b;
        editor.putBoolean("firstTimeRhythmEmpty", b);
        editor.commit();
    }

    public void setPro(Boolean isPro) {
        this.isPro = isPro;
        editor.putBoolean("Verspro", isPro);
        editor.commit();
    }

    /**
     * Commits whatever is pending on the shared editor. Every setter here already commits its own
     * key.
     */
    public void commitChanges() {
        editor.commit();
    }

    public void setScaleId(int scaleId) {
        this.scaleId = scaleId;
        editor.putInt("idScale", scaleId);
        editor.commit();
    }

    public void setBeatDenominator(int beatDenominator) {
        this.beatDenominator = beatDenominator;
        editor.putInt("beatD", beatDenominator);
        editor.commit();
    }

    public void setBeatCount(int beatCount) {
        this.beatCount = beatCount;
        editor.putInt("beatN", beatCount);
        editor.commit();
    }
}
