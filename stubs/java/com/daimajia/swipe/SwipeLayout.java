// Small working replacement for the swipe row layout: the last child is the surface, the earlier ones the bottom
// views; a horizontal drag or open() slides the surface left to show the bottom view, close() covers it again.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's SwipeLayout, which can drag from any of its four edges, this stub only
 * slides the last child left to uncover the second-last child at the right edge.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode {LayDown, PullOut}

    public enum Status {Close, Middle, Open}

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private static final int DURATION = 200;

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private Status status = Status.Close;
    private boolean opened;
    private boolean dragging;
    private float downX, downY, downOffset;
    private VelocityTracker velocity;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        place(offset());
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public Status getOpenStatus() {
        return status;
    }

    public void open() {
        open(true);
    }

    public void close() {
        close(true);
    }

    public void open(boolean smooth) {
        moveTo(true, smooth);
    }

    public void close(boolean smooth) {
        moveTo(false, smooth);
    }

    private View surface() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** How far the surface slides: the width of the bottom view under it. */
    private int distance() {
        return getChildCount() < 2 ? 0 : getChildAt(getChildCount() - 2).getWidth();
    }

    private float offset() {
        View surface = surface();
        return surface == null ? 0 : surface.getTranslationX();
    }

    /** Moves the surface to x (0 closed, -distance open); bottom views show only while the surface is away. */
    private void place(float x) {
        View surface = surface();
        if (surface == null) {
            return;
        }
        surface.setTranslationX(x);
        for (int i = 0; i < getChildCount() - 1; i++) {
            View bottom = getChildAt(i);
            bottom.setVisibility(x == 0 ? INVISIBLE : VISIBLE);
            bottom.setTranslationX(showMode == ShowMode.PullOut ? x + distance() : 0);
        }
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.onUpdate(this, (int) x, 0);
        }
    }

    private void moveTo(boolean open, boolean smooth) {
        if (surface() == null || (opened == open && status != Status.Middle)) {
            return;
        }
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (open) {
                l.onStartOpen(this);
            } else {
                l.onStartClose(this);
            }
        }
        slideTo(open, smooth);
    }

    private void slideTo(boolean open, boolean smooth) {
        View surface = surface();
        opened = open;
        status = Status.Middle;
        surface.animate().cancel();
        float target = open ? -distance() : 0;
        if (!smooth || !isAttachedToWindow() || offset() == target) {
            settle();
            return;
        }
        surface.animate().translationX(target).setDuration(DURATION)
                .setUpdateListener(animation -> place(surface.getTranslationX()))
                .withEndAction(this::settle);
    }

    private void settle() {
        place(opened ? -distance() : 0);
        status = opened ? Status.Open : Status.Close;
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (opened) {
                l.onOpen(this);
            } else {
                l.onClose(this);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bottom views sit at the right edge, where the surface uncovers them.
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            int x = getWidth() - getPaddingRight() - child.getWidth();
            child.layout(x, child.getTop(), x + child.getWidth(), child.getBottom());
        }
        if (status != Status.Middle) {
            place(opened ? -distance() : 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDrag(event);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || checkDrag(event)) {
                    velocity.addMovement(event);
                    float x = Math.max(-distance(), Math.min(0, downOffset + event.getX() - downX));
                    place(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void startDrag(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        downOffset = offset();
        dragging = false;
        if (velocity != null) {
            velocity.recycle();
        }
        velocity = VelocityTracker.obtain();
        velocity.addMovement(event);
    }

    /** A move counts as a swipe once it goes sideways further than it goes up or down. */
    private boolean checkDrag(MotionEvent event) {
        if (dragging) {
            return true;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy) || distance() == 0
                || (status == Status.Close && dx > 0) || (status == Status.Open && dx < 0)) {
            return false;
        }
        dragging = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        surface().animate().cancel();
        status = Status.Middle;
        for (SwipeListener l : new ArrayList<>(listeners)) {
            if (dx < 0) {
                l.onStartOpen(this);
            } else {
                l.onStartClose(this);
            }
        }
        return true;
    }

    private void release() {
        dragging = false;
        velocity.computeCurrentVelocity(1000);
        float xvel = velocity.getXVelocity();
        for (SwipeListener l : new ArrayList<>(listeners)) {
            l.onHandRelease(this, xvel, velocity.getYVelocity());
        }
        slideTo(xvel < -1000 || (xvel <= 1000 && offset() < -distance() / 2f), true);
    }
}
