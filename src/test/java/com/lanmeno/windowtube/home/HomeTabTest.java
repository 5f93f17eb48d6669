package com.lanmeno.windowtube.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lanmeno.windowtube.AppTestSupport;
import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.bookmark.BookmarkBank;
import com.lanmeno.windowtube.newplayer.FloatingWindowView;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.lanmeno.windowtube.pojo.BookmarkItem;
import com.lanmeno.windowtube.tab.BrowseTab;
import com.lanmeno.windowtube.tab.YoutubePlayerTab;
import com.lanmeno.windowtube.utils.AppSettings;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.List;
import java.util.Map;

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

    /**
     * Kept so later start commands, such as CLOSE, reach the same service instance.
     */
    private ServiceController<WindowViewService> controller;
    private WindowViewService service;
    private FloatingWindowView window;
    private HomeTab home;
    /**
     * Only the suggestions test starts a server; tearDown skips the stop while this is null.
     */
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

    /**
     * Also called a second time after resetProcess, to act as a fresh process starting the app
     * again.
     */
    private void start() throws Exception {
        controller = AppTestSupport.launch(new Intent(Intent.ACTION_MAIN));
        service = controller.get();
        window = service.getWindowView();
        // Index 0 holds because a launcher start shows only the home tab.
        home = (HomeTab) window.getWindowTabs().get(0);
        // Lets the app's background fetches report before the looper is settled.
        AppTestSupport.awaitAsyncTasks();
        settle();
    }

    private static void settle() {
        // idleFor moves the paused looper's clock forward, so posts delayed by up to two seconds
        // run too, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private View view(int id) {
        // Lookups are scoped to the home tab's view, so the same ids inside a web tab are never
        // matched.
        return home.getView().findViewById(id);
    }

    private WebView web() {
        return (WebView) view(R.id.home_webview);
    }

    private String loaded() {
        // The shadow only records the last loadUrl call; no page is fetched.
        return shadowOf(web()).getLastLoadedUrl();
    }

    private void click(int id) {
        view(id).performClick();
        settle();
    }

    private void type(String query) {
        // The search bar is hidden until the search button is tapped once; search then taps the
        // same button again to submit.
        if (view(R.id.home_toolbar_searchbar).getVisibility() != View.VISIBLE) click(R.id.home_toolbar_search_button);
        ((EditText) view(R.id.home_toolbar_searchbar)).setText(query);
    }

    private void search(String query) {
        type(query);
        click(R.id.home_toolbar_search_button);
    }

    private void openPage(String address, String title) {
        search(address);
        // The shadow WebView never loads pages, so the title its chrome client would report is
        // handed in directly; bookmarks take their title from it.
        shadowOf(web()).getWebChromeClient().onReceivedTitle(web(), title);
    }

    private List<BookmarkItem> bookmarks() {
        return BookmarkBank.getInstance(service).getBookmarks();
    }

    private void option(int id) {
        window.findViewById(R.id.options).performClick();
        assertTrue(home.getPopupWindow().isShowing());
        home.getPopupWindow().getContentView().findViewById(id).performClick();
        // The popup must close once an entry is chosen.
        assertFalse(home.getPopupWindow().isShowing());
        settle();
    }

    @Test
    public void siteButtonsOpenTheirSitesInTheHomeTabOrInANewWebTab() {
        // With open-in-new-tab on, a site button adds a BrowseTab and makes it current; the pager
        // then goes back to the home tab at index 0 so later clicks act there.
        AppSettings.getInstance(service).setOpenInNewTab(true);
        click(R.id.search_action);
        assertEquals(2, window.getWindowTabs().size());
        BrowseTab tab = (BrowseTab) window.getCurrentWindowTab();
        assertEquals("https://google.com/",
                shadowOf((WebView) tab.getView().findViewById(R.id.browsable_webview)).getLastLoadedUrl());
        window.getWindowViewPager().setCurrentItem(0);

        AppSettings.getInstance(service).setOpenInNewTab(false);
        click(R.id.wiki_action);
        assertEquals("https://wikipedia.com/", loaded());
        // Once a site opens in the home tab, the site buttons are hidden.
        assertEquals(View.GONE, view(R.id.home_container_action).getVisibility());
        click(R.id.yt_action);
        assertTrue(window.getCurrentWindowTab() instanceof YoutubePlayerTab);
    }

    @Test
    public void searchBarOpensTheSearchOrTheSiteAndIgnoresAnEmptyQuery() {
        search("cats and dogs");
        // Text that is not an address becomes a Google search, with spaces sent as plus signs.
        assertEquals("https://www.google.com/search?q=cats+and+dogs", loaded());
        search("example.org");
        assertEquals("http://www.example.org", loaded());
        search("");
        // An empty query loads nothing, so the last url stays.
        assertEquals("http://www.example.org", loaded());
    }

    @Test
    public void suggestionsForAQueryFillTheSuggestionRowsAndOpenWhenTapped() throws Exception {
        // The served body is the query followed by a list of three suggestions.
        server = AppTestSupport.serve(Map.of("/complete/search", "[\"q\",[\"one\",\"two\",\"three\"]]"));
        AppTestSupport.route("www.google.com", server.getAddress().getPort());
        type("q");
        ViewGroup rows = (ViewGroup) view(R.id.search_suggestion_container);
        // The rows show as soon as text is typed; their text arrives only after the fetch task
        // reports.
        assertEquals(View.VISIBLE, rows.getVisibility());
        AppTestSupport.awaitAsyncTasks();
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, rows.getChildAt(i).getVisibility());
            assertEquals(new String[]{"one", "two", "three"}[i], ((TextView) rows.getChildAt(i)).getText().toString());
        }
        // With three suggestions, the fourth row stays hidden.
        assertEquals(View.GONE, rows.getChildAt(3).getVisibility());
        rows.getChildAt(1).performClick();
        settle();
        // Tapping a row searches its text.
        assertEquals("https://www.google.com/search?q=two", loaded());
    }

    @Test
    public void optionsPopupRefreshesOpensTheUrlDialogAndSharesThePage() {
        search("example.org");
        option(R.id.drop_down_refresh);
        assertEquals(1, shadowOf(web()).getReloadInvocations());

        option(R.id.drop_down_open_url);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.play_url_editText)).setText("example.net");
        dialog.findViewById(R.id.btn_url_dialog).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("https://www.example.net", loaded());

        option(R.id.drop_down_share);
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof BottomSheetDialog);
        assertTrue(chooser.isShowing());
        // Opening the share chooser first sends the service a HIDE start command.
        assertEquals("HIDE", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        RecyclerView shareWith = chooser.findViewById(R.id.url_share_with_recyclerview);
        View target = shareWith.getChildAt(0);
        // The first share target is the app itself; tapping it starts an activity in this package
        // with the page url as text and closes the chooser.
        assertEquals("Window Tube", ((TextView) target.findViewById(R.id.share_target_label)).getText().toString());
        target.performClick();
        Intent shared = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.example.net", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), shared.getPackage());
        assertFalse(chooser.isShowing());
    }

    @Test
    public void bookmarkButtonAddsTheLoadedPageAndRemovesItOnTheSecondTap() {
        search("example.org");
        click(R.id.home_toolbar_bookmark);
        // With no title received yet, the first tap adds nothing.
        assertTrue(bookmarks().isEmpty());

        shadowOf(web()).getWebChromeClient().onReceivedTitle(web(), "Example");
        click(R.id.home_toolbar_bookmark);
        assertEquals(1, bookmarks().size());
        assertEquals("http://www.example.org", bookmarks().get(0).getBookmarkURL());
        assertEquals("Example", bookmarks().get(0).getTitle());
        // The button icon switches to the filled bookmark once the page is saved.
        assertEquals(R.drawable.ic_bookmark_filled,
                shadowOf(((ImageView) view(R.id.home_toolbar_bookmark)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, view(R.id.recyclerview_bookmarks).getVisibility());

        // A second tap on the same page removes it, and the empty view shows in place of the list.
        click(R.id.home_toolbar_bookmark);
        assertTrue(bookmarks().isEmpty());
        assertEquals(View.VISIBLE, view(R.id.bookmark_emptyview).getVisibility());
    }

    @Test
    public void bookmarkListSurvivesClosingTheWindowAndOpensAndDeletesBookmarks() throws Exception {
        openPage("example.org", "Example");
        click(R.id.home_toolbar_bookmark);
        openPage("example.net", "Net");
        click(R.id.home_toolbar_bookmark);
        // The window is closed and the singletons are cleared, so the two bookmarks must come back
        // from storage.
        AppTestSupport.deliver(controller, new Intent("CLOSE"));
        settle();

        AppTestSupport.resetProcess();
        start();
        RecyclerView list = (RecyclerView) view(R.id.recyclerview_bookmarks);
        assertEquals(2, list.getChildCount());
        // Rows keep the order the bookmarks were added in, so row 1 is the later page, Net.
        assertEquals("Net", ((TextView) list.getChildAt(1).findViewById(R.id.itemview_bookmark_title)).getText().toString());
        list.getChildAt(1).performClick();
        settle();
        assertEquals("http://www.example.net", loaded());
        // Deleting row 0 removes example.org and keeps example.net.
        list.getChildAt(0).findViewById(R.id.itemview_bookmark_delete).performClick();
        settle();
        assertEquals(1, bookmarks().size());
        assertEquals("http://www.example.net", bookmarks().get(0).getBookmarkURL());
    }

    @Test
    public void webTabLoadsLinksAndSendsYoutubeLinksToTheYoutubeTab() {
        AppSettings.getInstance(service).setOpenInNewTab(true);
        click(R.id.wiki_action);
        BrowseTab tab = (BrowseTab) window.getCurrentWindowTab();
        WebView web = tab.getView().findViewById(R.id.browsable_webview);
        assertEquals("https://wikipedia.com/", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Ordinary links are left to the web tab's own WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, AppTestSupport.webRequest("https://example.org/next")));

        // A YouTube watch link is taken over and opens the YouTube tab.
        assertTrue(client.shouldOverrideUrlLoading(web, AppTestSupport.webRequest("https://m.youtube.com/watch?v=abcdefghijk")));
        settle();
        assertTrue(window.getCurrentWindowTab() instanceof YoutubePlayerTab);

        // The web tab's open-url entry asks for an address, which opens in the home tab.
        window.getWindowViewPager().setCurrentItem(window.getWindowTabs().indexOf(tab));
        window.findViewById(R.id.options).performClick();
        tab.getPopupWindow().getContentView().findViewById(R.id.drop_down_open_url).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.play_url_editText)).setText("example.net");
        dialog.findViewById(R.id.btn_url_dialog).performClick();
        settle();
        // The address from the web tab's dialog switches the pager back to the home tab and loads
        // there.
        assertEquals(home, window.getCurrentWindowTab());
        assertEquals("https://www.example.net", loaded());
    }
}
