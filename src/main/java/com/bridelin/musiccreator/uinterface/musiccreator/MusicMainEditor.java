/*
 * A LinearLayout that hosts the arrangement editor: a column of row icons, a grid of ChannelView
 * rows and a ruler, each inside a scroll view, kept in step by scroll listeners. It owns the
 * Composition model, which syncComposition rebuilds from the rows before playback, export and
 * overwrite. It also owns an AudioPlayer whose position callbacks move the CursorDrawable cursor
 * over the grid. Taps and drags on rows arrive through ChannelViewListener and drive a
 * ClipboardSelection and the activity's action menu, while pinch gestures resize rows. Many
 * callbacks dereference the activity field, which attachActivity sets.
 */
package com.bridelin.musiccreator.uinterface.musiccreator;

import android.content.ClipData;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.ArrayUtils;

import app.AppSettings;
import app.AttrIds;
import app.MusicUtils;
import app.ads.AdProvider;
import app.audio.AudioPlayer;
import app.audio.PositionListener;
import app.media.SizedDragShadowBuilder;
import app.music.model.Channel;
import app.music.model.Composition;
import app.music.model.Note;
import app.music.model.PlayableItem;
import app.music.model.Scale;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.Activity_mc_ui_manual_mode;
import com.bridelin.musiccreator.uinterface.DrawUtils;
import com.bridelin.musiccreator.uinterface.callbacks.ChannelViewListener;
import com.bridelin.musiccreator.uinterface.callbacks.NameDialogListener;
import com.bridelin.musiccreator.uinterface.callbacks.PlaybackListener;
import com.bridelin.musiccreator.uinterface.common.components.BidirectionalScrollView;
import com.bridelin.musiccreator.uinterface.common.components.ClipboardSelection;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;
import com.bridelin.musiccreator.uinterface.dialogs.InstrumentDialog;
import com.bridelin.musiccreator.uinterface.dialogs.ShareDialog;
import com.bridelin.musiccreator.uinterface.dialogs.TrackSettingsDialog;

import java.util.ArrayList;

public class MusicMainEditor extends LinearLayout implements ChannelViewListener, PositionListener, ScaleGestureDetector.OnScaleGestureListener {

    private final static String TAG = MusicMainEditor.class.getSimpleName();

    private BidirectionalScrollView mainScroll;
    private HorizontalScrollView rulerScroll;
    private ScrollView iconsScroll;
    /**
     * Kept as fields so that each sync can detach a peer's listener and then reattach the same
     * instance.
     */
    View.OnScrollChangeListener rulerScrollListener;
    View.OnScrollChangeListener mainScrollListener;
    View.OnScrollChangeListener iconsScrollListener;
    /**
     * Read from the first entry of the styled attribute set in initAttributes, defaulting to
     * false.
     */
    private boolean loopLinesEnabled;
    private ClipboardSelection clipboard;
    /**
     * Zoom level at the start of the current pinch; the detector's factor is applied relative to
     * this value.
     */
    private float scaleStart = 1f;
    private boolean autoScroll = true;
    /**
     * Current zoom, kept within 0.5 to 2.2; rows and icons are sized at 80 dp times this value.
     */
    float scale = 1;
    /**
     * Display width in pixels, read in the constructor; onChunk uses a third of it as the point
     * where the cursor starts to be followed.
     */
    int screenWidth = 0;

    /**
     * Stays null until attachActivity runs; UI-thread posts check it, but menu and dialog
     * callbacks use it directly.
     */
    Activity_mc_ui_manual_mode activity;
    /**
     * When non-null, onChunk places the cursor relative to this item's right edge instead of as a
     * plain fraction of the overlay.
     */
    private MusicalSquareView rightmostItem;

    private LinearLayout iconsContainer;
    private LinearLayout channelsContainer;
    private MusicEditorRuler ruler;
    private ImageButton addMoreButton;
    private ImageButton addRowButton;
    private CursorDrawable overlay;
    private ScaleGestureDetector scaleDetector;
    /**
     * Replaced wholesale by attachActivity and applySettings; supplies bpm, mode, meter, ticks per
     * measure and the preferred row and icon sizes.
     */
    AppSettings params;
    /**
     * Drawn behind the rows; updateGrid must be called again whenever the number of measures or
     * rows changes.
     */
    GridDrawable gridBackground;
    private AudioPlayer playback;
    Context context;
    /**
     * Replaced by loadComposition and createNewComposition; the other methods read or update it in
     * place.
     */
    private Composition composition;

    public MusicMainEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initAttributes inflates the layout, so it must run before initViews and before every
        // findViewById below.
        initAttributes(context, attrs);
        initViews();
        this.context = context;
        this.scaleDetector = new ScaleGestureDetector(getContext(), this);
        params = new AppSettings(context);
        composition = new Composition();

        this.iconsContainer = findViewById(R.id.icons_container);
        LinearLayout container = findViewById(R.id.wrapperIcons);
        this.channelsContainer = findViewById(R.id.main_container_layout);
        ruler = findViewById(R.id.ruler);

        addMoreButton = findViewById(R.id.add_more_icon);
        addMoreButton.setOnClickListener(view -> {
            // Each press adds 16 measures; for example, with 20 measures shown,
            // setNumCompasses(36) lengthens every row and the ruler.
            int lCompases = ruler.getNumCompasses() + 16;
            setNumCompasses(lCompases);
            // Reapplies the preferred row height and icon size after the rows have been resized.
            resizeChannels(params.preferredWidth, params.preferredHeight);
        });

        addRowButton = findViewById(R.id.add_new_row);
        addRowButton.setOnClickListener(view -> {
            // The count is taken before the new row is added, so the ad is shown when the fifth
            // row and any later rows are added.
            if (channelsContainer.getChildCount() >= 4)
                activity.showInterstitialAd();
            // addChannel goes through the overridden addView, which also places the row's icon in
            // the icon column.
            addChannel();
            resizeChannels(params.preferredWidth, params.preferredHeight);
        });

        overlay = new CursorDrawable(context);
        // The cursor overlay is set as the container's foreground so it draws above the rows,
        // while the grid background draws beneath them.
        channelsContainer.setForeground(overlay);
        gridBackground = new GridDrawable(context, params);
        channelsContainer.setBackground(gridBackground);

        this.playback = new AudioPlayer(getContext());
        // Registers this view as a PositionListener, so onChunk, onLoop and the start and stop
        // callbacks below receive the player's events.
        playback.addListener(this);

