/*
 * Runs one auto-off countdown on an Android Handler and reports start, completion and disabling to
 * a single listener. start records the duration and posts one shared timeout runnable; stop
 * cancels it and clears the state. When the delay elapses, the runnable reports completion, calls
 * stop, then runs the optional callback.
 */
package com.lanmeno.windowtube.message;

import android.os.Handler;
import android.util.Log;

import com.lanmeno.windowtube.utils.AppSettings;

public class AutoTimerController {

    private static AutoTimerController instance;
    private Handler handler;
    private long activeMillis;
    private AutoTimerListener listener;
    private Runnable timeoutTask;
    private boolean running;
    private Runnable callback;

    private AutoTimerController(AutoTimerListener listener) {
        this.listener = listener;
    }

    public static long durationFor(AppSettings settings) {
        // Maps the stored index to milliseconds: index 1 gives 30*60*1000 = 1800000; any index
        // other than 0, 1 or 2 gives one minute.
        switch (settings.getAutoTimerIndex()) {
            case 0: // 15m
                return 15 * 60 * 1000;
            case 1: // 30m
                return 30 * 60 * 1000;
            case 2: // 45m
                return 45 * 60 * 1000;
            default: // 1m
                return 60 * 1000;
        }
    }

    public static AutoTimerController getInstance(AutoTimerListener listener) {
        if (instance == null) {
            instance = new AutoTimerController(listener);
        }
        // A listener is taken only while none is held, so later callers' listeners are ignored.
        if (instance.listener == null) {
            if (listener != null) {
                instance.listener = listener;
            }
        }
        return instance;
    }

    private void schedule(long duration, Runnable task) {
        if (handler == null) {
            // Created on the first schedule call, so it uses the looper of the thread making that
            // call.
            handler = new Handler();
        }
        this.callback = task;
        if (timeoutTask == null) {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    // Completion is reported before stop, so the listener then also receives
                    // onTimerDisabled; the callback runs after the state is cleared.
                    if (listener != null) {
                        listener.onTimerCompleted();
                    }
                    stop();
                    if (callback != null) {
                        callback.run();
                    }
                }
            };
        }
        // Removing first keeps at most one timeout pending.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, duration);
    }

    public void stop() {
        if (!running && activeMillis == 0) {
            return;
        }
        if (handler != null && timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        running = false;
        activeMillis = 0;
        if (listener != null) {
            listener.onTimerDisabled();
        }
    }

    public void start(long duration) {
        start(duration, null);
    }

    public void start(long duration, Runnable callback) {
        running = true;
        // A repeated start with the same duration neither reschedules nor notifies; after stop
        // resets activeMillis to 0, the same duration starts again. Starting with 0 while idle
        // only sets running.
        if (duration != activeMillis) {
            activeMillis = duration;
            schedule(duration, callback);
            if (listener != null) {
                listener.onTimerStarted(duration);
            }
        } else {
            Log.d("AutoTimerCtrl", "startAutoTimer: already started for " + activeMillis + " ms");
        }
    }

    public interface AutoTimerListener {
        void onTimerCompleted();

        void onTimerStarted(long duration);

        void onTimerDisabled();
    }
}
