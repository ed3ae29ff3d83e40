/*
 * Downloads the instrument and rhythm catalogues as JSON from the address given to setUrl and
 * merges them into the local database, and can also open that address as a raw byte stream. Each
 * fetch method queues a Volley GET whose response listener starts a new thread, and that thread
 * runs the matching download method: it parses every entry, then inserts or updates them inside
 * one database transaction. The outcome reaches the caller's listener through onStart: 0 when at
 * least one entry was new, 1 when all already existed, 2 when parsing or the request failed.
 * setUrl must be called first, and the context must be an Activity, since results are posted with
 * runOnUiThread.
 */
package app.net;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.AppSettings;
import app.database.DatabaseManager;
import app.music.model.Instrument;
import app.music.model.InstrumentAbbreviation;
import app.music.model.Rhythm;
import c.c.a.i.listener.InstrumentDownloadListener;
import c.c.a.i.listener.RhythmDownloadListener;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentDownloader {

    private static final String TAG = "a";
    private String url;
    /**
     * Length reported by the last openStream connection; it stays 0 until a connection succeeds,
     * and URLConnection reports -1 when the server gives no length.
     */
    private long contentLength = 0;

    //region INSTRUMENTS
    final void downloadInstruments(Context context, JSONObject response, InstrumentDownloadListener listener) {
        Instrument instrument;
        JSONObject jsonInstrument;
        List<Instrument> instruments = new ArrayList<>();
        AppSettings settings = new AppSettings(context);
        InstrumentAbbreviation abbreviation = new InstrumentAbbreviation();
        // The abbreviation is looked up from the app language; its id keys both the saved
        // instrument rows and the classification translations.
        abbreviation.setAbbreviation(settings.language);
        abbreviation.load(context);
        boolean hasNew = false;

        try {
            JSONArray array = response.getJSONArray("instruments");

            // All entries are parsed before any database write, so a missing or mistyped field in
            // any entry throws before the transaction starts.
            for (int i = 0; i < array.length(); i++) {
                jsonInstrument = array.getJSONObject(i);
                instrument = new Instrument();
                // The JSON id is kept through setDatetime and is the key later passed to
                // removeByName.
                instrument.setDatetime(jsonInstrument.getString("id"));
                instrument.setName(jsonInstrument.getString("name"));
                instrument.setClassification(jsonInstrument.getString("classification"));
                instrument.setUrl(jsonInstrument.getString("url"));
                instrument.setUrlSample(jsonInstrument.getString("url_sample_resource"));
                instrument.setUrlNoteFiles(jsonInstrument.getString("url_files_download"));
                instrument.setUrlImage(jsonInstrument.getString("image"));
                instrument.setHidden(false);
                instrument.setType(jsonInstrument.getString("type"));
                // Only the exact string true marks an instrument as pro; any other value gives
                // false.
                instrument.setVerspro(jsonInstrument.getString("pro").equals("true"));
                instrument.setGain(jsonInstrument.getDouble("gain"));
                instrument.setOrder(jsonInstrument.getInt("order"));
                instrument.setClassificationT(jsonInstrument.getString("classification_name"));
                instruments.add(instrument);
            }

            DatabaseManager databaseManager = new DatabaseManager(context);
            databaseManager.startTransaction();

            for (Instrument i : instruments) {
                // A false result is treated as no stored instrument matching, so it is saved as
                // new and not yet downloaded; otherwise the existing entry is updated.
                if (!i.removeByName(context, i.getDatetime())) {
                    i.setDownloaded(false);
                    i.setNew(true);
                    i.save(context, abbreviation.getId(), databaseManager);
                    hasNew = true;
                } else {
                    i.update(context, abbreviation.getId(), databaseManager);
                }
                // The classification translation for the current language is inserted when missing
                // and updated when present.
                if (!i.isTranslated(context, i.getClassification(), abbreviation.getId(), databaseManager)) {
                    i.saveTranslation(context, databaseManager, abbreviation.getId(), i.getClassification(), i.getClassificationT());
                } else {
                    i.updateTranslation(context, databaseManager, abbreviation.getId(), i.getClassification(), i.getClassificationT());
                }
            }

            databaseManager.commitTransaction();
            databaseManager.endTransaction();

            // hasNew is set by any single new instrument, so one new entry among many is enough to
            // report 0.
            if (hasNew) {
                if (listener != null) {
                    final InstrumentDownloadListener l = listener;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            l.onStart(0);
                        }
                    });
                }
            } else {
                if (listener != null) {
                    final InstrumentDownloadListener l = listener;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            l.onStart(1);
                        }
                    });
                }
            }
        } catch (JSONException ex) {
            // Reported to the listener as code 2.
            Log.e(TAG, "Error descargando instrumentos: " + ex.getMessage());
            ex.printStackTrace();
            if (listener != null) {
                final InstrumentDownloadListener l = listener;
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        l.onStart(2);
                    }
                });
            }
        }
    }

    /**
     * Carries the downloader, context and listener from fetchInstruments into the callback, since
     * a static nested class has no outer instance.
     */
    static class InstrumentResponseListener implements Response.Listener<JSONObject> {
        final ContentDownloader downloader;
        final Context context;
        final InstrumentDownloadListener listener;

        InstrumentResponseListener(ContentDownloader downloader, Context context, InstrumentDownloadListener listener) {
            this.downloader = downloader;
            this.context = context;
            this.listener = listener;
        }

        public void onResponse(JSONObject response) {
            // Each response gets its own thread, so parsing and saving do not run on Volley's
            // delivery thread.
            new Thread(new InstrumentParseTask(this, response)).start();
        }

        static class InstrumentParseTask implements Runnable {
            final InstrumentResponseListener response;
            final JSONObject object;

            InstrumentParseTask(InstrumentResponseListener response, JSONObject object) {
                this.response = response;
                this.object = object;
            }

            @Override
            public void run() {
                response.downloader.downloadInstruments(response.context, object, response.listener);
            }
        }
    }

    public InputStream openStream(Context context) {
        InputStream i = null;
        String urlStr = this.url;
        URL url = null;
        try {
            url = new URL(urlStr);
            // This first connection is opened only to read the content length; the stream below
            // comes from a second open of the same URL.
            URLConnection ucon = url.openConnection();
            ucon.connect();
            contentLength = ucon.getContentLength();
            // Buffered in 8192-byte chunks. Any failure on the way is logged and null is returned,
            // so callers must check for it.
            i = new BufferedInputStream(url.openStream(), 8192);
        } catch (Exception ex) {
            Log.e(TAG, "error download file direct:" + ex.getMessage() + " url: " + urlStr);
            ex.printStackTrace();
        }
        return i;
    }

    public void fetchInstruments(Context context, final InstrumentDownloadListener listener) {
        // GET with no request body; the success listener hands off to a background thread, while
        // the error listener below calls onStart(2) directly, without runOnUiThread.
        JsonObjectRequest jr = new JsonObjectRequest(Request.Method.GET, this.url, null,
                new InstrumentResponseListener(this, context, listener),
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onStart(2);
                        }
                    }
                }
        );
        // The request queue is obtained with the application context rather than the one passed
        // in.
        VolleySingleton.getInstance(context.getApplicationContext()).getRequestQueue().add(jr);
    }
    //endregion


    //region RHYTHM
    final void downloadRhythms(Context context, JSONObject response, RhythmDownloadListener listener) {
        // Same flow as downloadInstruments, but new entries are detected with existsInDb and no
        // translations are kept.
        Rhythm rhythm;
        JSONObject jsonRhythm;
        List<Rhythm> rhythms = new ArrayList<>();
        boolean hasNew = false;

        try {
            JSONArray array = response.getJSONArray("rhythms");

            for (int i = 0; i < array.length(); i++) {
                jsonRhythm = array.getJSONObject(i);
                rhythm = new Rhythm();
                rhythm.setDatetime(jsonRhythm.getString("id"));
                rhythm.setName(jsonRhythm.getString("name"));
                // Downloaded rhythms get an empty author, owner out, and N for highlight and
                // favorite, none of which the JSON carries.
                rhythm.setAuthor("");
                rhythm.setOwner("out");
                rhythm.setHighlight("N");
                rhythm.setFavorite("N");
                rhythm.setSampleUrl(jsonRhythm.getString("url_sample_resource"));
                rhythm.setDuration(jsonRhythm.getInt("size"));
                rhythm.setBpm(jsonRhythm.getInt("bpm"));
                rhythm.setBeatDenominator(jsonRhythm.getInt("beatd"));
                rhythm.setBeatNumerator(jsonRhythm.getInt("beatn"));
                rhythm.setGender(jsonRhythm.getString("musicstyle"));
                String ils = jsonRhythm.getString("rhythmInstrumentsList");
                // Strips brackets and quotes from the list text, so ["a","b"] becomes a,b.
                ils = ils.replace("[", "").replace("]", "").replace("\"", "");
                rhythm.setInstrumentList(ils);
                rhythm.setOrderIndex(jsonRhythm.getInt("orderIndex"));
                // Only brackets are removed, so a nested pattern like [[1,2],[3]] is flattened to
                // 1,2,3 before parseNotes reads it; rebuildChannels is called only after the notes
                // are parsed.
                String notes = jsonRhythm.getString("pattern").replace("[", "").replace("]", "");
                rhythm.parseNotes(context, notes);
                rhythm.rebuildChannels();
                rhythm.setVerspro(jsonRhythm.getString("pro").equals("true"));
                rhythm.parseSettings(context, jsonRhythm.getString("rhytmMelodyChordInstruments"));
                rhythm.setName(jsonRhythm.getString("name"));
                rhythm.setAuthor("");
                rhythms.add(rhythm);
            }
            DatabaseManager db = new DatabaseManager(context);
            db.startTransaction();
            for (Rhythm r : rhythms) {
                // Rhythms not yet stored are saved as new and not downloaded; existing ones have
                // the new flag cleared and are saved in full through saveAll.
                if (!r.existsInDb(context, db)) {
                    hasNew = true;
                    r.setDownloaded(false);
                    r.setNew(true);
                    r.saveToDb(context, db);
                } else {
                    r.setNew(false);
                    r.saveAll(context, db);
                }
            }
            db.commitTransaction();
            db.endTransaction();
            if (hasNew) {
                if (listener != null) {
                    final RhythmDownloadListener l = listener;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            l.onStart(0);
                        }
                    });
                }
            } else {
                if (listener != null) {
                    final RhythmDownloadListener l = listener;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            l.onStart(1);
                        }
                    });
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Error descargando ritmos: " + ex.getMessage());
            ex.printStackTrace();
            if (listener != null) {
                final RhythmDownloadListener l = listener;
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        l.onStart(2);
                    }
                });
            }
        }

    }

    /**
     * Holds the downloader, context and rhythm listener for the callback, in the same way as
     * InstrumentResponseListener.
     */
    static class RhythmResponseListener implements Response.Listener<JSONObject> {
        final ContentDownloader downloader;
        final Context c;
        final RhythmDownloadListener listener;

        RhythmResponseListener(ContentDownloader downloader, Context c, RhythmDownloadListener listener) {
            this.downloader = downloader;
            this.c = c;
            this.listener = listener;
        }

        @Override
        public void onResponse(JSONObject response) {
            new Thread(new RhythmParseTask(this, response)).start();
        }

        static class RhythmParseTask implements Runnable {
            final RhythmResponseListener response;
            final JSONObject object;

            RhythmParseTask(RhythmResponseListener response, JSONObject object) {
                this.response = response;
                this.object = object;
            }

            @Override
            public void run() {
                response.downloader.downloadRhythms(response.c, object, response.listener);
            }
        }
    }

    public void fetchRhythms(final Context c, final RhythmDownloadListener listener) {
        // Uses the same url field as fetchInstruments, so the url must point at the rhythm
        // catalogue when this is called.
        JsonObjectRequest jr = new JsonObjectRequest(Request.Method.GET, this.url,
                null,
                new RhythmResponseListener(this, c, listener),
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onStart(2);
                        }
                    }
                }
        );
        VolleySingleton.getInstance(c.getApplicationContext()).getRequestQueue().add(jr);
    }
    //endregion

    public long getContentLength() {
        return contentLength;
    }

    public void setUrl(String url) {
        // Shared by both fetch methods and openStream; each reads it at the moment it is called.
        this.url = url;
    }
}
