package com.nortatra.newmandalascan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical ScrollView that also reports horizontal swipes, including those over its children.
 */
public class SysScrollView extends ScrollView {
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    public interface OnSwipeListener {
        /** The finger moved from right to left. */
        void onSwipeLeft();

        /** The finger moved from left to right. */
        void onSwipeRight();
    }

    private OnSwipeListener listener;
    private GestureDetector detector;

    public SysScrollView(Context context) {
        super(context);
        init(context);
    }

    public SysScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SysScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || listener == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Mostly vertical moves are scrolling and report nothing.
                if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < SWIPE_DISTANCE
                        || Math.abs(velocityX) < SWIPE_VELOCITY) {
                    return false;
                }
                if (dx < 0) {
                    listener.onSwipeLeft();
                } else {
                    listener.onSwipeRight();
                }
                return true;
            }
        });
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    /**
     * Every event passes the detector first, so swipes that start on a child are seen too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
