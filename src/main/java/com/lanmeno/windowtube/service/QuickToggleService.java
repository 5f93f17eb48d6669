/*
 * Backs a Quick Settings tile that shows or closes the floating WindowViewService window. The
 * stored boolean "wb_qt_active_pref" is the one source of truth. onStartListening brings the
 * tile's look into line with it. onClick flips it, redraws the tile, then starts or closes the
 * window. On a locked device the same three steps are deferred through unlockAndRun until the user
 * unlocks.
 */
package com.lanmeno.windowtube.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.newplayer.WindowViewService;

import java.util.Locale;

public class QuickToggleService extends TileService {

    private void refreshTileState() {

        // Reads only the stored value; the window service's real running state is not consulted.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isActive = prefs.getBoolean("wb_qt_active_pref", false);
        // Redraws only when the tile state and the preference disagree, so a tile already in the
        // right state is not updated again.
        if (isActive && getQsTile().getState() != Tile.STATE_ACTIVE)
            setTileActive(true);
        else if (!isActive && getQsTile().getState() == Tile.STATE_ACTIVE)
            setTileActive(false);
    }

    private boolean toggleActiveState() {

        // A missing key counts as inactive, so the first toggle turns the tile on.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isActive = prefs.getBoolean("wb_qt_active_pref", false);
        isActive = !isActive;
        // apply() writes asynchronously; the flipped value is returned directly, so callers never
        // wait for or re-read the preference.
        prefs.edit()
                .putBoolean("wb_qt_active_pref", isActive)
                .apply();
        return isActive;
    }

    private void handleWindowAction(String action) {

        // "RESTORE" is handled exactly like "SHOW". Any other string does nothing; onClick only
        // ever passes "SHOW" or "CLOSE".
        switch (action) {

            case "SHOW":
            case "RESTORE":

                WindowViewService.showService(
                        this,
                        WindowViewService.class
                );
                break;

            case "CLOSE":

                WindowViewService.closeService(
                        this,
                        WindowViewService.class
                );
                break;
        }

    }

    private void setTileActive(boolean isActive) {
        Tile tile = getQsTile();
        String title;
        Icon icon;
        int state;
        if (isActive) {
            // The active label is the app name plus " Running"; Locale.US keeps the formatting
            // independent of the device locale.
            title = String.format(
                    Locale.US,
                    "%s %s",
                    getString(R.string.app_name),
                    "Running"
            );
            icon = Icon.createWithResource(getApplicationContext(), R.drawable.ic_notify_windowtube);
            state = Tile.STATE_ACTIVE;
        } else {
            title = getString(R.string.app_name);
            // The same icon is used in both states, so only the label and the
            // STATE_ACTIVE/STATE_INACTIVE value tell them apart.
            icon = Icon.createWithResource(getApplicationContext(), R.drawable.ic_notify_windowtube);
            state = Tile.STATE_INACTIVE;
        }
        tile.setLabel(title);
        tile.setIcon(icon);
        tile.setState(state);
        // Label, icon and state changes take effect only once updateTile() pushes them to the
        // system UI.
        tile.updateTile();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // keep the tile in sync with the stored preference
        refreshTileState();
    }

    @Override
    public void onClick() {

        if (!this.isLocked()) {
            // Order matters: the preference is flipped first, and its new value then drives both
            // the tile and the window action.
            boolean isActive = toggleActiveState();
            setTileActive(isActive);
            handleWindowAction(isActive ? "SHOW" : "CLOSE");
            // Asks the system to close its dialogs, which collapses the notification shade so the
            // window can be seen. Only the unlocked path sends this.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } else {
            // The Runnable runs only after the user unlocks, and it repeats the unlocked steps
            // except for the broadcast.
            unlockAndRun(new Runnable() {
                @Override
                public void run() {
                    boolean isActive = toggleActiveState();
                    setTileActive(isActive);
                    handleWindowAction(isActive ? "SHOW" : "CLOSE");
                }
            });
        }
    }
}
