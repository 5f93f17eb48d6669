/*
 * Holds one video's title, watch URL, thumbnail URL and video id, with @Expose marking the fields
 * that Gson reads and writes. There are no setters, so values are fixed once the constructor has
 * run.
 */
package com.lanmeno.windowtube.pojo;

import com.google.gson.annotations.Expose;

public class VideoModel {
    @Expose
    String thumbnail_url;
    @Expose
    String title = "Title";
    @Expose
    String url = "https://m.youtube.com";
    @Expose
    String videoId;

    /**
     * Assigns all four arguments as given, null included, so every constructed instance replaces
     * the "Title" and default-URL initial values.
     */
    public VideoModel(String title, String url, String thumbnail_url, String videoId) {
        this.title = title;
        this.url = url;
        this.thumbnail_url = thumbnail_url;
        this.videoId = videoId;
    }


    public String getThumbnailUrl() {
        return this.thumbnail_url;
    }

    public String getTitle() {
        return this.title;
    }

    public String getUrl() {
        return this.url;
    }

    public String getVideoId() {
        return this.videoId;
    }

    @Override
    public String toString() {
        // Joins all four fields into one line; a field that is null prints as "null".
        return "title = " + this.title + " url = " + this.url + " thumbnail_url = " + this.thumbnail_url + " videoId " + this.videoId;
    }
}
