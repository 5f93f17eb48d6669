/*
 * Exercises the YouTube player tab under Robolectric. YoutubeTabDriver serves watch pages and
 * streams from a local server, and SessionService stands in for the system side of media sessions.
 * Each test shares a youtu.be link, which launches the service and loads the watch page. It then
 * reports resource loads to the tab's WebViewClient to drive format extraction, native MediaPlayer
 * playback and the fallbacks. Outcomes are checked through loaded URLs, the notification, snackbar
 * text, window layout params and saved preferences.
 */
package com.lanmeno.windowtube.tab;

import static com.lanmeno.windowtube.tab.YoutubeTabDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanmeno.windowtube.AppTestSupport;
import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.home.PlaylistManager;
import com.lanmeno.windowtube.newplayer.DisplayData;
import com.lanmeno.windowtube.newplayer.FloatingWindowView;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.lanmeno.windowtube.utils.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = YoutubeTabDriver.SessionService.class)
public class YoutubePlayerTabTest {

    /**
     * The user agent the tab switches its web view to in compat mode; tests wait for agent() to
     * equal it.
     */
    private static final String COMPAT_AGENT = "Mozilla/5.0 (Linux; Android 4.4.4; Nexus 7 Build/JRO03D) AppleWebKit/535.19 "
            + "(KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19";
    /**
     * A long playback URL on a host the driver routes to its server. Tests register it as a stream
     * and then report it as a resource, the way the page would request it.
     */
    private static final String CAPTURED = "https://r1.googlevideo.com/videoplayback?id=1&" + "x".repeat(500);
    /**
     * Reporting this resource on a watch page is what starts extraction in these tests.
     */
    private static final String PLAYER_JS = "https://m.youtube.com/s/player/base.js";

    private YoutubeTabDriver d;
    private YoutubePlayerTab tab;

    @Before
    public void setUp() throws Exception {
        d = new YoutubeTabDriver();
    }

    @After
    public void tearDown() {
        d.close();
    }

    private static String subText(Notification n) {
        // The sub text carries the playback state, "Playing" or "Paused".
        return n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString();
    }

    private FloatingWindowView window() {
        return d.c.get().getWindowView();
    }

    private String agent() {
        return tab.webView.getSettings().getUserAgentString();
    }

    private int visibility(int id) {
        return d.find(id).getVisibility();
    }

    /**
     * Opens the overflow popup from the window's options button, checks that it shows, and returns
     * the item with that id.
     */
    private View option(int id) {
        window().findViewById(R.id.options).performClick();
        PopupWindow popup = tab.getPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(id);
    }

    /** BACK as the system delivers it to the window: down, then up. */
    private void back() {
        window().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppTestSupport.idle();
    }

