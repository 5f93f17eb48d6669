package com.lanmeno.windowtube.ytextractor.model;

/**
 * Video details from the player response: id, title and whether it is a live stream.
 */
public class YoutubeMeta {

    private final String videoId;
    private final String title;
    private final boolean isLive;

    public YoutubeMeta(String videoId, String title, boolean isLive) {
        this.videoId = videoId;
        this.title = title;
        this.isLive = isLive;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public boolean getisLive() {
        return isLive;
    }

    @Override
    public String toString() {
        return "YoutubeMeta{videoId='" + videoId + "', title='" + title + "', isLive=" + isLive + "}";
    }
}
