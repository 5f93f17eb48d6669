/*
 * Fetches a short pipe-separated text over HTTP on a background thread and turns it into an enable
 * flag and an optional id. The result goes to a BgpCallback in onPostExecute. doInBackground never
 * throws: a failed or non-200 request yields "", and onPostExecute reports that empty text as
 * enabled with no id. Each field's condition compares a number from the text against the constant
 * 7.
 */
package com.lanmeno.windowtube.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class BgpFlagFetcher extends AsyncTask<String, Void, String> {

    private BgpCallback callback;

    public BgpFlagFetcher(BgpCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {

        String str = "";
        try {

            String defaultUrl = "http://config.example/AndroidApps/WindowTube/BGPFlag.txt";
            // Only a null first argument selects the built-in default; calling execute() with no
            // arguments would throw, and that exception is caught below, leaving "".
            String requestUrl = params[0] == null ? defaultUrl : params[0];

            URL url = new URL(requestUrl);
            URLConnection conn = url.openConnection();
            // HttpsURLConnection extends HttpURLConnection, so both http and https pass this
            // check; other schemes end in the catch block and an empty result.
            if (!(conn instanceof HttpURLConnection))
                throw new IOException("Not an HTTP connection");

            HttpURLConnection httpConn = (HttpURLConnection) conn;

            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();

            InputStream in = null;
            // Any status other than 200 leaves in null, so nothing is read and "" is returned.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }

            if (in != null) {
                InputStreamReader inputStream = new InputStreamReader(in);
                int read;
                char[] buff = new char[256];
                // Reads in 256-character chunks and appends only the `read` characters actually
                // filled, until end of stream.
                while ((read = inputStream.read(buff)) > 0) {
                    str += String.copyValueOf(buff, 0, read);
                    buff = new char[256];
                }
                in.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return str;
    }

    @Override
    protected void onPostExecute(String str) {

        if ((str != null) && !str.isEmpty()) {

            // A six-field text has the form op|number|value|op|number|id. For example
            // ">|5|1|<|9|abc": 7 > 5 holds, so flag = "1".equals("1") = true; 7 < 9 holds, so id =
            // "abc".
            String[] params = str.split("\\|");
            if (params.length > 0) {

                String id = null;
                boolean flag = false;

                if (params.length >= 6) {

                    if (params[0].equals(">")) {

                        if (7 > Integer.parseInt(params[1])) {
                            flag = params[2].equals("1");
                        } else {
                            // When the comparison fails the value is inverted: ">|9|1" gives 7 > 9
                            // false, so flag = !true = false. An operator other than ">" or "<"
                            // leaves flag false.
                            flag = !(params[2].equals("1"));
                        }

                    } else if (params[0].equals("<")) {

                        if (7 < Integer.parseInt(params[1])) {
                            flag = params[2].equals("1");
                        } else {
                            flag = !(params[2].equals("1"));
                        }
                    }

                    if (params[3].equals(">")) {

                        if (7 > Integer.parseInt(params[4])) {
                            // When this comparison fails, id stays null, so the callback receives
                            // no id.
                            id = params[5];
                        }

                    } else if (params[3].equals("<")) {

                        if (7 < Integer.parseInt(params[4])) {
                            id = params[5];
                        }
                    }

                    callback.onResult(flag, id);

                } else if(params.length == 1) {

                    // A single-field text is just the flag: exactly "1" enables, anything else
                    // disables, and id stays null.
                    flag = params[0].contentEquals("1");

                    callback.onResult(flag, id);
                }
            }

        } else {

            // An empty or failed download counts as enabled, with no id.
            callback.onResult(true, null);
            Log.d("BGP", "onPostExecute: failed str= " + str);
        }
    }

    public interface BgpCallback {
        void onResult(boolean enable, String id);
    }
}
