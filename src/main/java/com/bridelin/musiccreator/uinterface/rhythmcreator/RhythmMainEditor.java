/*
 * Edits a drum rhythm as a grid of RhythmNoteView cells, one row per instrument, with each measure
 * adding its tick count of columns, beside an icon column, a ruler and a playhead drawn over the
 * grid. Three scroll views stay aligned through listeners that detach one another while they copy
 * offsets. loadMusicalElement must run first: it sets the activity, settings and Rhythm, and
 * refreshUi then builds the RowManager, icons and grid and restores stored notes. Taps and popups
 * edit the cells, syncMusicalElement copies them back into the Rhythm before playback or saving,
 * and AudioPlayer callbacks move the playhead on the UI thread.
 */
package com.bridelin.musiccreator.uinterface.rhythmcreator;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.AttrIds;
import app.AppSettings;
import app.MusicUtils;
import app.audio.AudioPlayer;
import app.audio.PositionListener;
import app.music.model.Instrument;
import app.music.model.PlayableItem;
import app.music.model.Rhythm;
import app.music.model.RhythmInstrument;
import app.music.model.RhythmInstrumentChannel;
import app.music.model.RowManager;
import app.music.model.Scale;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.Activity_mc_ui_rhythm;
import com.bridelin.musiccreator.uinterface.Activity_mu_ui_CompLibrary;
import com.bridelin.musiccreator.uinterface.callbacks.NameDialogListener;
import com.bridelin.musiccreator.uinterface.callbacks.ScrollListener;
import com.bridelin.musiccreator.uinterface.common.components.BidirectionalScrollView;
import com.bridelin.musiccreator.uinterface.common.components.ClipboardSelection;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;
import com.bridelin.musiccreator.uinterface.dialogs.InstrumentDialog;
import com.bridelin.musiccreator.uinterface.dialogs.TrackSettingsDialog;
import com.bridelin.musiccreator.uinterface.dialogs.VolumeDialog;
import com.bridelin.musiccreator.uinterface.musiccreator.CursorDrawable;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicEditorRuler;

import java.util.ArrayList;
import java.util.List;

public class RhythmMainEditor extends LinearLayout implements PositionListener, RhythmNoteListener, RhythmIconListener {

    /**
     * Shared log tag, also used by DeleteConfirmListener and by the playback restart runnables
     * below.
     */
    static final String TAG = RhythmMainEditor.class.getSimpleName();
    // attrs
    private boolean attributeFlag;
    private HorizontalScrollView rulerScroll;
    private BidirectionalScrollView mainScroll;
    private ScrollView keysScroll;
    /**
     * Replaced by the caller's settings in loadMusicalElement; until then the instance built in
     * the constructor sizes the placeholder grid and the ruler.
     */
    AppSettings rhythmSettings;
    /**
     * Holds one icon view per row in the order rhythmRoll reports; removeRow drops the view at the
     * index the row manager returns, and DeleteConfirmListener counts its children.
     */
    LinearLayout iconsContainer;
    private GridLayout noteGrid;
    private MusicEditorRuler ruler;
    private ImageButton addColumnButton;
    private ImageButton removeColumnButton;
    private ImageButton addRowButton;
    /**
     * Set as the grid's foreground, so it is drawn over the cells; it also draws the loop start
     * and end markers.
     */
    private CursorDrawable playhead;
    private AudioPlayer audioPlayer;
    Context context;
    /**
     * Set to true in the constructor and read by onChunk to decide whether the main scroll follows
     * the playhead.
     */
    private boolean followPlayback;
    /**
     * Kept as fields so each listener can detach the others and then reattach them by reference.
     */
    View.OnScrollChangeListener mainScrollListener, keysScrollListener, rulerScrollListener;
    /**
     * The final cell of the last row that rebuildGrid built; onChunk places the playhead relative
     * to its right edge, and it stays null until rebuildGrid adds a cell.
     */
    private RhythmNoteView lastNoteView;
    /**
     * Display width in pixels; onChunk uses a third of it as the follow-scroll threshold.
     */
    int screenWidth = 0;
    /**
     * Created by refreshUi, so every handler that uses it needs loadMusicalElement to have run.
     */
    RowManager rhythmRoll;
    /**
     * Typed as PlayableItem but only ever assigned a Rhythm, by loadMusicalElement and
     * setMusicalElement, which the casts to Rhythm depend on.
     */
    private PlayableItem musicalElement;
    /**
     * Set by loadMusicalElement; the audio callbacks skip their UI work while it is still null.
     */
    Activity_mc_ui_rhythm activity;


