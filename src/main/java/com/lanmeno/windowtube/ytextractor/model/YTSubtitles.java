package com.lanmeno.windowtube.ytextractor.model;

/**
 * One caption track of a video: language code, display name and the url its text is fetched
 * from.
 */
public class YTSubtitles {

    private final String languageCode;
    private final String name;
    private final String baseUrl;

    public YTSubtitles(String languageCode, String name, String baseUrl) {
        this.languageCode = languageCode;
        this.name = name;
        this.baseUrl = baseUrl;
    }

    @Override
    public String toString() {
        return "YTSubtitles{languageCode='" + languageCode + "', name='" + name + "', baseUrl='" + baseUrl
                + "'}";
    }
}
