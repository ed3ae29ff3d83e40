/*
 * Implements a piano-roll note editor with a column of piano keys built from the current scale, a
 * grid of MelodyNoteView cells and a ruler. The grid has one row per key and one column per tick
 * across all compasses, and an AudioPlayer sits behind it. The constructor only builds placeholder
 * views; initElement must run next to set the activity, load or create the Melody or ChordMelody
 * and its scale, and call refreshUiComponents, which builds the keys and then the grid through
 * refreshGrid and loadNotes. Notes live in the grid as views while editing, and syncNotesToElement
 * copies the active ones back into the element before playback or saving. Scroll listeners keep
 * the three scroll views in step, and player callbacks move the loop overlay's cursor.
 */
package com.bridelin.musiccreator.uinterface.piano;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.AppSettings;
import app.MusicUtils;
import app.audio.AudioPlayer;
import app.audio.PositionListener;
import app.music.model.ChordMelody;
import app.music.model.Instrument;
import app.music.model.Melody;
import app.music.model.MelodyNote;
import app.music.model.Note;
import app.music.model.PianoKeyboard;
import app.music.model.PlayableItem;
import app.music.model.Scale;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.Activity_mc_ui_piano;
import com.bridelin.musiccreator.uinterface.DrawUtils;
import com.bridelin.musiccreator.uinterface.callbacks.ScrollListener;
import com.bridelin.musiccreator.uinterface.common.components.BidirectionalScrollView;
import com.bridelin.musiccreator.uinterface.common.components.ClipboardSelection;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;
import com.bridelin.musiccreator.uinterface.dialogs.VolumeDialog;
import com.bridelin.musiccreator.uinterface.musiccreator.CursorDrawable;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicEditorRuler;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own AudioPlayer position listener, as the press listener of every note cell it
 * creates, and as the listener of its pinch detector.
 */
public class PianoMainEditor extends LinearLayout implements PositionListener, NotePressedListener, ScaleGestureDetector.OnScaleGestureListener {

    private static final String TAG = PianoMainEditor.class.getSimpleName();
    /**
     * Font size for the key labels, picked in setupLayout from the phone or the large-screen
     * dimension.
     */
    private float keyTextSize;
    private PianoKeyboard keyboard;
    /**
     * Set by loadScale; refreshUiComponents builds the keyboard from it and queues its filtered
     * notes in the player.
     */
    Scale scale;
    /**
     * Stays null until initElement; the methods that post work to the UI thread check it first.
     */
    Activity_mc_ui_piano activity;
    Context appContext;
    AppSettings settings;
    /**
     * Default display width in pixels, read once in the constructor; onChunk aims to hold the
     * cursor at a third of it.
     */
    int screenWidth = 0;
    private boolean isTablet;
    /**
     * Holds scaleFactor at the start of a pinch, so each gesture multiplies from the zoom left by
     * the previous one.
     */
    private float baseScale = 1f;
    float scaleFactor = 1f;
    /**
     * Set by refreshGrid to the last cell of each row, so after a rebuild it is the final cell;
     * onChunk uses its right edge as the full width of the playable area.
     */
    private MelodyNoteView lastCompassView;
    private AudioPlayer audioPlayer;
    private ScaleGestureDetector scaleDetector;
    private HorizontalScrollView rulerScroll;
    private BidirectionalScrollView mainContentScroll;
    private ScrollView keysContentScroll;
    private ConstraintLayout keysContainer;
    private MusicEditorRuler ruler;
    private GridLayout grid;
    private LinearLayout addRemoveColumn;
    private ImageButton addButton, removeButton;
    /**
     * A Melody for element kind 2 or a ChordMelody for kind 4, chosen in initElement; most methods
     * cast it to Melody.
     */
    private PlayableItem musicalElement;
    private int elementKind;
    private boolean autoScroll;
    /**
     * Drawn as the grid's foreground, so the loop markers and playback cursor appear above the
     * note cells.
     */
    private CursorDrawable loopOverlay;


