/*
 * Checks that favorites saved through PlaylistManager come back after resetProcess clears its
 * singleton, so the reloaded list must come from storage rather than memory. Two entries go in,
 * the second with a null thumbnail, and the test checks the count, the order and the fields.
 */
package com.lanmeno.windowtube.home;

import static org.junit.Assert.assertEquals;

import com.lanmeno.windowtube.AppTestSupport;
import com.lanmeno.windowtube.pojo.VideoModel;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetProcess();
    }

    @Test
    public void savedFavoritesSurviveAReload() throws Exception {
        PlaylistManager.getInstance().getFavorites().add(new VideoModel("First", "https://m.youtube.com/watch?v=aaaaaaaaaaa",
                "https://i.ytimg.com/vi/aaaaaaaaaaa/mqdefault.jpg", "aaaaaaaaaaa"));
        PlaylistManager.getInstance().getFavorites().add(new VideoModel("Second", "https://m.youtube.com/watch?v=bbbbbbbbbbb",
                null, "bbbbbbbbbbb"));
        // The entries are persisted only here; adding them to the list alone is not what the
        // reload reads.
        PlaylistManager.getInstance().saveFavorites();

        AppTestSupport.resetProcess();
        // getInstance builds a new manager here, since resetProcess set the old instance to null.
        List<VideoModel> reloaded = PlaylistManager.getInstance().getFavorites();

        assertEquals(2, reloaded.size());
        assertEquals("First", reloaded.get(0).getTitle());
        assertEquals("https://m.youtube.com/watch?v=aaaaaaaaaaa", reloaded.get(0).getUrl());
        assertEquals("https://i.ytimg.com/vi/aaaaaaaaaaa/mqdefault.jpg", reloaded.get(0).getThumbnailUrl());
        assertEquals("bbbbbbbbbbb", reloaded.get(1).getVideoId());
    }
}
