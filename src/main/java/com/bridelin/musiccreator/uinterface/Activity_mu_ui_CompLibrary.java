/*
 * Lists saved items matching filters taken from the launch extras and AppSettings, and answers the
 * adapter's row callbacks to play, insert, delete or export them. One AudioPlayer previews one
 * item at a time: playingItem records which row is locked as playing, and the player's end
 * callback clears it on the UI thread. Insert ends the activity with the item's id and type, plus
 * the row, column and position extras echoed back, after first downloading any instrument or
 * rhythm that is not on the device. Delete and export stop playback first, and export renders on a
 * new thread.
 */
package com.bridelin.musiccreator.uinterface;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppSettings;
import app.ads.AdProvider;
import app.ads.GoogleAdProvider;
import app.ads.HuaweiAdProvider;
import app.audio.AudioExporter;
import app.audio.AudioPlayer;
import app.audio.PositionListener;
import app.music.model.Instrument;
import app.music.model.PlayableItem;
import app.music.model.Rhythm;
import app.music.model.SavedItem;
import app.net.ApiUrls;
import c.c.a.i.download.InstrumentDownloadTask;
import c.c.a.i.download.RhythmDownloadTask;
import c.c.a.i.listener.InstrumentDownloadListener;
import c.c.a.i.listener.RhythmDownloadListener;
import library.loader.LibraryElementLoader;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.adapter.ComponentListAdapter;
import com.bridelin.musiccreator.uinterface.callbacks.ExportListener;
import com.bridelin.musiccreator.uinterface.callbacks.ListListener;
import com.bridelin.musiccreator.uinterface.callbacks.RenameListener;
import com.bridelin.musiccreator.uinterface.callbacks.ValueChangeListener;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;
import com.bridelin.musiccreator.uinterface.dialogs.RequestDialog;
import com.bridelin.musiccreator.uinterface.dialogs.ShareDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Library of saved items of one kind ("show" extra), and of the instruments, for the manual mode
 * and the rhythm editor. Insert returns the chosen item to the opener; rows not yet downloaded
 * download from the content server first.
 */
public class Activity_mu_ui_CompLibrary extends AppCompatActivity implements ValueChangeListener, ListListener {

    /**
     * Tag for the error logs written when playing, deleting or exporting fails.
     */
    private static final String TAG = Activity_mu_ui_CompLibrary.class.getSimpleName();

    LinearLayout topLayout;
    RecyclerView componentList;
    AppSettings settings;
    AudioPlayer player;
    /**
     * The last list handed over by the loader; every row position the callbacks receive is an
     * index into it.
     */
    List<SavedItem> items;
    /**
     * The row currently locked as playing, or null when no preview is running.
     */
    SavedItem playingItem;

