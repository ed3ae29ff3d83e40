/*
 * A voice recording placed on a channel, backed by an audio file and stored as a row of the
 * VoiceRecording table through DatabaseManager. insert adds a row and keeps the new id; update
 * writes the current values; load fills this object from the row with its id; queryRecordings
 * builds new objects from matching rows. splitAt cuts the file in two and returns the second half
 * as a new recording, while this one keeps the first half. draw builds the waveform path from the
 * file's samples on first use and reuses it until splitAt clears it.
 */
package app.music.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.Log;

import app.InstrumentCatalog;
import app.audio.AudioUtil;
import app.audio.MetronomeRenderer;
import app.database.DatabaseManager;
import app.media.StorageHelper;

import com.bridelin.musiccreator.uinterface.musiccreator.MusicalSquareView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class VoiceRecording extends PlayableItem {
    private static final String TAG = "a0";

    /**
     * Stays null until a file or a non-empty file path is given; hasFile and isEmpty depend on it.
     */
    private File recordingFile;
    /**
     * Caches the drawn waveform; an empty path means it has not been built yet or must be rebuilt.
     */
    private Path waveformPath;

    public VoiceRecording() {
        super();
        recordingFile = null;
        waveformPath = new Path();
        visibility = "N";
        highlight = "N";
    }

    public VoiceRecording(ChannelItem parent) {
        super(parent);
        visibility = "N";
        highlight = "N";
        recordingFile = null;
        waveformPath = new Path();
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public Instrument getInstrument() {
        return null;
    }

    @Override
    public void setInstrument(Instrument value) {

    }

    public void setSettings(String value) {

    }

    @Override
    public String getTypeName() {
        return null;
    }

    @Override
    public void fromJson(Context context, JSONObject object) throws Exception {

    }

    @Override
    public JSONObject toJsonData() {
        return null;
    }

    /**
     * Stores the recording bpm as "bpm" and duration as "size"; the id is omitted for unsaved
     * items so inserts get a new one.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if(itemId > 0) {
            values.put("idVoiceRecording", itemId);
        }
        values.put("name", getName());
        // datetime is taken from the current time on each call in the form yyyyMMddHHmmss, so
        // every update rewrites it.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Calendar cal = Calendar.getInstance();
        String dateString = dateFormat.format(cal.getTime());
        values.put("datetime", dateString);
        values.put("fileUrl", (recordingFile != null) ? recordingFile.getAbsolutePath() :"");
        // settings holds only the file's name, while fileUrl holds its full path.
        values.put("settings", (recordingFile != null) ? recordingFile.getName() :"");
        values.put("bpm", getBpm());
        values.put("size", duration);
        values.put("origin", getOwner());
        values.put("author", getAuthor());
        return values;
    }

    @Override
    public boolean delete(Context context) {
        DatabaseManager dbManager = new DatabaseManager(context);
        dbManager.deleteVoiceRecording(getItemId());
        deleteFile();
        return true;
    }

    @Override
    public boolean update(Context context, DatabaseManager dbManager) throws Exception {
        return saveToDatabase(context, dbManager);
    }

    @Override
    public VoiceRecording clone() {
        // A fresh instance gets its own empty Path, so the copy rebuilds its waveform when first
        // drawn. The File reference is shared, so deleting the file through either object affects
        // both.
        VoiceRecording clone = new VoiceRecording();
        clone.setItemId(getItemId());
        clone.setLabel(getLabel());
        clone.setBpm(getBpm());
        clone.setName(getName());
        clone.setDuration(duration);
        clone.setChannelPosition(channelPosition);
        clone.setOwner(getOwner());
        clone.setAuthor(getAuthor());
        clone.setMode(mode);
        clone.setBeatDenominator(beatDenominator);
        clone.setBeatNumerator(beatNumerator);
        clone.setOwner(owner);
        clone.setAuthor(author);
        clone.setHidden(isHidden());
        clone.setRecordingFile(recordingFile);
        return clone;
    }

    /**
     * Falls back to a new DatabaseManager when none is passed; the row to update is identified by
     * the id that toContentValues includes for saved items.
     */
    private boolean saveToDatabase(Context context, DatabaseManager databaseManager) {
        if( databaseManager == null) {
            databaseManager = new DatabaseManager(context);
        }
        ContentValues values = toContentValues();
        databaseManager.updateVoiceRecording(values);
        return true;
    }

    /**
     * Returns whether a recording with this name exists.
     */
    public static boolean recordingExists(Context context, String recordingName) {
        DatabaseManager databaseManager = new DatabaseManager(context);
        return databaseManager.voiceRecordingExists(recordingName);
    }



    /**
     * Reads the row for the current item id into this object and returns true only if that row
     * exists. The cursor is closed on both paths.
     */
    public boolean loadFromDatabase(Context context) throws Exception {
        DatabaseManager databaseManager = new DatabaseManager(context);
        Cursor dbData = databaseManager.getVoiceRecording(getItemId());
        boolean retVal = false;
        if( dbData != null && dbData.moveToFirst()) {
            readFromCursor(dbData, context, databaseManager);
            dbData.close();
            retVal = true;
        } else {
            if (dbData != null) {
                dbData.close();
            }
        }
        return retVal;
    }

    /**
     * Builds one new VoiceRecording per matching row, in cursor order; a null or empty cursor
     * gives an empty list.
     */
    public static List<SavedItem> queryRecordings(Context context, ContentValues values) throws Exception {
        DatabaseManager dbManager = new DatabaseManager(context);
        List<SavedItem> outRecordings = new ArrayList<>();
        Cursor dbData = dbManager.getVoiceRecordings(values);
        if( dbData != null && dbData.moveToFirst()) {
            do {
                VoiceRecording recording = fromCursor(dbData);
                outRecordings.add(recording);
            } while (dbData.moveToNext());
            dbData.close();
        }
        return outRecordings;
    }

    private void readFromCursor(Cursor data, Context context, DatabaseManager dbManager) throws Exception {
        setName(data.getString(
                data.getColumnIndexOrThrow("name")));
        // The stored timestamp becomes the label.
        setLabel(data.getString(
                data.getColumnIndexOrThrow("datetime")));
        setFileUrl(data.getString(
                data.getColumnIndexOrThrow("fileUrl")));
        setBpm(data.getInt(data.getColumnIndexOrThrow("bpm")));
        setDuration(data.getInt(data.getColumnIndexOrThrow("size")));
        setSettings(data.getString(data.getColumnIndexOrThrow("settings")));
        setOwner(data.getString(data.getColumnIndexOrThrow("origin")));
        setAuthor(data.getString(data.getColumnIndexOrThrow("author")));
    }

    /**
     * Unlike readFromCursor, this also sets the item id from the row, so results can be loaded,
     * updated or deleted later.
     */
    private static VoiceRecording fromCursor(Cursor data) throws Exception {
        VoiceRecording recording = new VoiceRecording();
        recording.setItemId(data.getLong(data.getColumnIndexOrThrow("IdVoiceRecording")));
        recording.setName(data.getString(data.getColumnIndexOrThrow("name")));
        recording.setLabel(data.getString(data.getColumnIndexOrThrow("datetime")));
        recording.setBpm(data.getInt(data.getColumnIndexOrThrow("bpm")));
        recording.setDuration(data.getInt(data.getColumnIndexOrThrow("size")));
        recording.setFileUrl(data.getString(data.getColumnIndexOrThrow("fileUrl")));
        recording.setOwner(data.getString(data.getColumnIndexOrThrow("origin")));
        recording.setAuthor(data.getString(data.getColumnIndexOrThrow("author")));
        return recording;
    }

    /**
     * Stores whatever id insertRow returns. A non-positive id keeps the item unsaved, so
     * toContentValues leaves out the id on the next write.
     */
    public boolean insertRecording(Context context, DatabaseManager dbManager) {
        if( dbManager == null) {
            dbManager = new DatabaseManager(context);
        }
        ContentValues values = toContentValues();
        long newId = dbManager.insertRow("VoiceRecording", values);
        setItemId(newId);
        return newId > 0;
    }

    public boolean hasFile() {
        return recordingFile != null && recordingFile.isFile();
    }

    public File getRecordingFile() {
        return recordingFile;
    }

    public void setRecordingFile(File audioFile) {
        this.recordingFile = audioFile;
    }

    /**
     * An empty string leaves the current file unchanged. Callers must not pass null, because it
     * reaches new File and throws NullPointerException.
     */
    public void setFileUrl(String audioFile) {
        if(!"".equals(audioFile)){
            recordingFile = new File(audioFile);
        }
    }

    @Override
    public PlayableItem splitAt(Context context, int samples) {
        if( recordingFile != null ) {
            int samplesPerBeat = MetronomeRenderer.computeSamplesPerBeat(
                    mode, beatNumerator, beatDenominator, bpm);
            int cutMarginSamples = samplesPerBeat * samples;
            int secondCutSamples = (int)recordingFile.length() - cutMarginSamples;
            File firstCutFile = StorageHelper.createFile(context, InstrumentCatalog.recordingsDir,"rec", true);
            File secondCutFile = StorageHelper.createFile(context, InstrumentCatalog.recordingsDir,"rec", true);
            try {
                StorageHelper.copyBytes(recordingFile, firstCutFile, cutMarginSamples);
                StorageHelper.copyRange(recordingFile, secondCutFile, cutMarginSamples, secondCutSamples);
                VoiceRecording newRecording = clone();
                newRecording.setItemId(0);
                newRecording.setRecordingFile(secondCutFile);
                newRecording.setDuration(this.duration - samples);
                newRecording.setChannelPosition(this.getChannelPosition() + samples);

                // The old file is removed only after both copies succeed.
                recordingFile.delete();
                setRecordingFile(firstCutFile);
                this.duration = samples;
                setItemId(0);
                // Clearing the path makes the next draw rebuild the waveform from the shorter
                // file.
                waveformPath.reset();
                return newRecording;
            }
            catch (IOException ioe) {
                FirebaseCrashlytics.getInstance().setCustomKey("VoiceRecording", "Error 1");
                FirebaseCrashlytics.getInstance().recordException(ioe);
                Log.e(TAG, "Error al copiar archivo");
                ioe.printStackTrace();
            }
        }
        return null;
    }

    /**
     * duration is the file length divided by size, rounded up to an even number: length 1000 with
     * size 3 gives 333, then 334. Without a file, duration is 64.
     */
    public void setBlockSize(int size) {
        if(hasFile()) {
            duration = ((int)recordingFile.length()) / size;
            if (duration % 2 > 0) {
                duration++;
            }
        } else {
            duration = 64;
        }
    }

    @Override
    public boolean isEmpty() {
        return !hasFile();
    }

    @Override
    public void draw(Canvas canvas, MusicalSquareView musicalSquareView) {
        // The waveform is built only once, from a file, while the cached path is empty. An
        // exception is logged and drawing continues with whatever path exists.
        if( recordingFile != null && waveformPath.isEmpty()) {
            try {
                drawWaveform(musicalSquareView);
            }
            catch (Exception e) {
                FirebaseCrashlytics.getInstance().setCustomKey("VoiceRecording", "Error 2");
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "Exception when drawing recording path schema");
                e.printStackTrace();
            }
        }
        // The BPM label is drawn only when a waveform exists.
        if(!waveformPath.isEmpty()) {
            canvas.drawPath(waveformPath, musicalSquareView.getVoiceRecordingPaint());
            musicalSquareView.drawLabel(canvas, "BPM: " +getBpm());
        }
    }

    @Override
    public boolean load(Context context, DatabaseManager dbManager) throws Exception {
        return loadFromDatabase(context);
    }

    @Override
    public boolean insert(Context context, DatabaseManager dbManager) throws Exception {
        return insertRecording(context, dbManager);
    }

    /**
     * Appends one line segment per horizontal pixel of the view's drawable width, which is the
     * size minus padding and twice the inner diagram padding. The baseline sits two thirds down
     * the drawable height. A sample of 16383 with a height of 300 rises about 75 pixels above it.
     * Nothing is added when there are no samples or no width, so draw tries again later.
     */
    public void drawWaveform(MusicalSquareView musicalSquareView) {
        short[] points;
        if(hasFile()) {
            points = AudioUtil.readSamples(recordingFile, true);
            if( points.length > 0) {
                float Xo = musicalSquareView.getPaddingLeft();
                float Yo = musicalSquareView.getPaddingTop();
                float ywidth = musicalSquareView.getHeight() - musicalSquareView.getPaddingTop() -
                        musicalSquareView.getPaddingBottom();
                float xwidth = musicalSquareView.getWidth() - musicalSquareView.getPaddingLeft()
                        - musicalSquareView.getPaddingRight();

                Xo += (int) musicalSquareView.getInnerPaddingDiagram();
                Yo += (int) musicalSquareView.getInnerPaddingDiagram();
                xwidth -= (int) musicalSquareView.getInnerPaddingDiagram() * 2;
                ywidth -= (int) musicalSquareView.getInnerPaddingDiagram() * 2;

                float controlHeight = ywidth /3f;
                float controlY = Yo + controlHeight + controlHeight;

                if( xwidth > 0) {
                    waveformPath.moveTo(Xo, controlY);
                    for (int i = 0; i < xwidth; i++) {
                        // Maps each pixel to a sample index below points.length, because i is less
                        // than xwidth. Even indices above 0 move back by one: with 1000 samples
                        // over 200 pixels, pixel 2 gives index 10, which becomes 9.
                        int index = (int) ((i * 1.0f / xwidth) * points.length);
                        if (index % 2 == 0 && index > 0) {
                            index -= 1;
                        }
                        float y = points[index] / 32767.f;
                        float valueY = controlY - (y * ywidth) / 2;
                        waveformPath.lineTo(Xo + i, valueY);
                    }
                }
            }
        }
    }

    public void deleteFile() {
        if( hasFile() ) {
            recordingFile.delete();
        }
    }

}
