/*
 * Implements the home tab of a floating window: a start page with shortcut buttons and a bookmark
 * list laid over an embedded web view, with a toolbar that switches between a page title and a
 * search bar. inflateLayout builds the view, then runs initViews, setListeners and setupContent in
 * that order, because the later two use the views the first looks up. Shortcuts, the search bar,
 * suggestion rows, bookmarks and the URL dialog all navigate through openUrl. openUrl either hands
 * YouTube addresses to the window service as a RESTORE intent, or loads the page and hides the
 * home container. Shared flags such as isYoutube, pageLoaded and animating link the web view
 * callbacks to the toolbar and the bookmark icon.
 */
package com.lanmeno.windowtube.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.adapter.BookmarkAdapter;
import com.lanmeno.windowtube.adapter.VideoListAdapter;
import com.lanmeno.windowtube.bookmark.BookmarkBank;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.lanmeno.windowtube.player.CustomWebView;
import com.lanmeno.windowtube.pojo.BookmarkItem;
import com.lanmeno.windowtube.tab.BrowseTab;
import com.lanmeno.windowtube.tab.SettingsTab;
import com.lanmeno.windowtube.tab.YoutubePlayerTab;
import com.lanmeno.windowtube.utils.AppSettings;
import com.lanmeno.windowtube.utils.CommonUtils;
import com.lanmeno.windowtube.utils.QuotedStringFetcher;

import java.io.File;
import java.net.URISyntaxException;
import java.util.List;

/**
 * A tab hosted by the window service. It registers itself as the click listener for the shortcut,
 * footer and toolbar buttons, and keeps its state in the fields below between callbacks.
 */
public class HomeTab extends AbstractPlayerView implements View.OnClickListener {

	/**
	 * Shortcut and footer buttons, looked up in initViews and dispatched by view id in onClick.
	 */
	private View rateUsButton, shareAppButton, websiteButton,
			wikiButton, searchButton, youtubeButton, settingsButton,
			twitterButton, instagramButton, facebookButton;
	private View toolbarLogo, searchToggleButton;
	private LinearLayout suggestionContainer;
	private EditText searchBar;
	private ImageView bookmarkButton;
	private CustomWebView webView;
	private ProgressBar progressBar;
	/**
	 * isYoutube chooses between YouTube and Reddit for the yt_action shortcut, and decides whether
	 * intercepted YouTube links stay in the app. animating blocks setHomeShown while a circular
	 * reveal runs. pageLoaded becomes true once a page title arrives and false when the web view
	 * follows a non-YouTube link, and it gates the bookmark button.
	 */
	private boolean isYoutube, adsEnabled, animating, pageLoaded;
	private View bookmarkEmptyView;
	private RecyclerView bookmarkList;
	private PopupWindow optionsPopup;
	/**
	 * homeTitle is the last received page title, shown in the toolbar whenever home is hidden.
	 * lastLoadedUrl lets onLoadResource recheck bookmark state only once per page URL rather than
	 * once per resource.
	 */
	private String homeTitle, lastLoadedUrl;
	private TextView toolbarTitle;
	private ViewGroup homeContainer;

	private HomeTab(String tabName, String tabURL, Service service) {
		super(tabName, tabURL, service);
	}

	/**
	 * setupContent compares getSubtitle() with this same literal and loads a page at start only
	 * when the two differ.
	 */
	public HomeTab(Service service) {
		this("Home Tab", "WindowTab://HomeTab", service);
	}

	@Override
	public ViewGroup getSuggestionContainer() {
		return suggestionContainer;
	}

	public WindowViewService getWindowService() {
		return (WindowViewService) super.getService();
	}

