/*
 * Stands in for everything around the YouTube player tab in tests. The constructor resets the
 * process, starts a local HTTP server over the pages map, and routes the YouTube, googlevideo and
 * media.test hosts to it. It also records every MediaPlayer Robolectric creates and installs a
 * default watch page with three formats whose 360p stream prepares at once. share launches the
 * service and fixes tab; the other instance helpers read tab, c and the last player, so they need
 * share first. close stops the server and is expected after every test.
 */
package com.lanmeno.windowtube.tab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanmeno.windowtube.AppTestSupport;
import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Plays the parts around the YouTube tab: the shared link, the watch page, the stream host and the system. */
public final class YoutubeTabDriver {

    /**
     * Watch-page prefix; a video id is appended.
     */
    static final String WATCH = "https://m.youtube.com/watch?v=";
    /**
     * The link shared at launch; its id is the one the default watch page describes.
     */
    static final String LINK = "https://youtu.be/AAAAAAAAAAA";
    /**
     * The default 360p stream, registered in the constructor to prepare at once.
     */
    static final String V360 = "http://media.test/v.mp4";

    /**
     * Page bodies keyed by path, such as "/watch" or "/oembed"; tests change them before the tab
     * requests them.
     */
    final Map<String, String> pages = new HashMap<>();
    /**
     * Every MediaPlayer in creation order; player() returns the newest.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    final HttpServer server;
    ServiceController<WindowViewService> c;
    YoutubePlayerTab tab;
    /**
     * The last non-javascript URL of the tab's web view, used as the page that reports resource
     * loads.
     */
    private String shown;

    YoutubeTabDriver() throws Exception {
        AppTestSupport.resetProcess();
        server = AppTestSupport.serve(pages);
        // Sends each host the tab contacts to the local server's port.
        for (String host : new String[]{"m.youtube.com", "www.youtube.com", "media.test", "r1.googlevideo.com"}) {
            AppTestSupport.route(host, server.getAddress().getPort());
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        servePlayer("240p", "http://media.test/low.mp4", "360p", V360, "720p", "http://media.test/hd.mp4");
        stream(V360, 0);
    }

    /** The watch page embeds a player response for "First video" with these (quality, url) muxed formats. */
    void servePlayer(String... formats) {
        StringBuilder f = new StringBuilder();
        for (int i = 0; i < formats.length; i += 2) {
            f.append(i == 0 ? "" : ",").append("{'itag':").append(i).append(",'qualityLabel':'").append(formats[i])
                    .append("','url':'").append(formats[i + 1]).append("'}");
        }
        pages.put("/watch", ("<script>var ytInitialPlayerResponse = {'playabilityStatus':{'status':'OK'},'streamingData':"
                + "{'formats':[" + f + "]},'videoDetails':{'videoId':'AAAAAAAAAAA','title':'First video'}};</script>").replace('\'', '"'));
    }

    /** A stream of 60 s; with a negative delay it never gets prepared. */
    static void stream(String url, int prepareDelay) {
        // Every stream lasts 60000 ms; a delay of 0 prepares it at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, prepareDelay));
    }

    YoutubePlayerTab share(String link) {
        // A text/plain ACTION_SEND with the link in EXTRA_TEXT, as another app's share would send
        // it.
        c = AppTestSupport.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link));
        return tab = tab(YoutubePlayerTab.class);
    }

    <T> T tab(Class<T> kind) {
        // Returns the first window tab of that kind in tab order, or null when there is none.
        for (Object t : c.get().getWindowView().getWindowTabs()) if (kind.isInstance(t)) return kind.cast(t);
        return null;
    }

    /** The page shown loads a resource; a javascript: URL the tab runs leaves the page a WebView reports as it was. */
    void resource(String url) {
        // After the tab runs a javascript: URL, getUrl reports that URL. Keeping the earlier page
        // means the reporting page stays the real one; the first call needs a real page URL, or
        // shown is null.
        String last = tab.webView.getUrl();
        if (!last.startsWith("javascript:")) shown = last;
        // A separate WebView loaded with the page URL is passed in, so the client's page.getUrl()
        // reads that page.
        WebView page = new WebView(tab.webView.getContext());
        page.loadUrl(shown);
        shadowOf(tab.webView).getWebViewClient().onLoadResource(page, url);
    }

    void playWatchPage() {
        // Reporting the player script is what makes the tab extract formats and start the native
        // player; the wait ends once it plays.
        resource("https://m.youtube.com/s/player/base.js");
        await(tab::isPlaying);
    }

    static void await(BooleanSupplier done) {
        // Waits up to 10 s of real time, idling and parking 20 ms per round, because extraction
        // finishes off the main looper. The assert fails on timeout.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            AppTestSupport.idle();
            LockSupport.parkNanos(20_000_000);
        }
        assertTrue(done.getAsBoolean());
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String loaded() {
        return shadowOf(tab.webView).getLastLoadedUrl();
    }

    MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    View find(int id) {
        return tab.getView().findViewById(id);
    }

    String message() {
        AppTestSupport.idle();
        // Forces a looper idle so the latest snackbar text is set before it is read.
        return ((TextView) c.get().getWindowView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under the hash code of WindowViewService's class as its
        // id.
        return shadowOf(nm).getNotification(WindowViewService.class.hashCode());
    }

    static void tap(View v, float x, long at) {
        // Down and up 50 ms apart at y = 10, a tap short enough not to be a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /** A single tap on the video, confirmed once the double-tap time has passed. */
    void tapVideo() {
        tap(tab.textureView, 10, SystemClock.uptimeMillis());
        idleFor(400);
    }

    /**
     * Sends a notification action: MediaButtonReceiver starts the service with its key, and the tab hands the key to
     * its session's controller. Robolectric has no MediaSessionService, so SessionService takes the key the
     * controller sends and this hands it to that session as the system does (ISessionCallback.onMediaButton).
     */
    void notificationAction(String title) throws Exception {
        // Clearing the key first keeps a stale key from an earlier action from being replayed.
        SessionService.sent = null;
        // Fires the pending intent of each action with that title; MediaButtonReceiver then asks
        // to start the service.
        for (Notification.Action a : notification().actions) if (a.title.toString().equals(title)) a.actionIntent.send();
        AppTestSupport.idle();
        // The start request is delivered to the running service, so the tab hands the key to its
        // session's controller, which SessionService captures.
        AppTestSupport.deliver(c, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Reads the tab's private session field, then checks the key went to that session's token.
        MediaSession session = (MediaSession) ((MediaSessionCompat) read(tab, "mediaSession")).getMediaSession();
        assertEquals(session.getSessionToken(), SessionService.to);
        Object stub = read(session, "mCbStub");
        // Calls the framework session's callback stub as the system would, passing the captured
        // key inside an ACTION_MEDIA_BUTTON intent.
        stub.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class, ResultReceiver.class)
                .invoke(stub, "com.android.systemui", 0, 0, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, SessionService.sent), 0, null);
        // Gives the session callback and the notification update time to run.
        idleFor(500);
    }

    /** The system side of a media controller: it takes the key a controller sends to its session. */
    @Implements(MediaController.class)
    public static class SessionService extends ShadowMediaController {
        /**
         * Static, so the driver can read the values after the call. Only sent is cleared before
         * each action; to keeps its last value.
         */
        static KeyEvent sent;
        static MediaSession.Token to;
        @RealObject
        private MediaController controller;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent key) {
            sent = key;
            to = controller.getSessionToken();
            return true;
        }
    }

    /**
     * Looks only at fields declared on the object's own runtime class; a superclass field fails
     * with NoSuchFieldException.
     */
    private static Object read(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
