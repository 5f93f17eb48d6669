package com.lanmeno.windowtube.pojo;

import c.c.c.y.a_2;

public class VideoModel {
    @a_2
    String thumbnail_url;
    @a_2
    String title = "Title";
    @a_2
    String url = "https://m.youtube.com";
    @a_2
    String videoId;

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
        return "title = " + this.title + " url = " + this.url + " thumbnail_url = " + this.thumbnail_url + " videoId " + this.videoId;
    }
}
