/*
 * Maps an instrument id to the base name of its sample file and turns that name into a readable
 * stream. loadAudioFile must run first to fill audioFile from the database. openStream then
 * reloads the instrument to choose between a bundled raw resource named through InstrumentCatalog
 * and "<audioFile>.wav" in the app's private rhythms directory. saveFiles separately checks the
 * download cache for a set of note names.
 */
package app.music.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;

import app.InstrumentCatalog;
import app.database.AudioDownloader;
import app.database.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class InstrumentAudioFile {
	protected long idInstrument = 0;
	protected String audioFile = "";

	public InstrumentAudioFile() {
	}

	/**
	 * Lowercases each note, appends .wav and stops at the first uncached file; returns true only
	 * if all files are cached, which includes an empty array.
	 */
	public static boolean saveFiles(Context context, String[] notes) {
		boolean mp3Cached = true;
		AudioDownloader downloader = new AudioDownloader("rhythms", context);
		for(int i=0; i < notes.length && mp3Cached; i++){
			downloader.setFileName(notes[i].toLowerCase()+".wav");
			mp3Cached = downloader.isCached("");
		}
		return mp3Cached;
	}

	/**
	 * Uses the first row only; when there is no row, audioFile keeps its previous value and false
	 * is returned.
	 */
	public boolean loadAudioFile(Context context, DatabaseManager dbManager) {
		if(dbManager == null)
			dbManager = new DatabaseManager(context);
		Cursor cursor = dbManager.getInstrumentAudioFiles(idInstrument);
		if (cursor != null && cursor.moveToFirst()) {
			this.audioFile = cursor.getString(cursor.getColumnIndexOrThrow("audiofile"));
			cursor.close();
			return true;
		}
		return false;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("idInstrument", this.getIdInstrument());
		values.put("audiofile", this.getAudioFile());
		return values;
	}

	public String getAudioFile() {
		return audioFile;
	}

	/**
	 * The caller owns the returned stream and must close it.
	 */
	public InputStream openStream(Context context) throws Exception {
		InputStream sampleStream;
		Instrument instrument = Instrument.loadById(context, idInstrument);
		if(InstrumentCatalog.isKnownInstrument(instrument.getDatetime())) {
			String sampleFile = InstrumentCatalog.toSampleName(instrument.getDatetime(), audioFile);
			// getIdentifier gives 0 when no resource matches, and openRawResource then throws.
			int resourceId = context.getResources().getIdentifier(sampleFile, InstrumentCatalog.rawDir, context.getPackageName());
			sampleStream = context.getResources().openRawResource(resourceId);
		} else {
			ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
			File directory = cw.getDir("rhythms", Context.MODE_PRIVATE);
			File wavFile = new File(directory, audioFile+".wav");
			if(wavFile.exists()) {
				sampleStream = new FileInputStream(wavFile);
			} else {
				throw new Exception("File "+wavFile.getAbsolutePath()+" does not exists");
			}
		}
		return sampleStream;
	}

	public long getIdInstrument() {
		return idInstrument;
	}

	public void save(Context context) {
		new DatabaseManager(context).insertRow("InstrumentAudioFile", toContentValues());
	}

	public void setIdInstrument(long idInstrument) {
		this.idInstrument = idInstrument;
	}

	public InstrumentAudioFile(long idInstrument, String audioFile) {
		this.audioFile = audioFile;
		this.idInstrument = idInstrument;
	}
}
