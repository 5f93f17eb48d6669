package com.lanmeno.windowtube.tab;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.marker.Marker;
import com.lanmeno.windowtube.home.AbstractPlayerView;
import com.lanmeno.windowtube.home.HomeTab;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.lanmeno.windowtube.player.CustomWebView;
import com.lanmeno.windowtube.utils.CommonUtils;

public class BrowseTab extends AbstractPlayerView
		implements Marker {

	private ProgressBar progressBar;
	private CustomWebView webView;
	private PopupWindow optionsPopup;
	/**
	 * Follows the WebView's current page URL; onLoadResource writes it as resources load.
	 */
	private String currentUrl;
	private String pageTitle;
	private boolean adsEnabled;
	private boolean backgroundPlayback;


	/**
	 * Uses the marker string as the subtitle; setupWebView reads that marker as "no initial page".
	 */
	public BrowseTab(Service service) {
		this("Browse", "com.replayyutils.WindowTube.tab.Browsable", service);
	}

	public BrowseTab(String title, String uri, Service service) {
		super(title, uri, service);
	}

	@Override
	public void handleIntent(Intent intent) {
		// An intent without a data string has nothing to load or flag, so it is ignored.
		if (intent == null || intent.getDataString() == null) {
			return;
		}

		String url = intent.getDataString();
		String domain = CommonUtils.extractDomain(url);

		// A parsed domain means a web address: YouTube hosts go to the player tab with the whole
		// intent, and any other domain is loaded here and this tab is opened. Flag strings reach
		// the branches below only when extractDomain returns null.
		if (domain != null) {
			if(domain.startsWith("youtu.be")
					|| domain.startsWith("m.youtube.com")
					|| domain.startsWith("youtube.com")){
				getWindowService().openTabOfClass(YoutubePlayerTab.class, true, intent);
			} else {
				loadUrl(url);
				getWindowService().openTab(this, false);
			}
		}  else if(intent.getDataString().contains("bgp://")){
			// Not a web address: flag intents such as bgp://true or ad://true
			if(intent.getDataString().equals("bgp://true")){
				backgroundPlayback = true;
			} else {
				backgroundPlayback = false;
			}
		} else if(intent.getDataString().contains("ad://")){
			adsEnabled = intent.getDataString().equals("ad://true");
			onAdsChanged(adsEnabled);
		}
	}

	@Override
	protected void inflateLayout(LayoutInflater inflater) {
		View rootView = inflater.inflate(R.layout.tab_browsable, getWindowService().getWindowView(), false);

		// setView must come first, because initViews looks its views up through getView, and
		// setupWebView needs the webView that initViews finds.
		setView(rootView);

		initViews();
		setupWebView();
	}

	private void onAdsChanged(boolean adsEnabled) {
	}

	private void initViews() {
		webView = getView().findViewById(R.id.browsable_webview);
		progressBar = getView().findViewById(R.id.browsable_progressbar);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		webView.setViewPager(getWindowService().getWindowView().getWindowViewPager());
		// JavaScript is on; pinch zoom is built in, but the on-screen zoom buttons are hidden.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);

		webView.setWebChromeClient( new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				// The animated setProgress(int, boolean) exists only from API 24 (N), so older
				// versions set the progress without animation.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					progressBar.setProgress(newProgress, true);
				} else {
					progressBar.setProgress(newProgress);
				}

				// The bar hides at 100 and shows again for any lower value, so each new navigation
				// brings it back.
				if(newProgress == 100){
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Stores the page title, which getTitle then prefers over the tab's own title.
				setTitle(title);
			}
		});

		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);

				// Writes the field whenever it differs from the WebView's URL, including the first
				// time, while it is still null.
				if(!(currentUrl != null && currentUrl.equals(view.getUrl()))){
					currentUrl = view.getUrl();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Returning true cancels the WebView's own load, so YouTube links never open in
				// this tab; other links load normally. This overload takes a WebResourceRequest;
				// the String overload below carries the same logic.
				boolean isYoutubeUrl = CommonUtils.isYoutubeUrl(request.getUrl().toString());

				if(isYoutubeUrl) {
					if (backgroundPlayback) {
						// setAction replaces ACTION_VIEW, so the dispatched intent has the action
						// RESTORE and the link as its data.
						Intent intent = new Intent(Intent.ACTION_VIEW).setAction("RESTORE").setData(request.getUrl());
						getWindowService().dispatchIntent(intent);
					} else {
						getWindowService().minimizeWindow();
						Intent intent = new Intent(Intent.ACTION_VIEW).setData(request.getUrl());
						// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
						// a Service context, not from an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getWindowService().startActivity(intent);
					}
				}
				return isYoutubeUrl;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isYoutubeUrl = CommonUtils.isYoutubeUrl(url);

				if(isYoutubeUrl){
					if(backgroundPlayback){
						Intent i = new Intent(Intent.ACTION_VIEW)
								.setAction("RESTORE")
								.setData(Uri.parse(url));
						getWindowService().dispatchIntent(i);
					} else {
						getWindowService().minimizeWindow();
						Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getWindowService().startActivity(i);
					}
				}

				return isYoutubeUrl;
			}
		});

		// The subtitle doubles as the first address. Anything other than the one-argument
		// constructor's marker is loaded after both clients are installed, so its progress and
		// title are reported, and a YouTube address is dispatched rather than loaded.
		if(!getSubtitle().equals("com.replayyutils.WindowTube.tab.Browsable")) {
    		loadUrl(getSubtitle());
			}
	}

	public WindowViewService getWindowService(){
		return (WindowViewService) super.getService();
	}

	
	/**
	 * Returns true when the URL was handed off as a YouTube link, and for a null URL, which does
	 * nothing. Analytics is logged before the branch, so hand-offs are counted too.
	 */
	private boolean loadUrl(String url) {
		if(url == null){
			return true;
		}
		
		CommonUtils.AnalyticsLogger.logSelectContent(getWindowService(), "HOME", url,  "NEW WEBSITE");
		
		boolean isYoutubeVideo = CommonUtils.isYoutubeUrl(url);
		
		// A YouTube address is never shown in this WebView; it goes to the window service as a
		// RESTORE intent, the same way as in background playback.
		if(isYoutubeVideo){
			Intent i = new Intent(Intent.ACTION_VIEW).setAction("RESTORE").setData(Uri.parse(url));
			getWindowService().dispatchIntent(i);
		} else {
			webView.loadUrl(url);
		}
		
		return isYoutubeVideo;
	}
	
	private void setTitle(String title) {
		pageTitle = title;
	}
	
	@Override
	public String getTitle() {
		// Falls back to the tab's own title until the first onReceivedTitle arrives.
		return pageTitle == null ? super.getTitle() : pageTitle;
	}

	@Override
	public void restore() {

	}

	@Override
	public String getLabel() {
		// Before inflation and after close, webView is null, so the label falls back to the
		// subtitle: either the initial address or the marker.
		return webView != null ? webView.getUrl() : getSubtitle();
	}

	@Override
	public int getIconResId() {
		return getLabel() != null ? -1 : R.drawable.ic_public;
	}

	@Override
	public void minimize() {
	}

	@Override
	public void onTabSelected() {
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean hasOptionsMenu() {
		return true;
	}

	@Override
	public void onWindowClosed() {
	}

	@Override
	public void onWindowHidden() {

	}

	@Override
	public void close() {
		if(webView != null) {
			((ViewGroup) webView.getParent()).removeAllViews();
			webView.destroy();
			webView = null;
		}
		
		if(getView() != null && ((ViewGroup)getView()).getChildCount() > 0){
			((ViewGroup) getView()).removeAllViews();
		}
	}

	@Override
	public void goBack() {
		// Does nothing when the WebView has no history.
		if(webView.canGoBack()){
			webView.goBack();
		}
	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	@Override
	public void onWindowShown() {
	}

	@Override
	public ViewGroup getSuggestionContainer() {
		return null;
	}

	@Override
	public PopupWindow getPopupWindow() {
		// Built on the first request and then cached in optionsPopup.
		if(optionsPopup == null){
			LayoutInflater inflater = LayoutInflater.from(getWindowService());
			View popupView = inflater.inflate(R.layout.popup_options_home, getWindowService().getWindowView(), false);

			optionsPopup = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, true);

			optionsPopup.setTouchable(true);
			optionsPopup.setOutsideTouchable(true);
			// Before Android M a PopupWindow needs a background drawable for outside touches to
			// dismiss it, so a transparent one is set only on those versions.
			optionsPopup.setBackgroundDrawable(Build.VERSION.SDK_INT<Build.VERSION_CODES.M?
					new ColorDrawable(Color.TRANSPARENT) : null);
			
			popupView.findViewById(R.id.drop_down_refresh)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Each item dismisses the popup first, then passes its own view id to
							// onOptionsItemSelected.
							optionsPopup.dismiss();
							onOptionsItemSelected(v.getId());
						}
					});
			
			popupView.findViewById(R.id.drop_down_open_url).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					optionsPopup.dismiss();
					onOptionsItemSelected(v.getId());
				}
			});
			
			popupView.findViewById(R.id.drop_down_share).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					optionsPopup.dismiss();
					onOptionsItemSelected(v.getId());
				}
			});
			
		}
		
		return optionsPopup;
	}

	public void onOptionsItemSelected(int id) {
		switch (id){
				case R.id.drop_down_refresh:
					webView.reload();
					return;
				case R.id.drop_down_open_url:
					// The address is entered in the home tab's dialog and opens there.
					getWindowService().openTabOfClass(HomeTab.class, true);
					((HomeTab) getWindowService().getWindowView().getCurrentWindowTab()).showUrlDialog();
					return;
				case R.id.drop_down_share:
					// Shares only once a page has loaded; before that, getUrl returns null.
					if(webView.getUrl() != null) {
						CommonUtils.showShareChooser(getWindowService(), webView.getUrl());
					}
					return;
						
		}
	}

	@Override
	public EditText getSearchField() {
		return null;
	}
}
