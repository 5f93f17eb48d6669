package com.lanmeno.windowtube;

import android.app.Application;

/**
 * The app's Application: reachable from anywhere through getInstance(), it keeps whether Google
 * Play services were found.
 */
public class WindowApplication extends Application {

    private static WindowApplication instance;
    private boolean googlePlayAvailable;

    public static WindowApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public boolean isGooglePlayAvailable() {
        return googlePlayAvailable;
    }

    public void setGooglePlayAvailable(boolean googlePlayAvailable) {
        this.googlePlayAvailable = googlePlayAvailable;
    }

    public boolean isAnalyticsEnabled() {
        return true;
    }
}