    @Test
    public void sharedLinkPlaysThe360pStreamWhichMediaKeysPauseAndResume() throws Exception {
        tab = d.share(LINK);
        // Sharing the short link makes the player tab current and loads the watch URL with the
        // same 11-character id.
        assertSame(tab, window().getCurrentWindowTab());
        assertEquals(WATCH + "AAAAAAAAAAA", d.loaded());

        d.playWatchPage();
        // Of the default 240p, 360p and 720p formats, the tab plays the 360p one.
        assertEquals(DataSource.toDataSource(V360), shadowOf(d.player()).getDataSource());
        assertEquals(View.VISIBLE, tab.textureView.getVisibility());
        Notification n = d.notification();
        assertEquals("First video", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Playing", subText(n));
        // Action 1 is the play/pause toggle; its title shows the action it will perform next.
        assertEquals("Pause", n.actions[1].title.toString());

        d.notificationAction("Pause");
        assertFalse(tab.isPlaying());
        assertEquals("Paused", subText(d.notification()));
        d.notificationAction("Play");
        assertTrue(tab.isPlaying());
        assertEquals("Playing", subText(d.notification()));
    }

    @Test
    public void controllerShownByATapDrivesPlaybackLoopAndTheWindowSizes() {
        tab = d.share(LINK);
        d.playWatchPage();
        // The media controller does not exist until the video is tapped.
        assertNull(d.find(R.id.pause));
        d.tapVideo();
        d.find(R.id.pause).performClick();
        assertFalse(tab.isPlaying());
        d.find(R.id.pause).performClick();
        assertTrue(tab.isPlaying());

        ((SeekBar) d.find(R.id.mediacontroller_progress)).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppTestSupport.idle();
        int at = tab.getCurrentPosition();
        assertEquals(3000, at, 500);
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart near the right edge form a double tap. It seeks forward 10 s,
        // within 50 ms, and shows the gesture overlay.
        tap(tab.textureView, tab.textureView.getWidth() - 5, t);
        tap(tab.textureView, tab.textureView.getWidth() - 5, t + 100);
        AppTestSupport.idle();
        assertEquals(at + 10000, tab.getCurrentPosition(), 50);
        assertEquals(View.VISIBLE, tab.gestureContainer.getVisibility());

        d.tapVideo();
        d.find(R.id.loop).performClick();
        // Looping was on before, because one click turns it off and the tab switches to auto-play.
        assertFalse(AppSettings.getInstance(tab.getService()).isLoopingEnabled());
        assertEquals("Looping Disabled, Auto-playing now", d.message());

        DisplayData dd = DisplayData.getInstance(tab.getService());
        // Both decors are sized from the shorter screen side. Fullscreen gives width = screen and
        // height = ceil((screen − 4dp) × 16/9) + 4dp; for example, with screen 320 and 4dp = 4 px
        // the height is ceil(561.8) + 4 = 566.
        int screen = Math.min(dd.getScreenWidth(), dd.getScreenHeight());
        FloatingWindowView.ExtendedLayoutParams original = window().getOriginalParams();
        WindowViewService service = d.c.get();
        d.find(R.id.fullscreen).performClick();
        assertTrue(service.isFullscreenDecor());
        assertEquals(screen, window().getLayoutParams().width);
        assertEquals((int) Math.ceil((screen - dd.dpToPx(4)) * 16 / 9.0) + dd.dpToPx(4), window().getLayoutParams().height);
        d.tapVideo();
        // The first BACK leaves fullscreen and restores the very same original params object. The
        // second BACK must not iconify the window.
        back();
        assertFalse(service.isFullscreenDecor());
        assertSame(original, window().getLayoutParams());
        back();
        assertFalse(service.isIconified());
        assertSame(original, window().getLayoutParams());

        d.tapVideo();
        d.find(R.id.miniscreen).performClick();
        assertTrue(service.isMiniScreenDecor());
        // Mini screen width is screen / scale rounded, and height is width × 9/16 rounded, each
        // plus 4dp. For example, 320 at scale 2 gives 160 × 90, then 164 × 94 with 4dp = 4 px.
        int width = (int) (screen / AppSettings.getInstance(tab.getService()).getMiniScreenScale() + 0.5);
        assertEquals(width + dd.dpToPx(4), window().getLayoutParams().width);
        assertEquals((int) (width / (16 / 9.0) + 0.5) + dd.dpToPx(4), window().getLayoutParams().height);
        d.tapVideo();
        // The controller shown in mini screen has no loop button.
        assertNull(d.find(R.id.loop));
        d.find(R.id.miniscreen).performClick();
        assertFalse(service.isMiniScreenDecor());
        assertSame(original, window().getLayoutParams());
    }

    @Test
    public void failedExtractionFallsBackToTheCompatAgentThenToThePagesOwnPlayer() {
        // A watch page with no player response makes extraction fail; the tab then switches to the
        // compat agent and reports it.
        d.pages.put("/watch", "<html>no player here</html>");
        tab = d.share(LINK);
        d.resource(PLAYER_JS);
        await(() -> COMPAT_AGENT.equals(agent()));
        assertEquals("[TAB #2] Video fetching failed! Switching to Compat Mode.", d.message());

        // After a stats request, the captured googlevideo URL is reported as a resource; the tab
        // takes it up and plays it natively.
        stream(CAPTURED, 0);
        d.resource("https://m.youtube.com/api/stats/playback?action=watch");
        d.resource(CAPTURED);
        await(tab::isPlaying);
        assertEquals(DataSource.toDataSource(CAPTURED), shadowOf(d.player()).getDataSource());

        // A server-died error stops playback, hides the native surface and shows the plain failure
        // message.
        shadowOf(d.player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertFalse(tab.isPlaying());
        assertEquals(View.GONE, visibility(R.id.videoSurfaceContainer));
        assertEquals("[TAB #2] Video fetching failed!", d.message());
    }

    @Test
    public void legacyModeFromTheOptionsIsSavedAndLeavesPlaybackToThePage() {
        tab = d.share(LINK);
        d.playWatchPage();
        option(R.id.drop_down_legacy_mode).performClick();
        // Legacy mode is stored in the preferences file named after the app's name string.
        assertTrue(tab.getService().getSharedPreferences(tab.getService().getString(R.string.app_name), Context.MODE_PRIVATE)
                .getBoolean("pref_legacy_mode", false));
        assertEquals("Legacy Mode | ON", d.message());
        assertFalse(tab.isPlaying());
        assertEquals(View.GONE, visibility(R.id.videoSurfaceContainer));

        // The oembed reply gives the title. In legacy mode the page's own player stays in use, so
        // the native surface stays hidden while the toolbar and favorite button still update.
        d.pages.put("/oembed", "{\"title\":\"Page video\"}");
        tab.webView.loadUrl(WATCH + "BBBBBBBBBBB");
        d.resource(PLAYER_JS);
        await(() -> "Page video".equals(((TextView) d.find(R.id.youtube_toolbar_title)).getText().toString()));
        assertEquals(View.VISIBLE, visibility(R.id.youtube_toolbar_favorite));
        assertEquals(View.GONE, visibility(R.id.videoSurfaceContainer));
    }

    @Test
    public void favoriteButtonAddsTheVideoAndRemovesItAgain() {
        tab = d.share(LINK);
        d.playWatchPage();
        d.find(R.id.youtube_toolbar_favorite).performClick();
        assertEquals("Added to favorites!", ShadowToast.getTextOfLatestToast());
        assertEquals("First video", PlaylistManager.getInstance().getFavorites().get(0).getTitle());
        assertEquals(WATCH + "AAAAAAAAAAA", PlaylistManager.getInstance().getFavorites().get(0).getUrl());
        FavoritesTab favorites = d.tab(FavoritesTab.class);
        assertEquals(View.VISIBLE, favorites.getRecyclerView().getVisibility());

        d.find(R.id.youtube_toolbar_favorite).performClick();
        assertEquals("Removed from favorites!", ShadowToast.getTextOfLatestToast());
        assertTrue(PlaylistManager.getInstance().getFavorites().isEmpty());
        assertEquals(View.VISIBLE, favorites.getEmptyView().getVisibility());
    }

    @Test
    public void playUrlDialogLoadsAYoutubeLinkAndRefusesOtherText() {
        tab = d.share(LINK);
        ((ClipboardManager) tab.getService().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "just some text"));
        option(R.id.drop_down_open_url).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText url = dialog.findViewById(R.id.play_url_editText);
        assertEquals("just some text", url.getText().toString());
        dialog.findViewById(R.id.btn_url_dialog).performClick();
        assertEquals("Not a valid YouTube video url!", url.getError().toString());
        assertTrue(dialog.isShowing());
        // A youtu.be link with this path is refused as well, and the dialog stays open with the
        // error.
        url.setText("https://youtu.be/short");
        url.setError(null);
        dialog.findViewById(R.id.btn_url_dialog).performClick();
        assertEquals("Not a valid YouTube video url!", url.getError().toString());

        // A full watch link with extra parameters is accepted; only the v value reaches the loaded
        // URL.
        url.setText("https://www.youtube.com/watch?v=BBBBBBBBBBB&t=10");
        dialog.findViewById(R.id.btn_url_dialog).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(WATCH + "BBBBBBBBBBB", d.loaded());
    }

    @Test
    public void endOfVideoLoopsItOrAutoplaysTheNextSuggestion() {
        tab = d.share(LINK);
        d.playWatchPage();
        assertTrue(d.loaded().startsWith("javascript:") && d.loaded().contains("'source://'"));
        // Looping is on, so passing the 60 s end restarts the video instead of moving on.
        idleFor(61000);
        assertTrue(tab.isPlaying());

        // A compactVideoRenderer entry in the returned source supplies the next suggestion, C,
        // which is loaded at the end once looping is off.
        String html = "<div>\"compactVideoRenderer\":{\"videoId\":\"CCCCCCCCCCC\",\"title\":\"Next\"}</div>";
        assertTrue(shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView, "source://" + Uri.encode(html)));
        d.tapVideo();
        d.find(R.id.loop).performClick();
        idleFor(61000);
        assertEquals(WATCH + "CCCCCCCCCCC", d.loaded());
    }

