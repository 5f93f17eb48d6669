package com.lanmeno.windowtube.tab;

import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touches on the tab's video. A tap shows the controller, a double tap on the left or right half
 * seeks 10 s back or forward, and while the window chrome is hidden (mini screen or fullscreen) a
 * drag moves the window.
 */
public class TouchListener implements View.OnTouchListener {

    private static final int SEEK_STEP = 10000;
    private static final int GESTURE_SHOW_TIME = 600;

    private final YoutubePlayerTab tab;
    private final GestureDetector gestureDetector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideGesture = new Runnable() {
        @Override
        public void run() {
            if (tab.gestureContainer != null) tab.gestureContainer.setVisibility(View.GONE);
        }
    };

    public TouchListener(YoutubePlayerTab tab) {
        this.tab = tab;
        gestureDetector = new GestureDetector(tab.getService(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tab.onClick(tab.textureView);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The event is in the view's own coordinates, so the halves follow a rotated video.
                seekBy(e.getX() < tab.textureView.getWidth() / 2f ? -SEEK_STEP : SEEK_STEP);
                return true;
            }
        });
    }

    /**
     * The target is clamped to [0, duration]; a seek in a direction the player does not allow is
     * dropped and shows nothing.
     */
    private void seekBy(int delta) {
        if (delta < 0 ? !tab.canSeekBackward() : !tab.canSeekForward()) return;
        int duration = tab.getDuration();
        int target = Math.max(0, tab.getCurrentPosition() + delta);
        if (duration > 0) target = Math.min(target, duration);
        tab.seekTo(target);

        if (tab.gestureContainer != null) {
            tab.gestureContainer.setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideGesture);
            handler.postDelayed(hideGesture, GESTURE_SHOW_TIME);
        }
    }

    /**
     * Every event also goes to the window's drag handler while the chrome is hidden; it moves the
     * window only once the finger passes its threshold, so taps still count as taps.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        if (tab.isMiniScreen() || tab.isFullscreen()) {
            tab.getService().getWindowView().onDragMove(event);
        }
        return true;
    }
}
