package com.lanmeno.windowtube.pojo;

import c.c.c.y.a_2;

public class BookmarkItem {

    @a_2
    private String mBookmarkURL;

    @a_2
    private String mTitle;

    @a_2
    private String mFavIconURL;

    public String getBookmarkURL() {
        if (mBookmarkURL == null) return "";
        return mBookmarkURL;
    }

    public void setBookmarkURL(String mBookmarkURL) {
        this.mBookmarkURL = mBookmarkURL;
    }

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
