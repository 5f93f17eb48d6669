/*
 * Holds the app's user preferences in memory as one shared instance loaded from the private
 * SharedPreferences file "SettingsPrefs". The constructor reads each stored key once. Setters
 * change only the in-memory fields, so a change reaches storage only when save() is called
 * afterward. Callers get the object through getInstance, and getMiniScreenScale turns the stored
 * size index into a scale factor.
 */
package com.lanmeno.windowtube.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {
    /**
     * Created on the first getInstance call and then kept, so the Context passed on any later call
     * is ignored.
     */
    private static AppSettings instance;
    private final SharedPreferences prefs;
    private boolean quickAccess;
    private boolean defaultTab;
    private boolean autoTimer;
    private boolean openInNewTab;
    private boolean loopingEnabled;
    private int defaultTabIndex;
    private int autoTimerIndex;
    private int miniScreenSizeIndex;
    private boolean autoplayEnabled;

    /**
     * When a key is absent, quick access and looping default to on, other flags to off, and all
     * indexes to 0. autoplayEnabled starts true and is never read from storage.
     */
    private AppSettings(Context context){
        prefs = context.getSharedPreferences("SettingsPrefs", Context.MODE_PRIVATE);
        quickAccess = prefs.getBoolean("PREF_QUICK_ACCESS", true);
        defaultTab = prefs.getBoolean("PREF_DEFAULT_TAB", false);
        autoTimer = prefs.getBoolean("PREF_AUTO_TIMER", false);
        openInNewTab = prefs.getBoolean("PREF_OPEN_IN_NEW_TAB", false);
        loopingEnabled = prefs.getBoolean("PREF_LOOPING_ENABLED", true);
        autoplayEnabled = true;

        defaultTabIndex = prefs.getInt("PREF_DEFAULT_TAB_INDEX", 0);
        autoTimerIndex = prefs.getInt("PREF_AUTO_TIMER_INDEX", 0);
        miniScreenSizeIndex = prefs.getInt("PREF_MINI_SCREEN_SIZE_INDEX", 0);
    }

    /**
     * Creates the instance lazily. Every caller after the first shares the same fields, so a value
     * set through a setter on one screen is seen by all others even before save() runs.
     */
    public static AppSettings getInstance(Context context){
        if(instance==null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    public int getAutoTimerIndex() {
        return autoTimerIndex;
    }

    public void setAutoTimerIndex(int autoTimerIndex) {
        this.autoTimerIndex = autoTimerIndex;
    }

    public void setAutoTimer(boolean autoTimer) {
        this.autoTimer = autoTimer;
    }

    public int getDefaultTabIndex() {
        return defaultTabIndex;
    }

    public void setDefaultTabIndex(int defaultTabIndex) {
        this.defaultTabIndex = defaultTabIndex;
    }

    public void setAutoplayEnabled(boolean autoplayEnabled) {
        this.autoplayEnabled = autoplayEnabled;
    }

    /**
     * Maps the size index to a scale. Index 0 gives 2.0, 1 gives 2.75 and 2 gives 1.125. Any other
     * value, such as 3 or -1, falls through to 2.0, the same as index 0.
     */
    public double getMiniScreenScale() {
        switch (getMiniScreenSizeIndex()) {
            case 0:
                return 2.0;
            case 1:
                return 2.75;
            case 2:
                return 1.125;
        }
        return 2.0;
    }

    public void setMiniScreenSizeIndex(int miniScreenSizeIndex) {
        this.miniScreenSizeIndex = miniScreenSizeIndex;
    }

    public int getMiniScreenSizeIndex() {
        return miniScreenSizeIndex;
    }

    public void setLoopingEnabled(boolean loopingEnabled) {
        this.loopingEnabled = loopingEnabled;
    }

    public void setDefaultTab(boolean defaultTab) {
        this.defaultTab = defaultTab;
    }

    public void setOpenInNewTab(boolean openInNewTab) {
        this.openInNewTab = openInNewTab;
    }

    public boolean isAutoTimer() {
        return autoTimer;
    }

    public void setQuickAccess(boolean quickAccess) {
        this.quickAccess = quickAccess;
    }

    public boolean isAutoplayEnabled() {
        return autoplayEnabled;
    }

    public boolean isDefaultTab() {
        return defaultTab;
    }

    public boolean isLoopingEnabled() {
        return loopingEnabled;
    }

    public boolean isOpenInNewTab() {
        return openInNewTab;
    }

    public boolean isQuickAccess() { return quickAccess; }

    /**
     * Writes the stored fields back in one edit. apply() updates the in-memory preferences at once
     * and writes to disk in the background, so it does not block the caller. autoplayEnabled is
     * not among the written keys, so each new instance starts it at true again.
     */
    public void save(){
        prefs.edit()
                .putBoolean("PREF_QUICK_ACCESS", quickAccess)
                .putBoolean("PREF_DEFAULT_TAB", defaultTab)
                .putBoolean("PREF_OPEN_IN_NEW_TAB", openInNewTab)
                .putBoolean("PREF_AUTO_TIMER", autoTimer)
                .putInt("PREF_DEFAULT_TAB_INDEX", defaultTabIndex)
                .putInt("PREF_AUTO_TIMER_INDEX", autoTimerIndex)
                .putInt("PREF_MINI_SCREEN_SIZE_INDEX", miniScreenSizeIndex)
                .putBoolean("PREF_LOOPING_ENABLED", loopingEnabled)
                .apply();
    }
}
