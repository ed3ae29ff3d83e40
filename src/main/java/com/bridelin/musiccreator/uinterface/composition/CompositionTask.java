/*
 * Builds a Composition off the UI thread for a Rhythm project. It first downloads the rhythm's
 * missing files, then the instrument note data, then calls Composition.generate, reporting a
 * progress percentage to the CompositionListener along the way. Progress goes through
 * updateStatus, which posts each step onto the UI thread and stops posting once the cancelled flag
 * is set. A failed download, a cancel seen after the rhythm step, or an exception ends the task
 * with a null result, which onPostExecute hands to the listener together with the cancelled flag.
 * The context must be an Activity, since updateStatus casts it.
 */
package com.bridelin.musiccreator.uinterface.composition;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.music.model.Composition;
import app.music.model.CompositionListener;
import app.music.model.Instrument;
import app.music.model.Rhythm;
import app.net.ApiUrls;
import c.c.a.i.download.InstrumentDownloadTask;
import c.c.a.i.download.RhythmDownloadTask;
import c.c.a.i.listener.InstrumentDownloadListener;

import com.bridelin.musiccreator.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Background task for creating the music composition.
 */
public class CompositionTask extends AsyncTask<Void, Void, Composition> {
    public static final String TAG = CompositionTask.class.getSimpleName();
    Context context;
    CompositionListener resultListener;
    String title;
    /**
     * The rhythm whose files and instruments are fetched and which is passed on to
     * Composition.generate.
     */
    Rhythm project;
    /**
     * Set only through setCancelled; read by doInBackground after the rhythm step and by
     * updateStatus before every post.
     */
    boolean cancelled;
    private ApiUrls exporterConfig;

    public CompositionTask(Context context, Rhythm project, String title, CompositionListener listener, boolean serverTester) {
        this.context = context;
        this.project = project;
        this.title = title;
        this.resultListener = listener;
        this.cancelled = false;
        String lan = Locale.getDefault().getLanguage();
        // serverTester picks the primary server; otherwise the sandbox server is used. Both use the
        // device language.
        if (serverTester)
            this.exporterConfig = new ApiUrls(ApiUrls.PRIMARY_SERVER, lan);
        else this.exporterConfig = new ApiUrls(ApiUrls.SANDBOX_SERVER, lan);
    }


    @Override
    protected Composition doInBackground(Void... params) {
        // Runs the work one step more favourable than the standard background priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
        updateStatus(" ", 5, true);

        Composition result = null;

        try {
            // An empty string means no rhythm files are missing, so the download is skipped and
            // the rhythm is marked as downloaded at once.
            String files = project.missingInstruments(context);
            if (!files.equals("")) {
                updateStatus(" ", 10, true);
                RhythmDownloadTask downloadTask = new RhythmDownloadTask(context, files, "compilefiles", 0, exporterConfig.getRhythmFileUrl(), null, 3);
                downloadTask.downloadRhythm();
                // A failed rhythm download reports 100% with the failure message and ends with a
                // null result, leaving the rhythm unmarked.
                if (!downloadTask.isSuccess()) {
                    updateStatus(context.getResources().getString(R.string.faileddownload), 100, true);
                    return null;
                } else {
                    project.saveDownloaded(context, true);
                }
            } else {
                project.saveDownloaded(context, true);
                updateStatus(" ", 10, true);
            }
            // Instruments for this rhythm, looked up by its datetime; an empty list skips the note
            // download and jumps to 70%.
            ArrayList<Instrument> list = Rhythm.queryInstruments(context, project.getDatetime(), "", true);
            // doInBackground checks for a cancel only here; after this point updateStatus still
            // drops posts once the flag is set.
            if (getCancelled()) {
                return null;
            }
            if (list.size() > 0) {
                updateStatus(" ", 20, true);

                InstrumentDownloadTask instrumentDownloadTask = new InstrumentDownloadTask(context, 0, exporterConfig.getNotesUrl(), list, new InstrumentDownloadListener() {

                    @Override
                    public void onStart(int result) {
                    }

                    @Override
                    public void onSuccess(int result) {
                    }

                    @Override
                    public void onFailure(int result) {
                    }

                    @Override
                    public void onProgress(int progress, int max, String item) {
                        // Maps download progress onto the 20–70 band: progress 30 gives 20 + 15 =
                        // 35, and progress 100 reaches 70, the same value the no-instrument branch
                        // reports.
                        updateStatus(item, (int) (20 + progress * 0.5), false);
                    }
                });
                updateStatus(" ", 25, true);

                instrumentDownloadTask.downloadInstruments();

                if (!instrumentDownloadTask.isSuccess()) {
                    updateStatus(context.getResources().getString(R.string.faileddownload), 100, true);
                    return null;
                }
            } else {
                updateStatus(" ", 70, true);
            }
            // This task, the 75 and 90 values and the listener are passed to generate; its return
            // value becomes the task result.
            result = Composition.generate(this, title, project, 75, 90, resultListener, context);
        } catch (Exception e) {
            Log.e(TAG, "Error creating composition:" + e.getMessage());
            e.printStackTrace();
            updateStatus("Error Creating composition", 100, true);
        }

        return result;
    }

    public Context getContext() {
        return context;
    }

    public boolean getCancelled() {
        return cancelled;
    }

    @Override
    protected void onPostExecute(Composition composition) {
        super.onPostExecute(composition);
        // Runs on the UI thread; the listener gets null on failure or cancel, and the cancelled
        // flag lets it tell the two apart.
        resultListener.onCompositionDone(composition, getCancelled());
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public void updateStatus(final String text, final int progress, final boolean intermediate) {
        // The check runs on the calling thread before posting, so once cancelled no further status
        // reaches the listener.
        if (!getCancelled()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread because doInBackground calls updateStatus from its
                    // worker thread.
                    resultListener.onInstrumentAdded(text, progress, intermediate);
                }
            });
        }
    }
}
