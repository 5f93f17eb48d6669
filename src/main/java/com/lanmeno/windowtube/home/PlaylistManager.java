/*
 * Holds the favorites list and a shuffled copy of it, and exposes whichever is active as the play
 * queue. Favorites load lazily as JSON from the default shared preferences and are written back
 * only by saveFavorites. The shuffled queue is built on demand as a copy of favorites. Turning
 * shuffle on reshuffles the copy, and getActiveQueue, indexOfInQueue, containsVideo and setIndex
 * all work on the list that the shuffle flag selects.
 */
package com.lanmeno.windowtube.home;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import com.lanmeno.windowtube.WindowApplication;
import com.lanmeno.windowtube.pojo.VideoModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistManager {

    private static PlaylistManager instance;
    private boolean shuffleEnabled;
    private boolean queueMode;
    private List<VideoModel> shuffledQueue;
    private List<VideoModel> favorites;
    private int currentIndex;

    private PlaylistManager() {
    }

    /**
     * Returns the first position whose id matches, in list order, or -1 when nothing matches.
     */
    public static int indexOfVideo(String videoId, List<VideoModel> collection) {
        int index = 0;
        for (VideoModel v : collection) {
            if (v.getVideoId().equals(videoId)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Same search as indexOfVideo, but it compares URLs in whichever queue is currently active.
     */
    public static int indexOfInQueue(String url) {
        int index = 0;
        for (VideoModel v : getInstance().getActiveQueue()) {
            if (v.getUrl().equals(url)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public static PlaylistManager getInstance() {
        if (instance == null) {
            instance = new PlaylistManager();
        }
        return instance;
    }

    private void reshuffle() {
        // If favorites changed size since the copy was made, the copy is dropped so getQueue
        // rebuilds it from current favorites before shuffling; same-size edits keep the old copy.
        if (getQueue().size() != getFavorites().size()) {
            shuffledQueue = null;
        }
        Collections.shuffle(getQueue());
        Log.d("meow", "Shuffle Queue = " + getQueue());
        Log.d("meow", "playlist Queue = " + getFavorites());
    }

    public int getIndex() {
        return currentIndex;
    }

    public void setIndex(int i) {
        // Clamps only the upper bound: with 3 queued videos setIndex(5) stores 2, with an empty
        // queue it stores -1, and negative values pass through.
        currentIndex = getInstance().getActiveQueue().size() <= i ? getInstance().getActiveQueue().size() - 1 : i;
    }

    public void setQueueMode(boolean enabled) {
        this.queueMode = enabled;
    }

    public boolean containsVideo(String videoId) {
        if (videoId == null) {
            return false;
        }
        for (VideoModel v : getActiveQueue()) {
            if (videoId.equals(v.getVideoId())) {
                return true;
            }
        }
        return false;
    }

    public List<VideoModel> getActiveQueue() {
        return isShuffle() ? getQueue() : getFavorites();
    }

    public void setShuffle(boolean enabled) {
        // Only the off-to-on change reshuffles; enabling again while already on keeps the current
        // order.
        if (!shuffleEnabled && enabled) {
            reshuffle();
        }
        shuffleEnabled = enabled;
    }

    public List<VideoModel> getFavorites() {
        if (favorites == null) {
            String collectionJson = PreferenceManager.getDefaultSharedPreferences(WindowApplication.getInstance().getApplicationContext()).getString("pref_saved_fav", null);
            if (collectionJson != null) {
                Type myType = new TypeToken<ArrayList<VideoModel>>() {
                }.getType();
                favorites = new Gson().fromJson(collectionJson, myType);
            }
            if (favorites == null) {
                favorites = new ArrayList<>();
            }
        }
        return favorites;
    }

    public List<VideoModel> getQueue() {
        if (shuffledQueue == null) {
            shuffledQueue = new ArrayList<>(getFavorites());
        }
        return shuffledQueue;
    }

    public boolean isQueueMode() {
        return queueMode;
    }

    public boolean isShuffle() {
        return shuffleEnabled;
    }

    public void saveFavorites() {
        GsonBuilder builder = new GsonBuilder();
        // Only fields of VideoModel marked with @Expose are written.
        builder.excludeFieldsWithoutExposeAnnotation();
        String json = builder.create().toJson(PlaylistManager.getInstance().getFavorites());
        PreferenceManager.getDefaultSharedPreferences(WindowApplication.getInstance().getApplicationContext()).edit().putString("pref_saved_fav", json).apply();
    }

}
