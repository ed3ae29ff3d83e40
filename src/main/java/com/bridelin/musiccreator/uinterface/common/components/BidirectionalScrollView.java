/*
 * Holds one child and scrolls it in both directions. The child is measured at its full size, and
 * every scroll position is clamped between 0 and the amount by which the child overhangs the view.
 * Touch handling intercepts a gesture once it passes the touch slop, scrolls by the finger's
 * movement, and on release flings with the tracked velocity. Flings and smooth scrolls both run on
 * the OverScroller, which computeScroll advances frame by frame through scrollTo.
 */
package com.bridelin.musiccreator.uinterface.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Scroll container for one child that scrolls in both axes: drag, fling and smooth scrolling,
 * clamped to the child's size.
 */
public class BidirectionalScrollView extends FrameLayout {

    /**
     * Runs both flings and smooth scrolls; computeScroll copies its current position into the view
     * on each frame.
     */
    private OverScroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * Pixel distance a pointer must move to count as a drag, and the velocity bounds for a fling,
     * all scaled for the display.
     */
    private int touchSlop, minFling, maxFling;
    private float lastX, lastY;
    /**
     * Set by either intercept or onTouchEvent once the slop is passed, and cleared on up or
     * cancel.
     */
    private boolean dragging;

    public BidirectionalScrollView(Context context) {
        this(context, null);
    }

    public BidirectionalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFling = configuration.getScaledMinimumFlingVelocity();
        maxFling = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // Both axes are UNSPECIFIED, so the child takes its full natural size. The parent's specs
        // and any margins are ignored.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    private int maxScrollX() {
        // For example, a child 1500 px wide in a view 1000 px wide gives 500; a child narrower
        // than the view gives 0.
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getMeasuredWidth() - getWidth());
    }

    private int maxScrollY() {
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getMeasuredHeight() - getHeight());
    }

    @Override
    public void scrollTo(int x, int y) {
        // scrollBy passes through here too, so every scroll is clamped. For example, with a
        // maximum of 500, x = -20 becomes 0 and x = 700 becomes 500.
        super.scrollTo(Math.max(0, Math.min(x, maxScrollX())), Math.max(0, Math.min(y, maxScrollY())));
    }

    public void smoothScrollContentTo(int x, int y) {
        smoothScrollContentBy(x - getScrollX(), y - getScrollY());
    }

    public void smoothScrollContentBy(int dx, int dy) {
        // Any running animation is stopped, and the target is clamped before starting, so the
        // animation never heads past an edge.
        scroller.forceFinished(true);
        int x = Math.max(0, Math.min(getScrollX() + dx, maxScrollX()));
        int y = Math.max(0, Math.min(getScrollY() + dy, maxScrollY()));
        scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Range, offset and extent give the scrollbars the child's size, the scroll position and
        // the visible size.
        return getChildCount() == 0 ? getWidth() : getChildAt(0).getMeasuredWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getChildCount() == 0 ? getHeight() : getChildAt(0).getMeasuredHeight();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getScrollX();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return getWidth();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // A touch that lands during a fling stops the fling and takes the gesture at once,
                // rather than passing a tap to the child.
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Resetting the last position at the slop crossing keeps the content from jumping
                // by the slop distance when dragging begins.
                if (Math.abs(event.getX() - lastX) > touchSlop || Math.abs(event.getY() - lastY) > touchSlop) {
                    dragging = true;
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is created at the start of a gesture and recycled on up or cancel.
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastX = event.getX();
                lastY = event.getY();
                // Returning true keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Last minus current: a finger moving left gives a positive dx, which raises
                // scrollX.
                float dx = lastX - event.getX();
                float dy = lastY - event.getY();
                if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragging = true;
                    // Once dragging, the parent stops intercepting, so an outer scrolling
                    // container cannot take over the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // The cast truncates toward zero, so a 3.7 px move scrolls 3 px.
                    scrollBy((int) dx, (int) dy);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Velocity is in pixels per second, capped at maxFling. The fling takes the
                    // negated velocity, because the content moves opposite to the finger, and
                    // stays within 0 and each axis's maximum.
                    velocityTracker.computeCurrentVelocity(1000, maxFling);
                    int vx = (int) velocityTracker.getXVelocity();
                    int vy = (int) velocityTracker.getYVelocity();
                    if (Math.abs(vx) > minFling || Math.abs(vy) > minFling) {
                        scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, maxScrollX(), 0, maxScrollY());
                        postInvalidateOnAnimation();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Reached from both up and cancel: the drag ends and the tracker is released.
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
        }
        return true;
    }
}
