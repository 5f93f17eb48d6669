package com.lanmeno.windowtube.adapter;

/**
 * An adapter whose rows can be dragged to a new place.
 */
public interface TouchAdapter {
    void onItemMove(int fromPosition, int toPosition);
}
