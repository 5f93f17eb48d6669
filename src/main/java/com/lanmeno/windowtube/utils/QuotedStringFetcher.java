/*
 * Downloads the text at a URL on a background thread and collects the contents of up to five
 * double-quoted substrings, then hands them to a listener on the main thread. doInBackground fills
 * the results field and onPostExecute reads it, relying on AsyncTask running the second after the
 * first.
 */
package com.lanmeno.windowtube.utils;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuotedStringFetcher extends AsyncTask<String, Void, String> {
    private List<String> results = new ArrayList<>();
    private ResultListener listener;

    public QuotedStringFetcher(ResultListener listener){
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {


        StringBuilder res = new StringBuilder();
        try{

            URL url= new URL(params[0]);

            URLConnection conn= url.openConnection();
            if (!(conn instanceof HttpURLConnection))
                throw new IOException("Not an HTTP connection");

            HttpURLConnection httpConn = (HttpURLConnection)conn;

            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            InputStream response = null;
            // Only a 200 response is read. Any other code leaves the body empty and the list
            // unfilled, which onPostExecute reports as failure.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                response = httpConn.getInputStream();
            }

            if (response != null) {
                InputStreamReader inr=new InputStreamReader(response);
                char[] buff=new char[64];
                int read;
                while ((read=inr.read(buff))>0) {
                    res.append(String.copyValueOf(buff,0,read));
                    buff = new char[64];
                }

                response.close();


                results.clear();

                if(res.length()>0) {
                    // collect at most five quoted values
                    Pattern pattern = Pattern.compile("\"([^\"]*)\"");
                    Matcher matcher = pattern.matcher(res.toString());
                    // Each find yields the text between one pair of quotes, and the break fires
                    // after the fifth value. For a body of ["ab",["cd","ef"]] the list becomes ab,
                    // cd, ef.
                    while (matcher.find()) {
                        results.add(matcher.group(1));
                        if (results.size() > 4) {
                            break;
                        }
                    }
                }
            }

        }

        catch(Exception e){
            e.printStackTrace();
            return null;
        }
        return res.toString();

    }

    @Override
    protected void onPostExecute(String s) {
        // Success needs both no exception and at least one quoted value. An empty body returns ""
        // rather than null but still reports failure.
        listener.onResult(s!=null && results.size()>0,results);
    }

    public interface ResultListener {
        void onResult(boolean success, List<String> values);
    }
}
