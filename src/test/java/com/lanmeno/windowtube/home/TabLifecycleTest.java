/*
 * Robolectric tests that launch the floating window through AppTestSupport and check how its tabs
 * react to selection, the back button, closing, HIDE and SHOW commands, and service destruction.
 * Each test resets the process statics, then start() launches the activity and keeps the service
 * controller, the service and its window view in fields for the helpers. Tests that need the
 * network serve pages from a local HttpServer with the app's hosts routed to it, and tearDown
 * stops that server. Every helper that acts on the window idles the main looper, so posted work
 * has run before the assertions.
 */
package com.lanmeno.windowtube.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Switch;

import com.lanmeno.windowtube.AppTestSupport;
import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.bookmark.BookmarkBank;
import com.lanmeno.windowtube.newplayer.FloatingWindowView;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.lanmeno.windowtube.pojo.BookmarkItem;
import com.lanmeno.windowtube.pojo.VideoModel;
import com.lanmeno.windowtube.tab.FavoritesTab;
import com.lanmeno.windowtube.tab.SettingsTab;
import com.lanmeno.windowtube.tab.YoutubePlayerTab;
import com.lanmeno.windowtube.utils.AppSettings;
import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TabLifecycleTest {

    /**
     * Used as VIEW data; its video id is what the favorites assertion later looks for in the saved
     * preference.
     */
    private static final String WATCH = "https://m.youtube.com/watch?v=abcdefghijk";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<WindowViewService> c;
    private WindowViewService s;
    private FloatingWindowView w;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Without this, singletons such as AppSettings, PlaylistManager and BookmarkBank would
        // carry values from an earlier test into this one.
        AppTestSupport.resetProcess();
    }

    @After
    public void tearDown() {
        // Only tests that call serveFlagAndWatchPage set the server; every other test leaves it
        // null.
        if (server != null) server.stop(0);
    }

    /** Serves the background-play flag as off (not web mode) and the watch page. */
    private void serveFlagAndWatchPage(String watchPage) throws Exception {
        Map<String, String> pages = new HashMap<>();
        pages.put("/AndroidApps/WindowTube/BGPFlag.txt", "0");
        pages.put("/watch", watchPage);
        server = AppTestSupport.serve(pages);
        // Both hosts route to the one server, which answers by path alone, so the flag and the
        // watch page can share it.
        AppTestSupport.route("app-home.example", server.getAddress().getPort());
        AppTestSupport.route("m.youtube.com", server.getAddress().getPort());
    }

    private void start(String data) {
        // A null argument gives a plain main launch with no video; otherwise the url travels as
        // the intent's data.
        c = AppTestSupport.launch(data == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
        s = c.get();
        w = s.getWindowView();
    }

    private <T> T tab(Class<T> type) {
        // Returns the first tab of that type, or null once no such tab is left.
        for (AbstractPlayerView t : w.getWindowTabs()) if (type.isInstance(t)) return type.cast(t);
        return null;
    }

    private void click(int id) {
        // The id is looked up in the window view, so it must be present in the window's current
        // view tree.
        w.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    private void select(int index) {
        w.getWindowViewPager().setCurrentItem(index);
        AppTestSupport.idle();
    }

    private void deliver(String action) {
        AppTestSupport.deliver(c, new Intent(s, WindowViewService.class).setAction(action));
    }

    private WebView youtubeWebView() {
        WebView web = tab(YoutubePlayerTab.class).getView().findViewById(R.id.yt_webview);
        // Hands the tab's WebViewClient a load of a player script url, as the page would report
        // while loading.
        shadowOf(web).getWebViewClient().onLoadResource(web, "https://m.youtube.com/s/player.js");
        AppTestSupport.idle();
        return web;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 10 s, idling the looper each round so callbacks posted
        // from background work can run; the final assertion fails the test on timeout.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            AppTestSupport.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean noisyReceiverRegistered() {
        // True while any registered receiver filters for ACTION_AUDIO_BECOMING_NOISY.
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.getIntentFilter().hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Test
    public void selectingTheSettingsTabReloadsItsValues() {
        start(null);
        click(R.id.home_action_settings);
        assertTrue(w.getCurrentWindowTab() instanceof SettingsTab);
        Switch quickAccess = w.findViewById(R.id.settings_quick_access);
        assertTrue(quickAccess.isChecked());
        // The value changes through AppSettings while another tab is selected, so the switch only
        // updates if re-selecting the settings tab re-reads it.
        select(0);
        AppSettings.getInstance(s).setQuickAccess(false);
        select(1);
        assertFalse(quickAccess.isChecked());
    }

    @Test
    public void backButtonTakesTheCurrentTabOnePageBack() {
        start(null);
        click(R.id.wiki_action);
        WebView web = w.findViewById(R.id.home_webview);
        assertEquals("https://wikipedia.com/", shadowOf(web).getLastLoadedUrl());
        // Without this the shadow reports no history, and back would not call goBack.
        shadowOf(web).setCanGoBack(true);
        click(R.id.back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void closingSavesFavoritesBookmarksAndSettings() {
        start(WATCH);
        select(0);
        click(R.id.home_action_settings);
        click(R.id.settings_quick_access);
        PlaylistManager.getInstance().getFavorites().add(new VideoModel("Song", WATCH, null, "abcdefghijk"));
        BookmarkItem bookmark = new BookmarkItem();
        bookmark.setBookmarkURL("https://wikipedia.com/");
        BookmarkBank.getInstance(s).getBookmarks().add(bookmark);
        // Each store is checked under its own preferences file and key after the close click.
        click(R.id.close);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("pref_saved_fav", "").contains("abcdefghijk"));
        assertTrue(app.getSharedPreferences("BookmarkBank", 0).getString("pref_bookmarks", "").contains("wikipedia.com"));
        assertFalse(app.getSharedPreferences("SettingsPrefs", 0).getBoolean("PREF_QUICK_ACCESS", true));
    }

    @Test
    public void hidingPausesYoutubePlaybackOutsideWebMode() throws Exception {
        serveFlagAndWatchPage("<script>var ytInitialPlayerResponse = {'playabilityStatus':{'status':'OK'},'streamingData':{'formats':["
                + "{'itag':18,'url':'http://media.test/v.mp4','qualityLabel':'360p'}]},"
                + "'videoDetails':{'videoId':'abcdefghijk','title':'Song'}};</script>".replace('\'', '"'));
        // Duration 60000 ms and a preparation delay of 0, so the shadow player prepares the served
        // format's url at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.test/v.mp4"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        start(WATCH);
        YoutubePlayerTab youtube = tab(YoutubePlayerTab.class);
        youtubeWebView();
        // Playback starts only after the background fetch of the watch page, hence the wait rather
        // than a direct check.
        await(youtube::isPlaying);
        deliver("HIDE");
        assertFalse(youtube.isPlaying());
    }

    @Test
    public void hideAndShowLockAndUnlockTheLegacyYoutubePage() throws Exception {
        serveFlagAndWatchPage("");
        // Written before start so the YouTube tab reads legacy mode when it is created.
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putBoolean("pref_legacy_mode", true).commit();
        start(WATCH);
        WebView web = youtubeWebView();
        deliver("HIDE");
        assertTrue(shadowOf(web).wasOnPauseCalled());
        // After HIDE, the WebView has been paused but not yet resumed.
        assertFalse(shadowOf(web).wasOnResumeCalled());
        deliver("SHOW");
        assertTrue(shadowOf(web).wasOnResumeCalled());
    }

    @Test
    public void addingTheYoutubeTabAddsItsFavoritesTab() {
        // With this setting, a plain launch opens three tabs, with YouTube at index 1 and its
        // favorites tab right after it.
        app.getSharedPreferences("SettingsPrefs", 0).edit().putBoolean("PREF_DEFAULT_TAB", true).commit();
        start(null);
        assertEquals(3, w.getWindowTabs().size());
        assertTrue(w.getWindowTabs().get(1) instanceof YoutubePlayerTab);
        assertTrue(w.getWindowTabs().get(2) instanceof FavoritesTab);
    }

    @Test
    public void destroyingTheServiceReleasesThePlayer() {
        start(WATCH);
        // Taken before destroy, because afterwards tab(YoutubePlayerTab.class) can no longer be
        // relied on to find it.
        WebView web = tab(YoutubePlayerTab.class).getView().findViewById(R.id.yt_webview);
        assertTrue(noisyReceiverRegistered());
        c.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertFalse(noisyReceiverRegistered());
        // Destroying the service also removes the favorites tab from the window's tab list.
        assertNull(tab(FavoritesTab.class));
    }
}