	/**
	 * The home tab always reports itself active and not playing, and it always offers an options
	 * menu, which onTabSelected relies on to show the options button.
	 */
	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean hasOptionsMenu() {
		return true;
	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	/**
	 * Bookmark edits in this tab change the list returned by BookmarkBank, and this call asks the
	 * bank to save them when the window closes.
	 */
	@Override
	public void onWindowClosed() {
		// save bookmarks
		BookmarkBank.getInstance(getWindowService()).saveBookmarks();
	}

	@Override
	public void close() {
		// do nothing
	}


	@Override
	public void handleIntent(Intent intent) {
		if (intent==null || intent.getDataString()==null) return; // nothing to be handled here, return to caller
		String dataString = intent.getDataString();
		// When extractDomain finds no host, the later branches handle the flag strings, player
		// links and other network URLs.
		String host = CommonUtils.extractDomain(dataString);
		if (host!=null) {
			// launch youtube player instead -- for mobile youtube.com via sharing or via youtu.be
			if (host.startsWith("youtu.be") || host.startsWith("m.youtube.com") || host.startsWith("youtube.com")) {
				getWindowService().openTabOfClass(YoutubePlayerTab.class, true, intent);
				return;
			}
			// other hosts open in this tab
			if (getWindowService().isMiniScreenDecor()) {
				List<AbstractPlayerView> windowTabs =
						getWindowService().getWindowView().getWindowTabs();
				for (AbstractPlayerView av : windowTabs) {
					if (av instanceof YoutubePlayerTab) ((YoutubePlayerTab) av).toggleMiniscreen();
				}
			} else if (getWindowService().isFullscreenDecor()) {
				List<AbstractPlayerView> windowTabs =
						getWindowService().getWindowView().getWindowTabs();
				for (AbstractPlayerView av : windowTabs) {
					if (av instanceof YoutubePlayerTab) ((YoutubePlayerTab) av).toggleFullscreen();
				}
			}
			// Site code 0 passes the data string unchanged to openUrl, then the window service
			// makes this tab current.
			openSite((byte) 0, dataString);
			getWindowService().openTab(this, true);
		} else if (intent.getDataString().contains("bgp://")) {
			if (intent.getDataString().equals("bgp://true")) {
				isYoutube = true;
				((TextView) youtubeButton).setText("YouTube");
			} else {
				isYoutube = false;
				((TextView) youtubeButton).setText("Reddit");
			}
			return;
		} else if (intent.getDataString().contains("ad://")) {
			adsEnabled = intent.getDataString().equals("ad://true");
			onAdsChanged(adsEnabled);
			return;
		} else {
			// player urls open in the player tab
			if (intent.getDataString().startsWith(CommonUtils.TAB_URI + File.separator + "wtplayer")) {
				if (!getWindowService().hasTab(YoutubePlayerTab.class)) {
					getWindowService().openTabOfClass(YoutubePlayerTab.class, true, intent);
				}
				return;
			}
			else if (dataString != null && !dataString.isEmpty()
					&& URLUtil.isNetworkUrl(dataString)) {
				// Reached only when extractDomain returned null but the string is still a network
				// URL, so getHost is tried as a second parser. In this branch the tab is opened
				// before the player decor is toggled, the reverse of the first branch.
				try {
					if (CommonUtils.getHost(dataString) != null) {
						// launch in a normal browser tab
						openSite((byte) 0, dataString);
						getWindowService().openTab(this, true);
						if (getWindowService().isMiniScreenDecor()) {
							List<AbstractPlayerView> windowTabs =
									getWindowService().getWindowView().getWindowTabs();
							for (AbstractPlayerView av : windowTabs) {
								if (av instanceof YoutubePlayerTab) ((YoutubePlayerTab) av).toggleMiniscreen();
							}
						} else if (getWindowService().isFullscreenDecor()) {
							List<AbstractPlayerView> windowTabs =
									getWindowService().getWindowView().getWindowTabs();
							for (AbstractPlayerView av : windowTabs) {
								if (av instanceof YoutubePlayerTab) ((YoutubePlayerTab) av).toggleFullscreen();
							}
						}
					}
					// else don't process intent if no host can be read from the data
				} catch (URISyntaxException e) {
					// A malformed URI is logged and the intent is otherwise ignored.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Inflates the tab layout without attaching it to the window view, then wires it up. initViews
	 * must run before setListeners and setupContent, since both dereference the views it finds.
	 */
	@Override
	protected void inflateLayout(LayoutInflater layoutInflater) {
		View view = layoutInflater.inflate(R.layout.tab_home, getWindowService().getWindowView(), false);
		setView(view);
		initViews();
		setListeners();
		setupContent();

		// log HOME:NEW TAB
		CommonUtils.AnalyticsLogger.logContentType(getWindowService(), "HOME", "NEW TAB");
	}

	/**
	 * Caches every view reference the tab uses. The toolbar is also registered with setContainer,
	 * and the toolbar's children are searched inside it rather than in the whole layout.
	 */
	private void initViews() {
		View view = getView();
		wikiButton = view.findViewById(R.id.wiki_action);
		searchButton = view.findViewById(R.id.search_action);
		youtubeButton = view.findViewById(R.id.yt_action);
		instagramButton = view.findViewById(R.id.insta_action);
		facebookButton = view.findViewById(R.id.fb_action);
		twitterButton = view.findViewById(R.id.twitter_action);

		rateUsButton = view.findViewById(R.id.home_rate_us);
		shareAppButton = view.findViewById(R.id.home_share_app);
		websiteButton = view.findViewById(R.id.home_website);

		homeContainer = view.findViewById(R.id.home_container_action);
		webView = view.findViewById(R.id.home_webview);

		ViewGroup toolbar = view.findViewById(R.id.home_toolbar);
		setContainer(toolbar);
		toolbarLogo = toolbar.findViewById(R.id.home_toolbar_logo);
		toolbarTitle = toolbar.findViewById(R.id.home_toolbar_title);
		progressBar = view.findViewById(R.id.home_webview_progressbar);
		searchToggleButton = toolbar.findViewById(R.id.home_toolbar_search_button);
		searchBar = toolbar.findViewById(R.id.home_toolbar_searchbar);
		bookmarkButton = toolbar.findViewById(R.id.home_toolbar_bookmark);
		suggestionContainer = view.findViewById(R.id.search_suggestion_container);
		bookmarkEmptyView = view.findViewById(R.id.bookmark_emptyview);
		bookmarkList = view.findViewById(R.id.recyclerview_bookmarks);
		settingsButton = view.findViewById(R.id.home_action_settings);
	}

	/**
	 * Attaches behaviour to the cached views. The shortcut and toolbar buttons share onClick,
	 * while the bookmark toggle, web view touches, search bar focus, submit and typing, and the
	 * suggestion rows each get their own listener.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void setListeners() {
		wikiButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		toolbarLogo.setOnClickListener(this);
		searchToggleButton.setOnClickListener(this);
		youtubeButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		instagramButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);
		rateUsButton.setOnClickListener(this);
		shareAppButton.setOnClickListener(this);
		websiteButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// toggle the bookmark for the current page
				if (homeContainer.getVisibility() != View.GONE) return;
				// Clicks do nothing until onReceivedTitle has set pageLoaded. The check above also
				// ignores them while the home container is still showing or animating out.
				if (pageLoaded) {
					List<BookmarkItem> bookmarks = BookmarkBank.getInstance(getWindowService()).getBookmarks();
					// indexOfUrl returns -1 when the current URL is not bookmarked. A match
					// removes that entry; otherwise a new item is appended with the stored page
					// title and a favicon URL derived from the page.
					int index = BookmarkBank.getInstance(getWindowService()).indexOfUrl(webView.getUrl());
					if (index != -1) {
						bookmarks.remove(index);
						updateBookmarkIcon(false);
						// Removal notifies the single affected row, while an addition below
						// refreshes the whole adapter.
						bookmarkList.getAdapter().notifyItemRemoved(index);
					} else {
						BookmarkItem bookmarkItem = new BookmarkItem();
						bookmarkItem.setTitle(homeTitle);
						bookmarkItem.setFavIconURL(CommonUtils.getFaviconUrl(webView.getUrl()));
						bookmarkItem.setBookmarkURL(webView.getUrl());
						bookmarks.add(bookmarkItem);
						bookmarkList.getAdapter().notifyDataSetChanged();
						updateBookmarkIcon(true);
					}
					// The empty view replaces the list once the last bookmark is removed, and the
					// list returns as soon as one exists.
					if (bookmarks.size() <= 0) {
						updateBookmarkVisibility(false);
					} else {
						updateBookmarkVisibility(true);
					}
				}
			}
		});
		// A touch on the page while the home container covers it starts hiding the container, and
		// the touch never reaches the web view.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (homeContainer.getVisibility()==View.VISIBLE) {
					setHomeShown(false, true);
					// consume the touch while the home container is shown
					return true;
				}
				return false;
			}
		});
		searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus collapses the search UI back to the title. The bookmark button
				// comes back only if a page has loaded, and the keyboard is dismissed through the
				// view's window token.
				if (!hasFocus && v.getVisibility()==View.VISIBLE) {
					suggestionContainer.setVisibility(View.GONE);
					searchBar.setVisibility(View.GONE);
					bookmarkButton.setVisibility(pageLoaded ? View.VISIBLE : View.GONE);
					toolbarTitle.setVisibility(View.VISIBLE);
					// hide the keyboard
					InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
					if(inputMethodManager!=null) inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		View.OnClickListener onSuggestionClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// set the search bar text as that of this view's text
				String queryString = ((TextView) view).getText().toString();
				searchBar.setText(queryString);
				queryString = queryString.replaceAll(" ", "+");
				String url;
				// do a Google search for the search query
				if (Patterns.WEB_URL.matcher(queryString).matches()) {
					// an address/url
					if (CommonUtils.isValidIpv4(queryString) || queryString.startsWith("www.")
							|| queryString.startsWith("http://") || queryString.startsWith("https://")) {
						url = queryString;
					} else {
						url = "www." + queryString;
					}
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "http://" + url;
					}
				} else {
					// The search query is encoded from the original row text, not the '+' version
					// built above.
					url = "https://www.google.com/search?q=" + CommonUtils.encodeQuery(((TextView) view).getText().toString());
				}
				openUrl(url);
				// Clearing focus triggers the focus listener above, which hides the suggestions
				// and the keyboard.
				searchBar.clearFocus();
			}
		};
		// Suggestion rows are fixed children from the layout, so they get their listener once
		// here; typing later changes only their text and visibility.
		for (int i = 0; i < suggestionContainer.getChildCount(); i++) {
			suggestionContainer.getChildAt(i).setOnClickListener(onSuggestionClick);
		}

		searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts the IME search or done action, or a hardware Enter key-down. Shift+Enter
				// returns false, so the editor handles it itself.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE)
						|| (event != null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if(event==null || !event.isShiftPressed()) {
						// the user is done typing
						String queryString = v.getText().toString();
						// Same address-or-search conversion as the suggestion rows, read from the
						// editor's current text.
						queryString = queryString.replaceAll(" ", "+");
						String url;
						// do a Google search for the search query
						if (Patterns.WEB_URL.matcher(queryString).matches()) {
							// an address/url
							if (CommonUtils.isValidIpv4(queryString) || queryString.startsWith("www.")
									|| queryString.startsWith("http://") || queryString.startsWith("https://")) {
								url = queryString;
							} else {
								url = "www." + queryString;
							}
							if (!url.startsWith("http://") && !url.startsWith("https://")) {
								url = "http://" + url;
							}
						} else {
							url = "https://www.google.com/search?q=" + CommonUtils.encodeQuery(v.getText().toString());
						}
						openUrl(url);
						v.clearFocus();
						// Returning true tells the editor the action was handled.
						return true;
					}
				}
				return false;
			}
		});
		searchBar.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void afterTextChanged(Editable editable) {
				// Each edit fires a new suggestion request, and emptying the field hides the
				// suggestions instead of fetching.
				String queryString = editable.toString();
				if (queryString.length()==0) {
					if (suggestionContainer.getVisibility()!=View.GONE) {
						suggestionContainer.setVisibility(View.GONE);
					}
					return;
				}
				if (suggestionContainer.getVisibility() != View.VISIBLE)
					suggestionContainer.setVisibility(View.VISIBLE);
				// Spaces become '+' before the text is appended to the suggestion request URL.
				queryString = queryString.replace(" ", "+");
				// fetch search suggestions for the query
				new QuotedStringFetcher(new QuotedStringFetcher.ResultListener() {
					@Override
					public void onResult(boolean success, List<String> results) {
						// The first result entry is skipped, so results[i] fills row i-1, and at
						// least two entries are needed to show anything. For example, four results
						// fill rows 0 to 2, and the rows after that keep their earlier text and
						// visibility.
						if (success && results.size() >= 2) {
							for (int i = 1; i < results.size(); i++) {
								((TextView) suggestionContainer
										.getChildAt(i - 1))
										.setText(HtmlCompat.fromHtml(
												CommonUtils.decodeUnicodeEscapes(results.get(i)),
												HtmlCompat.FROM_HTML_MODE_LEGACY));
								suggestionContainer.getChildAt(i - 1).setVisibility(View.VISIBLE);
							}
						}
					}
				}).execute("https://www.google.com/complete/search?client=psy-ab&xssi=t&gs_ri=gws-wiz&hl=en&q=" + queryString);
			}
		});
	}

	/**
	 * Puts the tab in its start state, with home showing and the web view invisible. It then
	 * builds the bookmark list, configures the web view and its clients, and loads a start page if
	 * one was given.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupContent() {
		// home container setup and webview
		homeContainer.setVisibility(View.VISIBLE);
		webView.setVisibility(View.INVISIBLE);
		toolbarTitle.setText(getTitle());

		// bookmarks setup
		List<BookmarkItem> bookmarks = BookmarkBank.getInstance(getWindowService()).getBookmarks();
		// The empty view takes the list's place when no bookmarks exist.
		if (bookmarks.size() <= 0) {
			updateBookmarkVisibility(false);
		} else {
			updateBookmarkVisibility(true);
		}
		bookmarkList.setLayoutManager(new LinearLayoutManager(getWindowService(), RecyclerView.VERTICAL, false));
		// BookmarkAdapter reports row actions by view id. The delete id removes the entry and
		// resets the bookmark icon if that entry was the open page; any other id opens the
		// bookmark through openUrl.
		bookmarkList.setAdapter(new BookmarkAdapter(bookmarks, new VideoListAdapter.BookmarkClickListener() {
			@Override
			public void onItemAction(int actionTag, int position) {
				List<BookmarkItem> bookmarks = BookmarkBank.getInstance(getWindowService()).getBookmarks();
				if (actionTag==R.id.itemview_bookmark_delete) {
					// remove from bookmarks
					if (bookmarks.get(position).getBookmarkURL().equals(webView.getUrl())) {
						updateBookmarkIcon(false);
					}
					// The URL comparison above must read the item before removal, because
					// afterwards the same position points at the next entry.
					bookmarks.remove(position);
					bookmarkList.getAdapter().notifyItemRemoved(position);
					if (bookmarks.size() <= 0) updateBookmarkVisibility(false);
					else updateBookmarkVisibility(true);
				} else {
					BookmarkItem item = bookmarks.get(position);
					openUrl(item.getBookmarkURL());
				}
			}

			@Override
			public void onNext() {
			}
		}));

		webView.setViewPager(getWindowService().getWindowView().getWindowViewPager());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		// A wide viewport with an initial scale of 1 percent makes pages start zoomed out as far
		// as the web view allows. Pinch zoom stays enabled without the on-screen zoom buttons.
		webView.getSettings().setUseWideViewPort(true);
		webView.setInitialScale(1);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Animated progress is available from API 24, and older versions set the value
				// directly. The bar hides at 100 and shows for any other value.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					progressBar.setProgress(newProgress, true);
				} else {
					progressBar.setProgress(newProgress);
				}
				if (newProgress == 100) progressBar.setVisibility(View.GONE);
				else progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// A received title is taken as the sign that a page has loaded, which enables the
				// bookmark toggle.
				pageLoaded = true;
				setPageTitle(title);
			}
		});
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// update bookmark icon if this resource is not from the last loaded url
				if (lastLoadedUrl==null || !lastLoadedUrl.equals(view.getUrl())) {
					lastLoadedUrl = view.getUrl();
					// check if this url is in bookmarks
					updateBookmarkIcon(
							BookmarkBank.getInstance(getWindowService()).indexOfUrl(lastLoadedUrl) != -1);
				}
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				// Asks the user whether to continue past a certificate error. The primary error
				// code picks the message, and other codes keep the generic text. Continue and
				// cancel are passed to the handler.
				AlertDialog.Builder builder = new AlertDialog.Builder(getWindowService());
				String message = "SSL Certificate error.";
				switch (error.getPrimaryError()) {
					case SslError.SSL_UNTRUSTED:
						message = "The certificate authority is not trusted.";
						break;
					case SslError.SSL_EXPIRED:
						message = "The certificate has expired.";
						break;
					case SslError.SSL_IDMISMATCH:
						message = "The certificate Hostname mismatch.";
						break;
					case SslError.SSL_NOTYETVALID:
						message = "The certificate is not yet valid.";
						break;
				}
				message += " Do you want to continue anyway?";
				builder.setTitle("SSL Certificate Error");
				builder.setMessage(message);
				builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.proceed();
					}
				});
				builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
				final Dialog dialog = builder.create();
				final Window window = dialog.getWindow();
				// A service has no activity window, so the dialog needs an overlay window type:
				// TYPE_PHONE before API 26 and TYPE_APPLICATION_OVERLAY from 26 on.
				window.setType(Build.VERSION.SDK_INT<Build.VERSION_CODES.O ?
						WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
				dialog.show();
			}

			// YouTube links are intercepted. With isYoutube set they go to the window service as a
			// RESTORE intent; otherwise the window is minimised and an outside app opens them.
			// Returning true stops the web view loading them, while other links load normally and
			// clear pageLoaded until the next title arrives.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				boolean isYoutubeUrl = CommonUtils.isYoutubeUrl(request.getUrl().toString());
				if (isYoutubeUrl) {
					// launch the tab with the url
					if (isYoutube) {
						Intent intent = new Intent(Intent.ACTION_VIEW).setAction("RESTORE").setData(request.getUrl());
						// dispatch intent to WindowViewService
						getWindowService().dispatchIntent(intent);
					} else {
						// minimize the window and open the url outside
						getWindowService().minimizeWindow();
						Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
						// NEW_TASK is required when starting an activity from a service context.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getWindowService().startActivity(intent);
					}
				} else {
					pageLoaded = false;
				}
				return isYoutubeUrl;
			}

			// String overload that the platform calls before API 24, with the same routing as the
			// request-based version above.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isYoutubeUrl = CommonUtils.isYoutubeUrl(url);
				if (isYoutubeUrl) {
					// launch the tab with the url
					if (isYoutube) {
						Intent intent = new Intent(Intent.ACTION_VIEW).setAction("RESTORE").setData(Uri.parse(url));
						// dispatch intent to WindowViewService
						getWindowService().dispatchIntent(intent);
					} else {
						// minimize the window and open the url outside
						getWindowService().minimizeWindow();
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getWindowService().startActivity(intent);
					}
				} else {
					pageLoaded = false;
				}
				return isYoutubeUrl;
			}
		});

		// open the home page if given
		if (!getSubtitle().equals("WindowTab://HomeTab")) {
			openUrl(getSubtitle());
		}

		TextView textView = getView().findViewById(R.id.home_version);
		textView.setText("Version 2.0.1");
	}

	/**
	 * Maps a site code to a URL and loads it. Code 0 loads defaultUrl as given; 1 and 2 fall back
	 * to their default site when defaultUrl is null; 3 depends on isYoutube; 4 to 6 ignore
	 * defaultUrl. Any other code does nothing.
	 */
	private void openSite(byte site, String defaultUrl) {
		switch (site) {
			case 0:
				// normal browse tab
				openUrl(defaultUrl);
				break;
			case 1:
				// wikipedia
				if (defaultUrl==null) {
					defaultUrl = "https://wikipedia.com/";
				}
				openUrl(defaultUrl);
				break;
			case 2:
				// google
				if (defaultUrl==null) defaultUrl = "https://google.com/";
				openUrl(defaultUrl);
				break;
			case 3:
				// youtube / reddit
				openUrl(isYoutube ? "https://m.youtube.com/" : "https://reddit.com/");
				break;
			case 4:
				// instagram
				openUrl("https://instagram.com/");
				break;
			case 5:
				// facebook
				openUrl("https://facebook.com/");
				break;
			case 6:
				// twitter
				openUrl("https://twitter.com/");
				break;
		}
	}

	/**
	 * Shows or hides the home container over the web view. On API 21 and later with animated set,
	 * it uses a circular reveal anchored at the top-left corner. Calls are ignored while animating
	 * is set. If the container has no size yet, the animation waits for the next layout pass.
	 * Title and logo update when the animation ends, or at once without animation.
	 */
	private void setHomeShown(boolean show, boolean animated) {
		if (animating) return;
		if (show) {
			bookmarkButton.setVisibility(View.GONE);
			// show home
			if (homeContainer.getVisibility() == View.VISIBLE) return;
			homeContainer.setVisibility(View.VISIBLE);
			getWindowService().getWindowView().getWindowViewPager().setPagingEnabled(true); // re-enable paging
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && animated) {
				int cx = homeContainer.getWidth();
				int cy = homeContainer.getHeight();
				if (cx==0 || cy==0) {
					// get layout measure during layout phase, then call callback onGlobalLayout()
					ViewTreeObserver vto = homeContainer.getViewTreeObserver();
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							homeContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							// The radius from corner (0,0) to the opposite corner is the
							// container's diagonal; for example, a 300 by 400 pixel container
							// gives 500.
							float finalRadius = (float) Math.hypot(homeContainer.getWidth(), homeContainer.getHeight());
							Animator circularReveal = ViewAnimationUtils.createCircularReveal(homeContainer, 0, 0, 0, finalRadius);
							circularReveal.setInterpolator(new AccelerateDecelerateInterpolator());
							circularReveal.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									animating = false;
									toolbarTitle.setText("Home Tab");
									// The logo shows an undo icon when there is a page to go back
									// to or the web view is visible, and the home icon otherwise.
									if (webView.canGoBack() || webView.getVisibility()==View.VISIBLE)
										((ImageView) toolbarLogo).setImageResource(R.drawable.ic_undo);
									else
										((ImageView) toolbarLogo).setImageResource(R.drawable.ic_home);
								}
							});
							circularReveal.start();
							// animating is set once the animation starts, so further setHomeShown
							// calls are ignored until onAnimationEnd clears it.
							animating = true;
						}
					});
					return;
				}
				// Use final radius.
				float finalRadius = (float) Math.hypot(cx, cy);
				Animator circularReveal = ViewAnimationUtils.createCircularReveal(homeContainer, 0, 0, 0, finalRadius);
				circularReveal.setInterpolator(new AccelerateDecelerateInterpolator());
				circularReveal.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						animating = false;
						toolbarTitle.setText("Home Tab");
						if (webView.canGoBack() || webView.getVisibility()==View.VISIBLE)
							((ImageView) toolbarLogo).setImageResource(R.drawable.ic_undo);
						else
							((ImageView) toolbarLogo).setImageResource(R.drawable.ic_home);
					}
				});
				circularReveal.start();
				animating = true;
			} else {
				animating = false;
				toolbarTitle.setText("Home Tab");
				if (webView.canGoBack() || webView.getVisibility()==View.VISIBLE)
					((ImageView) toolbarLogo).setImageResource(R.drawable.ic_undo);
				else
					((ImageView) toolbarLogo).setImageResource(R.drawable.ic_home);
			}
		} else {
			// Hiding home makes the web view visible first, so the page sits behind the shrinking
			// circle.
			bookmarkButton.setVisibility(View.VISIBLE);
			// hide home
			webView.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && animated) {
				int cx = homeContainer.getWidth();
				int cy = homeContainer.getHeight();
				if (cx==0 || cy==0) {
					// get layout measure during layout phase, then call callback onGlobalLayout()
					ViewTreeObserver vto = homeContainer.getViewTreeObserver();
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							homeContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							// Same diagonal radius as the reveal, but the circle runs from that
							// radius down to zero.
							float finalRadius = (float) Math.hypot(homeContainer.getWidth(), homeContainer.getHeight());

							// Create the animator for this view (the end radius is zero)
							Animator circularReveal = ViewAnimationUtils.createCircularReveal(homeContainer, 0, 0,
									finalRadius, 0);
							circularReveal.setInterpolator(new AccelerateDecelerateInterpolator());
							circularReveal.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									// The container becomes GONE only after the shrink ends. Its
									// scroll parent resets to the top so home reopens at its
									// start, and the toolbar shows the page title.
									animating = false;
									homeContainer.setVisibility(View.GONE);
									((ScrollView) homeContainer.getParent()).setScrollY(0);
									toolbarTitle.setText(homeTitle);
									((ImageView) toolbarLogo).setImageResource(R.drawable.ic_home);
								}
							});
							circularReveal.start();
							animating = true;
						}
					});
					return;
				}
				// get the final radius for the clipping circle
				float finalRadius = (float) Math.hypot(cx, cy);

				// Create the animator for this view (the end radius is zero)
				Animator circularReveal = ViewAnimationUtils.createCircularReveal(homeContainer, 0, 0,
						finalRadius, 0);
				circularReveal.setInterpolator(new AccelerateDecelerateInterpolator());
				circularReveal.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						animating = false;
						homeContainer.setVisibility(View.GONE);
						((ScrollView) homeContainer.getParent()).setScrollY(0);
						toolbarTitle.setText(homeTitle);
						((ImageView) toolbarLogo).setImageResource(R.drawable.ic_home);
					}
				});
				circularReveal.start();
				animating = true;
			} else {
				animating = false;
				homeContainer.setVisibility(View.GONE);
				((ScrollView) homeContainer.getParent()).setScrollY(0);
				toolbarTitle.setText(homeTitle);
				((ImageView) toolbarLogo).setImageResource(R.drawable.ic_home);
			}
		}
	}

	/**
	 * Loads a url into tab
	 * @param url the url to load
	 * @return true if the url is null or was handed to the player, false if it was loaded
	 * in the webview.
	 */
	private boolean openUrl(String url) {
		if (url==null) return true;
		boolean isYoutubeUrl = CommonUtils.isYoutubeUrl(url);
		// YouTube URLs are never loaded in this web view; the window service receives them as a
		// RESTORE view intent instead.
		if (isYoutubeUrl) {
			// launch the tab with the url
			Intent intent = new Intent(Intent.ACTION_VIEW).setAction("RESTORE").setData(Uri.parse(url));
			// dispatch intent to WindowViewService
			getWindowService().dispatchIntent(intent);
		} else {
			webView.loadUrl(url);
			// Loading a page always hides the home container with animation, so the page becomes
			// visible.
			setHomeShown(false, true);
			// log HOME:NEW WEBSITE
			CommonUtils.AnalyticsLogger.logContentType(getWindowService(), "HOME", "NEW WEBSITE");
		}
		return isYoutubeUrl;
	}

	// store the page title and show it when the home container is hidden
	private void setPageTitle(String pageTitle) {
		// The title is stored even when null or empty. The toolbar changes only for a non-empty
		// title while home is hidden; otherwise setHomeShown shows homeTitle once home is hidden.
		homeTitle = pageTitle;
		if (pageTitle!=null && !pageTitle.isEmpty() && homeContainer.getVisibility()!=View.VISIBLE)
			toolbarTitle.setText(homeTitle);
	}

	private void onAdsChanged(boolean adsPresent) {
	}

	// show the filled or the border bookmark icon
	private void updateBookmarkIcon(boolean bookmarked) {
		bookmarkButton.setImageResource(bookmarked ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark_border);
	}

	// update bookmark list to show empty view if needed
	private void updateBookmarkVisibility(boolean hasList) {
		if (hasList) {
			bookmarkList.setVisibility(View.VISIBLE);
			bookmarkEmptyView.setVisibility(View.GONE);
		} else {
			bookmarkList.setVisibility(View.GONE);
			bookmarkEmptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows a themed overlay dialog for entering an address. When its window gains focus, the
	 * field is filled from the clipboard's first item. The play button turns the text into an
	 * address or a search and loads it.
	 */
	public void showUrlDialog() {
		// themed context for the dialog
		Context contextThemeWrapper = new ContextThemeWrapper(getWindowService(),
				R.style.AppBaseTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
		builder.setView(R.layout.play_url_dialog);
		final AlertDialog dialog = builder.create();
		final Window window = dialog.getWindow();
		// Same overlay window type choice as the certificate dialog, since a service shows this
		// dialog too.
		window.setType(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
				WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.getDecorView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (b) {
					// paste the url from the clipboard
					ClipboardManager clipboardManager
							= (ClipboardManager) getWindowService().getSystemService(Service.CLIPBOARD_SERVICE);
					if (clipboardManager != null) {
						if (clipboardManager.hasPrimaryClip()) {
							ClipData clipData = clipboardManager.getPrimaryClip();
							// Only the first clip item's text is used; a missing clip or a clip
							// without text leaves the field unchanged.
							if (clipData == null) return;
							ClipData.Item item = clipData.getItemAt(0);
							CharSequence pasteData = item.getText();
							if (pasteData == null) return;
							((EditText) view.findViewById(R.id.play_url_editText)).setText(pasteData.toString());
							Toast.makeText(getWindowService(), "Auto pasted!", Toast.LENGTH_SHORT).show();
						} else {
							// nothing to paste
							Toast.makeText(getWindowService(), "Nothing to paste", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getWindowService(), "Error! in pasting", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// The dialog's content views exist only after show(), so the buttons are looked up
		// afterwards.
		dialog.show();
		final View playButton = dialog.findViewById(R.id.btn_url_dialog);
		final EditText editText = dialog.findViewById(R.id.play_url_editText);
		View clearButton = dialog.findViewById(R.id.clear_url_edittext);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editText.setText("");
			}
		});
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// open the entered url or search for it
				String queryString = editText.getText().toString();
				queryString = queryString.replaceAll(" ", "+");
				String url;
				// do a Google search for the search query
				if (Patterns.WEB_URL.matcher(queryString).matches()) {
					// an address/url
					if (CommonUtils.isValidIpv4(queryString) || queryString.startsWith("www.")
							|| queryString.startsWith("http://") || queryString.startsWith("https://")) {
						url = queryString;
					} else {
						url = "www." + queryString;
					}
					if (!url.startsWith("http://") && !url.startsWith("https://")) {
						url = "https://" + url;
					}
				} else {
					url = "https://www.google.com/search?q=" + CommonUtils.encodeQuery(editText.getText().toString());
				}
				openUrl(url);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Handles the options popup items by view id; any other id does nothing.
	 */
	public void onMenuItemSelected(int id) {
		switch (id) {
			case R.id.drop_down_open_url:
				showUrlDialog();
				break;

			case R.id.drop_down_share:
				// share website
				if (webView.getUrl()!=null)
					CommonUtils.showShareChooser(getWindowService(), webView.getUrl());
				break;

			// Refresh first closes the search UI and suggestions, and it reloads only when a page
			// rather than the home container is showing.
			case R.id.drop_down_refresh:
				if (searchBar.getVisibility()==View.VISIBLE)
					searchBar.clearFocus();
				if (suggestionContainer.getVisibility()==View.VISIBLE)
					suggestionContainer.setVisibility(View.GONE);
				if (homeContainer.getVisibility()!=View.VISIBLE)
					webView.reload(); // refresh web page here
				break;
		}
	}

	@Override
	public void minimize() {
		// do nothing
	}

	@Override
	public void restore() {
		// do nothing
	}

	/**
	 * Shows the window's options button, since hasOptionsMenu always returns true. It then
	 * reapplies the ad state and scrolls the home container back to the top if it is showing.
	 */
	@Override
	public void onTabSelected() {
		if (hasOptionsMenu())
			getWindowService().getWindowView().setOptionsBtnVisibility(true);
		else
			getWindowService().getWindowView().setOptionsBtnVisibility(false);
		onAdsChanged(adsEnabled);
		// scroll to top only if home container is active
		if (homeContainer.getVisibility()==View.VISIBLE)
			((ScrollView) homeContainer.getParent()).setScrollY(0);
	}

	@Override
	public void onWindowHidden() {
		Log.d("HomeTab", "onHide: ");
	}

	/**
	 * Shared click handler. Settings, website, share, rate, the search toggle and the logo act and
	 * return directly. The wiki, search, Facebook, Twitter and Instagram shortcuts open a
	 * BrowseTab when the open-in-new-tab setting is on, or else fall through to openSite with
	 * their site code. yt_action always loads here; for example, wiki with the setting off sets
	 * site 1, and openSite loads its default address.
	 */
	@Override
	public void onClick(View view) {
		boolean newTab = AppSettings.getInstance(getWindowService()).isOpenInNewTab();
		byte site = 0;
		switch (view.getId()) {
			case R.id.home_action_settings:
				// open the settings tab
				getWindowService().openTabOfClass(SettingsTab.class, true);
				return;

			case R.id.home_website:
				// open the site
				getWindowService().minimizeWindow();
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://floating-app.example"));
				getWindowService().startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return;

			case R.id.yt_action:
				site = 3;
				break;

			case R.id.wiki_action:
				site = 1;
				if (newTab) {
					getWindowService().openTabOfClass(BrowseTab.class,
							true, new Intent().setData(Uri.parse("https://wikipedia.com/")));
					return;
				}
				break;

			case R.id.search_action:
				site = 2;
				if (newTab) {
					getWindowService().openTabOfClass(BrowseTab.class,
							true, new Intent().setData(Uri.parse("https://google.com/")));
					return;
				}
				break;

			case R.id.fb_action:
				site = 5;
				if (newTab) {
					getWindowService().openTabOfClass(BrowseTab.class,
							true, new Intent().setData(Uri.parse("https://facebook.com/")));
					return;
				}
				break;

			case R.id.twitter_action:
				site = 6;
				if (newTab) {
					getWindowService().openTabOfClass(BrowseTab.class,
							true, new Intent().setData(Uri.parse("https://twitter.com/")));
					return;
				}
				break;

			case R.id.insta_action:
				site = 4;
				if (newTab) {
					getWindowService().openTabOfClass(BrowseTab.class,
							true, new Intent().setData(Uri.parse("https://instagram.com/")));
					return;
				}
				break;

			case R.id.home_share_app:
				getWindowService().minimizeWindow();
				// share the app
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				String content = isYoutube ? "Want to play YouTube in background or in a resizable floating window while you use other apps?" +
						" Download the free Window Tube app from \nOfficial Website - http://floating-app.example\nPlay Store - https://play.google.com/store/apps/details?id=com.lanmeno.windowtube"
						: "Want to access your favorite websites like facebook, instagram, etc in resizable floating window while you use other apps?" +
						" Download the free Window Tube app from the Play Store - https://play.google.com/store/apps/details?id=com.lanmeno.windowtube";
				share.putExtra(Intent.EXTRA_TEXT, content);
				getWindowService().startActivity(Intent.createChooser(share, "Share using")
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				// The share is logged to analytics only the first time, tracked by the
				// pref_app_shared flag in preferences named after the app.
				SharedPreferences preferences = getWindowService().getSharedPreferences(
						getWindowService().getString(R.string.app_name), Service.MODE_PRIVATE);
				if (!preferences.getBoolean("pref_app_shared", false)) {
					// log SHARED:APP SHARED
					CommonUtils.AnalyticsLogger.logContentType(getWindowService(), "SHARED", "APP SHARED");
				}
				preferences.edit().putBoolean("pref_app_shared", true).apply();
				return;

			case R.id.home_rate_us:
				// go to the play store listing
				getWindowService().minimizeWindow();
				Intent rateIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.lanmeno.windowtube"));
				rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getWindowService().startActivity(rateIntent);
				return;

			case R.id.home_toolbar_search_button:
				// The first press opens the search bar with the cursor at the end and asks for the
				// keyboard. A second press submits a non-empty query with the same conversion as
				// the editor and closes the search UI; an empty query only clears focus.
				if (searchBar.getVisibility()!=View.VISIBLE) {
					searchBar.setVisibility(View.VISIBLE);
					bookmarkButton.setVisibility(View.GONE);
					toolbarTitle.setVisibility(View.GONE);
					searchBar.requestFocus();
					searchBar.setSelection(searchBar.getText().length());
					// show the keyboard
					InputMethodManager imm = (InputMethodManager) getWindowService().getSystemService(Service.INPUT_METHOD_SERVICE);
					if(imm != null) imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
				} else {
					// submit the search query
					String queryString = searchBar.getText().toString();
					if (queryString.length()>0) {
						queryString = queryString.replaceAll(" ", "+");
						String url;
						// do a Google search for the search query
						if (Patterns.WEB_URL.matcher(queryString).matches()) {
							// an address/url
							if (CommonUtils.isValidIpv4(queryString) || queryString.startsWith("www.")
									|| queryString.startsWith("http://") || queryString.startsWith("https://")) {
								url = queryString;
							} else {
								url = "www." + queryString;
							}
							if (!url.startsWith("http://") && !url.startsWith("https://")) {
								url = "http://" + url;
							}
						} else {
							url = "https://www.google.com/search?q=" + CommonUtils.encodeQuery(searchBar.getText().toString());
						}
						openUrl(url);
						searchBar.setVisibility(View.GONE);
						bookmarkButton.setVisibility(View.VISIBLE);
						toolbarTitle.setVisibility(View.VISIBLE);
					}
					searchBar.clearFocus();
				}
				return;

			// Home is shown if an animation is running, home is hidden or the web view is not
			// visible. Only when both are visible does a press hide home.
			case R.id.home_toolbar_logo:
				// show hide the home container
				if (animating || homeContainer.getVisibility() != View.VISIBLE
						|| webView.getVisibility()!=View.VISIBLE)
					setHomeShown(true, true);
				else setHomeShown(false, true);
				return;
		}

		// open the site in this tab
		openSite(site, null);
	}

	/**
	 * Back does nothing on a fresh tab with no history and a hidden web view. With home hidden, it
	 * steps back through web history, or shows home when there is none. With home showing over a
	 * page, it hides home.
	 */
	@Override
	public void goBack() {
		// nothing to go back to
		if (!webView.canGoBack() && webView.getVisibility()!=View.VISIBLE) return;
		// go to the last page if website navigation, or hide the webview if home page is active
		boolean visible = false;
		if (homeContainer.getVisibility()!=View.VISIBLE) {
			if (!webView.canGoBack())
				visible = true;
			else {
				webView.goBack();
				return;
			}
		}
		setHomeShown(visible, true);
	}

	@Override
	public void onWindowShown() {
		Log.d("HomeTab", "onShow: ");
	}

	@Override
	public int getIconResId() {
		// The home icon is used only when getLabel is null; any non-null label gives -1.
		return getLabel()!=null ? -1 : R.drawable.ic_home;
	}

	@Override
	public String getLabel() {
		// Before inflation webView is null, so the subtitle is returned.
		return webView!=null ? webView.getUrl() : getSubtitle();
	}

	@Override
	public EditText getSearchField() {
		return searchBar;
	}

	@Override
	public PopupWindow getPopupWindow() {
		// Built on the first request and reused after that. Being focusable and outside-touchable,
		// it dismisses when touched outside.
		if (optionsPopup==null) {
			View contentView = LayoutInflater.from(getWindowService())
					.inflate(R.layout.popup_options_home, getWindowService().getWindowView(), false);
			optionsPopup = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, true);
			optionsPopup.setTouchable(true);
			optionsPopup.setOutsideTouchable(true);
			// Before API 23 a popup needs a background to dismiss on outside touches, so a
			// transparent one is set; from 23 on, null is passed.
			optionsPopup.setBackgroundDrawable(Build.VERSION.SDK_INT < Build.VERSION_CODES.M
					? new ColorDrawable(Color.TRANSPARENT) : null);
			// children
			optionsPopup.getContentView().findViewById(R.id.drop_down_refresh).setOnClickListener(new PopupClick());
			optionsPopup.getContentView().findViewById(R.id.drop_down_open_url).setOnClickListener(new PopupClick());
			optionsPopup.getContentView().findViewById(R.id.drop_down_share).setOnClickListener(new PopupClick());
		}
		return optionsPopup;
	}

	/**
	 * Dismisses the popup, then forwards the clicked item's view id to onMenuItemSelected.
	 */
	private class PopupClick implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			optionsPopup.dismiss();
			onMenuItemSelected(view.getId());
		}
	}
}
