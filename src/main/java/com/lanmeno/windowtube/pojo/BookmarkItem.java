/*
 * Holds one bookmark's page URL, title and favicon URL as a Gson-serialisable object. When Gson is
 * set to require @Expose, only these three annotated fields are read and written.
 */
package com.lanmeno.windowtube.pojo;

import com.google.gson.annotations.Expose;

public class BookmarkItem {

    @Expose
    private String mBookmarkURL;

    @Expose
    private String mTitle;

    @Expose
    private String mFavIconURL;

    /**
     * Returns "" until a URL has been set, so callers can display or compare it without a null
     * check.
     */
    public String getBookmarkURL() {
        if (mBookmarkURL == null) return "";
        return mBookmarkURL;
    }

    public void setBookmarkURL(String mBookmarkURL) {
        this.mBookmarkURL = mBookmarkURL;
    }

    /**
     * Unlike the URL and title getters, this one returns null unchanged when no favicon URL has
     * been set.
     */
    public String getFavIconURL() {
        return mFavIconURL;
    }

    public void setFavIconURL(String mFavIconURL) {
        this.mFavIconURL = mFavIconURL;
    }

    public String getTitle() {
        if (mTitle == null) return "";
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }
}
