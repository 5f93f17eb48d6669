/*
 * Renders the window's AbstractPlayerView tabs as item_tab_thumb rows and reports taps to an
 * AdapterView.OnItemClickListener. The selected index is held here and set through
 * setSelectedPosition, which redraws every row. Binding reads each tab's title and icon id
 * straight from the shared list.
 */
package com.lanmeno.windowtube.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.home.AbstractPlayerView;

import java.util.List;

/**
 * The window's tab strip: one row per tab with its title, its icon when it has one and a delete
 * button. The selected tab's row is marked. A tap on a row or on its delete button is reported
 * with the tapped view and the row's position.
 */
public class TabThumbAdapter extends RecyclerView.Adapter<TabThumbAdapter.ThumbHolder> {

    /**
     * Any int is accepted, and a value outside the list leaves no row marked.
     */
    private int selectedPosition;
    private final List<AbstractPlayerView> tabs;
    private final AdapterView.OnItemClickListener listener;

    public TabThumbAdapter(int selectedPosition, List<AbstractPlayerView> tabs, AdapterView.OnItemClickListener listener) {
        this.selectedPosition = selectedPosition;
        this.tabs = tabs;
        this.listener = listener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // A full rebind is used because the old selected row and the new one must both change
        // their tint.
        notifyDataSetChanged();
    }

    @Override
    public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThumbHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab_thumb, parent, false));
    }

    @Override
    public void onBindViewHolder(ThumbHolder holder, int position) {
        AbstractPlayerView tab = tabs.get(position);
        holder.title.setText(tab.getTitle());
        // -1 means the tab has no icon. The view is then hidden with GONE, so the title takes its
        // space, and setImageResource is skipped.
        int iconResId = tab.getIconResId();
        holder.icon.setVisibility(iconResId != -1 ? View.VISIBLE : View.GONE);
        if (iconResId != -1) holder.icon.setImageResource(iconResId);
        boolean selected = position == selectedPosition;
        holder.itemView.setSelected(selected);
        // mutate gives this row's background its own state, so tinting it does not recolor other
        // rows that inflated the same drawable.
        holder.itemView.getBackground().mutate().setTint(ContextCompat.getColor(holder.itemView.getContext(),
                selected ? R.color.background_youtube : R.color.white_249));
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    class ThumbHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final ImageView icon;

        ThumbHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tab_thumb_title);
            icon = itemView.findViewById(R.id.tab_thumb_icon);
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.tab_thumb_delete).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // No AdapterView exists here, so the parent argument is null. Listeners must
                // decide from the view (row or delete button) and the position.
                listener.onItemClick(null, v, position, getItemId());
            }
        }
    }
}
