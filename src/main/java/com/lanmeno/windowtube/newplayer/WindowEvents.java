/*
 * Callbacks for a floating window: minimize, restore, close, go back, visibility notices and a
 * playing query.
 */
package com.lanmeno.windowtube.newplayer;

public interface WindowEvents {
    void onTabSelected();

    void minimize();

    void restore();

    void close();

    boolean isPlaying();

    void onWindowClosed();

    void onWindowHidden();

    void onWindowShown();

    void goBack();
}
