/*
 * Downloads one zip for a rhythm from the base URL plus the dash-joined instrument spec, extracts
 * it with an AudioDownloader for "rhythms" whose target dir is "images", then registers each
 * instrument id in the spec and moves the SVG files. The result is 1 when the last id was found,
 * -1 when it was not or when the stream is missing or an IOException hits the inner block, and 0
 * when offline, when saveFiles returns false or after any other exception. onPostExecute turns 1
 * into onSuccess and anything else into onFailure, passing index and slot.
 */
package c.c.a.i.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.database.AudioDownloader;
import app.database.ProgressListener;
import app.music.model.Instrument;
import app.music.model.InstrumentAudioFile;
import app.net.ApiUrls;
import app.net.ContentDownloader;
import c.c.a.i.listener.RhythmDownloadListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;

public class RhythmDownloadTask extends AsyncTask<Void, Integer, Integer> {

    private Context context;
    boolean success;
    /**
     * Raw dash-joined spec, appended to baseUrl to form the download URL.
     */
    String instrumentSpec;
    /**
     * The spec split on "-", e.g. "a-b" gives two ids to register after extraction.
     */
    String[] instrumentIds;
    /**
     * slot and index are echoed back to the listener; progress updates carry index only.
     */
    int slot;
    int index;
    String baseUrl;
    RhythmDownloadListener listener;


    String fileName;


    public RhythmDownloadTask(Context context, String instruments, String fileName, int index, String baseUrl, RhythmDownloadListener listener, int slot) {
        this.context = context;
        this.instrumentSpec = instruments;

        this.instrumentIds = instruments.split("-");

        this.fileName = fileName;
        this.listener = listener;
        this.slot = slot;
        this.index = index;
        this.baseUrl = baseUrl;
    }


    /**
     * Casts the downloader's long value to int; values above Integer.MAX_VALUE would wrap.
     */
    private void reportByteProgress(long p) {
        reportProgress((int) p);
    }

    @Override
    protected void onPreExecute() {
    }


    @Override
    protected Integer doInBackground(Void... voids) {
        return downloadRhythm();
    }

    public void reportProgress(int p) {
        publishProgress(p);
    }


    public Integer downloadRhythm() {
        // Stays 0 when offline, or when an exception leaves the method before total is set.
        int total = 0;
        success = false;
        try {
            if (ApiUrls.isOnline()) {
                ContentDownloader cd = new ContentDownloader();
                reportProgress(0);
                cd.setUrl(baseUrl + instrumentSpec);
                InputStream stream = cd.openStream(context);
                long contentLength = cd.getContentLength();
                // Stays -1 if the stream is null or the inner block throws an IOException, so
                // those cases return -1.
                int downloadResult = -1;
                if (stream != null) {

                    AudioDownloader downloader = new AudioDownloader("rhythms",
                            fileName + ".zip", contentLength, context);
                    downloader.setTargetDir("images");
                    downloader.setProgressListener(new ProgressListener() {
                        @Override
                        public void onProgress(long bytes) {
                            reportByteProgress(bytes);
                        }
                    });
                    try {
                        // Fixed 95 as the second argument, where the instrument task passes a
                        // per-instrument value.
                        downloader.downloadAndExtract(stream, 95);

                        // The last instrument in the list decides the result
                        int res = 0;
                        // If saveFiles returns false no id is registered and the result is 0;
                        // otherwise each found id gets an InstrumentAudioFile with its item id and
                        // lowercased name, and its translation renamed. With ids "a-b" where only
                        // a is found, the result is -1.
                        if (InstrumentAudioFile.saveFiles(context, instrumentIds)) {
                            for (String s : instrumentIds) {
                                Instrument instrument = new Instrument();
                                instrument.setDatetime(s);
                                if (instrument.loadByIdName(context)) {
                                    InstrumentAudioFile instrumentAudioFile = new InstrumentAudioFile(instrument.getItemId(),
                                            s.toLowerCase());
                                    instrumentAudioFile.save(context);
                                    instrument.renameTranslation(context, instrument.getDatetime());
                                    res = 1;
                                } else {
                                    res = -1;
                                }
                            }
                        } else {
                            res = 0;
                        }
                        // Runs whatever res is, but is skipped when an IOException leaves the try
                        // block.
                        downloader.moveSvgFiles();
                        downloadResult = res;

                    } catch (IOException ioException) {
                        FirebaseCrashlytics.getInstance().setCustomKey("DownloadRhythmAudioFile", "Error 1");
                        FirebaseCrashlytics.getInstance().recordException(ioException);
                        ioException.printStackTrace();
                        Log.e("Error", "Could not save file from " + baseUrl, ioException);
                    }
                    // Reached after both success and IOException; an exception from close goes to
                    // the outer catch and the method returns 0.
                    stream.close();

                } else {
                    Log.e("Error Y", "error Y");
                }
                // Posts 100 whether or not the download worked, as long as the device was online.
                reportProgress(100);

                success = downloadResult == 1;
                total = downloadResult;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("DownloadRhythmAudioFile", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e("Error", "exception " + e.getMessage());

        }

        return new Integer(total);
    }

    public boolean isSuccess() {
        return success;
    }


    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        reportProgress(100);
        // Only 1 counts as success; 0 and -1 both go to onFailure, and each callback is skipped
        // when no listener is set.
        if (result != null && result == 1) {
            if (listener != null) {
                listener.onSuccess(index, slot);
            }
        } else {
            if (listener != null) {
                listener.onFailure(index, slot);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... prog) {
        if (listener != null) {
            listener.onProgress(prog[0], index);
        }
    }
}
