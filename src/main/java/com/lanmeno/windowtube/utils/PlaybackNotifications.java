/*
 * Builds and posts the ongoing media notification for the floating player service and keeps the
 * media session's playback state in step with it. buildNotification makes the common base: a tap
 * reopens WindowActivity with the RESTORE action, and a Close action goes to WindowViewService.
 * buildPlayingNotification and buildPausedNotification first update the session state, then extend
 * that base with a play/pause button and their own media style. On API 26+,
 * createNotificationChannel must have run before postNotification, since both use the same channel
 * id. Every post uses one fixed notification id, so a new post replaces the old one.
 */
package com.lanmeno.windowtube.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.lanmeno.windowtube.player.WindowActivity;

public final class PlaybackNotifications {

    public static NotificationCompat.Builder buildNotification(Context context,
                                                               String title,
                                                               MediaSessionCompat mediaSession) {

        // Tapping the body starts WindowActivity with the RESTORE action in a fresh task;
        // CLEAR_TASK removes any older activities in that task first.
        Intent notificationIntent = new Intent(context, WindowActivity.class);
        notificationIntent.setAction("RESTORE");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated builds reuse one PendingIntent
        // and refresh its contents rather than add another.
        PendingIntent pendingIntent = PendingIntent.getActivity
                (context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent closeIntent = WindowViewService.createCloseIntent(context, WindowViewService.class);
        // From API 26 a background app may start a service only as a foreground service, so the
        // close intent goes through getForegroundService there.
        PendingIntent closePendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ?  PendingIntent.getForegroundService(context, 0, closeIntent, 0)
                :  PendingIntent.getService(context, 0, closeIntent, 0);

        // The channel id must match the one registered in createNotificationChannel; on API 26+ a
        // notification posted to a channel that was never created is not shown.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,"com.replayyutils.newplayer.WindowViewService");
        // accent color of the notification
        mBuilder.setColor(ContextCompat.getColor(context,Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? R.color.background_youtube : R.color.white_249));
        // Ongoing stops the user from swiping the notification away, and only-alert-once keeps the
        // rebuilds on each play/pause from sounding or vibrating again.
        mBuilder.setOngoing(true);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setContentTitle(title !=null ? title :  context.getString(R.string.app_name));
        mBuilder.setContentText("Tap to open Window Browser");
        mBuilder.setSmallIcon(R.drawable.ic_notify_windowtube);
        // close button that sends the service intent
        mBuilder.addAction(R.drawable.ic_close_2, context.getString(R.string.close), closePendingIntent);

        // The large launcher icon is set only up to API 23.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.M) {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_foreground));
        }

        // This style shows the Close action, index 0, alone in the compact view; the playing and
        // paused builders replace it with their own style.
        MediaStyle mediaStyle = new MediaStyle();
        //Here we specify which of action buttons we will show when
        //the notification is collapsed
        mediaStyle.setShowActionsInCompactView(0);
        if (mediaSession != null) {
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
        }
        mBuilder.setStyle(mediaStyle);

        return mBuilder;
    }

    /**
     * Rebuilds the session's playback state and does nothing without a session. Copying the
     * current state keeps any fields this method does not set. Actions change only for PLAYING and
     * PAUSED. Speed is 0 when paused and 1 otherwise, and the position is always left unknown.
     */
    private static void updatePlaybackState(int state, MediaSessionCompat mediaSession) {
        if (mediaSession == null) return;
        // Start from the session's current playback state, if there is one.
        PlaybackStateCompat current = mediaSession.getController().getPlaybackState();
        PlaybackStateCompat.Builder stateBuilder = current != null ? new PlaybackStateCompat.Builder(current) : new PlaybackStateCompat.Builder();

        // Available actions depend on whether playback is running or paused
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE);
        } else if (state == PlaybackStateCompat.STATE_PAUSED) {
            stateBuilder.setActions( PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY);
        }
        float speed = 1;

        if(state==PlaybackStateCompat.STATE_PAUSED){
            speed = 0;
        }

        stateBuilder.setState(state,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, speed);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Registers the low-importance channel the notifications use. Below API 26 channels do not
     * exist, so nothing happens. Creating a channel again with an id that already exists does not
     * add a second one.
     */
    public static void createNotificationChannel(NotificationManager notificationManager) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Window Browser playback";
            String description = "Window Browser playback controls";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("com.replayyutils.newplayer.WindowViewService", name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts or replaces the notification. The id is the hash of the WindowViewService class, so
     * every call targets the same notification. A null argument makes the call a no-op.
     */
    public static void postNotification(NotificationManager notificationManager,
                                        NotificationCompat.Builder builder) {
        if (builder == null || notificationManager == null) return;
        notificationManager.notify(WindowViewService.class.hashCode(), builder.build());
    }

    /**
     * Marks the session PAUSED before building, so the notification and the session agree. It then
     * adds a Play button that sends a PLAY_PAUSE media button event through MediaButtonReceiver.
     */
    public static NotificationCompat.Builder buildPausedNotification(Context context,
                                                                     String title,
                                                                     MediaSessionCompat mediaSession) {
        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED,mediaSession);

        NotificationCompat.Builder builder = buildNotification(context,title,mediaSession);
        if (builder == null) return null;

        builder.setSubText("Paused");
        builder.setColorized(true);

        // A new style replaces the base one. With a session, the compact view shows action 1
        // (Play) and then action 0 (Close). Without a session it shows no compact actions and has
        // no session link.
        MediaStyle mediaStyle = new MediaStyle();

        if (mediaSession != null) {
            NotificationCompat.Action playAction = new NotificationCompat.Action(R.drawable.ic_play_circle_filled,
                    "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE));


            builder.addAction(playAction);

            mediaStyle.setShowActionsInCompactView(1,0);
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
        }

        builder.setStyle(mediaStyle);
        return builder;
    }

    /**
     * Follows the same flow as buildPausedNotification, but with the PLAYING state and a Pause
     * button. Both buttons send ACTION_PLAY_PAUSE, so the session that receives the event decides
     * whether to play or pause.
     */
    public static NotificationCompat.Builder buildPlayingNotification(Context context,
                                                                      String title,
                                                                      MediaSessionCompat mediaSession) {
        updatePlaybackState(PlaybackStateCompat.STATE_PLAYING,mediaSession);

        NotificationCompat.Builder builder = buildNotification(context,title,mediaSession);
        if (builder == null) return null;

        builder.setSubText("Playing");
        builder.setColorized(true);

        MediaStyle mediaStyle = new MediaStyle();

        if (mediaSession != null) {
            NotificationCompat.Action pauseAction = new NotificationCompat.Action(R.drawable.ic_pause_circle_filled,
                    "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE));

            builder.addAction(pauseAction);

            mediaStyle.setShowActionsInCompactView(1,0);
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
        }

        builder.setStyle(mediaStyle);
        return builder;
    }

}
