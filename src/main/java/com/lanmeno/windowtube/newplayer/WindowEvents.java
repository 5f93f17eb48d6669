package com.lanmeno.windowtube.newplayer;

/**
 * isPlaying is the only query here; the other members take no arguments and return nothing.
 */
public interface WindowEvents {
    void maximize();

    void minimize();

    void restore();

    void close();

    boolean isPlaying();

    void show2();

    void lock();

    void unlock();

    void pause();
}
