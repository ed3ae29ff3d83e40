package app.music.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import app.InstrumentCatalog;
import app.database.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Maps a note and an instrument to an audio file name.
 */
public class AudioSample {

    protected long noteId;
    protected String audioFile;
    protected long instrumentId;

    public AudioSample() {
        this.noteId = 0;
        this.audioFile = "";
        this.instrumentId = 0;
    }

    /**
     * Loads the audio file name of an idNote and an InstrumentId
     *
     * @param context Allplication Context
     * @return true if found
     */
    public boolean load(Context context, DatabaseManager dbManager) {

        // Initialize database manager
        DatabaseManager manager = dbManager;
        // A null manager is allowed; one is then built from the context.
        if (dbManager == null) {
            manager = new DatabaseManager(context);
        }

        // now load files
        Cursor cursor = manager.getNoteFiles(this.noteId, this.instrumentId);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                // Only the first matching row's file name is used.
                this.audioFile = cursor.getString(cursor.getColumnIndexOrThrow("audiofile"));

                // Close db cursor
                cursor.close();
                return true;
            }
        }
        // On false, audioFile keeps its previous value.
        return false;
    }

    public InputStream openStream(Context context) throws Exception {

        // Returns null when the instrument is not found in the database.
        InputStream fis = null;

        Instrument inst = new Instrument();
        inst.setItemId(this.instrumentId);

        // Load the instrument
        if (inst.loadFromDatabase(context)) {

            // Si es instrumento NATIVO
            if (InstrumentCatalog.isKnownInstrument(inst.getDatetime())) {

                // Convertir a file name
                String fileName = InstrumentCatalog.toSampleName(inst.getDatetime(), this.audioFile);

                // Built-in instruments are read from raw resources by a name derived from the
                // instrument's datetime and the file name.
                int resID = context.getResources().getIdentifier(fileName, InstrumentCatalog.rawDir, context.getPackageName());

                fis = context.getResources().openRawResource(resID);

                // Otherwise --- Si es un instrumento local
            } else {
                // Abrir sample
                ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                File directory = cw.getDir("instruments", Context.MODE_PRIVATE);
                // Local instruments live in the app-private "instruments" directory under
                // <datetime>/<audioFile>.wav. The caller owns and must close the stream.
                File sampleFile = new File(directory, inst.getDatetime() + "/" + this.audioFile + ".wav");

                // Create file stream
                if (sampleFile.exists()) {
                    fis = new FileInputStream(sampleFile);
                } else {
                    throw new Exception("File " + sampleFile.getAbsolutePath() + " does not exists");
                }
            }
        }
        return fis;
    }

    /**
     * Sets the instrument ID
     *
     * @param id The ID of the instrument
     */
    public void setInstrumentId(long id) {
        this.instrumentId = id;
    }

    /**
     * Sets the Note ID from the database
     *
     * @param id The ID of the note
     */
    public void setNoteId(long id) {
        this.noteId = id;
    }
}
