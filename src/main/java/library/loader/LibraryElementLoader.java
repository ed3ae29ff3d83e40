/*
 * Loads saved library items of one kind in the background and hands them to a ListListener on the
 * main thread. The kind is chosen by the "show" entry of the given values, which are also passed
 * to the query. AsyncTask runs the steps in order: onPreExecute clears the list, doInBackground
 * runs the query, onProgressUpdate fires once after a successful query, and onPostExecute replaces
 * the list with the result.
 */
package library.loader;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.music.model.Composition;
import app.music.model.Instrument;
import app.music.model.Melody;
import app.music.model.Rhythm;
import app.music.model.SavedItem;
import app.music.model.VoiceRecording;

import com.bridelin.musiccreator.uinterface.callbacks.ListListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class LibraryElementLoader extends AsyncTask<Void, Integer, List<SavedItem>> {
    private static final String TAG = LibraryElementLoader.class.getSimpleName();

    private Context context;
    /**
     * Reset in onPreExecute and incremented once per run, so the published value is 1.
     */
    private int progress;
    private ContentValues values;
    private ListListener listener;


    public LibraryElementLoader(Context context, ContentValues values, ListListener listener) {
        this.context = context;
        this.listener = listener;
        this.values = values;
    }

    @Override
    protected List<SavedItem> doInBackground(Void... voids) {
        List<SavedItem> list = new ArrayList<>();
        try {
            // A missing "show" entry gives null, and a switch on a null String throws
            // NullPointerException. That exception is caught below, so the result is an empty
            // list.
            String show = values.getAsString("show");
            // A value that matches no case leaves the empty list, and progress is still published.
            switch (show) {
                case "composition":
                    list = Composition.query(context, values);
                    break;

                case "melody":
                    // The same loader serves melodies and chords; only the boolean flag differs,
                    // false here and true for "chord".
                    list = Melody.loadMelodies(context, values, false);
                    break;

                case "rhythm":
                    list = Rhythm.loadAll(context, values);
                    break;

                case "chord":
                    list = Melody.loadMelodies(context, values, true);
                    break;

                case "voicerec":
                    list = VoiceRecording.queryRecordings(context, values);
                    break;

                case "instrument":
                    // A fresh Instrument is used only to run the query; "rhythminstrument" calls
                    // searchMatching instead.
                    Instrument instr = new Instrument();
                    list = instr.findMatching(context, values);
                    break;

                case "rhythminstrument":
                    Instrument rhythmInstr = new Instrument();
                    list = rhythmInstr.searchMatching(context, values);
                    break;
            }
            // Reached only when the query finished without throwing.
            publishProgress(++progress);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("LibraryelementListFiller", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG,"Error getting data: " + e.getMessage());
            e.printStackTrace();
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<SavedItem> items) {
        try {
            // An IllegalStateException from the listener is logged and swallowed; other runtime
            // exceptions propagate.
            listener.onListReplaced(items);
        } catch (IllegalStateException e) {
            FirebaseCrashlytics.getInstance().setCustomKey("LibraryelementListFiller", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG,"Error getting data post execute: " + e.getMessage());
            e.printStackTrace();
        }
        super.onPostExecute(items);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Passes the progress count, which is 1 for a single run, to onListItemSelected.
        listener.onListItemSelected(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so the listener clears its list before
        // any results arrive.
        progress = 0;
        listener.onListCleared();
        super.onPreExecute();
    }
}