        ruler.setRulerIndicatorListener(this::onRulerIndicatorMoved);
        // The default display's width is read once here; a later rotation does not update
        // screenWidth.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

    }

    /**
     * Clears the icons, the rows and the model's channels without touching the grid or the ruler;
     * every caller adds rows and then updates both itself.
     */
    private void clearEditor(){
        this.iconsContainer.removeAllViews();
        this.channelsContainer.removeAllViews();
        this.composition.clearChannels();
    }

    private void initViews() {
        rulerScroll = findViewById(R.id.ruler_scroll);
        mainScroll = findViewById(R.id.main_content_scroll);
        iconsScroll = findViewById(R.id.icons_content_scroll);
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        vc.getScaledTouchSlop();
        // The ruler's scrollbar is hidden; horizontal position is shown by the main scroll view
        // alone.
        rulerScroll.setHorizontalScrollBarEnabled(false);

        // The three scroll views follow each other; listeners are detached while syncing to avoid feedback loops
        mainScrollListener = new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int i1, int i2, int i3, int i4) {
                rulerScroll.setOnScrollChangeListener(null);
                iconsScroll.setOnScrollChangeListener(null);
                // The ruler follows only the horizontal offset and the icon column only the
                // vertical one, which is the axis each of them shares with the grid.
                rulerScroll.scrollTo(mainScroll.getScrollX(), 0);
                iconsScroll.scrollTo(0, mainScroll.getScrollY());
                rulerScroll.setOnScrollChangeListener(rulerScrollListener);
                iconsScroll.setOnScrollChangeListener(iconsScrollListener);
                // The add-measures button's top padding follows the vertical scroll; for example,
                // scrolling 120 px down gives a top padding of 120.
                setAddButtonPadding(mainScroll.getScrollY());
            }
        };

        rulerScrollListener = new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int i1, int i2, int i3, int i4) {
                mainScroll.setOnScrollChangeListener(null);
                // Dragging the ruler moves the grid horizontally only and keeps the grid's current
                // vertical offset.
                mainScroll.scrollTo(rulerScroll.getScrollX(), mainScroll.getScrollY());
                mainScroll.setOnScrollChangeListener(mainScrollListener);
            }
        };

        iconsScrollListener = new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int i1, int i2, int i3, int i4) {
                mainScroll.setOnScrollChangeListener(null);
                mainScroll.scrollTo(mainScroll.getScrollX(), iconsScroll.getScrollY());
                mainScroll.setOnScrollChangeListener(mainScrollListener);
                setAddButtonPadding(mainScroll.getScrollY());
            }
        };

        mainScroll.setOnScrollChangeListener(mainScrollListener);
        rulerScroll.setOnScrollChangeListener(rulerScrollListener);
        iconsScroll.setOnScrollChangeListener(iconsScrollListener);
    }

    /**
     * Called by the ruler while an indicator is dragged; position is in ruler positions and rawX
     * is the finger's screen x.
     */
    private void onRulerIndicatorMoved(int position, float rawX, int type) {
        if (this.playback != null) {
            // type 1: playback start indicator, type 2: playback end indicator
            if (type == 1) {
                params.setPlaybackStart(position);
                // The range passed to the player pairs the new position with the other indicator's
                // current value taken from the ruler.
                playback.setPlaybackRange(params.bpm, position, ruler.getPlaybackEnd());
            } else if (type == 2) {
                params.setPlaybackEnd(position);
                playback.setPlaybackRange(params.bpm, ruler.getPlaybackStart(), position);
            }
            // The overlay's loop markers are redrawn from the ruler's values, so both views show
            // the same range.
            updatePlaybackMarkers(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
            Rect displayRect = new Rect();
            ruler.getGlobalVisibleRect(displayRect);
            // Edge scrolling: when the finger enters the gap at the ruler's right edge, the grid
            // scrolls by twice the overshoot. For example, a right edge of 1000 with a gap of 40
            // and a rawX of 980 gives 20, so the grid scrolls 40 px right; the ruler then follows
            // through the main scroll listener.
            float signedOffsetRigth = rawX - (displayRect.right - getResources().getDimension(R.dimen.mu_ruler_scroll_gap));
            if (signedOffsetRigth > 0) {
                mainScroll.scrollBy((int) signedOffsetRigth * 2, 0);
            }
            // The same rule applies at the left edge: a left edge of 0 with a gap of 40 and a rawX
            // of 30 gives -10, so the grid scrolls 20 px left.
            float signedOffsetLeft = rawX - (displayRect.left + getResources().getDimension(R.dimen.mu_ruler_scroll_gap));
            if (signedOffsetLeft < 0) {
                mainScroll.scrollBy((int) signedOffsetLeft * 2, 0);
            }
        }
    }

    /**
     * Run on the UI thread from onPlaybackEnded to notify the activity of the new playback state.
     */
    private void resetPlaybackUi() {
        activity.onPlaybackStateChanged(1);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Inflating with this view as the root adds the layout's top-level children through the
        // overridden addView, which keeps only children that carry the two wrapper ids.
        inflate(context, R.layout.custom_mu_editor_view, this);
        clipboard = new ClipboardSelection();

        // The TypedArray is recycled in finally, so it is released even if reading the attribute
        // throws.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.attrsSingleAlt, 0, 0);
        try {
            loopLinesEnabled = a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /**
     * Posted through runOnUiThread because it is called from scroll listeners; before
     * attachActivity it does nothing. The bottom padding is fixed at 20.
     */
    private void setAddButtonPadding(final int padding) {
        if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addMoreButton.setPadding(0, padding, 0, 20);
                    }
                });
        }
    }

    /**
     * Rebuilds the model's channel list from the rows in on-screen order and skips rows that have
     * no channel. Tempo, meter and mode are then copied from params.
     */
    private void syncComposition(){
        this.composition.clearChannels();
        for (int i=0; i<channelsContainer.getChildCount(); i++) {
            View child = channelsContainer.getChildAt(i);
            if (child instanceof ChannelView) {
                ChannelView channelView = (ChannelView) child;
                if (!channelView.hasNoChannel()) {
                    composition.addChannel(channelView.getChannel());
                }
            }
        }
        composition.setBpm(params.bpm);
        // Duration becomes the end of the rightmost element; when there are no elements, the
        // previous duration stays.
        MusicalSquareView pElement = getRightMostChannelItemView();
        if (pElement!=null)
            composition.setDuration(pElement.getElementEndPosition());
        composition.setBeatDenominator(params.beatDenominator);
        composition.setBeatNumerator(params.beatCount);
        composition.setMode(params.mode);
    }

    private void updateRulerRange(int start, int end, boolean bAnimate){
        ruler.updatePlaybackEnd(end, bAnimate);
        ruler.updatePlaybackStart(start, bAnimate);
    }

    /**
     * Moves the playback end to the end of the rightmost element and keeps the current start; with
     * no elements the ruler is left unchanged.
     */
    private void updateRulerToEnd(boolean bAnimate){
        MusicalSquareView pElement = getRightMostChannelItemView();
        if (pElement!=null){
            int end = pElement.getElementEndPosition();
            updateRulerRange(ruler.getPlaybackStart(), end, bAnimate);
        }
    }

    /**
     * A zero width or height means keep the current value, so callers can change a single
     * dimension.
     */
    private void setViewSize(View pView, int width, int height){
        if (width!=0)
            pView.getLayoutParams().width = width;
        if (height!=0)
            pView.getLayoutParams().height = height;
        // setLayoutParams is called again after the in-place edit so that the view requests a new
        // layout.
        pView.setLayoutParams(pView.getLayoutParams());
    }

    /**
     * Stores the position on the item, then adds it to the row and refreshes the model, sizes and
     * ruler through updateElementView.
     */
    public void setElementValue(ChannelView channelView, PlayableItem playableItem, int position) throws Exception {
        playableItem.setChannelPosition(position);
        updateElementView(channelView, playableItem);
    }

    /**
     * The new row spans the ruler's full length, and the grid is redrawn with the new row count.
     */
    public ChannelView addChannel() {
        ChannelView pChannel = new ChannelView(getContext(), params.mode, ruler.getRulerMaxPosition());
        pChannel.setParentReference(this);
        // addView(View) reaches the overridden addView below, which gives the row an id and a
        // listener and adds its icon.
        addView(pChannel);
        gridBackground.updateGrid(ruler.getNumCompasses(), channelsContainer.getChildCount(), this.params);
        return pChannel;
    }

    /**
     * Unlike addChannel, this does not redraw the grid; callers that add several rows call
     * updateGrid once at the end.
     */
    public ChannelView addChannelWithLength(int length) {
        ChannelView pChannel = new ChannelView(getContext(), params.mode, length);
        pChannel.setParentReference(this);
        addView(pChannel);
        return pChannel;
    }

    public void updatePlaybackRange(int newBpm) {
        if (this.playback!=null) {
            // While playing, only the range and tempo are updated; when stopped, the player is
            // fully reconfigured with mode, meter and ruler length.
            if (isPlaying()) {
                playback.setPlaybackRange(newBpm, ruler.getPlaybackStart(), ruler.getPlaybackEnd());
            } else {
                playback.configure(newBpm, params.mode, params.beatCount, params.beatDenominator,
                        ruler.getPlaybackStart(), ruler.getPlaybackEnd(), ruler.getRulerMaxPosition());
            }
        }
    }

    /**
     * Looping, the overlay's markers and the ruler's end indicator are switched together; nothing
     * happens if there is no player.
     */
    public void setShowPlaybackEnd(boolean bShow){
        if (this.playback!=null) {
            playback.setLooping(bShow);
            overlay.setMarkersVisible(bShow);
            ruler.setShowPlaybackEnd(bShow);
        }
    }

    /**
     * Rows keep their width, which comes from their length, and only their height changes; each
     * icon and its children receive both width and height.
     */
    public void resizeChannels(int width, int height) {
        for (int i=0; i<channelsContainer.getChildCount(); i++) {
            View child = channelsContainer.getChildAt(i);
            if (child instanceof ChannelView) {
                ChannelView pChannel = (ChannelView)child;
                setViewSize(pChannel, 0, height);
                for (int j=0; j< pChannel.getChildCount(); j++){
                    setViewSize(pChannel.getChildAt(j), 0, height);
                }
                setViewSize(pChannel.getRowIcon(), width, height);
                for (int j=0; j<pChannel.getRowIcon().getChildCount(); j++){
                    setViewSize(pChannel.getRowIcon().getChildAt(j), width, height);
                }
            }
        }
    }

    /**
     * Does nothing if the item does not belong to any row.
     */
    public void removeElementView(MusicalSquareView itemView) {
        ChannelView channelView = findChannelOf(itemView);
        if (channelView!=null){
            channelView.removeItemView(itemView);
        }
    }

    /**
     * The channel is removed from the model and detached from the row first. The row and its icon
     * are removed only while more than one row exists; for example, with 3 rows the grid is
     * redrawn for 2.
     */
    public void removeChannel(ChannelView channelView){
        if (!channelView.hasNoChannel()) {
            this.composition.removeChannel(channelView.getChannel());
            channelView.clearChannel();
        }
        int numChannels = channelsContainer.getChildCount();
        if (numChannels>1) {
            this.iconsContainer.removeView(channelView.getRowIcon());
            this.channelsContainer.removeView(channelView);
            gridBackground.updateGrid(ruler.getNumCompasses(), numChannels - 1, this.params);
        }
    }

    /**
     * Returns the model's isEmpty result as it stands.
     */
    public boolean canUndo(){
        return composition.isEmpty();
    }

    /**
     * Scans the rows in order and returns the first one that holds the item, or null.
     */
    public ChannelView findChannelOf(MusicalSquareView itemView) {
        for (int i=0; i<channelsContainer.getChildCount(); i++) {
            View child = channelsContainer.getChildAt(i);
            if (child instanceof ChannelView) {
                ChannelView pChannel = (ChannelView)child;
                if (pChannel.containsItemView(itemView))
                    return pChannel;
            }
        }
        return null;
    }

    /**
     * Returns null when the index is at or past the row count, or when the child there is not a
     * ChannelView.
     */
    public ChannelView getChannelAt(int channelIndex) {
        if (channelIndex<channelsContainer.getChildCount()){
            View child = channelsContainer.getChildAt(channelIndex);
            if (child instanceof ChannelView)
                return (ChannelView)child;
        }
        return null;
    }

    public int indexOfChannel(ChannelView pChannel) {
        return channelsContainer.indexOfChild(pChannel);
    }

    /**
     * True as soon as any row's type is in the array; an empty array gives false.
     */
    public boolean containsChannelType(int pTypes[]) {
        for (int i=0; i<channelsContainer.getChildCount(); i++) {
            View child = channelsContainer.getChildAt(i);
            if (child instanceof ChannelView) {
                ChannelView pChannel = (ChannelView)child;
                if (ArrayUtils.contains(pTypes, pChannel.getChannelType()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Relies on getRightMostChannelItemView, so only elements that end after position 0 count.
     */
    public boolean hasElements() {
        MusicalSquareView rightElement = getRightMostChannelItemView();
        return rightElement != null;
    }

    public Boolean anyChannelSolo() {
        for (int i=0; i<channelsContainer.getChildCount(); i++) {
            View child = channelsContainer.getChildAt(i);
            if (child instanceof ChannelView) {
                ChannelView pChannel = (ChannelView)child;
                if (pChannel.isSolo())
                    return true;
            }
        }
        return false;
    }

    public boolean isPlaying(){
        return playback != null && playback.isPlaying();
    }

    /**
     * Stops any playback, rebuilds the model, and opens the share dialog only when there are
     * elements and the ruler range normalizes; otherwise a toast reports an empty composition.
     */
    public void showExportPopup(AdProvider adProvider){
        try {
            if (this.playback!=null) {
                if (playback.isPlaying())
                    stopPlaybackUi();
                syncComposition();
                if (hasElements()) {
                    if (ruler.normalizePlaybackRange()){
                        // The player is reset and loaded with the whole composition, without
                        // looping, from 0 to the song's duration, so the export ignores the
                        // ruler's loop range.
                        playback.reset(true);
                        playback.queueAudioFile(composition, ruler.getRulerMaxPosition());
                        playback.setLooping(false);
                        playback.configure(composition.getBpm(), composition.getMode(), composition.getBeatNumerator(),
                                composition.getBeatDenominator(), 0, composition.getDuration(), composition.getDuration());
                        // The top layout is dimmed after the dialog is shown.
                        LinearLayout containerLay = (LinearLayout) ((Activity_mc_ui_manual_mode) context).findViewById(R.id.toplayout);
                        new ShareDialog(activity, composition, playback.getEngine(), containerLay, adProvider).showDialog();
                        containerLay.setBackgroundColor(ContextCompat.getColor(context, R.color.popupbackcolor));
                    }else {
                        ToastHelper.show(activity, context.getString(R.string.emptycomposition),
                                Toast.LENGTH_LONG, false);
                    }
                }else
                    ToastHelper.show(activity, context.getString(R.string.emptycomposition),
                            Toast.LENGTH_LONG, false);
            }
        }catch (Exception e){
            // Any failure while preparing the export is logged and swallowed, so the caller gets
            // no signal.
            Log.e(TAG, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the editor from a stored composition: the old rows are cleared, params take the
     * song's meter, tempo, mode and scale, and one row is added per channel.
     */
    public void loadComposition(Composition pComposition){
        clearEditor();
        composition = pComposition;
        params.setBeatCount(pComposition.getBeatNumerator());
        params.setBeatDenominator(pComposition.getBeatDenominator());
        params.setBpm(pComposition.getBpm());
        params.setMode(pComposition.getMode());
        params.setScaleId((int)pComposition.getScale().getId());
        params.setKeyNoteId((int)pComposition.getScale().getKeyNoteId());
        // The ruler receives the updated params before any row is created, so row lengths and
        // measure counts use the song's meter.
        ruler.setParams(params);
        if (this.activity!=null) {
            this.activity.refreshCompositionInfo(pComposition);
        }
        // Rows span at least 16 measures; for example, at 96 positions per measure the minimum is
        // 1536, and a song of 2000 positions keeps 2000.
        int length = Math.max(pComposition.getDuration(), params.getMeasureTicks()*16);
        for (Channel channel : pComposition.getChannels()) {
            ChannelView pChannel = addChannelWithLength(length);
            pChannel.bindChannel(channel);
        }
        ruler.setRulerMaxPosition(length);
        updateRulerRange(0, pComposition.getDuration(), false);
        // The grid is drawn once for all the loaded rows, because addChannelWithLength does not
        // redraw it.
        gridBackground.updateGrid(ruler.getNumCompasses(), pComposition.getChannels().size(), this.params);
    }

    /**
     * Leaves one empty row of 16 measures, sets the playback range to the full ruler and resets
     * the player.
     */
    public void resetToDefault(){
        clearEditor();
        ruler.setParams(params);
        int length = params.getMeasureTicks()*16;
        Log.d(TAG, "" + length + " = 16 * " + params.getMeasureTicks());
        addChannelWithLength(length);
        ruler.setRulerMaxPosition(length);
        updateRulerRange(0, length, false);
        playback.reset(true);
        gridBackground.updateGrid(ruler.getNumCompasses(), 1, this.params);
    }

    @Override
    public void onRowIconClicked(ChannelView itemView, int position) {
        // A row without a channel is removed, unless it is the only row; a row with a channel
        // opens its track settings popup instead.
        if (itemView.hasNoChannel()) {
            if (channelsContainer.getChildCount()>1) {
                removeChannel(itemView);
                this.activity.setUnsavedChanges(true);
            }else
                ToastHelper.show(activity, context.getString(R.string.oneChannelLeast), Toast.LENGTH_LONG, false);
        }else {
            int pos[] = new int[2];
            itemView.getRowIcon().getLocationOnScreen(pos);
            LinearLayout containerLay = (LinearLayout) ((Activity_mc_ui_manual_mode) context).findViewById(R.id.toplayout);
            // The popup is anchored at the icon's top right corner on screen, and
            // RowControlHandler receives its volume, mute, solo, instrument and delete events.
            new TrackSettingsDialog(context, pos[0] + itemView.getRowIcon().getWidth(), pos[1], itemView.getCurrentChannelVolume(),
                    itemView.getChannelType(), itemView.getChannel().getInstrumentId(), itemView.getChannel().isMuted(), itemView.getChannel().isSolo(),
                    isPlaying(), new RowControlHandler(this, itemView, containerLay)).show();
            containerLay.setBackgroundColor(ContextCompat.getColor(context, R.color.popupbackcolor));
        }
    }

    /**
     * Creates a fresh model named with the default song name and the saved author, with one row of
     * 16 measures and a full-length playback range; returns the name.
     */
    public String createNewComposition(){
        int numCompases = params.getMeasureTicks();
        composition = null;
        composition = new Composition();
        composition.setName(activity.getString(R.string.newSongName));
        composition.setAuthor(params.author);
        // getMeasureTicks gives positions per measure, so the duration is 16 measures; for
        // example, 96 per measure gives 1536.
        composition.setDuration(numCompases * 16);
        composition.setBeatNumerator(params.beatCount);
        composition.setBeatDenominator(params.beatDenominator);
        clearEditor();
        addChannelWithLength(composition.getDuration());
        ruler.setRulerMaxPosition(composition.getDuration());
        updateRulerRange(0, composition.getDuration(), false);
        gridBackground.updateGrid(ruler.getNumCompasses(), 1, this.params);
        return composition.getName();
    }

    /**
     * Every addView overload ends here. Children with the two wrapper ids from the inflated layout
     * go to this LinearLayout. A ChannelView is split into two parts: its icon is appended to the
     * icon column, and the row goes into the channels container at the given index. Any other
     * child is not added.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        boolean addToEditor = child.getId()==R.id.icons_content_scroll || child.getId()==R.id.right_content_wrapper;
        if (addToEditor) {
            super.addView(child, index, params);
        } else if (child instanceof ChannelView){
            int mIconWidth = (int) getResources().getDimension(R.dimen.mu_icons_width);
            int mIconHeight = (int) getResources().getDimension(R.dimen.mu_icons_height);
            ChannelView pRow = (ChannelView)child;
            // A generated id keeps each row unique among the views.
            pRow.setId(View.generateViewId());
            pRow.setListener(this);
            pRow.setParentReference(this);
            iconsContainer.addView(pRow.getRowIcon(),
                    new ViewGroup.LayoutParams(mIconWidth, mIconHeight));
            // this.params is needed here because the parameter named params holds the layout
            // params.
            float fPosSize = MusicUtils.getPositionSize(getContext(), this.params.mode);
            // Row width in pixels is the length times the pixel size of one position; for example,
            // 1536 positions at 2.5 px gives 3840 px.
            int mRowWidth = (int)(pRow.getChannelMaxPosition() * fPosSize);
            ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(mRowWidth, mIconHeight);
            channelsContainer.addView(pRow, index, mParams);
        }
    }

    /**
     * With clipboard content, the tap offers a paste at that spot. Otherwise the tap opens the
     * dialog that picks what to create there.
     */
    @Override
    public void onEmptyPlaceTapped(ChannelView channelView, int position) {
        if (clipboard.hasClipboardContent()){
            // A paste is refused when the clipboard's element type differs from the row's type; a
            // row of type 0 accepts any type.
            if (clipboard.getClipboardElementType()!=channelView.getChannelType() && channelView.getChannelType()!=0){
                ToastHelper.show(activity, context.getString(R.string.can_not_paste_different_channel), Toast.LENGTH_LONG, false);
            }else {
                // The paste target is highlighted from the tapped position, snapped to the beat,
                // across the clipboard's span.
                channelView.highlightRange(params.quantizeToBeat(position), clipboard.getClipboardSpan());
                activity.setNumCopies(1);
                int actions[] = new int[]{4, 3, 7};
                // When more than one item is selected, action 4 is left out of the menu.
                if (clipboard.getSelectedCount() > 1) {
                    actions = new int[]{3, 7};
                }
                activity.setActionMenuListener(actions, new PlaybackListener() {
                    @Override
                    public void onCut() {}
                    @Override
                    public void onCancel(int action) {
                        clipboard.clearSelection();
                        activity.hideActionMenu();
                        channelView.clearBackground();
                    }
                    @Override
                    public void onEdit() {}
                    @Override
                    public void onDelete() {}
                    @Override
                    public void onPaste(int numCopies) {
                        // The position is quantized again at paste time with the params current at
                        // that moment.
                        int mQuantizedPosition =params.quantizeToBeat(position);
                        ArrayList<MusicalSquareView> clipboardItems = clipboard.getClipboardItems();
                        channelView.pasteElements(clipboardItems, mQuantizedPosition, clipboard.getClipboardAction(), numCopies);
                        clipboard.clearSelection();
                        // The ruler's end is extended to cover the pasted items.
                        updateRulerToEnd(false);
                        activity.setUnsavedChanges(true);
                        channelView.clearBackground();
                        activity.hideActionMenu();
                    }

                    @Override
                    public void onConfirm(int action) {}
                    @Override
                    public void onSplit() {}
                    @Override
                    public void onCopy() {}
                });
                activity.showActionMenu();
            }
        }else {
            // Without clipboard content, any selection is dropped before the dialog opens.
            clipboard.clearSelection();
            activity.hideActionMenu();
            LinearLayout containerLay = (LinearLayout) ((Activity_mc_ui_manual_mode) context).findViewById(R.id.toplayout);
            // Quantized once and captured by every dialog callback.
            int mQuantizedPosition =params.quantizeToBeat(position);
            InstrumentDialog instrumentDialog = new InstrumentDialog(context, channelView.getChannelType(), new NameDialogListener() {
                @Override
                public void onError(String name) {
                    containerLay.setBackgroundColor(ContextCompat.getColor(context, R.color.transparente));
                    activity.openLibrary(name, "", 0, 0, mQuantizedPosition);
                }
                @Override
                public void onCancel() {
                    containerLay.setBackgroundColor(ContextCompat.getColor(context, R.color.transparente));
                }
                @Override
                public void onConfirm(String musicType, String datetime) {
                    // The chosen type picks the editor: melody opens the piano editor with 2,
                    // chord with 4, rhythm opens the rhythm editor and voicerec opens the
                    // recorder. An item index of -1 marks a new element, and any other type only
                    // clears the dimmed background.
                    switch (musicType) {
                        case "melody": {
                            try {
                                if (activity != null)
                                    activity.openPianoEditor(2, datetime, 0, indexOfChannel(channelView), -1, mQuantizedPosition);
                            } catch (Exception e) {
                                Log.e(TAG, "Exception opening piano for melody: " + e.getMessage());
                                e.printStackTrace();
                            }
                            break;
                        }
                        case "chord": {
                            try {
                                if (activity != null)
                                    activity.openPianoEditor(4, datetime, 0, indexOfChannel(channelView), -1, mQuantizedPosition);
                            } catch (Exception e) {
                                Log.e(TAG, "Exception opening piano for chord: " + e.getMessage());
                                e.printStackTrace();
                            }
                            break;
                        }
                        case "rhythm" :{
                            try {
                                if (activity != null)
                                    activity.openRhythmEditor(0, indexOfChannel(channelView), -1, mQuantizedPosition);
                            } catch (Exception e) {
                                Log.e(TAG, "Exception opening rhythm: " + e.getMessage());
                                e.printStackTrace();
                            }
                            break;
                        }
                        case "voicerec" :{
                            try {
                                if (activity != null)
                                    activity.openSoundRecorder(0, indexOfChannel(channelView), -1,
                                            mQuantizedPosition, ruler.getPlaybackStart(), ruler.getRulerMaxPosition());
                            } catch (Exception e) {
                                Log.e(TAG, "Exception opening rhythm: " + e.getMessage());
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    containerLay.setBackgroundColor(ContextCompat.getColor(context, R.color.transparente));
                }
                @Override
                public void onRename(String musicType, String datetime) {
                    containerLay.setBackgroundColor(ContextCompat.getColor(context, R.color.transparente));
                    activity.openLibrary(musicType, datetime, indexOfChannel(channelView), -1, mQuantizedPosition);
                }
            });
            instrumentDialog.show();
            // For row types 4 and 2, the dialog preselects the row's current instrument.
            if (channelView.getChannelType()==4 || channelView.getChannelType()==2) {
                instrumentDialog.selectInstrumentById(channelView.getChannel().getInstrumentId());
            }
            containerLay.setBackgroundColor(ContextCompat.getColor(context, R.color.popupbackcolor));
        }
    }

    // 2 when a pending pause is taken while playing; 1 or 0 when a pause was already requested
    public int getPlaybackLoopState() {
        if (playback.isPlaying() && playback.isPauseRequested()) {
            return playback.consumePause() ? 1 : 0;
        } else if (playback.isPlaying() && playback.pauseIfPlaying()) {
            return 2;
        }

        // Returns 0 when not playing or when there is nothing to pause.
        return 0;
    }

    @Override
    public void onChannelToggled(ChannelView itemView, boolean checked) {
        updateSoloState(itemView, checked);
    }

    public boolean startPlaybackRange(int currentBpm, int currentMode, int beatCount,
                                      int beatDenominator, boolean isLooping) throws Exception {
        // Returns false without touching an active playback.
        if (this.playback!=null && playback.isPlaying())
            return false;
        syncComposition();
        if (ruler.normalizePlaybackRange()) {
            // With looping, playback stops at the ruler's end marker; otherwise it runs to the
            // ruler's end. For example, an end marker at 768 on a 1536 ruler stops at 768 only
            // when looping.
            int end = isLooping ? ruler.getPlaybackEnd() : ruler.getRulerMaxPosition();
            playback.reset(true);
            playback.configure(currentBpm, currentMode, beatCount, beatDenominator, ruler.getPlaybackStart(), end, ruler.getRulerMaxPosition());
            // With no elements nothing is queued, but playback still starts over the range.
            if (hasElements())
                playback.queueAudioFile(composition, ruler.getRulerMaxPosition());
            playback.setLooping(isLooping);
            // The player is configured again after the composition is queued and looping is set,
            // with the same values as before.
            playback.configure(currentBpm, currentMode, beatCount, beatDenominator, ruler.getPlaybackStart(), end, ruler.getRulerMaxPosition());
            playback.startPlayback();
            return true;
        } else {
            ToastHelper.show(activity, context.getString(R.string.noplayablecontent), Toast.LENGTH_LONG, true);
        }
        return false;
    }

    /**
     * Removes the item at that position; a bad index gives a null row and throws.
     */
    public void removeElementAt(int channelIndex, int position) {
        ChannelView pChannelView = getChannelAt(channelIndex);
        pChannelView.removeItemView(pChannelView.getItemViewAtPosition(position));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the scale detector before normal dispatch, so a pinch is seen even
        // when a row consumes the event.
        scaleDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onChannelSelected(MusicalSquareView itemView, ChannelView channelView) {
        clipboard.select(itemView);
        // The menu narrows: an item of one position or less, or a multiple selection, loses
        // actions 5 and 6, and a selection of mixed types keeps only 0 and 7.
        int actions[] = new int[]{1, 0, 2, 5, 6, 7};
        if (itemView.getSizeInPositions() <= 1 || clipboard.getSelectedCount() > 1) {
            actions = new int[]{1, 0, 2, 7};
            if (clipboard.hasMultipleElementTypes()) {
                actions = new int[]{0, 7};
            }
        }
        activity.setActionMenuListener(actions, new PlaybackListener() {
            @Override
            public void onCut() {
                clipboard.prepareCut();
                activity.hideActionMenu();
                activity.trackEvent("Manual_Edit", AdProvider.valueKey, "cut", "", "");
            }
            @Override
            public void onCancel(int action) {
                clipboard.clearSelection();
                activity.hideActionMenu();
                channelView.clearBackground();
            }
            @Override
            public void onEdit() {
                // With no activity, nothing happens and the selection is kept.
                if (activity != null) {
                    PlayableItem mElement = itemView.getMusicalElement();
                    if (mElement.getType() == 4 || mElement.getType() == 2){
                        // For types 4 and 2, when the row has an instrument (id not 0), the
                        // element takes that instrument and is updated before the piano editor
                        // opens; a failed update is logged and the editor still opens.
                        if (channelView.getChannel().getInstrumentId() != 0L) {
                            try {
                                mElement.setInstrument(channelView.getChannel().getInstrument());
                                mElement.update(context, null);
                            }catch (Exception e){
                                Log.e(TAG, "No se pudo actualizar el instrumento en el elemento musical. " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                        // The editor receives the element's id, the row index, the element's index
                        // within the row and its position, so the result can be written back to
                        // the same place.
                        activity.openPianoEditor(mElement.getType(), mElement.getInstrument().getDatetime(),
                                (int)mElement.getItemId(), indexOfChannel(channelView), channelView.indexOfChild(itemView),
                                itemView.getElementPosition());
                    }else if (mElement.getType() == 3){
                        activity.openRhythmEditor((int)mElement.getItemId(), indexOfChannel(channelView), channelView.indexOfChild(itemView),
                                itemView.getElementPosition());
                    }else if(mElement.getType()==5){
                        activity.openSoundRecorder((int)mElement.getItemId(), indexOfChannel(channelView), channelView.indexOfChild(itemView),
                                itemView.getElementPosition(), ruler.getPlaybackStart(), ruler.getRulerMaxPosition());
                    }
                    clipboard.clearSelection();
                    activity.hideActionMenu();
                    activity.trackEvent("Manual_Edit", AdProvider.valueKey, "Edit", "", "");
                }
            }
            @Override
            public void onDelete() {
                // The selection can span rows, so each item is removed through findChannelOf.
                for (MusicalSquareView pElement : clipboard.getSelectedItems()){
                    removeElementView(pElement);
                }
                clipboard.clearSelection();
                activity.setUnsavedChanges(true);
                activity.hideActionMenu();
                activity.trackEvent("Manual_Edit", AdProvider.valueKey, "delete", "", "");
            }
            @Override
            public void onPaste(int numCopies) {
            }
            @Override
            public void onConfirm(int action) {
                // Only confirm action 6 is handled; any other action does nothing.
                if (action == 6) {
                    // The split returns the new part, and the original item keeps the rest.
                    PlayableItem splittedElement = itemView.splitElement(getContext());
                    clipboard.clearSelection();
                    activity.hideActionMenu();
                    try {
                        // After a split, a part with content is added as a new view and saved; if
                        // the original is left empty, its view is removed.
                        if (!splittedElement.isEmpty()) {
                            updateElementView(channelView, splittedElement);
                            splittedElement.insert(context, null);
                        }
                        if (!itemView.getMusicalElement().isEmpty()) {
                            itemView.getMusicalElement().insert(context, null);
                            itemView.invalidate();
                        }else {
                            channelView.removeItemView(itemView);
                        }
                        activity.setUnsavedChanges(true);
                    }catch (Exception e){
                        Log.e(TAG, "No se pudo dividir el elemento musical. " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onSplit() {
                // Prepares the clipboard and swaps the menu to two items labelled cancel and
                // split.
                clipboard.preparePaste();
                activity.setActionMenuItems(new int[]{7, 8},
                        getResources().getString(R.string.cancel), getResources().getString(R.string.split));
                activity.trackEvent("Manual_Edit", AdProvider.valueKey, "Split", "", "");
            }
            @Override
            public void onCopy() {
                clipboard.prepareCopy();
                activity.hideActionMenu();
                activity.trackEvent("Manual_Edit", AdProvider.valueKey, "copy", "", "");
            }
        });
        activity.showActionMenu();
    }

    public void scrollToPlaybackStart(){
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Playback start is converted to pixels as positions times the size of one
                    // position. For example, start 100 at 3 px gives 300 px, which is a fraction
                    // of 0.1 on a 3000 px overlay.
                    float fPosComp = MusicUtils.getPositionSize(getContext(), params.mode) * ruler.getPlaybackStart();
                    overlay.setPositionFraction(fPosComp / overlay.getBoundsWidth());
                    mainScroll.smoothScrollContentTo((int) fPosComp, mainScroll.getScrollY());
                }
            });
        }
    }

    @Override
    public void onChannelDragged(MusicalSquareView itemView, ChannelView channelView, int touchX, int touchY) {
        // The selection is replaced by the dragged item alone.
        clipboard.clearSelection();
        clipboard.select(itemView);
        // The ClipData is empty; the item view itself is passed as the drag's local state.
        itemView.startDrag(ClipData.newPlainText("", ""), new SizedDragShadowBuilder(itemView, touchX, touchY), itemView, 0);
    }

    /**
     * Refreshes only the metadata from params and the rightmost element, then inserts the model
     * with its current channel list; it returns false on any exception.
     */
    public boolean saveComposition(String name, String author){
        composition.setName(name);
        // The author is kept when it equals the app's built-in author string; otherwise the given
        // author replaces it.
        if (!composition.getAuthor().equals(getContext().getString(R.string.dmbmobileappsauthor)))
            composition.setAuthor(author);
        composition.setBpm(params.bpm);
        MusicalSquareView pMusicalElement = getRightMostChannelItemView();
        if (pMusicalElement!=null)
            composition.setDuration(pMusicalElement.getElementEndPosition());
        composition.setBeatDenominator(params.beatDenominator);
        composition.setBeatNumerator(params.beatCount);
        composition.setMode(params.mode);
        try {
            return composition.insertWithChannels(context, null);
        }catch (Exception e){
            Log.e(TAG, "Error guardando composicion. " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public Composition getComposition(){
        return composition;
    }

    public String getCompositionAuthor(){
        return composition.getAuthor();
    }

    public long getCompositionId(){
        return composition.getItemId();
    }

    public String getCompositionName(){
        return composition.getName();
    }

    /**
     * Finds the row whose leftmost element ends earliest and returns eight ints: the element's
     * screen x and y and visible width and height, then the same four for that row's icon.
     */
    public int[] getFirstMusicElementLocation() {
        int[] mElementLocation = new int[2];
        int mRowLocation[] = new int[2];
        int mReturnValues[] = new int[8];
        // The starting cap of 1000 means an element ending at 1000 or later is never chosen; if
        // none qualifies, all eight values stay 0.
        float pFirstMusicElementPosition = 1000f;
        for (int i=0; i<channelsContainer.getChildCount(); i++) {
            View child = channelsContainer.getChildAt(i);
            if (child instanceof ChannelView) {
                ChannelView pChannel = (ChannelView)child;
                MusicalSquareView pMusicalElement = pChannel.getLeftMostChannelItemView();
                if (pMusicalElement != null) {
                    float posEnd = pMusicalElement.getElementEndPosition();
                    if (posEnd<pFirstMusicElementPosition){
                        pFirstMusicElementPosition = posEnd;
                        pMusicalElement.getLocationOnScreen(mElementLocation);
                        Rect rect = new Rect();
                        pMusicalElement.getGlobalVisibleRect(rect);
                        mReturnValues[0] = mElementLocation[0];
                        mReturnValues[1] = mElementLocation[1];
                        mReturnValues[2] = rect.width();
                        mReturnValues[3] = rect.height();
                        pChannel.getRowIcon().getLocationOnScreen(mRowLocation);
                        rect = new Rect();
                        pChannel.getRowIcon().getGlobalVisibleRect(rect);
                        mReturnValues[4] = mRowLocation[0];
                        mReturnValues[5] = mRowLocation[1];
                        mReturnValues[6] = rect.width();
                        mReturnValues[7] = rect.height();
                    }
                }
            }
        }
        return mReturnValues;
    }

    public int getNumCompasses(){
        return ruler.getNumCompasses();
    }

    /**
     * Takes each row's rightmost element and keeps the one that ends last; on a tie, the earlier
     * row wins.
     */
    public MusicalSquareView getRightMostChannelItemView() {
        MusicalSquareView pRightMusicalSquareView = null;
        float pRightPosition = 0;
        for (int i=0; i<channelsContainer.getChildCount(); i++) {
            View child = channelsContainer.getChildAt(i);
            if (child instanceof ChannelView) {
                ChannelView pChannel = (ChannelView)child;
                MusicalSquareView pMusicalSquareView = pChannel.getRightMostChannelItemView();
                if (pMusicalSquareView != null) {
                    float posEnd = pMusicalSquareView.getElementEndPosition();
                    // The comparison starts from 0, so an element ending at 0 is never returned.
                    if (posEnd>pRightPosition){
                        pRightPosition = posEnd;
                        pRightMusicalSquareView = pMusicalSquareView;
                    }
                }
            }
        }
        return pRightMusicalSquareView;
    }

    public int getScrollContentX(){
        return mainScroll.getScrollX();
    }

    public int getScrollContentY(){
        return mainScroll.getScrollY();
    }

    @Override
    public void onChunk(final long pTimeSecs, final int pChunkNo, final float fPosFraction) {
        if (activity!=null) {
            // Player callbacks can arrive off the UI thread, so overlay and scroll work is posted
            // to it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    float pOldPosition = overlay.getPosition();
                    float pNewPosition = 0;
                    // The overlay returns the cursor's new x in pixels, which is used below for
                    // following.
                    if (rightmostItem != null)
                        pNewPosition = overlay.setPositionFromOffset(fPosFraction, rightmostItem.getRight());
                    else
                        pNewPosition = overlay.setPositionFraction(fPosFraction);
                    // Follow the cursor once it passes a third of the screen, until the playback end is reached
                    if (autoScroll) {
                        float pDiff = pNewPosition - mainScroll.getScrollX();
                        // For example, on a 1080 px screen the threshold is 360; a cursor 500 px
                        // right of the scroll x triggers following.
                        if ((pDiff - (screenWidth / 3)) > 0) {
                            if (mainScroll.canScrollHorizontally(1)) {
                                // fOffset is the end marker's pixel position as a fraction of the
                                // overlay width; following stops once the cursor is within 0.01 of
                                // it.
                                float fOffset = MusicUtils.getPositionSize(getContext(), params.mode) *
                                        ruler.getPlaybackEnd() / overlay.getBoundsWidth();
                                if (fPosFraction < fOffset - .01) {
                                    // The grid scrolls by the cursor's last step, and the cursor
                                    // is pinned at a third of the screen from the new scroll x.
                                    mainScroll.smoothScrollContentBy((int)(pNewPosition - pOldPosition), 0);
                                    overlay.setPosition(screenWidth / 3 + mainScroll.getScrollX());
                                }
                            }
                        }
                    }
                    activity.setPlaybackTime(pTimeSecs);
                }
            });
        }
    }

    public void scrollContentBy(int x, int y) {
        mainScroll.scrollBy(x, y);
    }

    /**
     * Both markers are placed relative to the ruler's full length.
     */
    public void updatePlaybackMarkers(int playbackStart, int playbackEnd){
        overlay.setLoopStart(playbackStart, ruler.getRulerMaxPosition());
        overlay.setLoopEnd(playbackEnd, ruler.getRulerMaxPosition());
    }

    /**
     * Recomputes the state for every row from the rows themselves. Each row's muted-by-solo flag
     * is cleared, then set on rows that are not soloed while any row is soloed. For example, with
     * A soloed and B and C not, B and C are muted; unsoloing A clears all three.
     */
    public void updateSoloState(ChannelView itemView, boolean checked){
        Boolean anySolo = anyChannelSolo();
        for (int i=0; i<channelsContainer.getChildCount(); i++) {
            View child = channelsContainer.getChildAt(i);
            if (child instanceof ChannelView) {
                ChannelView pChannel = (ChannelView)child;
                // Rows without a channel are skipped.
                if (pChannel.getChannel()!=null) {
                    pChannel.getChannel().setMutedBySolo(false);
                    if (!pChannel.isSolo() && anySolo) {
                        pChannel.getChannel().setMutedBySolo(true);
                    }
                }
            }
        }
    }

    public void attachActivity(Activity_mc_ui_manual_mode activity, AppSettings currentParams){
        this.activity = (Activity_mc_ui_manual_mode) context;
        params = currentParams;
        this.ruler.setParams(currentParams);
        // The ruler is reset to 16 measures and the grid to one row, whatever rows already exist.
        ruler.setRulerMaxPosition(currentParams.getMeasureTicks() * 16);
        updatePlaybackMarkers(ruler.getPlaybackStart(), ruler.getPlaybackEnd());
        gridBackground.updateGrid(ruler.getNumCompasses(), 1, currentParams);
    }

    /**
     * Scrolling this layout moves the main scroll view instead, and the ruler and icons then
     * follow through its listener.
     */
    @Override
    public void scrollTo(int x, int y){
        mainScroll.scrollTo(x, y);
    }

    public void scrollContentTo(int x, int y){
        mainScroll.smoothScrollContentTo(x, y);
    }

    @Override
    public void onLoop(long pBytes, int pChunkNo) {
        // At each loop, the grid jumps back to the playback start's pixel position and keeps its
        // vertical offset.
        float fPositionComp = MusicUtils.getPositionSize(getContext(), params.mode) * ruler.getPlaybackStart();
        mainScroll.scrollTo((int) fPositionComp, mainScroll.getScrollY());
    }

    @Override
    public void onPlaybackStarted() {
        scrollToPlaybackStart();
    }

    public void stopPlaybackUi() {
        if (playback!=null) {
            playback.stopPlayback();
        }
    }

    public void setMetronomeOn(boolean on){
        if (playback!=null)
            playback.setSoundOn(on);
    }

    public void setElementAtIndex(int channelIndex, int position, PlayableItem playableItem) throws Exception {
        View child = channelsContainer.getChildAt(channelIndex);
        // getChildAt returns null past the last row, so an out-of-range index does nothing.
        if (child!=null && child instanceof ChannelView){
            ChannelView pChannel = (ChannelView)child;
            setElementValue(pChannel, playableItem, position);
            updateRulerToEnd(false);
        }
    }

    public void transposeChannels(Context context, Note selectedNote) throws Exception {
        for (int i=0; i<channelsContainer.getChildCount(); i++) {
            View child = channelsContainer.getChildAt(i);
            if (child instanceof ChannelView) {
                ChannelView pChannel = (ChannelView)child;
                // Only rows of types 2 and 4 are transposed.
                if (pChannel.getChannelType()==2 || pChannel.getChannelType()==4) {
                    pChannel.transposeItems(context, selectedNote);
                }
            }
        }
    }

    public void updateElementView(ChannelView channelView, PlayableItem playableItem) throws Exception {
        channelView.addElementAndExpand(playableItem, true);
        Channel channel = channelView.getChannel();
        // The row's channel is passed to the model, so a channel created by the new element
        // becomes part of the composition.
        composition.addChannel(channel);
        // Reapplies the preferred sizes and moves the ruler's end to the new rightmost element.
        resizeChannels(params.preferredWidth, this.params.preferredHeight);
        updateRulerToEnd(false);
    }

    /**
     * The secondary line is placed relative to the ruler's full length.
     */
    public void setMultipurposeLinePosition(int position) {
        this.overlay.setSecondPosition(position, ruler.getRulerMaxPosition());
    }

    public void setNumCompasses(int pNumCompases){
        int channelsCount = channelsContainer.getChildCount();
        int compassLength = this.params.getMeasureTicks();
        // Each row becomes the measure count times the positions per measure long; for example, 32
        // measures at 96 gives 3072, and the same length goes to the ruler.
        for (int i=0; i<channelsCount; i++){
            View child = channelsContainer.getChildAt(i);
            if (child instanceof  ChannelView){
                ((ChannelView)child).resizeChannel(pNumCompases * compassLength, compassLength);
            }
        }
        ruler.setRulerMaxPosition(this.params.getMeasureTicks() * pNumCompases);
        gridBackground.updateGrid(ruler.getNumCompasses(), channelsCount, this.params);
    }

    public void setShowLoopLines(boolean bVisible){
        overlay.setMarkersVisible(bVisible);
    }

    @Override
    public void onStartAt(long pSecs) {
    }

    public void setShowMultipurposeLine(boolean bVisible) {
        overlay.setSecondaryVisible(bVisible);
    }

    public void updateAutoSavedComposition(String pCompositionName, String pCompositionAuthor){
        // The id is looked up by name and set on the model before either branch, so an overwrite
        // targets that stored song.
        long filterId = Composition.getIdByName(context, pCompositionName);
        composition.setItemId(filterId);
        try {
            // A song never saved has no row yet: it is stored first, which gives it its id.
            if (filterId == 0) {
                saveComposition(pCompositionName, pCompositionAuthor);
            } else {
                overwriteComposition(pCompositionName, pCompositionAuthor);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updateOverWritingAutoSavedComposition: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public boolean overwriteComposition(String pName, String pAuthor) throws Exception {
        // Unlike saveComposition, the channels are rebuilt from the rows before the update.
        syncComposition();
        composition.setName(pName);
        composition.setAuthor(pAuthor);
        return composition.updateWithChannels(activity, null);
    }

    @Override
    public void onPlaybackStopped(long pSeconds) {
        if (activity!=null) {
            // Posted to the UI thread because the player reports the stop from its own callback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onPlaybackStateChanged(3);
                }
            });
        }
    }

    @Override
    public void onPlaybackEnded(long pSeconds) {
        if (activity!=null) {
            activity.runOnUiThread(() -> resetPlaybackUi());
        }
        // The click is turned off even when no activity is attached.
        playback.setClickEnabled(false);
    }

    /**
     * Replaces params, updates the model's meter and hands the settings to the ruler; rows are not
     * resized here.
     */
    public void applySettings(AppSettings settings){
        this.params = settings;
        composition.setBeatNumerator(settings.beatCount);
        composition.setBeatDenominator(settings.beatDenominator);
        ruler.setParams(settings);
    }

    /**
     * Applies the settings, then stores the scale on the model.
     */
    public void applyScaleSettings(Scale currentScale, AppSettings currentParams){
        applySettings(currentParams);
        composition.setScale(currentScale);
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        // The scale is the start value times the gesture factor, limited to 0.5 to 2.2; for
        // example, a factor of 1.5 from 1.0 gives rows of 120 dp.
        scale = Math.min(scaleStart * scaleGestureDetector.getScaleFactor(), 2.2f);
        scale = Math.max(.5f, scale);
        int newWidth = (int)DrawUtils.dpToPx(getContext(), (80*scale));
        int newHeight = (int) DrawUtils.dpToPx(getContext(), (80*scale));
        resizeChannels(newWidth, newHeight);
        // Returning false leaves the event unhandled, so the detector keeps measuring the factor
        // from the gesture's start, which matches multiplying by scaleStart.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // The current zoom is stored as the base for this gesture; returning true accepts it.
        scaleStart = scale;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        scale = Math.min(scaleStart * scaleGestureDetector.getScaleFactor(), 2.2f);
        scale = Math.max(.5f, scale);
        int newWidth = (int)DrawUtils.dpToPx(getContext(), (80*scale));
        int newHeight = (int) DrawUtils.dpToPx(getContext(), (80*scale));
        // The final size is saved as preferred, so later calls to resizeChannels with params sizes
        // keep this zoom.
        params.setPreferredWidth(newWidth);
        params.setPreferredHeight(newHeight);
    }
}