    /**
     * Builds an editor with placeholder cells and default settings; it can only edit a rhythm
     * after loadMusicalElement supplies the activity, settings and rhythm.
     */
    public RhythmMainEditor(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflation has to come first, because setupScrollSync and every findViewById below look
        // up views inside the inflated layout.
        initFromAttributes(context, attrs);
        setupScrollSync();

        this.context = context;
        followPlayback = true;
        this.rhythmSettings = new AppSettings(context);

        iconsContainer = findViewById(R.id.keys_container);
        noteGrid = findViewById(R.id.grid);
        LinearLayout addRemoveColumn = findViewById(R.id.add_remove_column);
        ruler = findViewById(R.id.ruler);
        addColumnButton = findViewById(R.id.add_more_icon);
        // Each tap adds or removes exactly one measure of columns.
        addColumnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addColumns(1);
            }
        });
        removeColumnButton = findViewById(R.id.remove_icon);
        removeColumnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeColumns(1);
            }
        });
        addRowButton = findViewById(R.id.add_new_row);
        addRowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddRowDialog();
            }
        });

        playhead = new CursorDrawable(context);
        noteGrid.setForeground(playhead);
        audioPlayer = new AudioPlayer(this.getContext());
        // Registering the editor sends the player's start, chunk, loop, stop and end callbacks to
        // the PositionListener methods below.
        audioPlayer.addListener(this);
        // The ruler reports a dragged marker: which 1 moves the loop start and which 2 the loop
        // end, value is the new tick and x is the drag point. The settings and the player both
        // receive the new range before the playhead markers are redrawn.
        ruler.setRulerIndicatorListener((value, x, which) -> {
            if (audioPlayer != null) {
                if (which == 1) {
                    rhythmSettings.setPlaybackStart(value);
                   audioPlayer.setPlaybackRange(rhythmSettings.bpm, value, ruler.getPlaybackEnd());
                } else if (which == 2) {
                    rhythmSettings.setPlaybackEnd(value);
                    audioPlayer.setPlaybackRange(rhythmSettings.bpm, ruler.getPlaybackStart(), value);
                }

                updateRulerBounds(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
                Rect rect = new Rect();
                ruler.getGlobalVisibleRect(rect);
                // Near the ruler's visible right edge the main scroll moves right by twice the
                // overshoot. For example, with right 1000, gap 40 and x 980 the difference is 20,
                // so it scrolls 40. The second check does the same leftwards near the left edge.
                float difference = x - (rect.right - getResources().getDimension(R.dimen.mu_ruler_scroll_gap));
                if (difference > 0)
                    mainScroll.scrollBy((int) difference * 2, 0);

                difference = x - (rect.left + getResources().getDimension(R.dimen.mu_ruler_scroll_gap));
                if (difference < 0)
                    mainScroll.scrollBy((int) difference * 2, 0);
            }
        });

        // Placeholder cells, one per default instrument for each tick of a single measure; they
        // carry no instrument, and rebuildGrid clears them once a rhythm is loaded.
        for (int i = 0; i < RowManager.DEFAULT_INSTRUMENT_IDS.length * rhythmSettings.getMeasureTicks(); i++)
            noteGrid.addView(new RhythmNoteView(getContext()));

        ruler.setRulerMaxPosition(rhythmSettings.getMeasureTicks());
        updateRulerBounds(ruler.getPlaybackStart(), ruler.getPlaybackEnd());

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }



    /**
     * Needs activity, so it may only run after loadMusicalElement.
     */
    void markEdited() {
        activity.hasChanges = true;
    }


    /**
     * The main scroll drives the other two, sending its horizontal offset to the ruler and its
     * vertical offset to the icon column. Each listener unhooks the listeners of the views it
     * moves, scrolls them and hooks the listeners back, so a synced scroll does not fire back into
     * the view that started it.
     */
    private void setupScrollSync() {
        rulerScroll = findViewById(R.id.ruler_scroll);
        mainScroll = findViewById(R.id.main_content_scroll);
        keysScroll = findViewById(R.id.keys_content_scroll);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        rulerScroll.setHorizontalScrollBarEnabled(false);
        keysScroll.setHorizontalScrollBarEnabled(false);

        mainScrollListener = new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                rulerScroll.setOnScrollChangeListener(null);
                keysScroll.setOnScrollChangeListener(null);
                rulerScroll.scrollTo(mainScroll.getScrollX(), 0);
                keysScroll.scrollTo(0, mainScroll.getScrollY());
                rulerScroll.setOnScrollChangeListener(rulerScrollListener);
                keysScroll.setOnScrollChangeListener(keysScrollListener);

                updateIconPadding(mainScroll.getScrollY());
            }
        };

        rulerScrollListener = new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                mainScroll.setOnScrollChangeListener(null);
                // The ruler only scrolls horizontally, so the main view keeps its own vertical
                // offset.
                mainScroll.scrollTo(rulerScroll.getScrollX(), mainScroll.getScrollY());
                mainScroll.setOnScrollChangeListener(mainScrollListener);
            }
        };

        keysScrollListener = new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                mainScroll.setOnScrollChangeListener(null);
                mainScroll.scrollTo(mainScroll.getScrollX(), keysScroll.getScrollY());
                mainScroll.setOnScrollChangeListener(mainScrollListener);

                updateIconPadding(mainScroll.getScrollY());
            }
        };

        mainScroll.setOnScrollChangeListener(mainScrollListener);
        rulerScroll.setOnScrollChangeListener(rulerScrollListener);
        keysScroll.setOnScrollChangeListener(keysScrollListener);
    }

    /**
     * Reports state 1 to the activity; onPlaybackEnded calls this on the UI thread.
     */
    private void resetPlayback() {
        activity.onPlaybackStateChanged(1);
    }

    /**
     * Inflates the editor layout into this view, then reads the flag from the AttrIds styles.
     * recycle sits in the finally block so the TypedArray is returned even if reading throws.
     */
    private void initFromAttributes(Context context, @Nullable AttributeSet attrs) {
        View v = inflate(context, R.layout.custom_rc_rhythm_editor_view, this);
        ClipboardSelection clipboard = new ClipboardSelection();

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                AttrIds.attrsSingleTwo,
                0, 0);

        try {
            attributeFlag = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /**
     * Rebuilds every cell for totalColumns measures: one row per rhythmRoll instrument, each ticks
     * × totalColumns wide, added row by row so the child index is row × width + column, the
     * formula getNoteViewAt uses. A new cell is switched on, with the old volume, when an old
     * active cell has the same instrument id and position. Notes in columns that no longer exist
     * are therefore dropped, and a new row starts empty.
     */
    private void rebuildGrid(int totalColumns) {
        // The snapshot is taken before removeAllViews, because getActiveNotesViews reads the
        // grid's current children.
        List<RhythmNoteView> activeNotesViews = getActiveNotesViews();
        noteGrid.removeAllViews();
        ruler.applyParams(rhythmSettings, true);
        ruler.setRulerMaxPosition(rhythmSettings.getMeasureTicks() * totalColumns);
        int totalNotes = MusicUtils.computeMeasureTicks(rhythmSettings.mode, rhythmSettings.beatCount, rhythmSettings.beatDenominator);
        noteGrid.setColumnCount(totalNotes * totalColumns);
        List<Instrument> instruments = rhythmRoll.getInstruments();

        for (int y = 0; y < instruments.size(); y++) {
            Instrument instrument = instruments.get(y);
            for (int x = 0; x < totalNotes * totalColumns; x++) {
                // Each cell gets a fresh RhythmInstrument at full volume 1.0; a matching old note
                // overrides that volume below.
                RhythmInstrument rhythmInstrument = new RhythmInstrument(instrument.getItemId(), x, 1.0);
                // rowIndex holds the instrument id, not the row position; updateRowInstrument
                // finds a row's cells by this value.
                rhythmInstrument.setRowIndex((int) instrument.getItemId());
                RhythmNoteView noteView = new RhythmNoteView(getContext());
                noteView.setInstrument(instrument);
                noteView.setRhythmInstrument(rhythmInstrument);
                noteView.setNotePressedListener(this);
                noteView.setEnabled(true);

                // A match needs both the same instrument id and the same position x, so a note
                // never moves to another row or column.
                for (RhythmNoteView view : activeNotesViews) {
                    int position = view.getRhythmInstrument().getPosition();

                    if (view.getRhythmInstrument().getInstrumentId() == rhythmInstrument.getInstrumentId()) {
                        if (position == x) {
                            noteView.setActive(true);
                            noteView.getRhythmInstrument().setVolume(view.getRhythmInstrument().getVolume());
                        }
                    }
                }

                noteGrid.addView(noteView);

                // Since x stays below the row width, this is true only at each row's last column,
                // leaving the final cell of the last row here after the loops.
                if ((x + 1) % (totalNotes * totalColumns) == 0) {
                    lastNoteView = noteView;
                }
            }
        }

        noteGrid.invalidate();
        noteGrid.requestLayout();
    }

    /**
     * Rebuilds rows and grid from musicalElement, using its instruments or the default set when it
     * has none. Each icon takes volume, mute and solo from the stored channel when there is one.
     * Any exception is logged and reported instead of propagating, which can leave the UI partly
     * built.
     */
    private void refreshUi() {
        try {
            iconsContainer.removeAllViews();
            List<Instrument> instruments = ((Rhythm) musicalElement).getInstruments();

            if (instruments == null || instruments.size() == 0) {
                instruments = RowManager.loadDefaultInstruments(getContext());
            }

            // Loads every instrument's sound into the player up front, as updateRowInstrument does
            // for a single replacement.
            audioPlayer.queueAll(instruments);
            rhythmRoll = new RowManager();
            rhythmRoll.setRowListener(this);

            int iconWidth = (int) getResources().getDimension(R.dimen.rc_icons_width);
            int iconHeight = (int) getResources().getDimension(R.dimen.rc_icons_height);
            Rhythm rhythm = (Rhythm) musicalElement;
            for(Instrument instrument : instruments) {
                RhythmInstrumentChannel channel = rhythm.findChannel(instrument.getItemId());
                RhythmIconControlView iconView = new RhythmIconControlView(getContext());
                iconView.setImageDrawable(instrument.getIcon(getContext()));
                // findChannel can return null; the icon then keeps its initial volume, mute and
                // solo state.
                if(channel != null) {
                    iconView.setVolume((int) (channel.getVolume() * 100));
                    iconView.setMuted(channel.isMute());
                    iconView.setSolo(channel.isSolo());
                }
                rhythmRoll.insertRow(instrument, iconView, channel);
            }

            // Icons are added from rhythmRoll's rows rather than the instrument list, so their
            // order is the row order that rebuildGrid and removeRow use.
            for(RowManager.RowEntry entry : rhythmRoll.getRows()) {
                iconsContainer.addView(entry.iconView, new ViewGroup.LayoutParams(iconWidth, iconHeight));
            }

            int currentNumOfColumns = ruler.getNumCompasses();
            // A positive id means a stored rhythm, and the grid covers its whole duration rounded
            // up to whole measures. For example, a duration of 40 with 16 ticks per measure gives
            // 2 full measures and a remainder of 8, so 3 columns.
            if (musicalElement.getItemId() > 0) {
                int bpm = rhythmSettings.getMeasureTicks();
                int rhythmCompasses = musicalElement.getDuration() / bpm;
                int columns = musicalElement.getDuration() % bpm > 0 ? rhythmCompasses + 1 : rhythmCompasses;
                rebuildGrid(columns);
                restoreActiveNotes(false); // primera vez
                // The loop end moves to the stored duration, so the whole rhythm plays unless the
                // user drags the marker.
                ruler.setPlaybackEnd(musicalElement.getDuration());
                updateRulerBounds(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
            } else {
                // A new rhythm keeps the ruler's current measure count.
                rebuildGrid(currentNumOfColumns);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error refreshing ui components: " + e.getMessage());
            e.printStackTrace();
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 6");
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sets the add-column button's top padding to the vertical scroll offset through the
     * activity's UI thread; it does nothing before loadMusicalElement.
     */
    private void updateIconPadding(int scrollY) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addColumnButton.setPadding(0, scrollY, 0, 20);
                }
            });
        }
    }

    /**
     * Copies the editor into musicalElement: time signature and tempo from the settings, duration
     * from the ruler, every active cell's RhythmInstrument as the notes, and rhythmRoll's
     * instruments and channels. With no active cell nothing is written, so an empty grid leaves
     * the previous notes and duration in place.
     */
    private void syncMusicalElement() {
        List<RhythmInstrument> activeNotes = new ArrayList<>();
        RhythmNoteView lastView = getLastPositionedNoteView();
        if (lastView != null) {
            musicalElement.setBeatDenominator(rhythmSettings.beatDenominator);
            musicalElement.setBeatNumerator(rhythmSettings.beatCount);
            musicalElement.setBpm(rhythmSettings.bpm);
            musicalElement.setChannelPosition(0);
            // The duration is the ruler's full length in ticks, not the last note's position, so
            // trailing empty measures are kept.
            musicalElement.setDuration(ruler.getRulerMaxPosition());

            for (int y = 0; y < noteGrid.getChildCount(); y++) {
                RhythmNoteView view = (RhythmNoteView) noteGrid.getChildAt(y);

                if (view.isActive()) {
                    activeNotes.add(view.getRhythmInstrument());
                }
            }

            ((Rhythm) musicalElement).setNotes(activeNotes);
            ((Rhythm) musicalElement).setInstruments(rhythmRoll.getInstruments());
            ((Rhythm) musicalElement).setChannels(rhythmRoll.getChannels());
        }
    }


    /**
     * Swaps a row's instrument in place: the row, its channel, the icon and the player's loaded
     * sounds are updated, then every cell whose rowIndex equals the row's instrumentId is retagged
     * with the new id and keeps its on state and volume. IconChannelListener calls it only when
     * the chosen id differs.
     */
    final void updateRowInstrument(RhythmIconControlView iconView, RowManager.RowEntry row, Instrument replacement) {
        try {
            row.instrument = replacement;
            row.channel.setInstrumentId(replacement.getItemId());
            row.channel.setRhythmId(musicalElement.getItemId());
            iconView.setImageDrawable(replacement.getIcon(context));
            audioPlayer.queueItem(replacement); // carga a memoria el nuevo instrumento

            // aqui vamos a intercambiar las notas de este instrumento con las del nuevo
            // y tambien vamos a actualizar el ID del row
            for (int i = 0; i < noteGrid.getChildCount(); i++) {
                RhythmNoteView view = (RhythmNoteView) noteGrid.getChildAt(i);
                int currentRowIndex = view.getRhythmInstrument().getRowIndex();

                if (currentRowIndex == row.instrumentId) {
                    view.getRhythmInstrument().setInstrumentId(replacement.getItemId());
                    view.getRhythmInstrument().setRowIndex((int) replacement.getItemId());
                }
            }

            row.position = (int) replacement.getItemId();

        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 7");
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error actualizando instrumento: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Returns 0, 1 or 2. While playing with a pause already requested it returns 1 if
     * consumePause() succeeds and 0 otherwise; while playing without one it returns 2 if
     * pauseIfPlaying() succeeds. When nothing plays it returns 0. Both branches can change the
     * player's state, so this is not a plain query.
     */
    public int getPlaybackState() {
        int flag = 0;

        if (audioPlayer.isPlaying() && audioPlayer.isPauseRequested()) {
            flag = audioPlayer.consumePause() ? 1 : 0;
        } else if (audioPlayer.isPlaying() && audioPlayer.pauseIfPlaying()) {
            flag = 2;
        }

        return flag;
    }

    /**
     * Only acts during playback. It removes the unset note's click so the playing audio reflects
     * the change.
     */
    private void stopDynamicSound(RhythmInstrument rhythmInstrument) {
        try {
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                Instrument instrument = rhythmRoll.findInstrument(rhythmInstrument);
                audioPlayer.removeHit(rhythmInstrument, instrument);
            }
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 10");
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e(TAG, "Error al adicionar sonido dinamico. Pailas! " + e.getMessage());
        }
    }

    /**
     * Passes each loop end to the playhead together with the ruler's total tick count. Call it
     * after any change to the start, the end or the ruler length, so the markers match the ruler.
     */
    public void updateRulerBounds(int playbackStart, int playbackEnd) {
        playhead.setLoopStart(playbackStart, ruler.getRulerMaxPosition());
        playhead.setLoopEnd(playbackEnd, ruler.getRulerMaxPosition());
    }

    /**
     * Counterpart of stopDynamicSound: while playing, the newly set note's hit is queued into the
     * running playback. When stopped it does nothing, because startPlayback queues the rhythm
     * again from the grid.
     */
    private void startDynamicSound(RhythmInstrument rhythmInstrument) {
        try {
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                Instrument instrument = rhythmRoll.findInstrument(rhythmInstrument);
                audioPlayer.queueTrack(rhythmInstrument, instrument);
            }
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 9");
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e(TAG, "Error al adicionar sonido dinamico. Pailas! " + e.getMessage());
        }
    }

    /**
     * Reports state 3 to the activity, posted through runOnUiThread so the activity is updated on
     * the UI thread whatever thread the player calls from.
     */
    @Override
    public void onPlaybackStopped(long tick) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onPlaybackStateChanged(3);
                }
            });
        }
    }

    @Override
    public void onPlaybackEnded(long tick) {
        if (activity != null) {
            activity.runOnUiThread(() -> resetPlayback());
        }
    }

    /**
     * Moves the loop end just past the furthest active cell when that cell lies beyond it; for
     * example, a furthest note at tick 20 with end 16 sets the end to 21. pickUp also resets the
     * start to 0. It needs at least one active cell, and onNoteClicked only calls it after one is
     * switched on.
     */
    private void extendPlaybackEnd(boolean pickUp) {
        long newEnd = getLastPositionedNoteView().getRhythmInstrument().getPosition() + 1;
        if (newEnd > ruler.getPlaybackEnd()) {
            ruler.setPlaybackEnd((int) newEnd);
            updateRulerBounds(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
        }
        if (pickUp) {
            ruler.setPlaybackStart(0);
            updateRulerBounds(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
        }
    }

    /**
     * An active cell is previewed, which only happens when stopped, may extend the loop end, and
     * joins running playback. An inactive cell gets volume 1.0 back, so it returns at full volume
     * when set again, and its hit leaves running playback.
     */
    @Override
    public void onNoteClicked(RhythmNoteView view) {
        markEdited();
        if (view.isActive()) {
            playNotePreview(view.getRhythmInstrument());
            extendPlaybackEnd(false);
            startDynamicSound(view.getRhythmInstrument());
        } else {
            view.getRhythmInstrument().setVolume(1.0);
            stopDynamicSound(view.getRhythmInstrument());
        }
    }

    /**
     * Opens a volume popup beside the cell, starting from the note's volume in percent. Each
     * scroll event stores value / 100 in the note, so 60 becomes 0.6, and redraws the cell. The
     * top layout is tinted with popupbackcolor while the popup is open and cleared when scrolling
     * ends or stops.
     */
    @Override
    public void onNoteLongPressed(RhythmNoteView view) {
        int[] originalPos = new int[2];
        view.getLocationOnScreen(originalPos);
        // The cast throws unless the view was created with the rhythm activity as its context.
        LinearLayout topLayout = ((Activity_mc_ui_rhythm) context).findViewById(R.id.toplayout);

        VolumeDialog volumeDialog = new VolumeDialog(context,
                originalPos[0] + view.getWidth(), originalPos[1], (int) (view.getRhythmInstrument().getVolume() * 100),
                new ScrollListener() {
                    @Override
                    public void onScrollStart(int value) {
                        view.getRhythmInstrument().setVolume(value / 100.0);
                        view.invalidate();
                    }

                    @Override
                    public void onScrollTo(int value) {
                        view.getRhythmInstrument().setVolume(value / 100.0);
                        view.invalidate();
                    }

                    @Override
                    public void onScrollBy(int value) {
                        markEdited();
                        view.getRhythmInstrument().setVolume(value / 100.0);
                        view.invalidate();
                    }

                    @Override
                    public void onScrollEnd() {
                        topLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.transparente));
                    }

                    @Override
                    public void onScrollStop() {
                        topLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.transparente));
                    }
                });

        volumeDialog.show();
        topLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.popupbackcolor));
    }

    /**
     * Adds measures by rebuilding the grid at the new count, keeping active notes. Running
     * playback is stopped first and restarted through the activity 200 ms later on the main
     * looper, so startPlayback queues the rhythm at the new ruler length. A failed restart is
     * reported, not rethrown.
     */
    public void addColumns(int columns) {
        int newAmount = ruler.getNumCompasses() + columns;
        boolean playing = false;
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            activity.stopPlayback();
            playing = true;
        }
        rebuildGrid(newAmount);
        if (playing) { // continue playig after grid is rebuilt
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.startPlayback();
                    } catch (Exception e) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 12");
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e(RhythmMainEditor.TAG, "Error playing after adding new columns to grid");
                        e.printStackTrace();
                    }
                }
            }, 200);
        }
    }

    /**
     * Does nothing when only one measure is left. Otherwise the grid is rebuilt smaller, and notes
     * in the removed columns are dropped because rebuildGrid only carries over positions that
     * still exist. Playback restarts as in addColumns.
     */
    public void removeColumns(int columns) {
        int currentColumns = ruler.getNumCompasses();

        if (currentColumns > 1) {
            int newTotalColumns = ruler.getNumCompasses() - columns;
            boolean playing = false;
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                playing = true;
                activity.stopPlayback();
            }
            rebuildGrid(newTotalColumns);

            if (playing) { // continue playig after grid is rebuilt
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            activity.startPlayback();
                        } catch (Exception e) {
                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 13");
                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                            Log.e(RhythmMainEditor.TAG, "Error playing after removing columns from grid");
                            e.printStackTrace();
                        }
                    }
                }, 200);
            }
        }

    }

    /**
     * Starts the library activity for a result with request code 1, and each argument goes into
     * the extra named beside it. showAddRowDialog passes the path as show and zeros for the rest.
     */
    public void openCompLibrary(String msg, String instrumentName, int insertPosition,
                                int bottomPadding, int scrollLocationY) {
        Intent intent = new Intent(activity, Activity_mu_ui_CompLibrary.class);
        intent.putExtra("show", msg);
        intent.putExtra("rowid", insertPosition);
        intent.putExtra("columnid", bottomPadding);
        intent.putExtra("instrument", instrumentName);
        intent.putExtra("position", scrollLocationY);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Switches on the cells for the Rhythm's stored notes, optionally clearing every cell first.
     * If the stored duration is longer than the ruler, the grid is first rebuilt at duration /
     * measure ticks measures, using integer division, and the loop end moves to the new ruler end.
     * Each placed note becomes the cell's RhythmInstrument object itself, so later volume edits on
     * the cell change the Rhythm's own note.
     */
    public void restoreActiveNotes(boolean clear) {

        if (clear) {
            for (int y = 0; y < noteGrid.getChildCount(); y++) {
                RhythmNoteView view = (RhythmNoteView) noteGrid.getChildAt(y);
                view.setActive(false);
            }
        }

        if (musicalElement != null) {
            int rhythmNumColumns = musicalElement.getDuration() / rhythmSettings.getMeasureTicks();

            if (ruler.getRulerMaxPosition() < musicalElement.getDuration()) {
                rebuildGrid(rhythmNumColumns);
                ruler.setPlaybackEnd(ruler.getRulerMaxPosition());
                updateRulerBounds(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
            }

            for (RhythmInstrument rhythmInstrument : ((Rhythm) musicalElement).getNotes()) {
                // getNoteViewAt returns null outside the grid, and such notes are skipped.
                RhythmNoteView view = getNoteViewAt(rhythmRoll.rowIndexOf(rhythmInstrument), (int) rhythmInstrument.getPosition());
                if (view != null) {
                    Instrument instrument = rhythmRoll.findInstrument(rhythmInstrument);
                    view.setInstrument(instrument);
                    rhythmInstrument.setRowIndex((int) instrument.getItemId());
                    view.setRhythmInstrument(rhythmInstrument);
                    view.setActive(true);
                }
            }
        }
    }



    /**
     * Previews a note at its own volume with its row's instrument; during playback it returns
     * false, as playInstrumentPreview does.
     */
    public boolean playNotePreview(RhythmInstrument rhythmInstrument) {
        Instrument instrument = rhythmRoll.findInstrument(rhythmInstrument);
        return playInstrumentPreview(instrument, (float) rhythmInstrument.getVolume());
    }

    public boolean isAudioPlaying() {
        return audioPlayer != null && audioPlayer.isPlaying();
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    /**
     * Columns here means measures, as counted by the ruler.
     */
    public int getCurrentNumColumns() {
        return ruler.getNumCompasses();
    }

    /**
     * The name is stored through setDatetime before loadByName. When the lookup fails no row is
     * added, and exceptions are reported, not thrown.
     */
    public void addRowFromName(String name) {
        try {

            Instrument instrument = new Instrument();
            instrument.setDatetime(name);

            if (instrument.loadByName(this.getContext())) {
                addInstrumentRow(instrument);
            }


        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 1");
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error adicionando fila: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * RowManager picks the new row's position, and the icon is inserted at that same index so the
     * icon column keeps the row order. The Rhythm's instrument and channel lists are refreshed and
     * the sound is queued. Rebuilding at the current measure count keeps the existing active notes
     * and gives the new row empty cells.
     */
    public void addInstrumentRow(Instrument instrument) throws Exception {

        // Create and add the new icon view to the container view
        int iconWidth = (int) getResources().getDimension(R.dimen.rc_icons_width);
        int iconHeight = (int) getResources().getDimension(R.dimen.rc_icons_height);
        RhythmIconControlView iconView = new RhythmIconControlView(getContext());
        iconView.setImageDrawable(instrument.getIcon(context));
        int position = rhythmRoll.addRow(instrument, iconView);
        iconsContainer.addView(iconView, position, new ViewGroup.LayoutParams(iconWidth, iconHeight));
        // add instrument to rhythm object
        ((Rhythm) musicalElement).setInstruments(rhythmRoll.getInstruments());
        // This channel is handed only to the player; the Rhythm's channel list comes from
        // rhythmRoll.
        RhythmInstrumentChannel channel = new RhythmInstrumentChannel();
        channel.setRhythmId(musicalElement.getItemId());
        channel.setInstrumentId(instrument.getItemId());
        ((Rhythm) musicalElement).setChannels(rhythmRoll.getChannels());
        audioPlayer.queueItemWith(instrument, channel);
        rebuildGrid(ruler.getNumCompasses());
    }


    /**
     * Maps a row and column to a child index in rebuildGrid's row-by-row layout: row × ticks per
     * measure × measures + col. For example, with 8 ticks, 2 measures, row 2 and col 5 the index
     * is 2×8×2+5 = 37. It returns null when the index falls outside the grid or the child is not a
     * RhythmNoteView.
     */
    public RhythmNoteView getNoteViewAt(int row, int col) {
        int keySize = MusicUtils.computeMeasureTicks(rhythmSettings.mode, rhythmSettings.beatCount, rhythmSettings.beatDenominator);
        int view = (row * keySize * ruler.getNumCompasses()) + col;
        if (view >= 0 && view < noteGrid.getChildCount() && noteGrid.getChildAt(view) instanceof RhythmNoteView) {
            return (RhythmNoteView) noteGrid.getChildAt(view);
        }
        return null;
    }

    public void setMetronomeOn(boolean on) {
        if (audioPlayer != null) {
            audioPlayer.setSoundOn(on);
        }
    }

    /**
     * Moves the playhead and smoothly scrolls to the loop start. The pixel offset is position size
     * × beatCount × start, and the playhead takes it as a fraction of its bounds width; for
     * example, size 10, 4 beats and start 2 give 80 px, which is 0.1 of an 800 px width.
     */
    public void scrollToPlaybackStart() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    float positionSize = MusicUtils.getPositionSize(getContext(), rhythmSettings.mode);
                    float scrollTo = positionSize * rhythmSettings.beatCount * ruler.getPlaybackStart();
                    playhead.setPositionFraction(scrollTo / playhead.getBoundsWidth());
                    mainScroll.smoothScrollContentTo((int) scrollTo, mainScroll.getScrollY());
                }
            });
        }
    }

    /**
     * Plays one hit at volumeLevel × the instrument's gain, so 0.5 with gain 1.2 gives 0.6, and
     * only while the player is idle; a preview is never started during playback. It returns true
     * only when a hit was started, and an error is reported and gives false.
     */
    public boolean playInstrumentPreview(Instrument instrument, float volumeLevel) {
        try {
            if (audioPlayer != null && !audioPlayer.isPlaying()) {
                float adjustedVolume = (float) (volumeLevel * instrument.getGain());
                audioPlayer.playSegmentAtVolume(instrument.getId(), adjustedVolume);
                return true;
            }
            return false;
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 8");
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e(TAG, "Error al reproducir nota estatica. Pailas! " + e.getMessage());
            return false;
        }
    }

    /**
     * Clears all listeners and registers this editor again, leaving it as the player's only
     * listener.
     */
    public  void resetAudioPlayer() {
        audioPlayer.clearListeners();
        audioPlayer.addListener(this);
    }

    /**
     * On each loop the main scroll jumps to position size × loop start pixels and keeps its
     * vertical offset.
     */
    @Override
    public void onLoop(long tick, int width) {
        float positionSize = MusicUtils.getPositionSize(getContext(), rhythmSettings.mode) * ruler.getPlaybackStart();
        mainScroll.scrollTo((int) positionSize, mainScroll.getScrollY());
    }

    public void setElementListener(Scale scale) {

    }


    /**
     * Opens the instrument picker filtered by rhythmRoll and tints the top layout while it is
     * open. onRename adds a row for newName, and onError opens the library with the path; cancel
     * and both of those clear the tint.
     */
    public void showAddRowDialog() {
        LinearLayout topLayout = ((Activity_mc_ui_rhythm) context).findViewById(R.id.toplayout);
        NameDialogListener listener = new NameDialogListener() {
            @Override
            public void onConfirm(String path, String text) {

            }

            @Override
            public void onCancel() {
                topLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.transparente));
            }

            @Override
            public void onError(String path) {
                topLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.transparente));
                openCompLibrary(path, "", 0, 0, 0);
            }

            @Override
            public void onRename(String name, String newName) {
                topLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.transparente));
                addRowFromName(newName);
            }


        };

        InstrumentDialog dialog = new InstrumentDialog(context, 8, listener);
        dialog.setFilter(rhythmRoll);
        dialog.show();
        topLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.popupbackcolor));

    }

    /**
     * Sends the ruler's current loop range to the player with the given bpm value; nothing happens
     * without a player.
     */
    public void updatePlaybackRange(int bpm) {
        if (audioPlayer != null)
            audioPlayer.setPlaybackRange(bpm, ruler.getPlaybackStart(), ruler.getPlaybackEnd());
    }

    /**
     * Acts only when a player exists: the player's looping flag, the playhead markers and the
     * ruler's end marker all follow visible. setShowLoopLines changes the markers alone.
     */
    public void setLoopLinesVisible(boolean visible) {
        if (audioPlayer != null) {
            audioPlayer.setLooping(visible);
            playhead.setMarkersVisible(visible);
            ruler.setShowPlaybackEnd(visible);
        }
    }

    public void setShowLoopLines(boolean visible) {
        playhead.setMarkersVisible(visible);
    }

    public boolean hasActiveNotes() {
        return getActiveNotesViews().size() > 0;
    }

    /**
     * Scans every cell in child order, which is row by row; the cast expects the grid to hold only
     * RhythmNoteView children.
     */
    public List<RhythmNoteView> getActiveNotesViews() {
        List<RhythmNoteView> notes = new ArrayList<>();

        for (int y = 0; y < noteGrid.getChildCount(); y++) {
            RhythmNoteView view = (RhythmNoteView) noteGrid.getChildAt(y);

            if (view.isActive())
                notes.add(view);
        }

        return notes;
    }

    /**
     * Returns false at once if already playing. Otherwise it syncs the grid into the Rhythm and,
     * when that has a duration and at least one active cell, resets the player, queues the rhythm
     * up to the ruler length and starts from the loop start. With autoScrolling the player loops
     * and plays up to the loop end; without it, playback runs to the ruler end. In every other
     * case a toast says there is nothing to play and false is returned.
     */
    public boolean startPlayback(int bytes, int frames, int rate, int framesPerChunk,
                                 boolean autoScrolling) throws Exception {
        if (audioPlayer != null && audioPlayer.isPlaying()) return false;
         syncMusicalElement();
        boolean playing = false;
        if (musicalElement.getDuration() > 0 && hasActiveNotes()) {
            int end = ruler.getRulerMaxPosition();
            if (autoScrolling)
                end = ruler.getPlaybackEnd();
            audioPlayer.reset(false);
            audioPlayer.queueSegment((Rhythm) musicalElement, ruler.getRulerMaxPosition());
            audioPlayer.setLooping(autoScrolling);
            audioPlayer.configure(bytes, frames, rate, framesPerChunk,
                    ruler.getPlaybackStart(), end, ruler.getRulerMaxPosition());
            audioPlayer.startPlayback();
            playing = true;
        } else {
            ToastHelper.show(activity,
                    getContext().getString(R.string.noplayablecontent),
                    Toast.LENGTH_SHORT, false);
        }

        return playing;
    }

    @Override
    public void onPlaybackStarted() {
        scrollToPlaybackStart();
    }

    @Override
    public void onStartAt(long tick) {
    }


    /**
     * Removes the row from rhythmRoll, then removes the icon at the returned index when that index
     * is valid. It updates the Rhythm's instruments and pulls the row's hits from running
     * playback. The rebuild drops the removed instrument's cells, because rebuildGrid only creates
     * cells for the remaining instruments.
     */
    public void removeRow(RowManager.RowEntry row) throws Exception {

        int index = rhythmRoll.removeRow(row);

        if (index >= 0 && index < iconsContainer.getChildCount()) {
            iconsContainer.removeViewAt(index);
        }

        ((Rhythm) musicalElement).setInstruments(rhythmRoll.getInstruments());

        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.removeRowClicks(row);
        }

        rebuildGrid(ruler.getNumCompasses());
    }

    public PlayableItem getMusicalElement() {
        return musicalElement;
    }

    /**
     * Must run before any editing: it stores the activity and settings and starts a new Rhythm. A
     * positive elementId loads that rhythm and hands it to the activity, and a failed load only
     * shows a toast before continuing. Otherwise the new rhythm gets one measure of ticks as its
     * duration. The ruler is sized to the duration before refreshUi builds the rows and grid.
     */
    public void loadMusicalElement(Activity_mc_ui_rhythm activity, AppSettings settings, int elementId) {
        this.activity = activity;
        this.rhythmSettings = settings;
        this.musicalElement = new Rhythm();
        if (elementId > 0) {
            try {
                musicalElement.setItemId(elementId);

                if (!musicalElement.load(this.getContext(), null)) {
                    ToastHelper.show(activity,
                            this.getContext().getString(R.string.error_loading_musical_element),
                            Toast.LENGTH_SHORT, true);
                }

                activity.loadElement(musicalElement);

            } catch (Exception e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 4");
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "Error loading musical element in piano Editor");
                e.printStackTrace();
                ToastHelper.show(activity,
                        this.getContext().getString(R.string.error_loading_musical_element),
                        Toast.LENGTH_SHORT, true);
            }

        } else if (musicalElement != null) {
            try {
                musicalElement.setDuration(settings.getMeasureTicks());
            } catch (Exception e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 5");
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "Error loading instruments for rhythm in rhythm editor");
                e.printStackTrace();
                ToastHelper.show(activity,
                        this.getContext().getString(R.string.error_loading_musical_element),
                        Toast.LENGTH_SHORT, true);
            }
        }

        int numTicks = musicalElement.getDuration();
        ruler.setRulerMaxPosition(numTicks);

        updateRulerBounds(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
        refreshUi();
    }

    public void resetPlaybackPlayer() {
        if (audioPlayer != null) {
            audioPlayer.stopPlayback();
        }
    }

    public String getRhythmAuthor() {
        return musicalElement.getAuthor();
    }

    public String getRhythmName() {
        return musicalElement.getName();
    }

    /**
     * Finds the active cell with the greatest position across all rows. On ties the first in child
     * order wins, because only a strictly greater position replaces it. It returns null when no
     * cell is active.
     */
    public RhythmNoteView getLastPositionedNoteView() {
        RhythmNoteView lastView = null;
        int lastPosition = -1;

        for (int y = 0; y < noteGrid.getChildCount(); y++) {
            RhythmNoteView view = (RhythmNoteView) noteGrid.getChildAt(y);

            if (view.isActive()) {
                int position = view.getRhythmInstrument().getPosition();
                if (position > lastPosition) {
                    lastPosition = position;
                    lastView = view; // last positioned view
                }
            }
        }
        return lastView;
    }


    /**
     * Copies name, author, tempo and flags into the Rhythm, syncs the grid and inserts it,
     * returning the insert result or false after reporting an exception. The name is stored both
     * as name and datetime. When any cell is active, syncMusicalElement then sets bpm from
     * rhythmSettings, replacing tempo.
     */
    public boolean saveRhythm(String name, String text, int tempo, boolean hidden, boolean newRhythm) {
        if (newRhythm) {
            // An id of 0 makes the insert store this as a new element.
            musicalElement.setItemId(0);
        }

        musicalElement.setHidden(hidden);
        musicalElement.setDatetime(name);
        musicalElement.setName(name);
        musicalElement.setAuthor(text);
        musicalElement.setBpm(tempo);
        musicalElement.setDownloaded(true);
        ((Rhythm) musicalElement).setInstruments(rhythmRoll.getInstruments());
        ((Rhythm) musicalElement).setChannels(rhythmRoll.getChannels());

        syncMusicalElement();
        try {
            return musicalElement.insert(context, null);
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 2");
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error guardando elemento musical " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    public RowManager getRhythmRoll() {
        return rhythmRoll;
    }

    public void setMusicalElement(Rhythm musicalElement) {
        this.musicalElement = musicalElement;
    }

    /**
     * Copies name, author and hidden like saveRhythm but keeps the item id and calls update
     * instead of insert. Instruments and channels are written again by syncMusicalElement when any
     * cell is active.
     */
    public boolean saveRhythmAs(String name, String text, boolean hidden) {
        ((Rhythm) musicalElement).setInstruments(rhythmRoll.getInstruments());
        musicalElement.setName(name);
        musicalElement.setAuthor(text);
        musicalElement.setHidden(hidden);
        syncMusicalElement();
        try {
            return musicalElement.update(context, null);
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("RhythmMainEditor", "Error 3");
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error guardando elemento musical " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    public int getElementType() {
        return musicalElement.getType();
    }

    public boolean isModified() {
        return musicalElement.isHidden();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Runs its work on the UI thread. The playhead is moved for ticks, relative to the last cell's
     * right edge once a grid exists, and the activity's time display gets totalAmountRead. When
     * following playback and there is room to scroll right, the view scrolls by the playhead's
     * step and the playhead is pinned a third of a screen from the left edge.
     */
    @Override
    public void onChunk(long totalAmountRead, int frames, float ticks) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    float oldPosition = playhead.getPosition();
                    float newPosition;
                    if (lastNoteView != null)
                        newPosition = playhead.setPositionFromOffset(ticks, lastNoteView.getRight());
                    else
                        newPosition = playhead.setPositionFraction(ticks);

                    if (followPlayback) {
                        float difference = (newPosition - mainScroll.getScrollX());
                        // The follow threshold is a third of the screen; for example, with a 1080
                        // px screen, a playhead at 900 and a scroll offset of 400 the difference
                        // is 500, which is past 360, so the view scrolls.
                        if (difference - (screenWidth / 3) > 0 && mainScroll.canScrollHorizontally(1)) {

                            float positionSize = MusicUtils.getPositionSize(getContext(), rhythmSettings.mode);
                            // The loop end in pixels, divided by the bounds width, is compared
                            // with ticks as a fraction; scrolling stops within 0.01 of it, so the
                            // view does not run past the loop end.
                            float scrollTo = (positionSize * rhythmSettings.beatCount * ruler.getPlaybackEnd());
                            scrollTo = scrollTo / playhead.getBoundsWidth();

                            if (ticks < scrollTo - 0.01) {
                                mainScroll.smoothScrollContentBy((int) (newPosition - oldPosition), 0);
                                playhead.setPosition((screenWidth / 3) + mainScroll.getScrollX());
                            }
                        }
                    }

                    activity.updateTime(totalAmountRead);
                }
            });
        }
    }

    /**
     * Mute changes only this row's channel, while solo below also asks rhythmRoll to recompute
     * mute states.
     */
    @Override
    public void onMuteChanged(RhythmIconControlView iconView, RowManager.RowEntry entry, boolean enabled) {
        entry.channel.setMute(enabled);
    }

    @Override
    public void onSoloChanged(RhythmIconControlView iconView, RowManager.RowEntry entry, boolean enabled) {
        entry.channel.setSolo(enabled);
        rhythmRoll.updateMuteStates();
    }

    /**
     * An icon tap previews the instrument at full volume 1.0, not at the channel volume, and
     * nothing plays during playback.
     */
    @Override
    public void onIconClicked(RhythmIconControlView iconView, RowManager.RowEntry entry, View cached) {
        playInstrumentPreview(entry.instrument, 1.0f);
    }

    /**
     * Opens the track-settings popup beside the icon with the row's volume in percent, mute, solo,
     * current instrument and whether audio is playing, filtered by rhythmRoll. IconChannelListener
     * applies the changes and clears the top layout tint when the popup closes.
     */
    @Override
    public void onEditClicked(RhythmIconControlView iconView, RowManager.RowEntry entry) {
        int[] position = new int[2];
        iconView.getLocationOnScreen(position);
        LinearLayout topLayout = ((Activity_mc_ui_rhythm) context).findViewById(R.id.toplayout);

        TrackSettingsDialog trackSettingsDialog = new TrackSettingsDialog(
                context, position[0] + iconView.getWidth(), position[1], (int)(entry.getVolume() * 100),
                8, entry.instrument.getItemId(), entry.isMute(), entry.isSolo(),
                isAudioPlaying(), new IconChannelListener(this, entry, iconView, topLayout));
        trackSettingsDialog.setFilter(rhythmRoll);
        trackSettingsDialog.show();
        topLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.popupbackcolor));
    }


}
