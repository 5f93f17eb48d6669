/*
 * Robolectric tests that build playing and paused notifications through PlaybackNotifications and
 * check their text and actions, and what building them does to a shared MediaSessionCompat. The
 * second test reads back the intents behind the close button and the notification tap through
 * Robolectric shadows. Each build call returns a builder, so .build() comes before extras or
 * actions are read.
 */
package com.lanmeno.windowtube.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.lanmeno.windowtube.newplayer.WindowViewService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackNotificationsTest {

    /**
     * The Robolectric application is the context for the session and for every pending intent
     * these tests inspect.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void playingAndPausedNotificationsCarryTitleActionAndSession() {
        // One session serves both notifications, so the paused checks below show that the paused
        // build overwrote the state the playing build set.
        MediaSessionCompat session = new MediaSessionCompat(context, "test");

        Notification playing = PlaybackNotifications.buildPlayingNotification(context, "My video", session).build();
        assertEquals("My video", playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Playing", playing.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // Index 1 is the play/pause toggle; index 0 is the close action, as the second test
        // checks.
        assertEquals("Pause", playing.actions[1].title.toString());
        assertNotNull(playing.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());

        // With a null title the notification falls back to the app name, checked on the next line.
        Notification paused = PlaybackNotifications.buildPausedNotification(context, null, session).build();
        assertEquals("Window Tube", paused.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Paused", paused.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Play", paused.actions[1].title.toString());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getController().getPlaybackState().getState());
        // The whole bit mask must equal exactly these two flags, so any extra or missing action
        // fails this check.
        assertEquals(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY,
                session.getController().getPlaybackState().getActions());
    }

    @Test
    public void closeActionClosesTheWindowAndTapReopensIt() {
        // Null as the third argument shows that the close and tap intents are built without a
        // session.
        Notification n = PlaybackNotifications.buildNotification(context, "t", null).build();
        PendingIntent close = n.actions[0].actionIntent;
        // shadowOf on a PendingIntent exposes the Intent it was created with, which a test cannot
        // read back through the Android API itself.
        assertEquals("CLOSE", shadowOf(close).getSavedIntent().getAction());
        assertEquals(WindowViewService.class.getName(), shadowOf(close).getSavedIntent().getComponent().getClassName());
        assertEquals("RESTORE", shadowOf(n.contentIntent).getSavedIntent().getAction());
    }
}
