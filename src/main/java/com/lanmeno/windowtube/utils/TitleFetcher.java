/*
 * Downloads a JSON document on a background thread and reports its "title" field to a listener on
 * the main thread. It passes along the video URL given to the constructor, not the URL passed to
 * execute.
 */
package com.lanmeno.windowtube.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TitleFetcher extends AsyncTask<String, Void, String> {
    private String videoUrl;
    private TitleListener listener;
    public TitleFetcher(String videoUrl, TitleListener listener) {
        this.videoUrl = videoUrl;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            URL url = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Connecting and reading each time out after 5 seconds. A timeout, like any other
            // exception, makes doInBackground return null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line breaks, so the lines are joined without them; JSON parsing is
            // not affected.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            String result = builder.toString();
            connection.disconnect();
            inputStream.close();
            builder.delete(0,builder.length());
            return result;
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // "YouTube..." is kept when the download failed, the body is not a JSON object, or the
        // object has no title key.
        String title = "YouTube...";
        if (result != null) {
            try {
                JSONObject jObject = new JSONObject(result);
                if(jObject.has(("title"))) title = jObject.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (listener != null) {
            listener.onTitleReceived(title, videoUrl);
        }
    }

    public interface TitleListener {
        void onTitleReceived(String title, String videoUrl);
    }
}
