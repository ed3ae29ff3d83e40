/*
 * Represents one instrument row and moves its data between the local database, ContentValues and a
 * minimal JSON form, using DatabaseManager cursors. The inherited datetime field carries the
 * idname key: loaders look a row up either by that key or by itemId and fill in the other, while
 * readFromCursor copies the remaining columns. toContentValues omits the name; save and update
 * write it to a Translation row keyed by idname and language code. Audio streams and icons are
 * resolved through InstrumentAudioFile, InstrumentCatalog and StorageHelper, and verifyFiles
 * checks the download cache, clearing the persisted downloaded flag when a file is missing.
 */
package app.music.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.InstrumentCatalog;
import app.database.AudioDownloader;
import app.database.DatabaseManager;
import app.media.StorageHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Instrument extends SavedItem {

	protected static final String TAG = "i";

	/**
	 * Compared with "rhythm" in getType; the constructor's empty string makes the default kind 6.
	 */
	private String type;
	private String classification;
	private String classificationT;
	private int order;
	private String url;
	private String urlSample;
	private String urlImage;
	private String urlNoteFiles;
	private double gain;

	/**
	 * Sets non-null defaults so getType works before any load; gain starts at 1.
	 */
	public Instrument() {
		this.itemId = 0;
		this.datetime = "";
		this.name = "";
		this.classification = "";
		this.classificationT = "";
		this.downloaded = false;
		this.type = "";
		this.verspro = false;
		this.isNew = false;
		this.order = 0;
		this.gain = 1d;
	}

	/**
	 * Copies every column except idInstrument and idname; callers set whichever of those they did
	 * not search by.
	 */
	private void readFromCursor(Cursor cursor) {
		type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
		classification = cursor.getString(cursor.getColumnIndexOrThrow("classification"));
		classificationT = cursor.getString(cursor.getColumnIndexOrThrow("classificationT"));
		downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) > 0;
		verspro = cursor.getInt(cursor.getColumnIndexOrThrow("isverspro")) > 0;
		isNew = cursor.getInt(cursor.getColumnIndexOrThrow("isnew")) > 0;
		name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
		urlSample = cursor.getString(cursor.getColumnIndexOrThrow("urlsample"));
		urlImage = cursor.getString(cursor.getColumnIndexOrThrow("urlimage"));
		urlNoteFiles = cursor.getString(cursor.getColumnIndexOrThrow("urlnotefiles"));
		order = cursor.getInt(cursor.getColumnIndexOrThrow("order"));
		gain = cursor.getDouble(cursor.getColumnIndexOrThrow("gain"));
	}

	/**
	 * Reads only idname and resolves itemId from it, so the other fields keep constructor
	 * defaults. Throws when no row matches; this is the inverse of toJson.
	 */
	public static Instrument fromJson(Context context, JSONObject obj) throws Exception {
		Instrument instrument = new Instrument();
		instrument.setDatetime(obj.getString("idname"));
		if(!instrument.loadByIdName(context))
			throw new Exception("Instrument "+obj.getString("idname")+" not found");
		return instrument;
	}

	/**
	 * The boolean from loadFromDatabase is dropped, so an id with no row returns an instance
	 * holding only that id and the defaults.
	 */
	public static Instrument loadById(Context context, long idInstrument) {
		Instrument instrument = new Instrument();
		instrument.setItemId(idInstrument);
		instrument.loadFromDatabase(context);
		return instrument;
	}

	/**
	 * Unlike readFromCursor, this fills a new instance, including id and idname, and leaves the
	 * current object unused; idInstrument is read as an int.
	 */
	private Instrument fromCursor(Cursor cursor) {
		Instrument instrument = new Instrument();
		instrument.itemId = cursor.getInt(cursor.getColumnIndexOrThrow("idInstrument"));
		instrument.datetime = cursor.getString(cursor.getColumnIndexOrThrow("idname"));
		instrument.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
		instrument.classification = cursor.getString(cursor.getColumnIndexOrThrow("classification"));
		instrument.classificationT = cursor.getString(cursor.getColumnIndexOrThrow("classificationT"));
		instrument.downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("downloaded")) > 0;
		instrument.verspro = cursor.getInt(cursor.getColumnIndexOrThrow("isverspro")) > 0;
		instrument.isNew = cursor.getInt(cursor.getColumnIndexOrThrow("isnew")) > 0;
		instrument.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		instrument.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
		instrument.urlSample = cursor.getString(cursor.getColumnIndexOrThrow("urlsample"));
		instrument.urlImage = cursor.getString(cursor.getColumnIndexOrThrow("urlimage"));
		instrument.urlNoteFiles = cursor.getString(cursor.getColumnIndexOrThrow("urlnotefiles"));
		instrument.order = cursor.getInt(cursor.getColumnIndexOrThrow("order"));
		instrument.gain = cursor.getDouble(cursor.getColumnIndexOrThrow("gain"));
		return instrument;
	}

	/**
	 * Builds an entry with the fixed id 10000001 and idname "request", marked visible and
	 * downloaded; findMatching and searchMatching append it after the real results.
	 */
	private static SavedItem createRequestInstrument() {
		Instrument instrument = new Instrument();
		instrument.setItemId(10000001L);
		instrument.setDatetime("request");
		instrument.setName("Request");
		instrument.setHidden(false);
		instrument.setDownloaded(true);
		return instrument;
	}

	/**
	 * Sets only datetime, to the idname of one row: the only row when there is one, otherwise a
	 * random index in [0, count). itemId and the other fields are not loaded; returns false when
	 * no row exists.
	 */
	public boolean loadRandom(Context context, String classification, String classification2) {
		Cursor cursor =  new DatabaseManager(context).getRealInstrumentNames(classification, classification2);
		boolean found = true;
		if (cursor != null && cursor.moveToFirst()) {
			if(cursor.getCount() == 1){
				this.datetime = cursor.getString(cursor.getColumnIndexOrThrow("idname"));
			} else {
				int start = 0;
				int max = cursor.getCount();
				if (cursor.moveToPosition(new Random().nextInt(max - start) + start)) {
					this.datetime = cursor.getString(cursor.getColumnIndexOrThrow("idname"));
				} else {
					Log.e("Error", "Error en aleatorio de instrumento");
				}
			}
			cursor.close();
		} else {
			found = false;
		}
		cursor.close();
		return found;
	}

	/**
	 * Resolves itemId from the current idname; no other field is read.
	 */
	public boolean loadByIdName(Context context) {
		Cursor cursor =  new DatabaseManager(context).getInstrumentIdByName(this.datetime);
		if (cursor != null && cursor.moveToFirst()) {
			this.itemId = cursor.getInt(cursor.getColumnIndexOrThrow("idInstrument"));
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Looks up by itemId and fills idname and every other column.
	 */
	public boolean loadFromDatabase(Context context) {
		Cursor cursor = new DatabaseManager(context).getInstrumentDetails(this.itemId);
		if (cursor != null && cursor.moveToFirst()) {
			this.datetime = cursor.getString(cursor.getColumnIndexOrThrow("idname"));
			readFromCursor(cursor);
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Looks up by idname through getInstrumentByName and fills itemId plus every other column.
	 */
	public boolean loadByName(Context context) {
		Cursor cursor =  new DatabaseManager(context).getInstrumentByName(this.datetime);
		if (cursor != null && cursor.moveToFirst()) {
			this.itemId = cursor.getInt(cursor.getColumnIndexOrThrow("idInstrument"));
			readFromCursor(cursor);
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Queries by idname together with type and classification, filling the instance from the first
	 * matching row only.
	 */
	public boolean loadByKey(Context context, String type, String classification) {
		Cursor cursor =  new DatabaseManager(context).getGenreInstruments(this.datetime, type, classification);
		if (cursor != null && cursor.moveToFirst()) {
			this.itemId = cursor.getInt(cursor.getColumnIndexOrThrow("idInstrument"));
			readFromCursor(cursor);
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Returns downloaded instruments for classificationT as new objects, leaving this instance
	 * unchanged; an empty or null cursor yields an empty list.
	 */
	public List<Instrument> listByClassification(Context context, String classificationT) {
		DatabaseManager dbManager = new DatabaseManager(context);
		List<Instrument> instruments = new ArrayList<>();
		Cursor cursor = dbManager.getDownloadedInstruments(classificationT);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Instrument instrument = fromCursor(cursor);
				instruments.add(instrument);
			} while (cursor.moveToNext());
			cursor.close();
		}
		return instruments;
	}

	public List<Instrument> listByKind(Context context, int type, String classificationT) {
		DatabaseManager dbManager = new DatabaseManager(context);
		List<Instrument> instruments = new ArrayList<>();
		// 8 maps to "rhythm" and any other value to "melody", the reverse of getType.
		String typeString = type==8?"rhythm":"melody";
		Cursor cursor =  dbManager.getInstrumentsByType(typeString, classificationT);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Instrument instrument = fromCursor(cursor);
				instruments.add(instrument);
			} while (cursor.moveToNext());
			cursor.close();
		}
		return instruments;
	}

	/**
	 * The key is back-quoted because order is an SQL keyword. itemId, name and classificationT are
	 * not written; the name goes to the Translation table instead.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("idname", this.getDatetime());
		values.put("classification", this.classification);
		values.put("type", this.type);
		values.put("downloaded", getDownloadedInt());
		values.put("isverspro", getVersproInt());
		values.put("isnew", getNewInt());
		values.put("url", this.getUrl());
		values.put("urlsample", this.getUrlSample());
		values.put("urlimage", this.getUrlImage());
		values.put("urlnotefiles", this.getUrlNoteFiles());
		values.put("`order`", this.getOrder());
		values.put("gain", this.getGain());
		return values;
	}

	/**
	 * Row for the Translation table: the language code, the identifier it belongs to (the idname
	 * in saveTranslationFor and update) and the translated text.
	 */
	public ContentValues translationValues(int isocode, String comments, String translation) {
		ContentValues values = new ContentValues();
		values.put("idLanguage", isocode);
		values.put("identifier", comments);
		values.put("traslation", translation);
		return values;
	}

	/**
	 * The request entry is appended only when the filter returned at least one row, so an empty
	 * result stays empty.
	 */
	public List<SavedItem> findMatching(Context context, ContentValues values) {
		DatabaseManager dbManager = new DatabaseManager(context);
		List<SavedItem> instruments = new ArrayList<>();
		Cursor cursor =  dbManager.getInstrumentsByFilter(values);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Instrument instrument = fromCursor(cursor);
				instruments.add(instrument);
			} while (cursor.moveToNext());
			instruments.add(createRequestInstrument());
			cursor.close();
		}
		return instruments;
	}

	/**
	 * Same as findMatching, but queried through getRhythmInstrumentsByFilter.
	 */
	public List<SavedItem> searchMatching(Context context, ContentValues values) {
		DatabaseManager dbManager = new DatabaseManager(context);
		List<SavedItem> instruments = new ArrayList<>();
		Cursor cursor =  dbManager.getRhythmInstrumentsByFilter(values);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Instrument instrument = fromCursor(cursor);
				instruments.add(instrument);
			} while (cursor.moveToNext());
			instruments.add(createRequestInstrument());
			cursor.close();
		}
		return instruments;
	}

	/**
	 * Returns null when no audio file row exists for this itemId.
	 */
	public InstrumentAudioFile getAudioFile(Context context, DatabaseManager dbManager) {
		InstrumentAudioFile f = new InstrumentAudioFile();
		f.setIdInstrument(this.itemId);
		return f.loadAudioFile(context, dbManager)?f:null;
	}

	public String getClassification() {
		return classification;
	}
	public String getClassificationT() {
		return classificationT;
	}
	public double getGain() {
		return gain;
	}

	/**
	 * Narrows the long itemId to int.
	 */
	public int getId() {
		return (int)itemId;
	}

	/**
	 * Known idnames use the catalog's bundled icon; others load "<idname>.svg" through
	 * StorageHelper into a BitmapDrawable. Any exception is reported to Crashlytics and logged,
	 * and null is returned, so callers must accept null.
	 */
	public Drawable getIcon(Context context) {
		try {
			if(InstrumentCatalog.isKnownInstrument(getDatetime())){
				return InstrumentCatalog.getInstrumentIcon(context, getDatetime());
			} else{
				Bitmap bitmap =  StorageHelper.loadImage(context, getDatetime()+".svg");
				return new BitmapDrawable(context.getResources(), bitmap);
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().setCustomKey("Instrument", "Error 1");
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e("Error", "Error loading instrument Icon. "+e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	public int getOrder() {
		return this.order;
	}

	/**
	 * Throws when no audio file row exists; otherwise returns the open stream, which the caller
	 * must close.
	 */
	public InputStream openAudioStream(Context context, DatabaseManager dbManager) throws Exception {
		InputStream sampleStream = null;
		InstrumentAudioFile file = getAudioFile(context, dbManager);
		if(file!=null){
			sampleStream = file.openStream(context);
		} else {
			throw new Exception("file instrument for this idNote: " + itemId + " not found");
		}
		return sampleStream;
	}

	public String getUrl() {
		return this.url;
	}
	public String getUrlImage() {
		return this.urlImage;
	}
	public String getUrlNoteFiles() {
		return this.urlNoteFiles;
	}

	public String getUrlSample() {
		return this.urlSample;
	}

	/**
	 * Checks the Translation table for the given key and language; a null dbManager is replaced by
	 * a new one, as in the other persistence methods.
	 */
	public boolean isTranslated(Context context, String classificationT, int isocode, DatabaseManager dbManager) {
		if(dbManager == null)
			dbManager = new DatabaseManager(context);
		return dbManager.translationExists(classificationT, isocode);
	}

	/**
	 * Kind 8 for "rhythm", 6 for any other type string.
	 */
	@Override
	public int getType() {
		return type.equals("rhythm")? 8 : 6;
	}

	/**
	 * Only returns whether instrumentExists reports the given name; no removal call is made here.
	 */
	public boolean removeByName(Context context, String instrument) {
		DatabaseManager dbManager = new DatabaseManager(context);
		return dbManager.instrumentExists(instrument);
	}

	/**
	 * Checks every file listed in InstrumentCatalog.sampleFiles under "/<idname>" in the
	 * instruments cache, stopping at the first miss. A miss also persists downloaded=false through
	 * setDownloaded. Returns true only if every file is cached.
	 */
	public boolean verifyFiles(Context context) {
		String[] allFiles = InstrumentCatalog.sampleFiles.split(",");
		AudioDownloader downloader = new AudioDownloader("instruments", context);
		boolean allFilesCached = true;
		for(int i=0; i < allFiles.length && allFilesCached; i++){
			downloader.setFileName(allFiles[i]);
			allFilesCached = downloader.isCached("/"+datetime);
		}
		if(!allFilesCached) {
			setDownloaded(false, context);
		}
		return allFilesCached;
	}

	@Override
	public SavedItem clone() {
		return null;
	}

	@Override
	public String getDatetime() {
		return datetime;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Inserts a new row and stores the returned key in itemId, then writes the name translation.
	 */
	public void save(Context context, int vocabularyIsocode, DatabaseManager dbManager) {
		if(dbManager == null)
			dbManager = new DatabaseManager(context);
		this.itemId = dbManager.insertRow("Instrument" , toContentValues());
		saveTranslationFor(context, vocabularyIsocode);
	}

	public void saveTranslation(Context context, DatabaseManager dbmanager, int vocabularyIsocode, String comments, String translatedString) {
		if(dbmanager == null)
			dbmanager = new DatabaseManager(context);
		dbmanager.insertRow("Translation", translationValues(vocabularyIsocode, comments, translatedString));
	}

	/**
	 * Replaces any existing translation for this idname and language by calling
	 * deleteTranslation(idname) before inserting the current name.
	 */
	public void saveTranslationFor(Context context, int vocabularyIsocode) {
		DatabaseManager dbmanager = new DatabaseManager(context);
		if(dbmanager.translationExists(getDatetime(), vocabularyIsocode))
			dbmanager.deleteTranslation(getDatetime());
		dbmanager.insertRow("Translation", translationValues(vocabularyIsocode, getDatetime(), getName()));
	}

	@Override
	public boolean delete(Context context) {
		return false;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	public void setClassificationT(String classificationT) {
		this.classificationT = classificationT;
	}

	/**
	 * Persists the flag at once, keyed by idname, so idname must already be set.
	 */
	public void setDownloaded(Boolean downloaded, Context context) {
		this.downloaded = downloaded;
		new DatabaseManager(context).updateInstrumentDownloaded(getDownloadedInt(), datetime);
	}

	public void setGain(double gain) {
		this.gain = gain;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUrlImage(String urlImage) {
		this.urlImage = urlImage;
	}

	public void setUrlNoteFiles(String urlNoteFiles) {
		this.urlNoteFiles = urlNoteFiles;
	}

	public void setUrlSample(String urlSample) {
		this.urlSample = urlSample;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Writes only idname, the single key fromJson reads back; a JSONException yields null.
	 */
	public JSONObject toJson() {
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("idname", datetime);
		} catch (JSONException e) {
			Log.e(TAG, "Error "+e.getMessage());
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}

	/**
	 * Updates the instrument row, then updates the translation if one exists for this idname and
	 * language, or inserts it otherwise.
	 */
	public void update(Context context, int vocabularyIsocode, DatabaseManager dbManager) {
		if(dbManager == null)
			dbManager = new DatabaseManager(context);
		dbManager.updateInstrument(toContentValues());
		if(dbManager.translationExists(getDatetime(), vocabularyIsocode))
			dbManager.updateTranslation(translationValues(vocabularyIsocode, getDatetime(), getName()));
		else
			saveTranslationFor(context, vocabularyIsocode);
	}

	public void updateTranslation(Context context, DatabaseManager dbmanager, int vocabularyIsocode, String comments, String translatedString) {
		if(dbmanager == null)
			dbmanager = new DatabaseManager(context);
		dbmanager.updateTranslation(translationValues(vocabularyIsocode, comments, translatedString));
	}

	@Override
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	/**
	 * Passes the argument to markInstrumentDownloaded; this instance's fields are not used.
	 */
	public void renameTranslation(Context context, String str_nameAbbreviation) {
		new DatabaseManager(context).markInstrumentDownloaded(str_nameAbbreviation);
	}
}
