/*
 * Caches the screen's pixel size and density from the context's display metrics, and derives from
 * them a usable height (screen height less 25dp) and a width in dp. getInstance keeps the first
 * instance it builds, so later callers share its values. Nothing here rereads the metrics, so
 * onOrientationChanged has to be called on rotation to keep width and height matching the
 * orientation.
 */
package com.lanmeno.windowtube.newplayer;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import common.app.util.log.AppLog;

public class DisplayData {
    private static final String TAG = "DisplayData";
    private static DisplayData instance;
    private final double density;
    private int screenWidth;
    private int screenHeight;
    private int usableHeight;
    private int dpWidth;



    public DisplayData(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;


        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // At density 3.0, 25dp is 75px, so a 1920px height gives 1845.
        usableHeight = screenHeight - dpToPx(25);
        // The cast truncates: 1080px at density 3.0 gives 360dp.
        dpWidth = (int) (screenWidth / density);

        Log.d(TAG, "DisplayData: SCALE = "+density+" displayW = "+screenWidth+" displayH = "+screenHeight+" displayHeightUsable = "+usableHeight);
    }


    public static DisplayData getInstance(Context context){
        if (instance == null)
            instance = new DisplayData(context);

        return instance;
    }



    public int getScreenHeight() {
        return screenHeight;
    }

    public int dpToPx(int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 25dp at density 2.625 is 65.625,
        // plus 0.5 is 66.125, cast to 66.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Swaps width and height only when they disagree with the requested orientation, so a repeated
     * call does nothing. 1080x1920 with true (landscape) becomes 1920x1080.
     */
    public void onOrientationChanged(boolean landscape) {

        Log.d(TAG, "onOrientationChanged: before changes = "+screenWidth+"x"+screenHeight);
        if (landscape && screenWidth < screenHeight || !landscape && screenWidth > screenHeight){
            int i = screenWidth;
            screenWidth = screenHeight;
            screenHeight = i;

            // The derived values are recomputed from the swapped sides so they follow the new
            // orientation.
            usableHeight = screenHeight - dpToPx(25);
            dpWidth = (int) (screenWidth / density);

        }
        AppLog.log(TAG, "onOrientationChanged: after changes = "+screenWidth+"x"+screenHeight);


    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getDpWidth() {
        return dpWidth;
    }

    public double getDensity() {
        return density;
    }
}