    /**
     * setupLayout has to inflate the layout before initViews and the findViewById calls below,
     * since every child view comes from that layout.
     */
    public PianoMainEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout(context, attrs);
        initViews();
        appContext = context;
        autoScroll = true;
        settings = new AppSettings(context);
        keysContainer = findViewById(R.id.keys_container);
        grid = findViewById(R.id.grid);
        ruler = findViewById(R.id.ruler);
        addRemoveColumn = findViewById(R.id.add_remove_column);
        addButton = findViewById(R.id.add_more_icon);
        // Each click adds one compass and rebuilds the whole grid through refreshGrid.
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addCompasses(1);
            }
        });
        removeButton = findViewById(R.id.remove_icon);
        // Each click removes one compass; removeCompasses does nothing when only one remains.
        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCompasses(1);
            }
        });
        loopOverlay = new CursorDrawable(context);
        grid.setForeground(loopOverlay);

        audioPlayer = new AudioPlayer(getContext());
        // Registers this editor for the player's start, chunk, loop, stop and end callbacks.
        audioPlayer.addListener(this);
        ruler.setRulerIndicatorListener((position, posX, indicatorType) -> onRulerIndicatorMoved(position, posX, indicatorType));
        // Fills the grid with measureTicks × 12 blank placeholder cells before any element exists;
        // refreshGrid discards them later. For example, 16 measure ticks gives 192 cells.
        for (int i = 0; i < settings.getMeasureTicks() * 12; i++) {
            MelodyNoteView nV = new MelodyNoteView(getContext());
            grid.addView(nV);
        }
        // The ruler starts one measure long until initElement sets it from the element's duration.
        ruler.setRulerMaxPosition(settings.getMeasureTicks());
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.screenWidth = size.x;

    }

    /**
     * Marks the host activity as having unsaved changes, which means initElement must already have
     * set activity.
     */
    private void setDirty() {
        activity.hasChanges = true;
    }

    /**
     * Creates the pinch detector and wires the scroll sync: the main grid drives the ruler's X and
     * the keys' Y, the ruler drives the grid's X, and the keys drive the grid's Y.
     */
    private void initViews() {
        rulerScroll = findViewById(R.id.ruler_scroll);
        mainContentScroll = findViewById(R.id.main_content_scroll);
        keysContentScroll = findViewById(R.id.keys_content_scroll);
        ViewConfiguration vc = ViewConfiguration.get(this.getContext());
        scaleDetector = new ScaleGestureDetector(this.getContext(), this);
        rulerScroll.setHorizontalScrollBarEnabled(false);
        keysContentScroll.setHorizontalScrollBarEnabled(false);
        // The three scroll views follow each other; a listener is detached while it is being synced
        mainContentScrollListener = new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Removing the followers' listeners first stops their scrollTo calls from firing
                // back into the main view and looping.
                rulerScroll.setOnScrollChangeListener(null);
                keysContentScroll.setOnScrollChangeListener(null);
                rulerScroll.scrollTo(mainContentScroll.getScrollX(), 0);
                keysContentScroll.scrollTo(0, mainContentScroll.getScrollY());

                rulerScroll.setOnScrollChangeListener(rulerScrollListener);
                keysContentScroll.setOnScrollChangeListener(keysScrollListener);
                // Moves the add/remove column's content down by the vertical scroll so it stays
                // level with the visible rows.
                setHeaderPadding(mainContentScroll.getScrollY());


            }
        };
        rulerScrollListener = (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            syncRulerScroll(v, scrollX, scrollY, oldScrollX, oldScrollY);

        };
        // Only the vertical position is copied, so the grid keeps its current horizontal scroll.
        keysScrollListener = new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                mainContentScroll.setOnScrollChangeListener(null);
                mainContentScroll.scrollTo(mainContentScroll.getScrollX(), keysContentScroll.getScrollY());
                mainContentScroll.setOnScrollChangeListener(mainContentScrollListener);
                setHeaderPadding(mainContentScroll.getScrollY());
            }
        };
        mainContentScroll.setOnScrollChangeListener(mainContentScrollListener);
        rulerScroll.setOnScrollChangeListener(rulerScrollListener);
        keysContentScroll.setOnScrollChangeListener(keysScrollListener);
    }

    /**
     * Assigned in initViews and re-attached after each temporary detach during syncing.
     */
    View.OnScrollChangeListener mainContentScrollListener, rulerScrollListener, keysScrollListener;

    /**
     * Inflates the editor layout into this view, picks the key text size, and schedules one scroll
     * after the first layout pass. The cast requires the view's context to be an Activity.
     */
    private void setupLayout(Context context, AttributeSet attrs) {
        LinearLayout.inflate(context, R.layout.custom_mc_piano_editor_view, this);
        ClipboardSelection selectionLayer = new ClipboardSelection();

        isTablet = DrawUtils.isLargeScreen((Activity) getContext());
        keyTextSize = getContext().getResources().getDimension(R.dimen.mc_piano_key_notes_text_size);
        if (isTablet) {
            keyTextSize = getContext().getResources().getDimension(R.dimen.mc_piano_key_notes_text_size_tablet);
        }
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so the initial scroll happens only once, not
                // on every later layout.
                PianoMainEditor.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // On that first layout the keyboard exists only if initElement has already run;
                // otherwise no scroll is made.
                if (keyboard != null) {

                    // The view scrolls to the bottom edge of the cell at row 18, column 0.
                    // findViewAtPosition returns null for an index out of range, and v would then
                    // be null.
                    View v = findViewAtPosition(18, 0);
                    mainContentScroll.scrollTo(0, v.getBottom());

                }

            }

        });
    }

    /**
     * Copies only the ruler's horizontal offset, keeping the grid's vertical scroll, with the grid
     * listener detached so it does not scroll the ruler back.
     */
    private void syncRulerScroll(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        mainContentScroll.setOnScrollChangeListener(null);
        mainContentScroll.scrollTo(rulerScroll.getScrollX(), mainContentScroll.getScrollY());
        mainContentScroll.setOnScrollChangeListener(mainContentScrollListener);
    }

    /**
     * Indicator type 1 moves the playback start and type 2 the end, each stored in settings and
     * sent to the player with the other bound from the ruler. Any other type only redraws the loop
     * lines and applies the edge scroll.
     */
    private void onRulerIndicatorMoved(int position, float posX, int ruleIndicatorType) {
        if (this.audioPlayer != null) {
            if (ruleIndicatorType == 1) {
                this.settings.setPlaybackStart(position);
                this.audioPlayer.setPlaybackRange(settings.bpm, position, ruler.getPlaybackEnd());
            } else if (ruleIndicatorType == 2) {
                this.settings.setPlaybackEnd(position);
                this.audioPlayer.setPlaybackRange(settings.bpm, ruler.getPlaybackStart(), position);
            }
            updatePlaybackLines(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
            Rect viewRect = new Rect();
            this.ruler.getGlobalVisibleRect(viewRect);
            // Edge scroll: when the dragged indicator passes the ruler's visible right edge less
            // the gap, the grid scrolls by twice the overshoot. For a right edge of 1000, a gap of
            // 40 and posX 980, right is 20, so the grid scrolls 40 pixels.
            float right = posX - (viewRect.right - this.getResources().getDimension(R.dimen.mu_ruler_scroll_gap));
            if (right > 0) this.mainContentScroll.scrollBy((int) right * 2, 0);

            // Mirror case for the left edge: a negative overshoot scrolls the grid left by twice
            // that amount.
            float left = posX - (viewRect.left + this.getResources().getDimension(R.dimen.mu_ruler_scroll_gap));
            if (left < 0) this.mainContentScroll.scrollBy((int) left * 2, 0);
        }

    }

    public void pausePlayback() {
        if (audioPlayer != null) audioPlayer.pauseIfPlaying();
    }

    /**
     * Reports playback state 1 to the activity; onPlaybackEnded calls it on the UI thread.
     */
    private void refreshPlaybackState() {
        activity.onPlaybackStateChanged(1);
    }

    /**
     * Loads the scale by id for the given key note. For chord elements it can then reload a
     * replacement by name. Each failed load throws, so callers must catch; initElement does.
     */
    private void loadScale(long scaleId, long keyId) throws Exception {
        scale = new Scale();
        scale.setKeyNoteId(keyId);
        scale.setId(scaleId);
        if (scale.loadById(getContext())) {
            // Chord elements replace pentatonic scales with the full minor or major scale
            if (elementKind == 4) {
                if (scale.getIdName().equals("pentminor")) {
                    scale = new Scale();
                    scale.setIdName("minor");
                    scale.setKeyNoteId(keyId);
                    if (!scale.loadByIdName(getContext())) {
                        throw new Exception("Oops. Error loading scale in PianoView");
                    }

                } else if (scale.getIdName().equals("pentmajor")) {
                    scale = new Scale();
                    scale.setIdName("major");
                    scale.setKeyNoteId(keyId);
                    if (!scale.loadByIdName(getContext())) {
                        throw new Exception("Oops. Error loading scale in PianoView");
                    }

                }
            }
        } else {
            throw new Exception("Oops. Error loading scale in PianoView");
        }
    }


    /**
     * Rebuilds the grid in row-major order as keyboard rows × (measureTicks × numCompasses)
     * single-cell notes. Notes active before the rebuild are reactivated where their note id and
     * column still exist. Requires a built keyboard. With 3 keys, 4 ticks and 2 compasses there
     * are 8 columns and 24 cells, and cell 8 starts key index 1.
     */
    private void refreshGrid(int numCompasses) {
        Log.d(TAG, "Calling refresh Grid");
        PianoKeyboard.PianoKey[] keys = keyboard.getKeys();

        // Taken before removeAllViews; the old views are detached but still hold their notes,
        // which the restore passes below read.
        List<MelodyNoteView> oldActiveNotes = getActiveNotesViews();
        grid.removeAllViews();
        ruler.applyParams(settings, true);
        ruler.setRulerMaxPosition(settings.getMeasureTicks() * numCompasses);
        int measureTicks = MusicUtils.computeMeasureTicks(settings.mode, settings.beatCount, settings.beatDenominator);
        grid.setColumnCount(measureTicks * numCompasses);
        int kIndex = 0;
        // kIndex moves to the next key each time the column wraps back to 0, so every row holds
        // one key's note across all columns.
        for (int i = 0; i < (keyboard.getRowCount() * measureTicks * numCompasses); i++) {
            int col = i % (grid.getColumnCount());
            if (col == 0 && i != 0) kIndex++;
            PianoKeyboard.PianoKey key = keys[kIndex];
            // Every new cell starts at size 1 and volume 1 in its own column. The key's highlight
            // flag decides whether the cell is enabled.
            MelodyNoteView nV = createNoteViewFromData(key.viewId, key.isHighlighted, key.note, 1f, col, 1);
            // Re-activate the notes that were active before the grid was rebuilt
            for (MelodyNoteView oldNV : oldActiveNotes) {
                int notecol = oldNV.getNote().getPosition();
                // Matches by note id and column only, so a restored cell gets back its active
                // state and volume but not its size.
                if (oldNV.getNote().getNoteId() == nV.getNote().getNoteId() && notecol == col) {
                    nV.setActive(true);
                    nV.getNote().setVolume(oldNV.getNote().getVolume());
                }
            }
            if ((i + 1) % grid.getColumnCount() == 0) {
                this.lastCompassView = nV;
            }
            grid.addView(nV);
        }
        grid.invalidate();
        grid.requestLayout();
        // Second pass restores sizes above 1 through resizeNote, which absorbs following cells. It
        // must run after every cell exists. Notes whose column no longer fits the new width are
        // left out and stay inactive.
        List<MelodyNoteView> toMove = new ArrayList<>();
        for (MelodyNoteView oldNV : oldActiveNotes) {
            int col = oldNV.getNote().getPosition();
            if (col < grid.getColumnCount()) {
                long id = oldNV.getNote().getNoteId();
                if (oldNV.getSize() > 1) {
                    MelodyNoteView moveNV = findNoteView((int) id, col);
                    resizeNote(moveNV, oldNV.getSize());
                }
            } else {
                toMove.add(oldNV);
            }
        }
        oldActiveNotes.removeAll(toMove);


    }

    /**
     * Wraps the key's note in a new MelodyNote with the given volume, position and size. The
     * active argument sets the view's enabled state, not its active state. Chord elements get an
     * orange active color.
     */
    public MelodyNoteView createNoteViewFromData(int pianoKeyViewId, boolean active, Note note, float volume, int position, int size) {
        MelodyNote mNote = new MelodyNote(note, volume, position, size);
        MelodyNoteView nV = new MelodyNoteView(getContext());
        nV.setNote(mNote);
        nV.setNotePressedListener(this);
        nV.setPianoKeyId(pianoKeyViewId);
        nV.setEnabled(active);
        if (this.elementKind == 4) {
            nV.setNotesActiveColor(ContextCompat.getColor(getContext(), R.color.orangelight));
        }
        return nV;
    }

    /**
     * Same setup as createNoteViewFromData, but the caller's MelodyNote is used as given instead
     * of building a new one.
     */
    public MelodyNoteView createNoteView(int pianoKeyViewId, boolean active, MelodyNote note) {
        MelodyNoteView nV = new MelodyNoteView(getContext());
        nV.setNote(note);
        nV.setNotePressedListener(this);
        nV.setPianoKeyId(pianoKeyViewId);
        nV.setEnabled(active);
        if (this.elementKind == 4) {
            nV.setNotesActiveColor(ContextCompat.getColor(getContext(), R.color.orangelight));
        }
        return nV;
    }


    /**
     * Queues the scale's notes with the element's instrument, rebuilds the key column with
     * ConstraintLayout, then rebuilds the grid to fit. Any exception is logged and sent to
     * Crashlytics, which can leave the keys or grid half rebuilt.
     */
    private void refreshUiComponents() {

        Log.d(TAG, "Calling refreshUIComponents");
        try {
            audioPlayer.queueRange(scale.getFilteredNotes(), musicalElement.getInstrument());
            activity.showScaleInfo(this.scale, settings.beatCount, settings.beatDenominator);
            ((Melody) musicalElement).setScale(scale);
            keysContainer.removeAllViews();
            this.keyboard = new PianoKeyboard(getContext(), scale.getKeyNote());
            keyboard.setDisplayScale(scale);
            keyboard.buildKeys(getContext());
            PianoKeyboard.PianoKey[] keys = keyboard.getKeys();
            int paddingRight = (int) getResources().getDimension(R.dimen.mc_piano_key_padding_end);
            int kIndex = 0;
            int lastKeyId = 0;

            int lastKeyConstraint = ConstraintSet.TOP;
            int firstKeyId = keysContainer.getId();
            float halfHeight = getContext().getResources().getDimension(R.dimen.mc_piano_black_key_height) / 2;
            float topWidth = getContext().getResources().getDimension(R.dimen.mc_piano_white_key_width);
            float keyTextSize = this.keyTextSize;
            for (PianoKeyboard.PianoKey key : keys) {
                // A key flagged isTopBlack gets a white filler view above it; the filler's
                // generated id is kept in lastKeyId for later constraints.
                if (key.isTopBlack) {
                    ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams((int) topWidth, (int) halfHeight);
                    View v = new View(getContext());
                    lastKeyId = View.generateViewId();
                    v.setId(lastKeyId);
                    v.setLayoutParams(lp);
                    v.setBackground(getContext().getDrawable(R.drawable.custom_piano_key_white));
                    keysContainer.addView(v);


                }
                TextView keyTV = createKeyView(key, paddingRight, keyTextSize);

                keysContainer.addView(keyTV);

                // A key flagged isBottomBlack gets a white filler after it. Its bottom is tied to
                // that filler and its top is left unanchored (belowId -2). firstKeyId becomes the
                // previous key's view id, which requires such a key not to come first.
                if (key.isBottomBlack) {

                    ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams((int) topWidth, (int) halfHeight);
                    View v = new View(getContext());
                    lastKeyId = View.generateViewId();
                    v.setId(lastKeyId);
                    v.setLayoutParams(lp);
                    v.setBackground(getContext().getDrawable(R.drawable.custom_piano_key_white));
                    keysContainer.addView(v);

                    firstKeyId = keys[kIndex - 1].viewId;
                    key.aboveId = lastKeyId;
                    key.connectsAbove = false;
                    key.belowId = -2;

                    lastKeyConstraint = ConstraintSet.BOTTOM;

                }

                kIndex++;

            }

            // Constraint pass: each key is pinned to both sides of the container and placed
            // vertically from belowId and aboveId. Horizontal bias comes from key.alignment and
            // vertical bias from key.blackOffset.
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(keysContainer);

            for (PianoKeyboard.PianoKey key : keys) {

                constraintSet.connect(key.viewId, ConstraintSet.START, keysContainer.getId(), ConstraintSet.START, 0);
                constraintSet.connect(key.viewId, ConstraintSet.END, keysContainer.getId(), ConstraintSet.END, 0);
                int hToId = key.belowId;
                // A belowId of 0 means the container itself, and -1 means the most recent filler
                // view.
                if (hToId == 0) hToId = keysContainer.getId();
                if (key.belowId == -1)
                    hToId = lastKeyId;
                int hToSide = key.connectsBelow ? ConstraintSet.TOP : ConstraintSet.BOTTOM;
                int topHSide = key.connectsAbove ? ConstraintSet.TOP : ConstraintSet.BOTTOM;
                // -2 marks a key that is only anchored from below
                if (hToId != -2)
                    constraintSet.connect(key.viewId, ConstraintSet.TOP, hToId, hToSide, 0);


                if (key.aboveId != 0)
                    constraintSet.connect(key.viewId, ConstraintSet.BOTTOM, key.aboveId, topHSide, 0);

                constraintSet.setHorizontalBias(key.viewId, key.alignment);
                constraintSet.setVerticalBias(key.viewId, key.blackOffset);

            }

            // The last generated filler is pinned under firstKeyId; lastKeyConstraint is BOTTOM
            // when a bottom-black key set it, otherwise TOP.
            if (lastKeyId > 0) {
                constraintSet.connect(lastKeyId, ConstraintSet.START, keysContainer.getId(), ConstraintSet.START, 0);
                constraintSet.connect(lastKeyId, ConstraintSet.END, keysContainer.getId(), ConstraintSet.END, 0);
                constraintSet.connect(lastKeyId, ConstraintSet.TOP, firstKeyId, lastKeyConstraint, 0);
            }
            constraintSet.applyTo(keysContainer);
            int compasses = ruler.getNumCompasses();
            // A saved element (item id above 0) sizes the grid from its duration, rounding up.
            // With 16 ticks per measure and a duration of 40, 40 / 16 is 2 with remainder 8,
            // giving 3 compasses. loadNotes then repeats that count and rebuilds the grid once
            // more before placing notes.
            if (musicalElement.getItemId() > 0) {
                int ticks = settings.getMeasureTicks();
                int numCompass = (musicalElement.getDuration() / ticks);
                if (musicalElement.getDuration() % ticks > 0) numCompass ++;
                refreshGrid(numCompass);
                loadNotes(false);
                ruler.setPlaybackEnd(musicalElement.getDuration());
            } else {
                // A new element keeps the number of compasses the ruler already shows.
                refreshGrid(compasses);
            }
            invalidate();
            requestLayout();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("PianoMainEditor", "Error 4");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error refreshing ui data: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Posted to the UI thread because it is also reached from scroll callbacks; it does nothing
     * before initElement sets activity.
     */
    private void setHeaderPadding(final int scrollY) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addRemoveColumn.setPadding(0, scrollY, 0, 20);
                }
            });
        }

    }

    /**
     * Moves the playback end to one past the last active note's position, but only when that is
     * further out; the end never shrinks here. It reads the start position only, so a note of size
     * 3 at 9 gives 10, not 12. Requires at least one active note.
     */
    private void extendPlaybackEnd(boolean resetStart) {
        MelodyNoteView nV = getLastPositionedNoteView();
        long finalToPos = nV.getNote().getPosition() + 1;
        if (finalToPos > ruler.getPlaybackEnd()) {
            this.ruler.setPlaybackEnd((int) finalToPos);
        }
        if (resetStart) {
            this.ruler.setPlaybackStart(0);
        }

    }

    /**
     * Builds one key label with the key's size, colors and top padding. Keys that are not
     * highlighted are disabled, grey and get no click handler. Black keys get elevation 10 so they
     * draw above the neighbouring white keys.
     */
    private TextView createKeyView(PianoKeyboard.PianoKey key, int paddingRight, float keyTextSize) {

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams((int) key.width, (int) key.height);
        TextView keyTV = new TextView(getContext());
        keyTV.setLayoutParams(lp);
        keyTV.setText(key.label);
        keyTV.setId(key.viewId);
        keyTV.setBackground(key.background);
        keyTV.setTextColor(key.color);
        keyTV.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
        keyTV.setTextSize(keyTextSize);
        keyTV.setPadding(0, (int) key.paddingTop, paddingRight, 0);
        keyTV.setClickable(true);
        if (!key.isHighlighted) {
            keyTV.setEnabled(false);
            keyTV.setClickable(false);
            keyTV.setTextColor(Color.GRAY);
        }

        if (key.isHighlighted) {

            keyTV.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {


                    // Looks the note up by view id in the keyboard current at click time; if
                    // several keys shared the id, the last match would win.
                    PianoKeyboard.PianoKey[] keys = keyboard.getKeys();
                    Note note = null;
                    for (PianoKeyboard.PianoKey key : keys) {
                        if (key.viewId == v.getId()) {
                            note = key.note;
                        }
                    }
                    if (note != null) playSample(note);
                }
            });
        }

        if (key.isBlack) ViewCompat.setElevation(keyTV, 10);
        return keyTV;
    }

    /**
     * Both markers are given together with the ruler's maximum position, which the overlay needs
     * to place them along its width.
     */
    public void updatePlaybackLines(int start, int fin) {

        this.loopOverlay.setLoopStart(start, ruler.getRulerMaxPosition());
        this.loopOverlay.setLoopEnd(fin, ruler.getRulerMaxPosition());

    }

    /**
     * Kinds 2 and 4 create a Melody or a ChordMelody. A positive id loads the stored element and
     * its scale; otherwise the scale comes from settings and a new element gets the bank's
     * instrument and a one-measure duration. Errors are recorded and shown as a toast, then the
     * ruler, loop lines and whole UI are rebuilt from the element.
     */
    public void initElement(Activity_mc_ui_piano activity, AppSettings settings, String bankName, int elementKind, int elementId) {
        this.activity = activity;
        this.settings = settings;
        this.elementKind = elementKind;
        if (elementKind == 2) {
            musicalElement = new Melody();
        } else if (elementKind == 4) {
            musicalElement = new ChordMelody();
        }

        try {
            boolean loaded = false;
            if (elementId > 0) {
                musicalElement.setItemId(elementId);
                loaded = musicalElement.load(getContext(), null);
                // A failed load only shows a toast; the code goes on to read element info and the
                // scale from the element as it stands.
                if (!loaded) {
                    ToastHelper.show(this.activity, getContext().getString(R.string.error_loading_musical_element), Toast.LENGTH_SHORT, true);

                }
                this.activity.loadElementInfo(musicalElement, elementKind);
                loadScale(((Melody) musicalElement).getScale().getId(), ((Melody) musicalElement).getScale().getKeyNoteId());
            } else {
                this.loadScale(settings.scaleId, settings.keyNoteId);
                if (musicalElement != null) {
                    Instrument instrument = new Instrument();
                    // The bank name is stored through setDatetime before loadByName looks the
                    // instrument up.
                    instrument.setDatetime(bankName);
                    loaded = instrument.loadByName(getContext());
                    if (!loaded) {
                        Log.e(TAG, "No se pudo cargar instrumento.!!!");
                    }
                    musicalElement.setInstrument(instrument);
                    musicalElement.setDuration(settings.getMeasureTicks());
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("PianoMainEditor", "Error 3");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error loading musical element in piano Editor");
            e.printStackTrace();
            ToastHelper.show(this.activity, getContext().getString(R.string.error_loading_musical_element), Toast.LENGTH_SHORT, true);

        }
        // Runs after the try block as well, so it also follows a caught load error.
        int duration = musicalElement.getDuration();

        ruler.setRulerMaxPosition(duration);
        updatePlaybackLines(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
        refreshUiComponents();

    }

    /**
     * Each touch goes to the pinch detector first and is then dispatched as usual, so scrolling
     * and note taps keep working during zoom gestures.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    public void setMetronomeOn(boolean on) {
        if (this.audioPlayer != null)
            audioPlayer.setSoundOn(on);
    }

    /**
     * Forwards a drag-resize from a note cell to resizeNote, which caps the size to the free
     * cells.
     */
    @Override
    public void onNoteResized(MelodyNoteView noteV, int size) {
        resizeNote(noteV, size);
    }

    /**
     * With asNew the item id is reset to 0 so insert stores a new record. Name, author, bpm, chord
     * flag and the keyboard's scale are set, grid notes are synced, then insert runs. Returns
     * insert's result, or false after recording an exception.
     */
    public boolean saveMusicalElement(String elementName, String author, int bpm, boolean enabled, boolean asNew) {
        if (asNew)
            this.musicalElement.setItemId(0);

        this.musicalElement.setEnabled(enabled);
        this.musicalElement.setName(elementName);
        this.musicalElement.setAuthor(author);
        this.musicalElement.setBpm(bpm);
        boolean isMelodyChord = (this.elementKind == 4);
        ((Melody) musicalElement).setChord(isMelodyChord);
        ((Melody) musicalElement).setScale(keyboard.getDisplayScale());
        syncNotesToElement();
        try {
            return musicalElement.insert(appContext, null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("PianoMainEditor", "Error 1");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error guardando elemento musical " + e.getMessage());
            e.printStackTrace();
            return false;
        }


    }

    /**
     * The new size is capped by how many inactive cells follow in the same row, counting at most
     * 7. For a size-1 note with 3 free cells after it, possibleSize is 4, so a request for 6
     * becomes 4. Sizes of 0 or below, or an unchanged size, do nothing.
     */
    public void resizeNote(MelodyNoteView nView, int size) {

        int maxPossible = findFollowingNotes(nView, 7).size();
        int possibleSize = nView.getSize() + maxPossible;
        size = Math.min(possibleSize, size);
        if (size > 0 && size != nView.getSize()) {
            setDirty();
            if (nView.getSize() < size) {
                // Growing removes exactly size − current cells from the grid, so each row's child
                // count drops by that amount.
                List<MelodyNoteView> toRemove = findFollowingNotes(nView, size - nView.getSize());
                for (MelodyNoteView aV : toRemove) {
                    grid.removeView(aV);
                }
            } else {
                // Shrinking recreates the freed cells as inactive single-cell notes with volume 1,
                // inserted right after the note. For example, going from size 4 to size 2 adds
                // cells at position + 2 and position + 3.
                for (int i = 0; i < (nView.getSize() - size); i++) {
                    MelodyNote nNote = nView.getNote().clone();
                    nNote.setPosition(nView.getNote().getPosition() + size + i);
                    nNote.setVolume(1);
                    nNote.setSize(1);
                    MelodyNoteView fV = createNoteView(nView.getPianoKeyId(), nView.isEnabled(), nNote);
                    grid.addView(fV, grid.indexOfChild(nView) + 1 + i);
                }
            }
            nView.setSize(size);
        }
    }

    public void onScaleSet(Scale scale) {

    }

    /**
     * Opens a VolumeDialog at the note's right edge on screen, starting at its volume as a
     * percentage. Scroll values are divided by 100, so 75 gives 0.75, and each change redraws the
     * cell. Only onScrollBy marks the editor dirty. appContext must be the Activity_mc_ui_piano
     * host.
     */
    @Override
    public void onNoteLongPressed(final MelodyNoteView nView) {

        int[] location = new int[2];
        nView.getLocationOnScreen(location);

        final LinearLayout topLayout = ((LinearLayout) ((Activity_mc_ui_piano) appContext).findViewById(R.id.toplayout));

        VolumeDialog volumeDialog = new VolumeDialog(appContext, (location[0] + nView.getWidth()), location[1], (int) (nView.getNote().getVolume() * 100),
                new ScrollListener() {


                    @Override
                    public void onScrollStart(int value) {
                        nView.getNote().setVolume(value / 100.0);
                        nView.invalidate();

                    }

                    @Override
                    public void onScrollStop() {
                        // Resets the top layout's background to the transparent color when the
                        // volume gesture stops.
                        topLayout.setBackgroundColor(ContextCompat.getColor(appContext, R.color.transparente));

                    }

                    @Override
                    public void onScrollEnd() {
                        topLayout.setBackgroundColor(ContextCompat.getColor(appContext, R.color.transparente));

                    }

                    @Override
                    public void onScrollTo(int value) {
                        nView.getNote().setVolume(value / 100.0);
                        nView.invalidate();

                    }


                    @Override
                    public void onScrollBy(int value) {
                        setDirty();
                        nView.getNote().setVolume(value / 100.0);
                        nView.invalidate();


                    }
                });
        volumeDialog.show();

    }

    /**
     * When the tapped cell reports active, the note is played, the playback end may be extended
     * and the change recorded. For pending changes, companion notes are also switched on. When it
     * reports inactive, its volume returns to 1 and a sized note is split back into single cells.
     */
    @Override
    public void onNoteTapped(MelodyNoteView nView) {
        MelodyNoteView nV;
        if (nView.isActive()) {
            playSample(nView.getNote());
            extendPlaybackEnd(false);
            Activity_mc_ui_piano act = this.activity;
            act.hasChanges = true;
            if (act != null && (act.hasPendingChanges())) {
                MelodyNote note = nView.getNote();
                // Companion notes from ChordMelody.toNotes are switched on at their rows. Index 0
                // is skipped because that entry corresponds to the tapped note. findViewAtPosition
                // can return null, and such companions are skipped.
                MelodyNote[] related = ChordMelody.toNotes(((Melody) this.musicalElement).getScale(), note, "");
                for (int i = 1; i < related.length; i++) {
                    nV = findViewAtPosition(keyboard.getFlippedRow(related[i], true), related[i].getPosition());
                    if (nV != null) {
                        nV.setActive(true);
                        nV.invalidate();
                    }
                }
            }
        } else {
            // Splitting a note of size 3 at position 5 adds single inactive cells at 6 and 7 right
            // after it in the grid, then sets its size to 1.
            nView.getNote().setVolume(1);
            if (nView.getSize() > 1) {

                Log.d(TAG, "deleting notecPos:" + nView.getNote().getPosition() + " idNote:" + nView.getNote().getNoteId() + " note:" + nView.getNote().getDisplayName());

                for (int i = 0; i < nView.getSize() - 1; i++) {
                    MelodyNote nNote = nView.getNote().clone();
                    nNote.setPosition(nView.getNote().getPosition() + i + 1);
                    nNote.setVolume(1);
                    nNote.setSize(1);
                    nV = createNoteView(nView.getPianoKeyId(), nView.isEnabled(), nNote);
                    grid.addView(nV, grid.indexOfChild(nView) + 1 + i);
                }
                nView.setSize(1);
            }
        }

    }

    /**
     * Linear scan over all grid children for the first cell with this note id and position; null
     * when none match.
     */
    public MelodyNoteView findNoteView(int noteId, int gridPos) {
        MelodyNoteView nView;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof MelodyNoteView) {
                nView = (MelodyNoteView) grid.getChildAt(i);
                if (nView.getNote().getNoteId() == noteId) {
                    if (gridPos == nView.getNote().getPosition()) {
                        return nView;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans the grid in child order for same-id cells after the note's last covered column. It
     * returns early at the first active one and stops once remaining cells are gathered. For a
     * note at column 4 with size 2, collection starts at column 6. This relies on cells of a row
     * staying in column order.
     */
    public List<MelodyNoteView> findFollowingNotes(MelodyNoteView note, int remaining) {
        List<MelodyNoteView> result = new ArrayList<>();
        int noteId = (int) note.getNote().getNoteId();
        int baseGrid = note.getNote().getPosition();
        int visibleGrid = baseGrid + note.getNote().getSize() - 1;
        MelodyNoteView notev;
        for (int i = 0; i < grid.getChildCount(); i++) {
            notev = (MelodyNoteView) grid.getChildAt(i);
            if (notev.getNote().getNoteId() == noteId) {

                if (visibleGrid < notev.getNote().getPosition()) {
                    if (notev.isActive())
                        return result;
                    result.add(notev);
                }
            }
            if (result.size() >= remaining) {
                break;
            }
        }

        return result;
    }

    public MelodyNoteView findViewAtPosition(int row, int colPos) {

        // Measure ticks are recomputed from settings on each call, so this mapping follows the
        // current time signature, not the one used to build the grid.
        int measureTicks = MusicUtils.computeMeasureTicks(settings.mode, settings.beatCount, settings.beatDenominator);
        // This uses the same row-major index as refreshGrid: row * (measureTicks * compasses) +
        // column. Null is returned for any index at or past the child count. After a note has
        // been resized, fewer children exist than row * columns, so the computed index can point
        // to a different cell.
        int pos = ((row * measureTicks) * ruler.getNumCompasses()) + colPos;
        if (pos >= 0 && pos < grid.getChildCount()) {
            if (grid.getChildAt(pos) instanceof MelodyNoteView) {
                return (MelodyNoteView) grid.getChildAt(pos);

            }
        }
        return null;
    }

    /**
     * Reads the grid's views, not the element, so it reflects edits not yet synced.
     */
    public boolean hasActiveNotes() {
        return getActiveNotesViews().size() > 0;
    }

    /**
     * Reads the element's stored notes, which can lag behind the grid until syncNotesToElement
     * runs.
     */
    public boolean hasNotes() {
        return !musicalElement.isEmpty();
    }

    public boolean isPlaying() {
        if (this.audioPlayer != null)
            return audioPlayer.isPlaying();
        else
            return false;
    }

    /**
     * With clearBeforeLoad every cell is deactivated and sized notes are split back into single
     * cells. The grid is rebuilt for the element's duration. Each stored note then claims its cell
     * by note id and position, absorbs size − 1 following cells and is activated; notes without a
     * matching cell are skipped.
     */
    public void loadNotes(boolean clearBeforeLoad) {

        Log.d(TAG, "Calling loadMusicalElementNotes");

        if (clearBeforeLoad) {
            MelodyNoteView nView;
            for (int i = 0; i < grid.getChildCount(); i++) {
                nView = ((MelodyNoteView) grid.getChildAt(i));
                nView.setActive(false);
                if (nView.getSize() > 1) {
                    for (int i2 = 0; i2 < (nView.getSize() - 1); i2++) {
                        MelodyNote nNote = nView.getNote().clone();
                        nNote.setPosition(nView.getNote().getPosition() + i2 + 1);
                        nNote.setVolume(1);
                        nNote.setSize(1);
                        MelodyNoteView newnView = createNoteView(nView.getPianoKeyId(), nView.isEnabled(), nNote);
                        grid.addView(newnView, grid.indexOfChild(nView) + 1 + i2);

                    }
                    nView.setSize(1);
                }
            }
            Log.d(TAG, "childCount: " + grid.getChildCount());

        }
        if (musicalElement != null) {
            Log.d(TAG, "Loading: " + ((Melody) musicalElement).toDescriptor(true));
            int ticks = settings.getMeasureTicks();
            // As in refreshUiComponents, a trailing partial compass is added.
            int numCompass = (musicalElement.getDuration() / ticks);
            if (musicalElement.getDuration() % ticks > 0) numCompass ++;
            refreshGrid(numCompass);
            Log.d(TAG, "cols: " + numCompass + " rulerMAxPos: " + ruler.getRulerMaxPosition());

            // Unlike refreshUiComponents, the end marker here goes to the ruler's maximum position
            // rather than the stored playback end.
            updatePlaybackLines(ruler.getPlaybackStart(), ruler.getRulerMaxPosition());
            Log.d(TAG, "childCount: " + grid.getChildCount());

            for (MelodyNote note : ((Melody) musicalElement).getNotes()) {
                MelodyNoteView nView = findNoteView((int) note.getNoteId(), note.getPosition());
                if (nView != null) {
                    Log.d(TAG, "mel note size " + note.getSize());

                    if (note.getSize() > 1) {
                        List<MelodyNoteView> remove = findFollowingNotes(nView, note.getSize()-1);
                        for (MelodyNoteView rV : remove) {
                            Log.d(TAG, "removing " + rV.getNote().getDisplayName() + " notecPos:" + rV.getNote().getPosition() + " idNote:" + rV.getNote().getNoteId() );
                            grid.removeView(rV);
                        }
                    }
                    // The cell takes the element's note, carrying its size and volume, in place of
                    // the placeholder note.
                    nView.setNote(note);
                    nView.setActive(true);
                }
            }
        }


    }

    /**
     * Returns 1 when playback is running with a pause requested and consumePause succeeds. It
     * returns 2 when playback is running and pauseIfPlaying pauses it, and 0 in every other case.
     */
    public int getPlaybackSelectionMode() {

        if (audioPlayer.isPlaying() && this.audioPlayer.isPauseRequested()) {
            if (audioPlayer.consumePause())
                return 1;
            return 0;
        } else {
            if (audioPlayer.isPlaying() && audioPlayer.pauseIfPlaying()) {
                return 2;
            } else {
                return 0;
            }

        }

    }

    /**
     * Only starts when the player is idle. Grid notes are synced into the element first, and
     * playback needs a positive duration and at least one active cell. The end is the ruler's
     * maximum, or the playback end when looping. Returns true when started, false with a toast
     * when nothing can play, and false with no toast when already playing.
     */
    public boolean startPlayback(int bpm, int mode, int beatCount, int beatDenominator, boolean looping) throws Exception {
        if (this.audioPlayer == null || !this.audioPlayer.isPlaying()) {

            syncNotesToElement();
            int duration = musicalElement.getDuration();
            if (duration > 0 && hasActiveNotes()) {
                int end = ruler.getRulerMaxPosition();
                if (looping)
                    end = ruler.getPlaybackEnd();
                this.audioPlayer.reset(false);
                this.audioPlayer.queueElement(musicalElement, ruler.getRulerMaxPosition());
                this.audioPlayer.setLooping(looping);
                this.audioPlayer.configure(bpm, mode, beatCount, beatDenominator, ruler.getPlaybackStart(), end, ruler.getRulerMaxPosition());
                this.audioPlayer.startPlayback();
                return true;
            } else {

                ToastHelper.show(this.activity, getContext().getString(R.string.noplayablecontent), Toast.LENGTH_SHORT, false);

            }
        }
        return false;
    }

    /**
     * Plays one note at the pitch code for the element's instrument; any exception is recorded to
     * Crashlytics and gives false.
     */
    public boolean playSample(Note note) {
        try {

            audioPlayer.playSegment(note.toPitchCode(musicalElement.getInstrument().getItemId()));

            return true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("PianoMainEditor", "Error 5");
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            Log.e(TAG, "Error al reproducir. Pailas! " + e.getMessage());
        }
        return false;

    }


    /**
     * Collects active cells in grid child order, which is row by row from the first key.
     */
    public List<MelodyNoteView> getActiveNotesViews() {
        List<MelodyNoteView> result = new ArrayList<>();
        MelodyNoteView nView;
        for (int i = 0; i < grid.getChildCount(); i++) {
            nView = (MelodyNoteView) grid.getChildAt(i);
            if (nView.isActive()) {
                result.add(nView);
            }
        }
        return result;
    }

    public AudioPlayer getAudioPlayer() {
        return this.audioPlayer;

    }

    /**
     * The buttons pass 1, and the guard skips removal at one compass, so a button click leaves at
     * least one compass.
     */
    public void removeCompasses(int total) {
        if (ruler.getNumCompasses() > 1)
            refreshGrid(ruler.getNumCompasses() - total);
    }

    /**
     * Posted to the UI thread. With a cell size of 20 px, beat count 4 and playback start 3, toX
     * is 240 px. The overlay cursor is set to that fraction of its width and the grid scrolls
     * there smoothly, keeping its vertical offset.
     */
    public void scrollToPlaybackStart() {
        if (this.activity != null) this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float noteSize = MusicUtils.getPositionSize(getContext(), settings.mode);
                // The cell size is multiplied by the beat count to get the start position in
                // pixels. onLoop computes the same offset without the beat count.
                float toX = noteSize * settings.beatCount * ruler.getPlaybackStart();
                loopOverlay.setPositionFraction(toX / loopOverlay.getBoundsWidth());
                mainContentScroll.smoothScrollContentTo((int) toX, PianoMainEditor.this.mainContentScroll.getScrollY());
            }
        });
    }

    /**
     * Returns the ruler's compass count, not the grid's tick column count.
     */
    public int getCurrentNumColumns() {
        return ruler.getNumCompasses();
    }

    public int getElementType() {
        return musicalElement.getType();

    }

    /**
     * Picks the active cell with the highest position; on ties the first in grid order wins
     * because the comparison is strict. Returns null when no cell is active.
     */
    public MelodyNoteView getLastPositionedNoteView() {
        MelodyNoteView lastView = null;
        MelodyNoteView nView;
        List<MelodyNoteView> result = new ArrayList<>();
        int maxPos = -1;
        for (int i = 0; i < grid.getChildCount(); i++) {
            nView = (MelodyNoteView) grid.getChildAt(i);
            if (nView.isActive()) {
                if (nView.getNote().getPosition() > maxPos) {
                    maxPos = nView.getNote().getPosition();
                    lastView = nView;
                }
            }
        }
        return lastView;
    }

    public String getMelodyChordAuthor() {
        return musicalElement.getAuthor();
    }

    public String getMelodyChordName() {
        return musicalElement.getName();
    }

    /**
     * Drops every listener on the player and adds this editor back, so it stays registered for
     * callbacks.
     */
    public void resetAudioPlayer() {
        audioPlayer.clearListeners();
        audioPlayer.addListener(this);
    }

    public PlayableItem getMusicalElement() {
        return musicalElement;
    }

    @Override
    public void onStartAt(long playTimeStampInMicrosecond) {

    }

    /**
     * Reports playback state 3 to the activity on the UI thread.
     */
    @Override
    public void onPlaybackStopped(long playTimeStampInMicrosecond) {
        if (this.activity != null) this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onPlaybackStateChanged(3);
            }
        });

    }

    @Override
    public void onPlaybackEnded(long timeStampMicro) {
        if (this.activity != null) this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshPlaybackState();
            }
        });

    }

    /**
     * Places the cursor relative to the last cell's right edge when the grid exists, else by plain
     * fraction. With auto-scroll it checks whether the cursor has passed a third of the screen and
     * the grid can scroll right. If so and the position is still before the playback end, the grid
     * scrolls by the cursor's movement and the cursor is pinned at that third.
     */
    @Override
    public void onChunk(final long playTimeStampInMicrosecond, final int duration, final float positionFraction) {
        if (this.activity != null) this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float currentPos = loopOverlay.getPosition();
                float newPos = 0f;
                if (lastCompassView != null) {
                    newPos = loopOverlay.setPositionFromOffset(positionFraction, lastCompassView.getRight());
                } else {
                    newPos = loopOverlay.setPositionFraction(positionFraction);
                }
                // Keep the cursor around a third of the screen while it is before the playback end
                if (autoScroll) {

                    float diff = (newPos - mainContentScroll.getScrollX());
                    // With a 1080 px screen the target is 360; a cursor at 500 px with scroll 100
                    // gives diff 400, which is past it.
                    int idealPosition = screenWidth / 3;
                    if (diff - idealPosition > 0) {
                        if (mainContentScroll.canScrollHorizontally(1)) {
                            float noteSize = MusicUtils.getPositionSize(getContext(), settings.mode);
                            float end = noteSize * settings.beatCount * ruler.getPlaybackEnd();
                            // Converts the playback end from pixels to a fraction of the overlay
                            // width so it compares with positionFraction; the 0.01 margin stops
                            // scrolling just before the end.
                            end = end / loopOverlay.getBoundsWidth();
                            float toX = positionFraction;
                            if (toX < end - 0.01) {
                                mainContentScroll.smoothScrollContentBy((int) (newPos - currentPos), 0);
                                loopOverlay.setPosition(idealPosition + mainContentScroll.getScrollX());
                            }
                        }
                    }

                }
                activity.showPlaybackTime(playTimeStampInMicrosecond);

            }
        });
    }

    /**
     * Updates the existing record instead of inserting, and sets only scale, name, author and
     * enabled before syncing notes. Returns update's result, or false after recording an
     * exception.
     */
    public boolean saveMelody(String name, String description, boolean enabled) {
        ((Melody) this.musicalElement).setScale(keyboard.getDisplayScale());

        this.musicalElement.setName(name);
        this.musicalElement.setAuthor(description);
        if (!enabled) this.musicalElement.setEnabled(false);
        else this.musicalElement.setEnabled(true);

        syncNotesToElement();
        try {
            return musicalElement.update(appContext, null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("PianoMainEditor", "Error 2");
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error guardando elemento musical " + e.getMessage());
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Replaces the element without rebuilding the grid; loadNotes must run for its notes to
     * appear.
     */
    public void setMusicalElement(Melody melody) {
        this.musicalElement = melody;
    }

    public void setShowLoopLines(boolean yes) {
        this.loopOverlay.setMarkersVisible(yes);
    }

    /**
     * Only acts when at least one cell is active; otherwise the element keeps its previous notes
     * and duration. It copies time signature and bpm from settings, sets channel 0 and a duration
     * equal to the ruler's maximum. Active cells are collected in grid order and passed to
     * setNotes for the element's kind.
     */
    public void syncNotesToElement() {
        MelodyNoteView nV;
        ArrayList<MelodyNote> mNotes = new ArrayList<>();
        if (getLastPositionedNoteView() != null) {
            musicalElement.setBeatDenominator(settings.beatDenominator);
            musicalElement.setBeatNumerator(settings.beatCount);
            musicalElement.setBpm(settings.bpm);
            musicalElement.setChannelPosition(0);
            musicalElement.setDuration(ruler.getRulerMaxPosition());
            for (int i = 0; i < grid.getChildCount(); i++) {
                nV = (MelodyNoteView) grid.getChildAt(i);
                if (nV.isActive()) {
                    MelodyNote note = nV.getNote();
                    mNotes.add(note);

                }
            }
            if (this.elementKind == 2) {
                ((Melody) musicalElement).setNotes(mNotes);
            } else if (this.elementKind == 4) {
                ((ChordMelody) musicalElement).setNotes(mNotes);
            }

        }

    }

    /**
     * Jumps the grid back to the loop start: a start of 3 with 20 px cells scrolls to 60 px,
     * keeping the vertical offset.
     */
    @Override
    public void onLoop(long microsecond, int bytesRead) {
        float fr = ruler.getPlaybackStart();
        int startLoopPos = (int) (fr * MusicUtils.getPositionSize(getContext(), settings.mode));
        this.mainContentScroll.scrollTo(startLoopPos, mainContentScroll.getScrollY());

    }

    @Override
    public void onPlaybackStarted() {
        scrollToPlaybackStart();

    }


    /**
     * Multiplies the zoom at gesture start by the detector's factor and clamps to 0.5–2.2; base
     * 1.5 with factor 2 gives 3, clamped to 2.2. Returning false leaves the detector measuring
     * from the gesture's start, which is why the factor multiplies baseScale.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        scaleFactor = baseScale * detector.getScaleFactor();
        scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 2.2f));
        int height = (int) DrawUtils.dpToPx(getContext(), scaleFactor * 80);
        int width = (int) DrawUtils.dpToPx(getContext(), scaleFactor * 80);
        return false;
    }

    /**
     * Saves the current zoom as the base; returning true lets the detector keep tracking the
     * gesture.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        baseScale = scaleFactor;

        return true;
    }

    /**
     * Stores the final clamped zoom, which the next onScaleBegin takes as its base.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaleFactor = baseScale * detector.getScaleFactor();
        scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 2.2f));
        int height = (int) DrawUtils.dpToPx(getContext(), scaleFactor * 80);
        int width = (int) DrawUtils.dpToPx(getContext(), scaleFactor * 80);
    }


    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
    }

    /**
     * Adds compasses and rebuilds the grid; this method sets no upper limit.
     */
    public void addCompasses(int total) {
        refreshGrid(ruler.getNumCompasses() + total);
    }

    /**
     * Re-sends the ruler's current start and end with the new tempo.
     */
    public void updatePlaybackRange(int bpm) {
        if (this.audioPlayer != null)
            audioPlayer.setPlaybackRange(bpm, ruler.getPlaybackStart(), ruler.getPlaybackEnd());

    }

    /**
     * Toggles looping, the overlay's markers and the ruler's end marker together; does nothing
     * while the player is null.
     */
    public void setShowPlaybackEnd(boolean yes) {
        if (this.audioPlayer != null) {
            audioPlayer.setLooping(yes);
            this.loopOverlay.setMarkersVisible(yes);
            this.ruler.setShowPlaybackEnd(yes);

        }
    }

    


}