    /**
     * Immersive sticky mode hides the status and navigation bars; a swipe shows them only briefly
     * before they hide again.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hiding is reapplied each time the window regains focus, such as after the request dialog
        // or the share chooser closes.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mu_ui_complibrary);
        hideSystemUi();

        topLayout = findViewById(R.id.toplayout);
        componentList = findViewById(R.id.complist);
        componentList.setLayoutManager(new LinearLayoutManager(this));
        // Back finishes without setResult, so the opener receives RESULT_CANCELED and no item.
        findViewById(R.id.btnback).setOnClickListener(v -> finish());

        settings = new AppSettings(this);
        player = new AudioPlayer(this);
        // Of the player's callbacks, only the end of playback is acted on; the others are left
        // empty.
        player.addListener(new PositionListener() {
            @Override
            public void onStartAt(long dataTime) {
            }

            @Override
            public void onChunk(long dataTime, int sampleCount, float gain) {
            }

            @Override
            public void onPlaybackStopped(long dataTime) {
            }

            // Sent when the playback thread ends, stopped or played out; a newer preview keeps its icon.
            @Override
            public void onPlaybackEnded(long dataTime) {
                final SavedItem ended = playingItem;
                runOnUiThread(() -> {
                    if (playingItem == ended) {
                        showPlaying(null);
                    }
                });
            }

            @Override
            public void onLoop(long dataTime, int sampleCount) {
            }

            @Override
            public void onPlaybackStarted() {
            }
        });
        // The loader reports its results through this activity's list callbacks, onListCleared and
        // onListReplaced.
        loadItems();
    }

    /**
     * A content request goes to analytics, through the provider of the device's mobile services,
     * as manual mode's events do.
     */
    private void logRequest(String request, String link) {
        // An "hms" setting selects Huawei's provider and "gms" selects Google's. Any other value
        // logs nothing. A new provider is created and its analytics initialised on every request.
        boolean hms = settings.mobileService.equals("hms");
        if (hms || settings.mobileService.equals("gms")) {
            AdProvider adProvider = hms ? new HuaweiAdProvider() : new GoogleAdProvider();
            adProvider.initAnalytics();
            adProvider.logEventWithParams("Library_request", AdProvider.valueKey, request, link);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview whenever the screen leaves the foreground, for example when the share
        // chooser opens.
        player.stopPlayback();
    }

    /** The loader's filters: the settings' origin and family choices and the song's meter. */
    private void loadItems() {
        ContentValues values = new ContentValues();
        // "show" and "instrument" are copied straight from the launch intent and are null when the
        // opener did not set them.
        values.put("show", getIntent().getStringExtra("show"));
        values.put("instrument", getIntent().getStringExtra("instrument"));
        values.put("search", "");
        values.put("own", settings.ownChecked);
        values.put("out", settings.importedChecked);
        values.put("str", settings.stringChecked);
        values.put("per", settings.percussionChecked);
        values.put("win", settings.windChecked);
        values.put("beatn", settings.beatCount);
        values.put("beatd", settings.beatDenominator);
        new LibraryElementLoader(this, values, this).execute();
    }

    @Override
    public void onListCleared() {
        // Removing the adapter also makes showPlaying skip its refresh until a new list arrives.
        componentList.setAdapter(null);
    }

    @Override
    public void onListItemSelected(int selected) {
    }

    @Override
    public void onListReplaced(List<SavedItem> items) {
        this.items = items;
        // The adapter gets this activity as its listener, so the row callbacks below arrive with
        // positions into this same list.
        componentList.setAdapter(new ComponentListAdapter(this, items, this));
    }

    /**
     * Moves the lock from the previous playing item to the new one; passing null only unlocks. The
     * whole list is redrawn so that both rows update.
     */
    private void showPlaying(SavedItem item) {
        if (playingItem != null) {
            playingItem.setLocked(false);
        }
        playingItem = item;
        if (item != null) {
            item.setLocked(true);
        }
        if (componentList.getAdapter() != null) {
            componentList.getAdapter().notifyDataSetChanged();
        }
    }

    /** Loads the whole item and queues it the way its editor plays it. */
    private PlayableItem prepare(int position) throws Exception {
        // This cast needs a PlayableItem. onPlayClicked checks that first; in delete and export, a
        // ClassCastException lands in their catch blocks.
        PlayableItem item = (PlayableItem) items.get(position);
        item.load(this, null);
        // The player is reset and given the whole item, from 0 to its duration, played once with
        // no loop.
        player.reset(true);
        player.queueElement(item, item.getDuration());
        player.setLooping(false);
        // Type 1 items carry their own tempo, mode and meter. Every other type is configured from
        // the app settings.
        if (item.getType() == 1) {
            player.configure(item.getBpm(), item.getMode(), item.getBeatNumerator(),
                    item.getBeatDenominator(), 0, item.getDuration(), item.getDuration());
        } else {
            player.configureFrom(settings, 0, item.getDuration(), item.getDuration());
        }
        return item;
    }

    /** Plays or stops a saved item; on a request row it opens the request for new content. */
    @Override
    public void onPlayClicked(int position) {
        SavedItem item = items.get(position);
        // A row whose datetime is "request" is the entry for asking for new content, not a saved
        // item. The dialog is opened as type 3 for type 3 rows and as type 6 for all others. The
        // background stays dimmed until the dialog either sends the request or is cancelled.
        if ("request".equals(item.getDatetime())) {
            topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.popupbackcolor));
            new RequestDialog(this, item.getType() == 3 ? 3 : 6, new RenameListener() {
                @Override
                public void onRename(String request, String link) {
                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mu_ui_CompLibrary.this, R.color.transparente));
                    logRequest(request, link);
                }

                @Override
                public void onCancel() {
                    topLayout.setBackgroundColor(ContextCompat.getColor(Activity_mu_ui_CompLibrary.this, R.color.transparente));
                }
            }).show();
            return;
        }
        // Checked before stopPlayback, so a tap on the row that is playing acts only as a stop.
        boolean wasPlaying = item == playingItem;
        player.stopPlayback();
        // Only PlayableItem rows can be previewed; for any other row the tap just stops the
        // current preview.
        if (wasPlaying || !(item instanceof PlayableItem)) {
            return;
        }
        try {
            prepare(position);
            // The row is locked before playback starts, so the end callback can compare it against
            // playingItem.
            showPlaying(item);
            player.startPlayback();
        } catch (Exception e) {
            Log.e(TAG, "Error playing " + item.getName() + ". " + e.getMessage());
        }
    }

    /** Returns the item to the opener, downloading it first when it is not on the device yet. */
    @Override
    public void onInsertClicked(int position) {
        final SavedItem item = items.get(position);
        // Items already on the device, and any item that is neither an Instrument nor a Rhythm, go
        // straight back to the opener.
        if (item.isDownloaded() || !(item instanceof Instrument || item instanceof Rhythm)) {
            finishWithResult(item);
            return;
        }
        // A pro-only item is not downloaded for a non-pro user; a toast is shown and the row is
        // left unchanged.
        if (item.isVerspro() && !settings.isPro) {
            ToastHelper.show(this, getString(R.string.onlyvip), Toast.LENGTH_SHORT, false);
            return;
        }
        ApiUrls urls = new ApiUrls(ApiUrls.SANDBOX_SERVER, settings.language);
        // For a rhythm this is the list of its instrument files still missing; an empty string
        // means all of them are present. For example, a rhythm whose instruments are all on the
        // device is marked downloaded and returned without any network call.
        String rhythmFiles = item instanceof Rhythm ? ((Rhythm) item).missingInstruments(this) : item.getDatetime();
        // A type 6 item is downloaded as a one-element instrument list from the notes URL. The
        // task is given the row position, and the ids it reports are used as the row to refresh.
        if (item.getType() == 6) {
            ArrayList<Instrument> list = new ArrayList<>();
            list.add((Instrument) item);
            new InstrumentDownloadTask(this, position, urls.getNotesUrl(), list, new InstrumentDownloadListener() {
                @Override
                public void onStart(int itemId) {
                }

                @Override
                public void onSuccess(int itemId) {
                    finishWithResult(item);
                }

                @Override
                public void onProgress(int progress, int itemId, String name) {
                    showProgress(item, itemId, progress);
                }

                @Override
                public void onFailure(int itemId) {
                    downloadFailed(item, itemId);
                }
            }).execute();
        } else if (rhythmFiles.equals("")) {
            ((Rhythm) item).saveDownloaded(this, true);
            finishWithResult(item);
        } else {
            // The missing files are fetched from the rhythm file URL. On success the item is saved
            // as downloaded before it is returned, so a later insert returns it directly.
            new RhythmDownloadTask(this, rhythmFiles, "compilefiles", position, urls.getRhythmFileUrl(), new RhythmDownloadListener() {
                @Override
                public void onStart(int index) {
                }

                @Override
                public void onSuccess(int index, int slot) {
                    if (item instanceof Rhythm) {
                        ((Rhythm) item).saveDownloaded(Activity_mu_ui_CompLibrary.this, true);
                    } else {
                        ((Instrument) item).setDownloaded(true, Activity_mu_ui_CompLibrary.this);
                    }
                    finishWithResult(item);
                }

                @Override
                public void onProgress(int progress, int index) {
                    showProgress(item, index, progress);
                }

                @Override
                public void onFailure(int index, int slot) {
                    downloadFailed(item, index);
                }
            }, 0).execute();
        }
    }

    /**
     * Stores the progress in the item's position field and rebinds just that row. This assumes the
     * list still has an adapter.
     */
    private void showProgress(SavedItem item, int position, int progress) {
        item.setPosition(progress);
        componentList.getAdapter().notifyItemChanged(position);
    }

    /**
     * Progress drops back to 0 and the item stays not downloaded, so tapping insert again retries.
     */
    private void downloadFailed(SavedItem item, int position) {
        showProgress(item, position, 0);
        ToastHelper.show(this, getString(R.string.faileddownload), Toast.LENGTH_SHORT, true);
    }

    /**
     * Stops any preview, then returns the item's id and type together with the launch intent's
     * rowid, columnid and position (0 when absent) and update set to false, so the opener knows
     * which slot to fill.
     */
    private void finishWithResult(SavedItem item) {
        player.stopPlayback();
        Intent intent = new Intent();
        intent.putExtra("selectedId", item.getItemId());
        intent.putExtra("selectedType", item.getType());
        intent.putExtra("rowid", getIntent().getIntExtra("rowid", 0));
        intent.putExtra("columnid", getIntent().getIntExtra("columnid", 0));
        intent.putExtra("position", getIntent().getIntExtra("position", 0));
        intent.putExtra("update", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    /** Deletes the item and what it holds, and lists again. */
    @Override
    public void onTrashClicked(int position) {
        // Playback stops first because the player may still hold the item being deleted. The item
        // is loaded before it is deleted; any failure is only logged, and the list reloads either
        // way.
        player.stopPlayback();
        try {
            PlayableItem item = (PlayableItem) items.get(position);
            item.load(this, null);
            item.delete(this);
        } catch (Exception e) {
            Log.e(TAG, "Error deleting item. " + e.getMessage());
        }
        loadItems();
    }

    @Override
    public void onMp3Clicked(int position) {
        export(position, ShareDialog.mp3Format);
    }

    @Override
    public void onWavClicked(int position) {
        export(position, ShareDialog.wavFormat);
    }

    /** MIDI is for pro users, as in the manual mode's export. */
    @Override
    public void onMidiClicked(int position) {
        if (settings.isPro) {
            export(position, ShareDialog.midiFormat);
        } else {
            ToastHelper.show(this, getString(R.string.onlyvip), Toast.LENGTH_SHORT, false);
        }
    }

    /** The manual mode's export calls on a worker thread; a finished file goes to the share chooser. */
    private void export(int position, final int format) {
        // prepare queues the item into the player, so the MP3 and WAV branches render from the
        // player's engine. The remaining format, MIDI, is exported from the item itself.
        player.stopPlayback();
        try {
            final PlayableItem item = prepare(position);
            final AudioExporter exporter = new AudioExporter(this);
            final ExportListener listener = new ExportListener() {
                @Override
                public void onExport(boolean cancelled, boolean success, Uri uri, String title, String type, int progress) {
                    // The listener may be called from the worker thread, so its result is shown on
                    // the UI thread. Success sends the file's URI and MIME type to an ACTION_SEND
                    // chooser; the cancelled flag and progress are not read.
                    runOnUiThread(() -> {
                        if (success) {
                            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(type)
                                    .putExtra(Intent.EXTRA_STREAM, uri), getString(R.string.selectionmessage)));
                        } else {
                            ToastHelper.show(Activity_mu_ui_CompLibrary.this, getString(R.string.exportError), Toast.LENGTH_SHORT, true);
                        }
                    });
                }

                @Override
                public void onSizeChanged(int newSize, int totalSize) {
                }
            };
            new Thread(() -> {
                if (format == ShareDialog.mp3Format) {
                    exporter.exportMp3(player.getEngine(), listener, item.getName(), item.getAuthor(), 0);
                } else if (format == ShareDialog.wavFormat) {
                    exporter.exportWavWithTags(player.getEngine(), listener, item.getName(), item.getAuthor(), 0);
                } else {
                    exporter.exportMp3FromItem(item, listener, item.getName(), item.getAuthor(), 0);
                }
            }).start();
        } catch (Exception e) {
            // If prepare fails, the error is logged and no export thread is started.
            Log.e(TAG, "Error exporting item. " + e.getMessage());
        }
    }
}
