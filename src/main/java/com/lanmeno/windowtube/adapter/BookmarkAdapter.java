/*
 * Binds each BookmarkItem in the given list to an item_bookmark row and passes taps to a
 * VideoListAdapter.BookmarkClickListener. The adapter reads the caller's list directly for every
 * bind and count, so a caller changes that list and then notifies the adapter. The holder makes no
 * choice of its own and leaves the row-or-delete decision to the listener through the view id.
 */
package com.lanmeno.windowtube.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.pojo.BookmarkItem;

import java.util.List;

/**
 * The home tab's bookmarks: title, URL and a delete button per row. A tap reports the tapped
 * view's id (the row or the delete button) and the row's position.
 */
public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkHolder> {

    private final List<BookmarkItem> bookmarks;
    /**
     * Only onItemAction is called here; onNext is used by the favorites list.
     */
    private final VideoListAdapter.BookmarkClickListener listener;

    public BookmarkAdapter(List<BookmarkItem> bookmarks, VideoListAdapter.BookmarkClickListener listener) {
        this.bookmarks = bookmarks;
        this.listener = listener;
    }

    @Override
    public BookmarkHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BookmarkHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookmark, parent, false));
    }

    @Override
    public void onBindViewHolder(BookmarkHolder holder, int position) {
        BookmarkItem item = bookmarks.get(position);
        holder.title.setText(item.getTitle());
        holder.url.setText(item.getBookmarkURL());
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    class BookmarkHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView url;

        BookmarkHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.itemview_bookmark_title);
            url = itemView.findViewById(R.id.itemview_bookmark_url);
            itemView.setOnClickListener(this);
            // The row and its delete button share one handler, so the listener tells them apart by
            // the id of the view passed in.
            itemView.findViewById(R.id.itemview_bookmark_delete).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A row that is being removed or is not yet laid out reports NO_POSITION, and such
            // taps are dropped.
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemAction(v.getId(), position);
            }
        }
    }
}
