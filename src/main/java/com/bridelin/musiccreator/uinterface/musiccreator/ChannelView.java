/*
 * Shows one channel of a music editor as a horizontal row whose children are square item views,
 * placed by a start margin equal to the item's position times the pixel size of one position. The
 * row's width is maxPosition positions, and shrinking or pasting can change the editor's measure
 * count. insertItemView keeps the squares ordered by position, and the addView override gives
 * every added square listeners, padding, width and a fresh id. A long click on a square hands a
 * drag to the listener, using the finger offset recorded on touch down; ChannelDragListener then
 * moves the dropped square within this row or into another row. The Channel model is created
 * lazily by the first added element and cleared when the last square is removed, while the row
 * icon control relays solo, mute and volume changes back here.
 */
package com.bridelin.musiccreator.uinterface.musiccreator;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import app.AppSettings;
import app.AttrIds;
import app.MusicUtils;
import app.music.model.Channel;
import app.music.model.Instrument;
import app.music.model.Note;
import app.music.model.PlayableItem;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.DrawUtils;
import com.bridelin.musiccreator.uinterface.callbacks.ChannelViewListener;
import com.bridelin.musiccreator.uinterface.callbacks.ViewVisibilityListener;
import com.bridelin.musiccreator.uinterface.common.components.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Row view that also acts as the click, solo and mute listener of its own RowIconControlView.
 */
public class ChannelView extends ConstraintLayout implements ViewVisibilityListener {

    /**
     * Supplies the display mode that MusicUtils.getPositionSize uses to turn positions into
     * pixels.
     */
    private AppSettings settings;
    /**
     * Parent editor, set through setParentReference; it is checked for null before the drag guide
     * line, scrolling and measure-count calls.
     */
    MusicMainEditor editor;
    /**
     * Point of the last touch down on empty space in this row, compared on touch up to detect a
     * tap.
     */
    float downX;
    float downY;
    /**
     * Backing model; null means an empty row, and getChannelType then reports 0.
     */
    private Channel channel;
    /**
     * Row length in positions; init sets 256, and the three-argument constructor then replaces it
     * with maxPositionLine.
     */
    private int maxPosition;
    /**
     * Kept for drawables and toasts; ToastHelper.show casts it to Activity.
     */
    private Context context;
    @Override
    public void onIconLongClicked(View clickedView) {
        //NOT USED
    }

    /**
     * Forwards the icon click to the listener with this row's id.
     */
    @Override
    public void onIconClicked(View clickedView) {
        if(listener != null) {
            listener.onRowIconClicked(this, getRowId());
        }
    }

