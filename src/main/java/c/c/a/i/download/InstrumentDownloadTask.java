/*
 * Downloads, on a background thread, an audio zip and an SVG icon for each instrument in the list.
 * The zip comes from the base URL plus the instrument's datetime value and goes to an
 * AudioDownloader for "instruments"; the icon comes from its image URL and goes to one for
 * "images". A running file count, two per instrument, is the task's result; the first failure sets
 * it negative and stops the loop, so later instruments are left untouched. Progress flows through
 * publishProgress to onProgressUpdate, which passes it on with the item id and the current
 * instrument name. onPostExecute compares the count with twice the list size to pick onSuccess or
 * onFailure.
 */
package c.c.a.i.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.AppSettings;
import app.database.AudioDownloader;
import app.database.ProgressListener;
import app.music.model.Instrument;
import app.net.ApiUrls;
import app.net.ContentDownloader;
import c.c.a.i.listener.InstrumentDownloadListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class InstrumentDownloadTask extends AsyncTask<Void, Integer, Integer> {

    /**
     * Context used to open streams, save files and update instrument state.
     */
    private Context context;
    /**
     * Set by downloadInstruments to whether every file was counted; isSuccess reads it.
     */
    boolean success;
    int itemId;
    InstrumentDownloadListener listener;
    String baseUrl;
    ArrayList<Instrument> instruments;
    /**
     * Name of the instrument being processed, set on the background thread and read in
     * onProgressUpdate whenever an update is delivered.
     */
    String currentName;

    private static final String TAG = InstrumentDownloadTask.class.getSimpleName();


    public InstrumentDownloadTask(Context context, int itemId, String baseUrl, ArrayList<Instrument> instruments, InstrumentDownloadListener listener) {
        this.context = context;
        this.instruments = instruments;
        new AppSettings(context);
        this.baseUrl = baseUrl;
        this.listener = listener;
        this.itemId = itemId;
    }

    @Override
    protected void onPreExecute() {
    }


    @Override
    protected Integer doInBackground(Void... voids) {
        return downloadInstruments();
    }

    /**
     * Wraps publishProgress so both the loop and the per-file ProgressListener post values that
     * end up in onProgressUpdate.
     */
    public void reportProgress(int p) {
        publishProgress(p);
    }


    public Integer downloadInstruments() {
        success = false;
        // Each instrument's share of 100 by integer division: 3 instruments give 33, so the loop
        // posts 1, 33, 34, 66, 67, 99 and onPostExecute adds 100.
        int p = 100 / instruments.size();

        // t counts saved files, two per instrument; -1 (offline, missing stream, other exception)
        // or -2 (IOException while saving) marks a failure. r is the progress reached after the
        // instruments already done.
        int t = 0;
        int r = 0;
        for (int i = 0; i < instruments.size(); i++) {
            // Also catches the offline case, which sets t to -1 without breaking, at the start of
            // the next pass.
            if (t < 0) {
                break;
            }
            int partProgress = r + 1;
            reportProgress(partProgress);
            currentName = instruments.get(i).getName();

            try {
                if (ApiUrls.isOnline()) {
                    ContentDownloader cd = new ContentDownloader();
                    // The datetime value both completes the archive URL and names the saved zip
                    // and icon.
                    String fileUrl = baseUrl + instruments.get(i).getDatetime();
                    cd.setUrl(fileUrl);
                    InputStream stream = cd.openStream(context);
                    long contentLength = cd.getContentLength();
                    if (stream != null) {

                        AudioDownloader downloader = new AudioDownloader("instruments", instruments.get(i).getDatetime() + ".zip", contentLength, context);

                        // Forwards each value from the downloader, cast to int, as a progress
                        // update.
                        downloader.setProgressListener(new ProgressListener() {
                            @Override
                            public void onProgress(long bytes) {
                                reportProgress((int) bytes);
                            }
                        });
                        // Second argument to downloadAndExtract: 10 below the end of this
                        // instrument's share, e.g. 0 + 33 - 10 = 23 for the first of three.
                        int currentPp = r + p - 10;
                        try {
                            downloader.downloadAndExtract(stream, currentPp);
                            stream.close();
                        } catch (IOException ioException) {

                            FirebaseCrashlytics.getInstance().setCustomKey("DownloadInstrumentAudioFile", "Error 1");
                            FirebaseCrashlytics.getInstance().recordException(ioException);
                             ioException.printStackTrace();
                            Log.e(TAG, "Could not save file from " + fileUrl, ioException);
                            // Stops the whole list; this instrument is not marked downloaded.
                            t = -2;
                            break;
                        }
                        // First of this instrument's two counts, for the audio archive.
                        t++;
                        stream.close();

                        //Download icon
                        cd.setUrl(instruments.get(i).getUrlImage());
                        InputStream stream2 = cd.openStream(context);
                        if (stream2 != null) {
                            downloader = new AudioDownloader("images", instruments.get(i).getDatetime() + ".svg", context);
                            try {
                                downloader.saveStream(stream2);
                                stream2.close();
                            } catch (IOException ioException) {
                                FirebaseCrashlytics.getInstance().setCustomKey("DownloadInstrumentAudioFile", "Error 2");
                                FirebaseCrashlytics.getInstance().recordException(ioException);
                                ioException.printStackTrace();
                                Log.e(TAG, "Could not save icon from " + fileUrl, ioException);
                                t = -2;
                                break;
                            }
                        } else {
                            // A missing icon stream fails the list even though the audio archive
                            // was already saved.
                            t = -1;
                            break;
                        }
                        t++;

                        // Each instrument counts two files: audio archive and icon
                        if ((i + 1) * 2 == t) {
                            // Marked downloaded only if the files also pass verifyFiles; if not,
                            // the count still stands and the loop goes on.
                            if (instruments.get(i).verifyFiles(context)) {
                                instruments.get(i).setDownloaded(true, context);
                            }
                        }


                    } else {
                        t = -1;
                        break;
                    }
                } else {
                    // No break here, so progress still advances one step before the check at the
                    // top of the loop ends it.
                    t = -1;
                }

            } catch (Exception e) {

                FirebaseCrashlytics.getInstance().setCustomKey("DownloadInstrumentAudioFile", "Error 3");
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                Log.e(TAG, "exception " + e.getMessage());
                // Any other exception, such as one from isOnline or verifyFiles, ends the loop
                // with t at -1.
                t = -1;
                break;

            }

            r += p;
            reportProgress(r);
        }

        // True only if no step failed, since any failure leaves t negative; 3 instruments need t
        // == 6.
        success = t == (instruments.size() * 2);

        return t;
    }

    public boolean isSuccess() {
        return success;
    }


    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        reportProgress(100);
        // The returned count, not the success field, picks the callback; a negative or partial
        // count calls onFailure.
        if (result != null && result == (instruments.size() * 2)) {
            listener.onSuccess(itemId);
        } else {
            listener.onFailure(itemId);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... prog) {
        // Only the first posted value is used, paired with the item id and the current name.
        if (listener != null) {
            listener.onProgress(prog[0], itemId, currentName);
        }
    }
}
