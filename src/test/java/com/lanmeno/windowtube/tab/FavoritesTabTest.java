/*
 * Exercises the favorites tab against saved favorites, using Robolectric and YoutubeTabDriver.
 * Each test first seeds a JSON list of favorites into the default shared preferences and shares a
 * link so the player window launches. It then drives the favorites tab through its toolbar
 * buttons, row clicks and touch drags. Results are read back from the visible rows, both toolbar
 * titles, the snackbar and PlaylistManager. open must run before the other helpers, because it
 * sets favorites and list, which they all read. setUp builds a fresh driver and tearDown stops
 * that driver's page server.
 */
package com.lanmeno.windowtube.tab;

import static com.lanmeno.windowtube.tab.YoutubeTabDriver.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmeno.windowtube.AppTestSupport;
import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.home.PlaylistManager;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.lanmeno.windowtube.pojo.VideoModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTabTest {

    /**
     * Fresh per test; it owns the launched service controller and the local page server.
     */
    private YoutubeTabDriver d;
    /**
     * Set by open; null until then.
     */
    private FavoritesTab favorites;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        d = new YoutubeTabDriver();
    }

    @After
    public void tearDown() {
        d.close();
    }

    /** Opens the YouTube tab with saved favorites "Song B", "Song C", ... of the ids BBBBBBBBBBB, CCCCCCCCCCC, ... */
    private void open(String... letters) {
        List<String> saved = new ArrayList<>();
        for (String l : letters) {
            saved.add("{'title':'Song " + l + "','url':'" + WATCH + l.repeat(11) + "','videoId':'" + l.repeat(11) + "'}");
        }
        // List.toString gives "[{...}, {...}]", so swapping single quotes for double quotes yields
        // a JSON array. commit writes synchronously, so the list is stored before d.share launches
        // the service.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_saved_fav", saved.toString().replace('\'', '"')).commit();
        d.share(LINK);
        favorites = d.tab(FavoritesTab.class);
        list = favorites.getRecyclerView();
    }

    private void click(int id) {
        // Looks the id up only inside the favorites tab's view, not in the whole window.
        favorites.getView().findViewById(id).performClick();
    }

    private String favoritesTitle() {
        return ((TextView) favorites.getView().findViewById(R.id.fav_toolbar_title)).getText().toString();
    }

    private String playerTitle() {
        // Reads the toolbar of the YouTube player tab, which shows the same "Favorites | Playing
        // #n" text as the favorites toolbar.
        return ((TextView) d.find(R.id.youtube_toolbar_title)).getText().toString();
    }

    private List<String> rows() {
        // Idles the main looper for 100 ms so pending adapter updates and layout run first. Only
        // laid-out children are read, so this lists the rows on screen.
        idleFor(100);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.favorite_title_TextView)).getText().toString());
        }
        return titles;
    }

    private static List<String> titles(List<VideoModel> videos) {
        List<String> titles = new ArrayList<>();
        for (VideoModel v : videos) titles.add(v.getTitle());
        return titles;
    }

    private void showFavorites() {
        // Page 2 of the window pager is where these tests find the favorites list; after a row
        // click the pager is at page 1. rows() then idles so the list lays out.
        d.c.get().getWindowView().getWindowViewPager().setCurrentItem(2);
        rows();
    }

    /** Long-presses a row, then drags it down to another row, one row at a time. */
    private void drag(int from, int to) {
        // Presses the centre of the starting row. Each step moves one row height further down, so
        // drag(0, 2) sends moves at y+h+5 and y+2h+5. When to <= from the loop sends no steps.
        View row = list.getChildAt(from);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 700 ms before any movement lets the press count as a long press, which
        // starts the drag.
        idleFor(700);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 710, MotionEvent.ACTION_MOVE, x, y + 2, 0));
        // Each move is followed by 100 ms of idle so the list can swap the dragged row before the
        // next step. Event times rise from t+710 to t+800.
        for (int i = 1; i <= to - from; i++) {
            y += row.getHeight();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 720 + i, MotionEvent.ACTION_MOVE, x, y + 5, 0));
            idleFor(100);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, y + 5, 0));
        // Lets the drop settle, and any reorder callbacks run, before the caller reads the rows.
        idleFor(500);
    }

    @Test
    public void theListShowsTheSavedFavorites() {
        open("B", "C", "D");
        assertEquals(View.GONE, favorites.getEmptyView().getVisibility());
        assertEquals(asList("Song B", "Song C", "Song D"), rows());
    }

    @Test
    public void withoutFavoritesTheEmptyTextShowsAndPlayAllAndShuffleAreRefused() {
        // No letters stores an empty list, so both toolbar buttons must refuse and leave queue and
        // shuffle off.
        open();
        assertEquals(View.VISIBLE, favorites.getEmptyView().getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        click(R.id.fav_toolbar_playall_button);
        assertEquals("No favorites to play!", d.message());
        assertFalse(PlaylistManager.getInstance().isQueueMode());
        click(R.id.fav_toolbar_shuffle_button);
        assertEquals("No favorites to shuffle!", d.message());
        assertFalse(PlaylistManager.getInstance().isShuffle());
    }

    @Test
    public void playAllQueuesFromTheFirstVideoTheNextFollowsAndStopEndsIt() {
        open("B", "C", "D");
        click(R.id.fav_toolbar_playall_button);
        assertTrue(PlaylistManager.getInstance().isQueueMode());
        // Play all starts at the first saved favorite, B, and selects its row.
        assertEquals(WATCH + "BBBBBBBBBBB", d.loaded());
        assertEquals("Favorites | Playing #1", playerTitle());
        assertEquals("Favorites | Playing #1", favoritesTitle());
        assertEquals("Playing all Favorites | #1", d.message());
        rows();
        assertTrue(list.getChildAt(0).isSelected());

        d.playWatchPage();
        // The driver registers the stream as 60 s long, so idling 61 s passes its end and the
        // queue advances to C.
        idleFor(61000);
        assertEquals(WATCH + "CCCCCCCCCCC", d.loaded());
        // Reports the new watch page loading its player script; only after that does the player
        // title show #2.
        d.resource("https://m.youtube.com/s/player/base.js");
        assertEquals("Favorites | Playing #2", playerTitle());
        rows();
        assertTrue(list.getChildAt(1).isSelected());

        // Pressing play all while the queue is running stops the queue and resets the favorites
        // title.
        click(R.id.fav_toolbar_playall_button);
        assertFalse(PlaylistManager.getInstance().isQueueMode());
        assertEquals("Playlist stopped!", ShadowToast.getTextOfLatestToast());
        assertEquals("Favorites", favoritesTitle());
    }

    @Test
    public void shuffleListsTheShuffledQueueKeepsThePlayingVideoAndTurnsOff() {
        // Five entries are used; the expected values below come from the live queue, so no
        // shuffled order is assumed.
        open("B", "C", "D", "E", "F");
        List<String> saved = asList("Song B", "Song C", "Song D", "Song E", "Song F");
        click(R.id.fav_toolbar_playall_button);
        d.playWatchPage();
        click(R.id.fav_toolbar_shuffle_button);
        assertTrue(PlaylistManager.getInstance().isShuffle());
        assertEquals("Shuffle | ON", d.message());
        List<String> queue = titles(PlaylistManager.getInstance().getQueue());
        assertEquals(queue, rows());
        assertEquals(saved, titles(PlaylistManager.getInstance().getFavorites()));
        // B was playing when shuffle turned on, so its 1-based position in the shuffled queue is
        // the playing number. For example, with the queue [D, B, ...] the title ends in #2.
        assertEquals("Favorites | Playing #" + (queue.indexOf("Song B") + 1), favoritesTitle());
        assertEquals("Favorites | Playing #" + (queue.indexOf("Song B") + 1), playerTitle());

        click(R.id.fav_toolbar_shuffle_button);
        assertFalse(PlaylistManager.getInstance().isShuffle());
        assertEquals("Shuffle | OFF", d.message());
        // Turning shuffle off shows the saved order again and puts B back at #1, while the
        // favorites list itself never changed.
        assertEquals(saved, rows());
        assertEquals("Favorites | Playing #1", playerTitle());
    }

    @Test
    public void selectingARowPlaysItAndItsDeleteButtonRemovesItFromTheSavedList() {
        open("B", "C", "D");
        showFavorites();
        // Clicking the second row plays C, reports "Playing Song #2" and moves the pager to page
        // 1.
        list.getChildAt(1).performClick();
        assertEquals(WATCH + "CCCCCCCCCCC", d.loaded());
        assertEquals("Playing Song #2", d.message());
        assertEquals(1, d.c.get().getWindowView().getWindowViewPager().getCurrentItem());

        list.getChildAt(0).findViewById(R.id.favorite_delete_ImageView).performClick();
        assertEquals("Removed from favorites!", d.message());
        assertEquals(asList("Song C", "Song D"), rows());
        // The saved preference is read only after the service's close intent has been delivered,
        // which is when the tests expect the list to be written.
        AppTestSupport.deliver(d.c, WindowViewService.createCloseIntent(RuntimeEnvironment.getApplication(), WindowViewService.class));
        String saved = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("pref_saved_fav", "");
        assertFalse(saved.contains("BBBBBBBBBBB"));
        assertTrue(saved.contains("CCCCCCCCCCC") && saved.contains("DDDDDDDDDDD"));
    }

    @Test
    public void draggingARowReordersTheListAndThePlayingIndexFollows() {
        open("B", "C", "D");
        click(R.id.fav_toolbar_playall_button);
        showFavorites();
        // Moves B from row 0 to row 2, giving [C, D, B]; B is still playing, so the number follows
        // it to #3.
        drag(0, 2);
        assertEquals(asList("Song C", "Song D", "Song B"), titles(PlaylistManager.getInstance().getFavorites()));
        assertEquals(asList("Song C", "Song D", "Song B"), rows());
        assertEquals("Favorites | Playing #3", favoritesTitle());
        assertEquals("Favorites | Playing #3", playerTitle());

        // Moves C from row 0 to row 2, giving [D, B, C]; playing B is now #2 and its row is
        // selected.
        drag(0, 2);
        assertEquals(asList("Song D", "Song B", "Song C"), rows());
        assertEquals("Favorites | Playing #2", playerTitle());
        assertTrue(list.getChildAt(1).isSelected());
    }
}
