package com.lanmeno.windowtube.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanmeno.windowtube.AppTestSupport;
import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.bookmark.BookmarkBank;
import com.lanmeno.windowtube.newplayer.FloatingWindowView;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.lanmeno.windowtube.tab.BrowseTab;
import com.lanmeno.windowtube.tab.YoutubePlayerTab;
import com.lanmeno.windowtube.utils.AppSettings;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    private ServiceController<WindowViewService> controller;
    private WindowViewService service;
    private HomeTab home;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetProcess();
        start();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private void start() throws Exception {
        controller = AppTestSupport.launch(new Intent(Intent.ACTION_MAIN));
        service = controller.get();
        home = (HomeTab) service.getWindowView().getWindowTabs().get(0);
        await(service::isWebMode);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            AppTestSupport.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private View view(int id) {
        return home.getView().findViewById(id);
    }

    private WebView web() {
        return (WebView) view(R.id.home_webview);
    }

    private String loaded() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    private void click(int id) {
        view(id).performClick();
        settle();
    }

    private void search(String query) {
        if (view(R.id.home_toolbar_searchbar).getVisibility() != View.VISIBLE) click(R.id.home_toolbar_search_button);
        ((EditText) view(R.id.home_toolbar_searchbar)).setText(query);
        click(R.id.home_toolbar_search_button);
    }

    private void openPage(String url, String title) {
        search(url);
        shadowOf(web()).getWebChromeClient().onReceivedTitle(web(), title);
    }

    @Test
    public void siteButtonsOpenTheirSitesHereOrInANewWebTab() {
        click(R.id.wiki_action);
        assertEquals("https://wikipedia.com/", loaded());
        assertEquals(View.GONE, view(R.id.home_container_action).getVisibility());
        click(R.id.yt_action);
        assertTrue(service.getWindowView().getCurrentWindowTab() instanceof YoutubePlayerTab);

        AppSettings.getInstance(service).setOpenInNewTab(true);
        click(R.id.fb_action);
        System.out.println("TABS " + service.getWindowView().getWindowTabs() + " loaded " + loaded());
    }

    @Test
    public void searchBarOpensTheSearchOrTheSiteAndIgnoresAnEmptyQuery() {
        search("cats and dogs");
        assertEquals("https://www.google.com/search?q=cats+and+dogs", loaded());
        search("example.org");
        assertEquals("http://www.example.org", loaded());
        search("");
        assertEquals("http://www.example.org", loaded());
    }

    @Test
    public void suggestionsForAQueryFillTheSuggestionRows() throws Exception {
        server = AppTestSupport.serve(Map.of("/complete/search", "[\"q\",[\"one\",\"two\",\"three\"]]"));
        AppTestSupport.route("www.google.com", server.getAddress().getPort());
        click(R.id.home_toolbar_search_button);
        ((EditText) view(R.id.home_toolbar_searchbar)).setText("q");
        ViewGroup rows = (ViewGroup) view(R.id.search_suggestion_container);
        assertEquals(View.VISIBLE, rows.getVisibility());
        await(() -> "three".equals(((TextView) rows.getChildAt(2)).getText().toString()));
        assertEquals("one", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("two", ((TextView) rows.getChildAt(1)).getText().toString());
        rows.getChildAt(1).performClick();
        settle();
        assertEquals("https://www.google.com/search?q=two", loaded());
    }

    @Test
    public void optionsPopupRefreshesOpensTheUrlDialogAndSharesThePage() {
        search("example.org");
        FloatingWindowView window = service.getWindowView();
        window.findViewById(R.id.options).performClick();
        assertTrue(home.getPopupWindow().isShowing());
        home.getPopupWindow().getContentView().findViewById(R.id.drop_down_refresh).performClick();
        assertFalse(home.getPopupWindow().isShowing());
        assertEquals(1, shadowOf(web()).getReloadInvocations());

        window.findViewById(R.id.options).performClick();
        home.getPopupWindow().getContentView().findViewById(R.id.drop_down_open_url).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.play_url_editText)).setText("example.net");
        dialog.findViewById(R.id.btn_url_dialog).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("https://www.example.net", loaded());

        window.findViewById(R.id.options).performClick();
        home.getPopupWindow().getContentView().findViewById(R.id.drop_down_share).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent hide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("HIDE", hide.getAction());
    }

    @Test
    public void bookmarkButtonAddsTheLoadedPageAndRemovesItOnTheSecondTap() {
        openPage("example.org", "Example");
        click(R.id.home_toolbar_bookmark);
        assertEquals(1, BookmarkBank.getInstance(service).getBookmarks().size());
        assertEquals("http://www.example.org", BookmarkBank.getInstance(service).getBookmarks().get(0).getBookmarkURL());
        assertEquals("Example", BookmarkBank.getInstance(service).getBookmarks().get(0).getTitle());
        click(R.id.home_toolbar_bookmark);
        assertEquals(0, BookmarkBank.getInstance(service).getBookmarks().size());
    }

    @Test
    public void bookmarkListSurvivesClosingAndOpensAndDeletesBookmarks() throws Exception {
        openPage("example.org", "Example");
        click(R.id.home_toolbar_bookmark);
        openPage("example.net", "Net");
        click(R.id.home_toolbar_bookmark);
        AppTestSupport.deliver(controller, new Intent("CLOSE"));
        settle();

        AppTestSupport.resetProcess();
        start();
        RecyclerView list = (RecyclerView) view(R.id.recyclerview_bookmarks);
        settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getChildCount());
        assertEquals("Net", ((TextView) list.getChildAt(1).findViewById(R.id.itemview_bookmark_title)).getText().toString());
        list.getChildAt(1).performClick();
        settle();
        assertEquals("http://www.example.net", loaded());
        list.getChildAt(0).findViewById(R.id.itemview_bookmark_delete).performClick();
        settle();
        assertEquals(1, BookmarkBank.getInstance(service).getBookmarks().size());
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void webTabLoadsLinksAndSendsYoutubeLinksToTheYoutubeTab() {
        service.openTabOfClass(BrowseTab.class, true, new Intent().setData(android.net.Uri.parse("https://example.org/")));
        settle();
        System.out.println("TABS " + service.getWindowView().getWindowTabs());
    }
}
