/*
 * Shows the favorites play queue held by the PlaylistManager singleton in a RecyclerView, with
 * toolbar buttons for play-all and shuffle. Queue mode, shuffle and the current index live in
 * PlaylistManager, and this tab reads them back after each change. Deep-link intents, button
 * clicks and list actions all go through setShuffle or setPlaying. Those update the manager, then
 * notify the FavoritesListener, then refresh the buttons, title and list. inflateLayout must run
 * before those views are touched. Favorites are saved when the window closes.
 */
package com.lanmeno.windowtube.tab;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.adapter.TouchAdapter;
import com.lanmeno.windowtube.adapter.VideoListAdapter;
import com.lanmeno.windowtube.adapter.VideoTouchHelperCallback;
import com.lanmeno.windowtube.home.AbstractPlayerView;
import com.lanmeno.windowtube.home.PlaylistManager;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.lanmeno.windowtube.pojo.VideoModel;
import com.lanmeno.windowtube.utils.CommonUtils;

import java.io.File;
import java.util.List;

/**
 * Row taps and delete taps from VideoListAdapter arrive in onItemAction through
 * BookmarkClickListener.
 */
public class FavoritesTab extends AbstractPlayerView
		implements VideoListAdapter.BookmarkClickListener {
	
	private TextView titleView;
	
	private ImageView playAllButton;
	private ImageView shuffleButton;
	
	private RecyclerView recyclerView;
	private View emptyView;
	
	/**
	 * May be null; every call site checks before use. close clears it.
	 */
	private FavoritesListener listener;

	public FavoritesTab(Service service) {
		this(service.getString(R.string.favorites), "WindowTab://FavoriteTab", service);
	}

	private FavoritesTab(String title, String subtitle, Service service) {
		super(title, subtitle, service);
	}

	@Override
	public void handleIntent(Intent intent) {
		// Only data strings that begin with TAB_URI, a path separator and "wtplayer" are handled;
		// all others return at once.
		if (intent == null || intent.getData() == null
				|| intent.getDataString() == null
				|| !intent.getDataString().startsWith(CommonUtils.TAB_URI + File.separator + "wtplayer")){
				return;
		}

		Uri data = intent.getData();

		final List<String> pathSegments = data.getPathSegments();
		// Reads segments 0 to 2, so only a path of at least three segments, e.g.
		// wtplayer/favorites/default, is a request.
		boolean isFavoritePageRequest = pathSegments.size() >= 3 && pathSegments.get(0).equals("wtplayer")
				&& pathSegments.get(1).equals("favorites")
				&& pathSegments.get(2).equals("default");
		
		if(isFavoritePageRequest){
			// With no favorites, even a well-formed request starts nothing.
			if(PlaylistManager.getInstance().getFavorites().isEmpty()) {
				return;
			}
			
			// Example: a path wtplayer/favorites/default with index=3&shuffled=true turns shuffle
			// on and starts queue mode at position 3. Without an index it starts at 0; the range
			// is not checked here.
			int position = 0;
			
			String positionString = data.getQueryParameter("index");
			
			if(positionString != null){
				// A non-numeric "index" value ignores the request.
				try {
					position = Integer.parseInt(positionString);
				} catch (NumberFormatException e) {
					return;
				}
			}
			
			String shuffledString = data.getQueryParameter("shuffled");
			
			// parseBoolean gives false for null or for anything other than "true" in any case, so
			// a missing shuffled parameter turns shuffle off.
			boolean shuffled = Boolean.parseBoolean(shuffledString);
			
			// Shuffle is applied before playback starts, so the queue order is already set when
			// setPlaying reports the start index.
			setShuffle(shuffled);
			
			// setPlaying does nothing while queue mode is already on, so a request during playback
			// keeps the current position.
			setPlaying(true, position);
		}
	}

	@Override
	protected void inflateLayout(LayoutInflater inflater) {
		View rootView = inflater.inflate(R.layout.fav_page, getWindowService().getWindowView(), false);

		setView(rootView);

		// initToolbar must run first, because it looks up every view that setupButtons and
		// setupList use.
		initToolbar();
		
		setupButtons();
		
		setupList();
	}
	
	public String updateTitle() {
		// The manager's index is 0-based, so index 4 shows "Playing #5" after the favorites label.
		// The text is also returned.
		int index = PlaylistManager.getInstance().getIndex() + 1;
		
		String title = getWindowService().getString(R.string.favorites) + " | Playing #" + index;
		
		titleView.setText(title);
		
		return title;
	}
	
/**
 * Expects a number that is already 1-based; setShuffle passes getIndex() + 1.
 */
private String buildPlayingTitle(int index) {
		String title = getWindowService().getString(R.string.favorites) + " | Playing #" + index;
		titleView.setText(title);
		return title;
	}
	
	private void initToolbar() {
		ViewGroup container = getView().findViewById(R.id.fav_toolbar_container);
		setContainer(container);
		
		titleView = container.findViewById(R.id.fav_toolbar_title);
		
		playAllButton = container.findViewById(R.id.fav_toolbar_playall_button);
		shuffleButton = container.findViewById(R.id.fav_toolbar_shuffle_button);

		// Also finds the list and its empty-state text, which setupList and setListVisible use.
		recyclerView = getView().findViewById(R.id.fav_recyclerview);
		emptyView = getView().findViewById(R.id.fav_no_favorites_textview);
	}
	
	private void setupButtons() {
		playAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Play-all works as a toggle. While queue mode is on, it stops. Otherwise it
				// starts at index 0 if the queue has items, and shows a message if the queue is
				// empty.
				if(PlaylistManager.getInstance().isQueueMode()){
					play(false);
				} else if(PlaylistManager.getInstance().getActiveQueue().size() > 0){
					play(true);
				} else {
					getWindowService().showMessage("No favorites to play!", Snackbar.LENGTH_SHORT);
				}
			}
		});
		
		shuffleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the manager's shuffle state, not the button's look.
				setShuffle(!PlaylistManager.getInstance().isShuffle());
			}
		});
	}
	
	private void setupList() {
		recyclerView.setLayoutManager(new LinearLayoutManager(getView().getContext(), LinearLayoutManager.VERTICAL, false));

		// The adapter gets the active queue list; setShuffle later passes the reordered queue to
		// it through updateItems.
		recyclerView.setAdapter(new VideoListAdapter(getView().getContext(), PlaylistManager.getInstance().getActiveQueue(), this));

		// The cast requires VideoListAdapter to implement TouchAdapter.
		VideoTouchHelperCallback callback = new VideoTouchHelperCallback((TouchAdapter) recyclerView.getAdapter());
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);

		recyclerView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long clicks on the list are consumed only while queue mode is on.
				return PlaylistManager.getInstance().isQueueMode();
			}
		});

		// At inflate time, the list is shown if the queue has items, and the empty text if it has
		// none.
		setListVisible(PlaylistManager.getInstance().getActiveQueue().size() > 0);
	}

	private void setShuffle(boolean shuffleEnabled){
		// Setting the current value does nothing and shows no message.
		if(PlaylistManager.getInstance().isShuffle() == shuffleEnabled){
			return;
		}
		
		// On an empty queue, shuffle is refused with a message and the state stays unchanged.
		if(PlaylistManager.getInstance().getActiveQueue().size() == 0){
			getWindowService().showMessage("No favorites to shuffle!", Snackbar.LENGTH_SHORT);
			return;
		}

		PlaylistManager.getInstance().setShuffle(shuffleEnabled);

		if(listener != null){
			listener.onShuffleChanged(PlaylistManager.getInstance().isShuffle());
		}

		// Passes the active queue to the adapter again, since shuffling may have changed its
		// order.
		if(recyclerView.getAdapter() instanceof VideoListAdapter){
			((VideoListAdapter)recyclerView.getAdapter()).updateItems(PlaylistManager.getInstance().getActiveQueue());
		}
		
		// During playback the whole list is redrawn, the title shows the current 1-based number,
		// and the list scrolls to the current item. Otherwise only the rows are refreshed.
		if(PlaylistManager.getInstance().isQueueMode()){
			recyclerView.getAdapter().notifyDataSetChanged();
			buildPlayingTitle(PlaylistManager.getInstance().getIndex() + 1);
			recyclerView.smoothScrollToPosition(PlaylistManager.getInstance().getIndex());
		} else {
			recyclerView.getAdapter().notifyItemRangeChanged(0, PlaylistManager.getInstance().getActiveQueue().size());
		}

		// The tint and message follow the state read back from the manager: white for on, the
		// background_youtube color for off.
		if(PlaylistManager.getInstance().isShuffle()) {
			shuffleButton.getDrawable().setTint(Color.WHITE);
			getWindowService().showMessage("Shuffle | ON", Snackbar.LENGTH_SHORT);
		} else {
			shuffleButton.getDrawable().setTint(ContextCompat.getColor(getWindowService(), R.color.background_youtube));
			getWindowService().showMessage("Shuffle | OFF", Snackbar.LENGTH_SHORT);
		}
	}
	
	/**
	 * Events this tab reports. It only updates its own views and does not change the queue
	 * contents itself.
	 */
	public interface FavoritesListener {
		
		void onPlayAll();
		
		void onVideoSelected(VideoModel video, int position);
		
		void onShuffleChanged(boolean shuffle);

		void onPlayingChanged(boolean playing, int position);
		
		void onVideoDeleted(VideoModel video, int position);
		
	}
	
	public void setListener(FavoritesListener listener) {
		this.listener = listener;
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	public View getEmptyView() {
		return emptyView;
	}

	@Override
	public void onItemAction(int viewId, int position) {
		switch (viewId){
			// A row tap sends the video and its position to the listener, then moves the window
			// pager one page left, for example from page 2 to page 1.
			case R.id.favorite_list_item_rootview:
				if(listener != null){
					listener.onVideoSelected(PlaylistManager.getInstance().getActiveQueue().get(position),
							position);
				}

				getWindowService().getWindowView().getWindowViewPager()
						.setCurrentItem(getWindowService().getWindowView().getWindowViewPager()
								.getCurrentItem() - 1, true);
				return;

			case R.id.favorite_delete_ImageView:
				// A delete tap is only reported; this method removes nothing from the queue or the
				// adapter.
				if(listener != null){
					listener.onVideoDeleted(PlaylistManager.getInstance().getActiveQueue().get(position),
							position);
				}
		}
	}
	
	public void setPlaying(boolean playing, int startIndex){
		// Asking for the current mode does nothing, so play(false) when nothing is playing fires
		// no callback.
		if(playing == PlaylistManager.getInstance().isQueueMode()) {
			return;
		}

		// The manager changes before the listener is called, so the listener sees the new mode.
		PlaylistManager.getInstance().setQueueMode(playing);
		
		if(listener != null){
			listener.onPlayingChanged(playing, startIndex);
		}
		
		if(PlaylistManager.getInstance().isQueueMode()) {
			playAllButton.setImageResource(R.drawable.ic_stop_);
			updateTitle();

			// The pager moves left only when this tab is the one on screen.
			if(getWindowService().getWindowView().getCurrentWindowTab() == this){
				getWindowService().getWindowView().getWindowViewPager()
						.setCurrentItem(getWindowService().getWindowView().getWindowViewPager()
								.getCurrentItem() - 1, true);
			}
		} else {
			// Stopping resets the index to 0, so the next play-all starts at the first item.
			PlaylistManager.getInstance().setIndex(0);
			playAllButton.setImageResource(R.drawable.ic_playlist_play);
			titleView.setText(getWindowService().getString(R.string.favorites));
		}
	}

	/**
	 * Always starts from position 0.
	 */
	public void play(boolean playing) {
		setPlaying(playing, 0);
	}
	
	public void setListVisible(boolean isVisible){
		// Exactly one of the list and the empty text is visible at a time.
		recyclerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
	}

	@Override
	public ViewGroup getSuggestionContainer() {
		return null;
	}

	@Override
	public void onNext() {
		// The title is refreshed for the new index before the listener is told.
		updateTitle();
		if(listener != null){
			listener.onPlayAll();
		}
	}

	@Override
	public void minimize() {

	}

	@Override
	public void restore() {

	}

	@Override
	public String getLabel() {
		return getSubtitle();
	}

	@Override
	public int getIconResId() {
		return R.drawable.ic_favorite_filled;
	}

	@Override
	public void onTabSelected() {
		Log.d("FavoriteTab", "onTabSelected: ");
		// hasOptionsMenu is always false here, so the options button is hidden.
		getWindowService().getWindowView().setOptionsBtnVisibility(hasOptionsMenu());
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean hasOptionsMenu() {
		return false;
	}

	@Override
	public void onWindowClosed() {
		PlaylistManager.getInstance().saveFavorites();
	}

	@Override
	public void onWindowHidden() {
		
	}

	@Override
	public void close() {
		// The listener is cleared first, so play(false) stops queue mode without an
		// onPlayingChanged callback.
		listener = null;
		play(false);
		
		if(getView() != null && ((ViewGroup)getView()).getChildCount() > 0){
			((ViewGroup) getView()).removeAllViews();
		}
	}

	@Override
	public void goBack() {
		// Same one-page-left move as after a row tap, and only when this tab is current.
		if(getWindowService().getWindowView().getCurrentWindowTab() == this){
			getWindowService().getWindowView().getWindowViewPager()
					.setCurrentItem(getWindowService().getWindowView().getWindowViewPager()
							.getCurrentItem() - 1, true);
		}
	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	@Override
	public void onWindowShown() {

	}

	public WindowViewService getWindowService(){
		return (WindowViewService) getService();
	}

	@Override
	public PopupWindow getPopupWindow() {
		return null;
	}

	@Override
	public EditText getSearchField() {
		return null;
	}
}
