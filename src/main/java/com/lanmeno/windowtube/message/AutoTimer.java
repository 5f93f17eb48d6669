package com.lanmeno.windowtube.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Timer;
import java.util.TimerTask;

import common.app.util.log.AppLog;

/**
 * Passes AutoTimerController events on to the on-screen message and then to the wrapped listener.
 * It becomes the controller's listener when it is constructed.
 */
public class AutoTimer implements AutoTimerController.AutoTimerListener {
    private static AutoTimer instance;

    MessageActionView messageView;
    /**
     * Runs while the object is being built. Only the first AutoTimer becomes the controller's
     * listener, and only if the controller had none yet.
     */
    AutoTimerController controller = AutoTimerController.getInstance(this);
    private final AutoTimerController.AutoTimerListener listener;
    private CountdownTask timerTask;
    private final Timer timer = new Timer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AutoTimer(AutoTimerController.AutoTimerListener listener) {
        this.listener = listener;
    }

    /**
     * The listener passed on later calls is ignored; the instance keeps the first one.
     */
    public static AutoTimer getInstance(AutoTimerController.AutoTimerListener listener) {
        if (instance == null) {
            instance = new AutoTimer(listener);
        }
        return instance;
    }

    /**
     * Each call schedules a new task on the one java.util.Timer, ticking once a second. A previous
     * task is cancelled only if it has already run at least once.
     */
    private void restartCountdown(long duration) {
        if (timerTask != null && timerTask.hasStarted()){
            timerTask.cancel();
        }
        timerTask = new CountdownTask(duration);
        timer.schedule(timerTask, 0, 1000);
    }

    private void hideMessage() {
        messageView.dismiss();
    }

    private void showMessage(long millis) {
        messageView.setTimeout(millis);
        messageView.show();
    }

    /**
     * Call this before any timer starts, since every callback uses messageView. With
     * releaseOnDismiss off, the view and its click listener survive dismissal, so the same message
     * can be shown again.
     */
    public AutoTimer attach(Context context, ViewGroup parent) {
        messageView = MessageActionView.create(context, parent);
        messageView.setReleaseOnDismiss(false);
        messageView.setDescription("Auto-Off timer: ... minutes");
        messageView.setActionText("Cancel");
        messageView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTimer();
            }
        });
        return this;
    }

    @Override
    public void onTimerCompleted() {
        AppLog.log("AutoTimer", "onTimerCompleted: ");
        if (listener != null) {
            listener.onTimerCompleted();
        }
    }

    @Override
    public void onTimerStarted(long duration) {
        AppLog.log("AutoTimer", "onTimerStarted: " + duration);
        // Using the full duration as the message timeout keeps it on screen until the timer ends,
        // e.g. 900000 ms for 15 minutes.
        showMessage(duration);
        restartCountdown(duration);
        if (listener != null) {
            listener.onTimerStarted(duration);
        }
    }

    @Override
    public void onTimerDisabled() {
        AppLog.log("AutoTimer", "onTimerDisabled: ");
        hideMessage();
        // Expects a countdown to exist; timerTask stays null until onTimerStarted has run once.
        timerTask.cancel();
        if (listener != null) {
            listener.onTimerDisabled();
        }
    }

    public void startTimer(long duration) {
        controller.start(duration);
    }

    public void cancelTimer() {
        controller.stop();
    }

    class CountdownTask extends TimerTask {

        long remaining;
        boolean started;

        public CountdownTask(long durationMillis) {
            this.remaining = durationMillis;
        }

        public boolean hasStarted() {
            return started;
        }

        @Override
        public boolean cancel() {
            remaining = 0;
            started = false;
            return super.cancel();
        }

        @Override
        public void run() {
            // The first tick runs at once and later ticks every 1000 ms. Minutes are truncated:
            // 900000 ms shows 15, 899000 ms shows 14. The text is set on the main thread.
            started = true;
            final String description = "Auto-Off timer: " + (remaining / 60000) + " minutes";
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    messageView.setDescription(description);
                }
            });
            remaining = remaining - 1000;
        }
    }
}
