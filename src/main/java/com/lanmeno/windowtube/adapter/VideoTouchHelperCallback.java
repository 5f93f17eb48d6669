/*
 * Connects ItemTouchHelper to a TouchAdapter by passing each drag step on as a pair of adapter
 * positions.
 */
package com.lanmeno.windowtube.adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Long-press drag up and down reorders the rows of a TouchAdapter; there is no swipe.
 */
public class VideoTouchHelperCallback extends ItemTouchHelper.Callback {

    private final TouchAdapter adapter;

    public VideoTouchHelperCallback(TouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Dragging is allowed up and down. The swipe flags of 0 turn swiping off, so onSwiped is
        // never triggered.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
        // Returning true tells ItemTouchHelper that the move took effect.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
