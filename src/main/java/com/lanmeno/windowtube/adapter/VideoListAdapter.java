/*
 * Shows VideoModel titles as item_favorite rows and marks the playing row from PlaylistManager's
 * singleton state. It implements TouchAdapter so that VideoTouchHelperCallback can reorder it. A
 * tap on a row or on its delete icon goes to onItemAction with the view id. A drag goes through
 * onItemMove, which edits the list, rewrites the playlist index and, in queue mode, calls onNext.
 */
package com.lanmeno.windowtube.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.home.PlaylistManager;
import com.lanmeno.windowtube.pojo.VideoModel;

import java.util.List;

/**
 * The favorites list. In queue mode the row at PlaylistManager's index, the one playing, is
 * marked. Dragging a row moves it in the list shown, and the index keeps pointing at the video
 * that plays.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoHolder> implements TouchAdapter {

    private final Context context;
    /**
     * This field is not final because updateItems swaps in a new list, which onItemMove then edits
     * in place.
     */
    private List<VideoModel> videos;
    private final BookmarkClickListener listener;

    public VideoListAdapter(Context context, List<VideoModel> videos, BookmarkClickListener listener) {
        this.context = context;
        this.videos = videos;
        this.listener = listener;
    }

    public void updateItems(List<VideoModel> videos) {
        // Only the reference changes; no notify call is made here.
        this.videos = videos;
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(context).inflate(R.layout.item_favorite, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        holder.title.setText(videos.get(position).getTitle());
        // The mark is tied to a position, not to a video, so it stays right only because
        // onItemMove moves the playlist index along with the rows.
        boolean playing = PlaylistManager.getInstance().isQueueMode() && PlaylistManager.getInstance().getIndex() == position;
        holder.itemView.setSelected(playing);
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
        holder.title.setTextColor(ContextCompat.getColor(context, playing ? R.color.background_youtube : R.color.black_5));
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        PlaylistManager playlist = PlaylistManager.getInstance();
        int index = playlist.getIndex();
        // Worked example with index 2 in [A,B,C,D]: moving 0 to 3 gives [B,C,D,A], and the second
        // branch lowers the index to 1, where C now sits. Moving the playing row itself carries
        // the index to toPosition.
        if (index == fromPosition) {
            index = toPosition;
        } else if (fromPosition < index && toPosition >= index) {
            index--;
        } else if (fromPosition > index && toPosition <= index) {
            index++;
        }
        // Removing and then adding at toPosition shifts every row between the two ends by one, and
        // the index arithmetic above follows that shift.
        VideoModel moved = videos.remove(fromPosition);
        videos.add(toPosition, moved);
        playlist.setIndex(index);
        notifyItemMoved(fromPosition, toPosition);
        if (playlist.isQueueMode()) {
            // This runs after each move in queue mode, once the list and the index agree.
            listener.onNext();
        }
    }

    class VideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;

        VideoHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.favorite_title_TextView);
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.favorite_delete_ImageView).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                listener.onItemAction(v.getId(), position);
            }
        }
    }

    /**
     * Row taps report the tapped view's id and the row's position; onNext is reported after each
     * move in queue mode.
     */
    public interface BookmarkClickListener {
        void onItemAction(int viewId, int position);

        void onNext();
    }
}
