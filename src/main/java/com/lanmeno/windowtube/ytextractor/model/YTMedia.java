package com.lanmeno.windowtube.ytextractor.model;

/**
 * One stream format of a video with a directly playable url. qualityLabel is empty for
 * audio-only formats.
 */
public class YTMedia {

    private final int itag;
    private final String mimeType;
    private final String qualityLabel;
    private final String url;

    public YTMedia(int itag, String mimeType, String qualityLabel, String url) {
        this.itag = itag;
        this.mimeType = mimeType;
        this.qualityLabel = qualityLabel;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getQualityLabel() {
        return qualityLabel;
    }

    @Override
    public String toString() {
        return "YTMedia{itag=" + itag + ", mimeType='" + mimeType + "', qualityLabel='" + qualityLabel
                + "', url='" + url + "'}";
    }
}