    @Test
    public void theLastMuxedStreamIsTakenWithout360pAndDeadStreamsFallBackByPing() {
        // Without a 360p format, the last listed muxed format, 720p, is chosen. A delay of −1
        // means it never prepares.
        d.servePlayer("240p", "http://media.test/low.mp4", "720p", "http://media.test/hd.mp4");
        stream("http://media.test/hd.mp4", -1);
        tab = d.share(LINK);
        d.resource(PLAYER_JS);
        await(() -> !d.players.isEmpty() && shadowOf(d.player()).getDataSource() != null);
        assertEquals(DataSource.toDataSource("http://media.test/hd.mp4"), shadowOf(d.player()).getDataSource());
        // After 5.4 s with the stream still unprepared, the tab falls back to the compat agent.
        idleFor(5400);
        await(() -> COMPAT_AGENT.equals(agent()));

        stream(CAPTURED, -1);
        d.resource("https://m.youtube.com/api/stats/playback?action=watch");
        d.resource(CAPTURED);
        // The captured stream never prepares either; after 8.1 s the native surface is hidden and
        // the failure is reported.
        idleFor(8100);
        await(() -> visibility(R.id.videoSurfaceContainer) == View.GONE);
        assertEquals("[TAB #2] Video fetching failed!", d.message());
    }

    @Test
    public void leavingTheWatchPagePausesAndPlaylistPagesGetNoNativePlayer() {
        tab = d.share(LINK);
        d.playWatchPage();
        // Moving to a non-watch page pauses playback, updates the notification to "Paused" and
        // hides the surface.
        tab.webView.loadUrl("https://m.youtube.com/feed/trending");
        d.resource("https://m.youtube.com/s/feed.js");
        assertFalse(tab.isPlaying());
        assertEquals("Paused", subText(d.notification()));
        assertEquals(View.GONE, visibility(R.id.videoSurfaceContainer));

        // A watch URL carrying a list parameter gets no native surface.
        tab.webView.loadUrl(WATCH + "BBBBBBBBBBB&list=PL0123");
        d.resource(PLAYER_JS);
        assertEquals(View.GONE, visibility(R.id.videoSurfaceContainer));
    }
}
