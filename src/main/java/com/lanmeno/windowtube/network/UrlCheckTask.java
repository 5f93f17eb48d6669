/*
 * Checks off the main thread whether a URL answers a HEAD request with status 200, then hands the
 * yes/no answer to the listener on the main thread through onPostExecute. Only the first argument
 * given to execute is read; redirects, other status codes and any exception all yield false.
 */
package com.lanmeno.windowtube.network;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class UrlCheckTask extends AsyncTask<String, Void, Boolean> {

    private UrlCheckListener listener;


    public UrlCheckTask(UrlCheckListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        HttpURLConnection urlc = null;
        try {

            urlc = (HttpURLConnection)(new URL(urls[0]).openConnection());
            // With redirects off, a 301 or 302 comes back as the code itself and so counts as
            // false.
            urlc.setInstanceFollowRedirects(false);
            urlc.setRequestMethod("HEAD");
            urlc.setConnectTimeout(6000);
            urlc.setReadTimeout(4000);
            urlc.connect();
            return (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            if (urlc != null)
            urlc.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        if (listener != null)
            listener.onResult(result);
    }

    public interface UrlCheckListener {
        void onResult(boolean result);
    }

}