    /**
     * Handles every drag over this row: it shows the editor's guide line when a drag starts, tints
     * the background while the drag is inside, moves the guide line and autoscrolls as the drag
     * moves, and relocates the square on drop.
     */
    class ChannelDragListener implements OnDragListener {
        @Override
        public boolean onDrag(View view, DragEvent event) {
            // Pixel width of one position, used to turn a drag x coordinate into a position index.
            float sizePerPosition = MusicUtils.getPositionSize(getContext(),settings.mode);
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    if(editor != null) {
                        editor.setShowMultipurposeLine(true);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.graysemitrans));
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                // ENDED also resets the tint, so it is cleared even when the drop lands on another
                // view.
                case DragEvent.ACTION_DRAG_ENDED:
                    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_op_20));
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    if(editor != null) {
                        // Subtracting touchPoint.x aligns the guide with the square's left edge
                        // rather than the finger: finger at 130 px, grabbed 10 px inside the
                        // square, 12 px per position gives (130 - 10) / 12 = 10.
                        int xPos = (int) ((event.getX() - touchPoint.x) / sizePerPosition);
                        editor.setMultipurposeLinePosition(xPos);
                        Rect containerLocation = new Rect();
                        ChannelView.this.getGlobalVisibleRect(containerLocation);
                        // Within 70 px of the visible left edge the content scrolls left by the
                        // shortfall (itemPosition 40 scrolls by -30); past the right margin it
                        // scrolls right by the excess.
                        int itemPosition = Math.round(event.getX()) - editor.getScrollContentX();
                        if(itemPosition < 70){
                            editor.scrollContentBy(itemPosition - 70, 0);
                        } else if(itemPosition + containerLocation.left + 70> containerLocation.right ) {
                            editor.scrollContentBy(itemPosition + containerLocation.left + 70 -containerLocation.right , 0);
                        }
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    // The local state is the square passed when the drag began, and its parent is
                    // the source row.
                    MusicalSquareView itemView = (MusicalSquareView) event.getLocalState();
                    ChannelView fromChannel = (ChannelView) itemView.getParent();
                    PointF touchPoint = ChannelView.this.touchPoint;
                    PlayableItem element = itemView.getMusicalElement();
                    // Same formula as the guide line; a negative result is clamped to 0, so
                    // dragging past the left edge lands at the row start.
                    int newPosition = (int) ((event.getX() - touchPoint.x) / sizePerPosition);
                    if (newPosition < 0 ) {
                        newPosition = 0;
                    }
                    // Moving to another row first removes the square from its source row, which
                    // clears that row's channel if it becomes empty. Moving within the same row
                    // re-inserts the square in position order and updates its start margin.
                    if(fromChannel.getId() != getId()) {
                        ChannelView dropinChannel = (ChannelView)view;
                        // A drop into another row is allowed only if that row is empty (type 0) or
                        // has the same type; otherwise a toast is shown and the square stays put.
                        boolean nopType = (dropinChannel.getChannelType() == 0 || fromChannel.getChannelType() == dropinChannel.getChannelType());
                        if(!nopType){
                            ToastHelper.show((Activity) context, getContext().getString(R.string.drop_in_different_element_type), Toast.LENGTH_SHORT, true);
                        }
                      else {
                            if (editor != null) {
                                try {
                                    // The square leaves its source row first, then the editor
                                    // places the element in this row at newPosition; any exception
                                    // is printed and not rethrown.
                                    fromChannel.removeItemView(itemView);
                                    editor.setElementValue((ChannelView)view, element, newPosition);
                                }catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }  else {
                        // The model position is updated first, and viewLeft is computed after that
                        // change.
                        element.setChannelPosition(newPosition);
                        int viewLeft = (int) (sizePerPosition * itemView.getElementPosition());
                        // Removing and re-inserting keeps children sorted; when no slot matches,
                        // for example when another square starts at the same position, the square
                        // is appended instead.
                        removeView(itemView);
                        insertItemView(itemView);
                        if(indexOfChild(itemView) < 0) {
                            addView(itemView);
                        }
                        // The addView override gave the square a new id, so its top, bottom and
                        // start constraints are rebuilt against that id with viewLeft as the start
                        // margin.
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(ChannelView.this);
                        constraintSet.connect(itemView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                        constraintSet.connect(itemView.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                        constraintSet.connect(itemView.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, viewLeft);
                        constraintSet.applyTo(ChannelView.this);
                    }
                    // Clears the clipboard selection on the moved square; returning true accepts
                    // the drop.
                    itemView.setSelectedForClipboard(false);
                    itemView.setSelectedForClipboardAction(0);
                    if(editor != null) {
                        editor.setShowMultipurposeLine(false);
                    }
                    return true;
                default:
                    break;
            }
            // Returning true, including for ACTION_DRAG_STARTED, keeps this view receiving the
            // later events of the drag.
            return true;
        }
    }

    /**
     * Touch-down point inside the last touched square, in that square's coordinates, used as the
     * drag offset.
     */
    private PointF touchPoint = new PointF(0f, 0f);

    /**
     * maxPositionLine replaces the 256 default set by init.
     */
    public ChannelView(Context context, int mode, int maxPositionLine) {
        super(context);
        this.context = context;
        init(context, null);
        maxPosition = maxPositionLine;
    }

    public ChannelView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        init(context, attr);
    }

    /**
     * Puts the square in child order by element position: before child 0 if that child starts
     * later, after the last child if that one starts earlier, or between child i and i+1 when
     * strictly between them. With children at 0, 8 and 16, a square at 12 matches at i = 1 and
     * goes to index 2. An equal position matches no branch and leaves the square unadded.
     */
    private void insertItemView(MusicalSquareView square){
        int pos = square.getElementPosition();
        if(getChildCount() == 0) {
            addView(square);
        } else {
            boolean allPlaced = false;
            for (int i = 0; i < getChildCount() && !allPlaced; i++) {
                View child = getChildAt(i);
                if (child instanceof MusicalSquareView) {
                    MusicalSquareView currentView = (MusicalSquareView) child;
                    // getNextView returns the following child or null for the last one.
                    MusicalSquareView nearestView = (MusicalSquareView)getNextView(child);
                    if(currentView.getElementPosition() > pos && i == 0) {
                        addView(square, i);
                        allPlaced = true;

                    } else if (nearestView == null && currentView.getElementPosition() < pos ) {
                        addView(square);
                        allPlaced = true;
                    }
                    else if(nearestView != null && nearestView.getElementPosition() > pos &&  currentView.getElementPosition() < pos) {
                        addView(square, i + 1);
                        allPlaced = true;
                    }
                }

            }
        }
    }

    /**
     * Determinar si el punto coincide con el area de un elemento en esta celda
     * @param x Coordenada x relativa a esta celda
     * @param y Coordenada y relativa a esta celda
     * @return True si está dentro; de lo contrario, falso.
     */
    private boolean isPointOnChild(int x, int y){
        int childCount = getChildCount();
        for(int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            Rect rect = new Rect();
            // getHitRect reports the child's bounds in this row's coordinates, matching the
            // row-relative x and y.
            childView.getHitRect(rect);
            if(rect.contains(x,y)){
                return true;
            }
        }
        return false;
    }

    /**
     * Reads and recycles the styled attributes, sets the default length, creates the row icon
     * control with this view as its click listener, registers the drag listener and applies the
     * default translucent background.
     */
    private void init(Context context, AttributeSet attr){
        this.context = context;
        settings = new AppSettings(context);
        TypedArray a = context.obtainStyledAttributes(attr, AttrIds.attrsPrimary, 0, 0);
        try {
            // Default row length of 256 positions.
            int sizeTotal = 256;
            maxPosition = sizeTotal;
        } finally {
            a.recycle();
        }
        rowIcon = new RowIconControlView(context);
        rowIcon.setRowIconClickListener(this);
        setOnDragListener(new ChannelDragListener());
        this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_op_20));
    }

    /**
     * Width equals maxPosition times the position size; nothing happens while the view has no
     * layout params.
     */
    private void updateWidth(){
        ViewGroup.LayoutParams params = getLayoutParams();
        if(params != null) {
            params.width = (int)(maxPosition * MusicUtils.getPositionSize(getContext(), settings.mode));
            setLayoutParams(params);
        }
    }

    /**
     * Sets the model first, then adds a square for each element in list order; insertItemView
     * sorts them by position.
     */
    public void bindChannel(Channel model){
        setChannel(model);
        List<PlayableItem> elements = model.getMusicalElements();
        for(PlayableItem element : elements) {
            addMusicalElement(element);
        }
    }

    /**
     * Creates a square for the element, creates a Channel from the row id and element type when
     * the row has none, adds the element to the model, and pins the square at position times
     * position size (position 8 at 12 px gives a 96 px margin).
     */
    public void addMusicalElement(PlayableItem element){
        MusicalSquareView item = new MusicalSquareView(getContext(), element);
        // addView assigns another generated id, and the constraints below read the id the square
        // has after that.
        item.setId(View.generateViewId());
        if(channel == null) {
            // With no channel yet, getRowId falls back to the editor's index for this row, or -1.
            setChannel(new Channel(getRowId(), element.getType(), getRowId()));
            // these item types carry their own instrument
            if(element.getType() == 2 || element.getType() == 4) {
                channel.setInstrument(element.getInstrument());
                refreshIcon();
            }
        }
        channel.addElement(element);
        this.insertItemView(item);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        int leftMargin = (int) (element.getChannelPosition() * MusicUtils.getPositionSize(getContext(), settings.mode));
        constraintSet.connect(item.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
        constraintSet.connect(item.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
        constraintSet.connect(item.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, leftMargin);
        constraintSet.applyTo(this);
    }

    /**
     * When expansion is allowed and the element ends past the row, the end is rounded up to whole
     * measures and the editor gets the new measure count. With 16-tick measures, start 30 and
     * duration 6: end 36, 36 % 16 = 4, end 48, 3 measures.
     */
    public void addElementAndExpand(PlayableItem element, boolean canExpand) {
        int end =0;
        if(canExpand && element.getChannelPosition() + element.getDuration() > maxPosition ){
            //ajustar al tamaño del compás
            int compassTicks = MusicUtils.computeMeasureTicks(element.getMode(), element.getBeatNumerator(), element.getBeatDenominator());
            if(editor != null) {
                end = element.getChannelPosition() + element.getDuration();
                int more = (end % compassTicks);
                end = more > 0 ? end + (compassTicks - more) : end;
                editor.setNumCompasses( end / compassTicks);
            }
        }
        addMusicalElement(element);
    }

    private ChannelViewListener listener;

    public void setListener(ChannelViewListener listener) {
        this.listener = listener;
    }

    private RowIconControlView rowIcon;

    /**
     * Ignored while the row has no channel.
     */
    public void setInstrument(Instrument instrument){
        if(channel != null) {
            channel.setInstrument(instrument);
            refreshIcon();
        }
    }

    /**
     * Turning solo on also switches the mute toggle off and clears the model's muted-by-solo flag;
     * the listener is told in both directions.
     */
    @Override
    public void onSoloChanged(boolean value) {
        if(channel != null) {
            channel.setSolo(value);
        }
        if(value) {
            setMuted(false);
            if(channel != null) {
                channel.setMutedBySolo(false);
            }
        }
        if(listener != null) listener.onChannelToggled(this, value);
    }


    /**
     * The slider uses 0 to 100 while the model stores a fraction, so 75 becomes 0.75.
     */
    public void setVolume(int volume) {
        SeekBar volumeSeekBar = rowIcon.findViewById(R.id.volume);
        volumeSeekBar.setProgress(volume);
        if(channel != null) {
            channel.setVolume((float)volume / 100f);
        }
    }

    /**
     * Every add path ends here, so each square gets a fresh id, vertical padding, the row's click,
     * long-click and touch listeners, and a width of its size in positions times the position
     * size.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if(child instanceof MusicalSquareView) {
            int padding = (int) getResources().getDimension(R.dimen.mu_square_margin);
            MusicalSquareView square  = (MusicalSquareView)child;
            square.setId(generateViewId());
            square.setPadding(0, padding, 0, padding);
            square.setItemNumber(index +1);
            square.setOnClickListener(clickListener);
            square.setOnLongClickListener(longClickListener);
            square.setOnTouchListener(touchListener);
            params.width = (int)(square.getSizeInPositions() * MusicUtils.getPositionSize(getContext(), settings.mode));
        }
        super.addView(child, index, params);
    }

    /**
     * Drops the model, hides the row controls, shows a gray delete icon and removes every child.
     */
    public void clearChannel() {
        channel = null;
        rowIcon.setControlsVisibility(INVISIBLE);
        rowIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mu_ui_delete_24dp));
        rowIcon.setIconColor(ContextCompat.getColor(context, R.color.graybuttons));
        removeAllViews();
    }

    /**
     * Muting also switches the solo toggle off.
     */
    @Override
    public void onMuteChanged(boolean value) {
        if(channel != null) {
            channel.setMuted(value);
        }
        if(value) setSolo(false);
    }

    /**
     * Removes both the highlightRange drawable and the default tint.
     */
    public void clearBackground () {
        setBackground(null);
    }


    /**
     * Start is inclusive and end exclusive: a square from 4 to 8 covers positions 4 through 7.
     */
    public MusicalSquareView getItemViewAtPosition(int position){
        for( int i = 0; i < getChildCount(); i++){
            View child = getChildAt(i);
            if(child instanceof  MusicalSquareView){
                MusicalSquareView square = (MusicalSquareView) child;
                int endPosition = square.getElementEndPosition();
                if(position >= square.getElementPosition() && position < endPosition)  return square;
            }
        }
        return null;
    }

    /**
     * Shared by every square; tapping one reports it and this row to the listener.
     */
    public OnClickListener clickListener = new OnClickListener(){
        public void onClick(View view){
            if(view instanceof MusicalSquareView && listener != null) {
                MusicalSquareView square = (MusicalSquareView) view;
                listener.onChannelSelected(square, ChannelView.this);
            }
        }
    };

    /**
     * Starts a drag through the listener with the offset recorded on touch down; returning true
     * consumes the long press so no click follows.
     */
    public OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if(view instanceof MusicalSquareView && listener != null) {
                listener.onChannelDragged((MusicalSquareView) view, ChannelView.this, (int)touchPoint.x, (int)touchPoint.y);
                return true;
            }
            return false;
        }
    };

    /**
     * Only records the touch-down point, then returns false so the click and long-click handlers
     * still run.
     */
    public OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchPoint.set((int)motionEvent.getX(), (int) motionEvent.getY());
            }
            return false;
        }
    };

    public View getNextView(View view){
        return getViewAfter(view, 0);
    }
    /**
     * Returns the child inc + 1 places after view, or null if view is not a child or that index is
     * out of range. With 5 children, view at 2 and inc 1, the limit is 2 < 3, so child 4 is
     * returned.
     */
    public View getViewAfter(View view , int inc) {
        int index = indexOfChild(view);
        if(index >= 0 && index < getChildCount() - 1 - inc) {
            return getChildAt(index + 1 + inc);
        }
        return null;
    }

    public Channel getChannel() {
        return channel;
    }

    public List<MusicalSquareView> getChannelItemViews() {
        List<MusicalSquareView> items = new ArrayList<>();
        for(int i = 0; i < getChildCount(); i ++) {
            View child =getChildAt(i);
            if(child instanceof MusicalSquareView) {
                items.add((MusicalSquareView) child);
            }
        }
        return items;
    }

    public int getChannelMaxPosition() {
        return maxPosition;
    }


    /**
     * 0 stands for no channel, which the drop handler treats as accepting any type.
     */
    public int getChannelType() {
        return channel !=null ? channel.getChannelType() : 0;
    }

    /**
     * Defaults to 100 with no channel; a model volume of 0.5 gives 50.
     */
    public int getCurrentChannelVolume() {
        if (channel == null) {
            return 100;
        }
        return (int)(channel.getVolume() * 100);
    }

    /**
     * Child 0 holds the lowest position, because insertItemView keeps children sorted.
     */
    public MusicalSquareView getLeftMostChannelItemView() {
        if(getChildCount() > 0) {
            return (MusicalSquareView) getChildAt(0);
        }
        return null;
    }

    /**
     * Collects the items in child order, which is position order.
     */
    public List<PlayableItem> getMusicalElements() {
        List<PlayableItem> elements = new ArrayList<>();
        for(int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof MusicalSquareView) {
                MusicalSquareView square = (MusicalSquareView) view;
                elements.add(square.getMusicalElement());
            }
        }
        return elements;
    }

    public MusicalSquareView getRightMostChannelItemView() {
        if(getChildCount() > 0) {
            return (MusicalSquareView) getChildAt(getChildCount() -1);
        }
        return null;
    }

    /**
     * Syncs the slider with the model volume before handing out the control.
     */
    public RowIconControlView getRowIcon() {
        if(rowIcon != null){
            rowIcon.setVolume(getCurrentChannelVolume());
        }
    return rowIcon;
    }

    /**
     * Uses the channel order when a channel exists, otherwise the editor's index for this row, or
     * -1 without an editor.
     */
    public int getRowId(){
        if(channel != null)
            return channel.getOrder();
        return editor != null ? editor.indexOfChannel(this) : -1;
    }

    /**
     * Matches by view id.
     */
    public boolean containsItemView(MusicalSquareView square){
        for(int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if(view instanceof  MusicalSquareView){
                if( square.getId() == ((MusicalSquareView)view).getId()){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the background with a drawable that paints a translucent gray band from position
     * for marginSquares positions, until clearBackground is called. Position 4, two squares, 12 px
     * gives 48 to 72 px.
     */
    public void highlightRange(int position, int marginSquares) {
        final float width = getWidth();
        final float unitWidth = MusicUtils.getPositionSize(getContext(),settings.mode);
        final Paint paint = DrawUtils.createPaint(getContext(),ContextCompat.getColor(getContext(), R.color.graysemitrans));
        this.setBackground(new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                float start = unitWidth * position;

                canvas.drawRect(start, 0, start + unitWidth * marginSquares, width, paint);
            }

            @Override
            public void setAlpha(int i) {}

            @Override
            public void setColorFilter(ColorFilter colorFilter) {}

            @Override
            public int getOpacity() {
                return 0;
            }
        });
    }

    public boolean hasNoChannel(){
        return channel == null;
    }

    /**
     * Reads the toggle state, not the model.
     */
    public boolean isSolo() {
        ToggleButton solo = (ToggleButton) rowIcon.findViewById(R.id.solo);
        return solo.isChecked();
    }

    /**
     * Never expands the row and always reports success.
     */
    public boolean addElementAt(PlayableItem element, int position) {
        element.setChannelPosition(position);
        addElementAndExpand(element, false);
        return true;
    }

    /**
     * Clones the selection repeats times, each repeat shifted by the selection's span (last end
     * minus first start), then moves the whole block so the first start lands on xPos. With
     * squares at 4 to 8 and 10 to 12, 2 repeats and xPos 20: span 8, clones at 4, 10, 12 and 18,
     * placed at 20, 26, 28 and 34. A copyOrCut of 1 then removes the originals through the editor.
     */
    public int pasteElements(ArrayList<MusicalSquareView> selectedMusicalElements, int xPos, int copyOrCut, int repeats) {
        int added = 0;
            if (selectedMusicalElements.size() > 0) {
                ArrayList<PlayableItem> listItems = new ArrayList<>();
                int minPosition = 9999999;

                int sumRepeatMaxPosition = 0;
                for (int j = 0; j < repeats; j++) {
                    // Local to each repeat and shadowing the field; the expansion check further
                    // down reads the field.
                    int maxPosition = 0;
                    for (MusicalSquareView item : selectedMusicalElements) {
                        if (minPosition > item.getElementPosition()) {
                            minPosition = item.getElementPosition();
                        }
                        if (maxPosition < item.getElementEndPosition()) {
                            maxPosition = item.getElementEndPosition();
                        }
                        PlayableItem element = item.getMusicalElement().clone();
                        element.setChannelPosition(item.getElementPosition() + sumRepeatMaxPosition);
                        listItems.add(element);
                    }
                    sumRepeatMaxPosition += maxPosition - minPosition;
                }
                for (int i = 0; i < listItems.size(); i++) {
                    PlayableItem element = listItems.get(i);
                    // addElementAt always returns true, so added equals the number of clones.
                    if (addElementAt(element, element.getChannelPosition() + xPos - minPosition)) {
                        added++;
                    }
                }
                if (copyOrCut == 1) {
                    for (MusicalSquareView item : selectedMusicalElements) {
                        editor.removeElementView(item);
                    }
                }
                // Block end for the expansion check; above, 2 × 8 + 20 = 36, and with 16-tick
                // measures that gives 2 measures plus remainder 4, so 3.
                int finalPosition = sumRepeatMaxPosition + xPos;
                if (finalPosition > maxPosition && editor != null && listItems.size() > 0) {
                    int compassDivision = MusicUtils.computeMeasureTicks(listItems.get(0).getMode(), listItems.get(0).getBeatNumerator(), listItems.get(0).getBeatDenominator());
                    int numberCompasses = finalPosition / compassDivision;
                    int remainder = finalPosition % compassDivision;
                    if (remainder > 0) {
                        numberCompasses++;
                        maxPosition += compassDivision - remainder;
                    }
                    editor.setNumCompasses(numberCompasses);
                }
        }
        return added;
    }

    /**
     * Ignored with no channel or a null item; removing the last square also clears the channel.
     */
    public void removeItemView(MusicalSquareView item) {
        if(channel != null && item != null) {
            channel.removeElement(item.getMusicalElement());
            removeView(item);
            if(getChildCount() == 0) {
                clearChannel();
            }
        }
    }


    /**
     * A touch down on empty space records its point, and every down returns true so the matching
     * up arrives here. On up, a small movement counts as a tap, and the x coordinate is turned
     * into a position for the listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!isPointOnChild((int) event.getX(), (int) event.getY())) {
                this.downX = event.getX();
                this.downY = event.getY();
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The tap test passes when either axis moved less than 5 px.
            if (listener != null && ((Math.abs(event.getX() - this.downX) < 5f) || (Math.abs(event.getY() - this.downY) < 5f))) {
                float unitWidth = MusicUtils.getPositionSize(getContext(), settings.mode);
                int pos = MusicUtils.divideToInt(event.getX(), unitWidth);
                listener.onEmptyPlaceTapped(this, pos);
                return true;
            }
        }
        return false;
    }

    /**
     * Skipped when the size is unchanged. Shrinking first removes each square ending past
     * newPosition, then the size is rounded up to a multiple of divisorMeasure (70 with 16 becomes
     * 80) and the width is updated.
     */
    public void resizeChannel(int newPosition, int divisorMeasure) {
        if(newPosition != maxPosition) {
            if(newPosition  < maxPosition){
                for(int i = 0; i < getChildCount(); i++){
                    View child = getChildAt(i);
                    if(child instanceof  MusicalSquareView) {
                        MusicalSquareView childSquare = (MusicalSquareView) child;
                        if(childSquare.getElementEndPosition() > newPosition){
                            channel.removeElement(childSquare.getMusicalElement());
                            removeView(childSquare);
                            // the next child has shifted into this index
                            i--;
                        }
                    }
                }
            }
            int remaining = newPosition % divisorMeasure;
            maxPosition = remaining > 0 ? newPosition + (divisorMeasure - remaining) : newPosition;
            updateWidth();
        }
    }

    /**
     * Transposes each square to keyNote; an exception from any square ends the loop and
     * propagates.
     */
    public void transposeItems(Context context, Note keyNote) throws  Exception
    {
        for(int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if(view instanceof  MusicalSquareView) {
                ((MusicalSquareView)view).transposeTo(context, keyNote);
            }
        }
    }

    /**
     * Requires a non-null channel. The label color is used except for channels with an instrument
     * id whose type is neither 3 nor 5, which get a transparent tint; the slider is then re-synced
     * with the model volume.
     */
    public void refreshIcon(){
        rowIcon.setImageDrawable(channel.getIcon(getContext()));
        int color = channel.getLabel(getContext());
        if(channel.getInstrumentId() > 0 && channel.getChannelType() != 3 &&  channel.getChannelType() != 5) {
            color = Color.TRANSPARENT;
        }
        rowIcon.setIconColor(color);
        int vol = getCurrentChannelVolume();
        setVolume(vol);
    }

    /**
     * refreshIcon dereferences the channel, so emptying a row goes through clearChannel rather
     * than passing null here.
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
        rowIcon.setControlsVisibility(VISIBLE);
        refreshIcon();
    }

    /**
     * Changes only the mute toggle.
     */
    public void setMuted(boolean value){
        ToggleButton mute = rowIcon.findViewById(R.id.mute);
        mute.setChecked(value);
    }

    public void setParentReference(MusicMainEditor editor) {
        this.editor = editor;
    }

    /**
     * Ignored with no channel, so getRowId keeps using the editor's index.
     */
    public void setRowId(int row) {
        if(channel != null) {
            channel.setOrder(row);
        }
    }

    /**
     * Changes only the solo toggle.
     */
    public void setSolo(boolean solo){
        ToggleButton soloB = rowIcon.findViewById(R.id.solo);
        soloB.setChecked(solo);
    }
}
