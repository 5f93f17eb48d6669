package com.lanmeno.windowtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmeno.windowtube.R;

import java.util.Locale;

/**
 * Playback controls laid over an anchor view: play/pause, a seek bar with current and total time,
 * fullscreen, miniscreen and loop. Every action goes to the player through MediaPlayerControl.
 * Shown, it fills the anchor, refreshes the progress every second and hides itself after 3 s.
 */
public class VideoControllerView extends FrameLayout {

    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int PROGRESS_INTERVAL = 1000;
    /** The seek bar runs from 0 to this value, whatever the duration. */
    private static final int PROGRESS_MAX = 1000;

    /**
     * What the controller needs from the player. pause(true) marks a pause the user asked for.
     */
    public interface MediaPlayerControl {
        void start();
        void pause(boolean user);
        void seekTo(int pos);
        int getDuration();
        int getCurrentPosition();
        int getBufferPercentage();
        boolean isPlaying();
        boolean canPause();
        boolean canSeekBackward();
        boolean canSeekForward();
        void toggleFullscreen();
        void toggleMiniscreen();
        boolean isLooping();
        void toggleLoop();
        boolean handleBackPress();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayerControl player;
    private ViewGroup anchor;
    private int layoutRes;
    private ImageView pauseButton;
    private ImageView loopButton;
    private SeekBar progressBar;
    private TextView currentTime;
    private TextView endTime;
    private boolean showing;
    private boolean dragging;

    private final Runnable fadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            setProgress();
            if (showing && !dragging) handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    /**
     * The full layout is in place from the start, so its views can be looked up at once.
     */
    public VideoControllerView(Context context) {
        super(context);
        setControllerView(R.layout.media_controller);
    }

    /**
     * The player is not asked anything here; the buttons follow its state once shown.
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * The controller is added to this view, filling it, each time it is shown.
     */
    public void setAnchorView(ViewGroup view) {
        if (showing) hide();
        anchor = view;
    }

    /**
     * Inflates the layout as the controller's content, replacing the previous one. Nothing happens
     * when that layout is already in place, so state the player set on its views (the fullscreen
     * icon, the miniscreen button's visibility) is kept.
     */
    public void setControllerView(int layout) {
        if (layout == layoutRes && getChildCount() > 0) return;
        layoutRes = layout;
        removeAllViews();
        addView(LayoutInflater.from(getContext()).inflate(layout, this, false));

        pauseButton = findViewById(R.id.pause);
        loopButton = findViewById(R.id.loop);
        progressBar = findViewById(R.id.mediacontroller_progress);
        currentTime = findViewById(R.id.time_current);
        endTime = findViewById(R.id.time);

        if (pauseButton != null) pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) return;
                if (player.isPlaying()) {
                    if (player.canPause()) player.pause(true);
                } else {
                    player.start();
                }
                updatePausePlayButton();
                show(DEFAULT_TIMEOUT);
            }
        });
        if (loopButton != null) loopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) return;
                player.toggleLoop();
                updateLoopButton();
                show(DEFAULT_TIMEOUT);
            }
        });
        View fullscreen = findViewById(R.id.fullscreen);
        if (fullscreen != null) fullscreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) player.toggleFullscreen();
            }
        });
        View miniscreen = findViewById(R.id.miniscreen);
        if (miniscreen != null) miniscreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) player.toggleMiniscreen();
            }
        });
        if (progressBar != null) {
            progressBar.setMax(PROGRESS_MAX);
            progressBar.setOnSeekBarChangeListener(seekListener);
        }

        updatePausePlayButton();
        updateLoopButton();
        if (showing) setProgress();
    }

    /**
     * A drag only moves the thumb and the current time; the seek happens when it is released.
     * Key presses on the bar seek at once. A seek the player does not allow in that direction is
     * dropped, and the bar then snaps back to the real position.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
            if (!fromUser || player == null) return;
            int target = (int) ((long) player.getDuration() * value / PROGRESS_MAX);
            if (currentTime != null) currentTime.setText(formatTime(target));
            if (!dragging) {
                seek(target);
                setProgress();
                show(DEFAULT_TIMEOUT);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            dragging = true;
            // Stays up while the thumb is held.
            show(0);
            handler.removeCallbacks(progressUpdater);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            dragging = false;
            if (player != null) seek((int) ((long) player.getDuration() * bar.getProgress() / PROGRESS_MAX));
            updatePausePlayButton();
            show(DEFAULT_TIMEOUT);
            handler.removeCallbacks(progressUpdater);
            handler.post(progressUpdater);
        }
    };

    private void seek(int target) {
        if (target < player.getCurrentPosition() ? player.canSeekBackward() : player.canSeekForward()) {
            player.seekTo(target);
        }
    }

    /**
     * Shows the controller over the anchor, filling it, and hides it after 3 s.
     */
    public void showDefault() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * A timeout of 0 keeps it shown. Calling this while shown only restarts the timeout.
     */
    private void show(int timeout) {
        if (!showing && anchor != null) {
            if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
            anchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            showing = true;
            if (pauseButton != null) pauseButton.requestFocus();
            updatePausePlayButton();
            updateLoopButton();
            handler.post(progressUpdater);
        }
        handler.removeCallbacks(fadeOut);
        if (showing && timeout != 0) handler.postDelayed(fadeOut, timeout);
    }

    public boolean isShowing() {
        return showing;
    }

    public void hide() {
        handler.removeCallbacks(fadeOut);
        handler.removeCallbacks(progressUpdater);
        if (!showing) return;
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        showing = false;
        dragging = false;
    }

    /**
     * The icon shows what a tap does: pause while playing, play otherwise.
     */
    public void updatePausePlayButton() {
        if (pauseButton == null || player == null) return;
        pauseButton.setImageResource(player.isPlaying() ?
                R.drawable.ic_pause_circle_filled : R.drawable.ic_play_circle_filled);
    }

    private void updateLoopButton() {
        if (loopButton == null || player == null) return;
        loopButton.setSelected(player.isLooping());
        loopButton.setAlpha(player.isLooping() ? 1f : 0.4f);
    }

    /**
     * The secondary progress shows the buffered share. Returns the current position in ms.
     */
    private int setProgress() {
        if (player == null || dragging) return 0;
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (progressBar != null) {
            progressBar.setProgress(duration > 0 ? (int) ((long) PROGRESS_MAX * position / duration) : 0);
            progressBar.setSecondaryProgress(player.getBufferPercentage() * PROGRESS_MAX / 100);
        }
        if (endTime != null) endTime.setText(formatTime(duration));
        if (currentTime != null) currentTime.setText(formatTime(position));
        return position;
    }

    /**
     * m:ss below an hour, h:mm:ss from then on. Example: 75000 gives 1:15, 3725000 gives 1:02:05.
     */
    private static String formatTime(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
