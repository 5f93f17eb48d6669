/*
 * Keeps the bookmark list in memory, loading it lazily from a private preferences file as JSON on
 * first access and writing it back only when saveBookmarks is called. One shared instance is built
 * by the first getInstance call. Lookups such as indexOfUrl go through getBookmarks, and
 * saveBookmarks writes that same list, so edits made to the returned list are what get persisted.
 */
package com.lanmeno.windowtube.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.lanmeno.windowtube.pojo.BookmarkItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Data model for keeping the bookmarks collection
 */
public class BookmarkBank {

    private static BookmarkBank instance;
    private final SharedPreferences prefs;
    private List<BookmarkItem> bookmarks;

    private BookmarkBank(Context context) {
        prefs = context.getSharedPreferences("BookmarkBank", Context.MODE_PRIVATE);
    }

    public static BookmarkBank getInstance(Context context) {
        if (instance == null) {
            instance = new BookmarkBank(context);
        }
        return instance;
    }

    public int indexOfUrl(String url) {
        if (url == null) {
            return -1;
        }
        // Calling getBookmarks() in the loop condition makes sure the list is loaded before the
        // field is read directly below.
        for (int i = 0; i < getBookmarks().size(); i++) {
            if (bookmarks.get(i).getBookmarkURL().equals(url)) {
                return i;
            }
        }
        return -1;
    }

    public List<BookmarkItem> getBookmarks() {
        if (bookmarks == null) {
            String bookmarksJson = prefs.getString("pref_bookmarks", null);
            Log.d("BookmarkBank", "getBookmarks: read " + bookmarksJson);
            if (bookmarksJson == null) {
                bookmarks = new ArrayList<>();
                return bookmarks;
            }
            Type myType = new TypeToken<ArrayList<BookmarkItem>>() {
            }.getType();
            bookmarks = new Gson().fromJson(bookmarksJson, myType);
            // If parsing yields null, an empty list takes its place so callers never receive null.
            if (bookmarks == null) {
                bookmarks = new ArrayList<>();
            }
        }
        return bookmarks;
    }

    public void saveBookmarks() {
        String json = new Gson().toJson(bookmarks);
        Log.d("BookmarkBank", "saveBookmarks: " + json);
        // apply() writes asynchronously; the whole list is replaced under one key each time.
        prefs.edit().putString("pref_bookmarks", json).apply();
    }
}
