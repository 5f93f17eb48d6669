package com.lanmeno.windowtube.tab;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.material.snackbar.Snackbar;
import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.home.AbstractPlayerView;
import com.lanmeno.windowtube.home.PlaylistManager;
import com.lanmeno.windowtube.message.MessageActionView;
import com.lanmeno.windowtube.network.UrlCheckTask;
import com.lanmeno.windowtube.newplayer.DisplayData;
import com.lanmeno.windowtube.newplayer.FloatingWindowView;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.lanmeno.windowtube.player.CustomViewPager;
import com.lanmeno.windowtube.player.CustomWebView;
import com.lanmeno.windowtube.player.VideoControllerView;
import com.lanmeno.windowtube.pojo.VideoModel;
import com.lanmeno.windowtube.utils.AppSettings;
import com.lanmeno.windowtube.utils.CommonUtils;
import com.lanmeno.windowtube.utils.PlaybackNotifications;
import com.lanmeno.windowtube.utils.QuotedStringFetcher;
import com.lanmeno.windowtube.utils.TitleFetcher;
import com.lanmeno.windowtube.ytextractor.ExtractorException;
import com.lanmeno.windowtube.ytextractor.YoutubeStreamExtractor;
import com.lanmeno.windowtube.ytextractor.model.YTMedia;
import com.lanmeno.windowtube.ytextractor.model.YTSubtitles;
import com.lanmeno.windowtube.ytextractor.model.YoutubeMeta;

import common.app.util.log.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One object serves as the audio-focus, MediaPlayer, extractor, surface, click and WebView-size
 * listener, so every callback reads and writes the same fields below without any synchronisation
 * beyond running on the main thread.
 */
public class YoutubePlayerTab extends AbstractPlayerView implements AudioManager.OnAudioFocusChangeListener,
        VideoControllerView.MediaPlayerControl, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, YoutubeStreamExtractor.ExtractorListner,
        TextureView.SurfaceTextureListener, View.OnClickListener, MediaPlayer.OnInfoListener,
        CustomWebView.SizeChangedCallback {

    private static final String TAG = "WTPlayerTab";

    /**
     * Width divided by height of the current video, set in onVideoSizeChanged; it starts at the
     * 16:9 constant so adjustTextureViewAspectRatio fills the container until the real size is
     * known.
     */
    private double videoAspect = CommonUtils.YOUTUBE_ASPECT_RATIO_16_9;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private AudioManager audioManager;
    /**
     * Controller overlay for seeking and play/pause; it calls back into this tab as its
     * MediaPlayerControl.
     */
    VideoControllerView mediaController;
    TextureView textureView;
    ProgressBar spinner;
    EditText searchBar;
    CustomViewPager windowViewPager;
    FavoritesTab favoritesTab;
    CustomWebView webView;
    /**
     * URL of the watch page whose video is loaded in the player. onLoadResource compares it with
     * the page URL to tell a revisit of the same video from a new one, so clearing it forces the
     * next load to be treated as new.
     */
    String currentVideoUrl;
    /**
     * Last WebView URL seen in onLoadResource. A different URL marks a new page and triggers page
     * classification; further resource loads on the same URL go to the compat-capture branch
     * instead.
     */
    private String currentPageUrl;
    private String videoTitle;
    /**
     * True only once a title is known for the current video; the favorite button is shown and acts
     * only while it is set.
     */
    private boolean favEnabled;
    ViewGroup gestureContainer;

    /**
     * These byte states track only the start, pause and stopPlayer calls of this class, not the
     * MediaPlayer's internal state.
     */
    private static final byte STATE_PLAYING = 0;
    private static final byte STATE_PAUSED = 1;
    private static final byte STATE_STOPPED = 2;
    private byte playState = STATE_STOPPED;

    private boolean adVisible = false;
    private boolean videoSeekable = true;
    /**
     * Set once native playback or extraction failed and the compat or page-player path is in use;
     * cleared when a new stream is handed to the player.
     */
    private boolean videoFailed;
    /**
     * Persisted preference; when on, no streams are extracted and the WebView's own player plays
     * the video.
     */
    private boolean legacyMode;
    /**
     * Read only in onPageFinished, where a finished "about:blank" page with this flag set loads
     * suddenUrl or goes back.
     */
    private boolean videoPageActive;
    /**
     * True from the moment a non-playlist watch page is detected until a non-watch page is loaded.
     */
    private boolean onVideoPage;
    /**
     * Whether the next onPrepared should start playback; when false, a player that finishes
     * preparing is reset instead, and the compat capture branch stays inactive.
     */
    private boolean pendingPlay;
    /**
     * Set when a search is submitted; onPageFinished clears it and makes the WebView visible
     * again.
     */
    private boolean searching;

    private View logoView;
    private View searchButton;
    private LinearLayout suggestionContainer;
    private ImageView favoriteButton;
    private TextView titleView;
    /**
     * Last percentage from onBufferingUpdate, returned to the controller by getBufferPercentage.
     */
    private int bufferPercent;

    /**
     * Distinguishes a user pause from a focus-loss pause, so AUDIOFOCUS_GAIN resumes only pauses
     * caused by losing focus.
     */
    private boolean pausedByUser;

    private MediaSessionCompat mediaSession;
    private BroadcastReceiver noisyReceiver;
    private PopupWindow optionsPopup;

    /**
     * A watch URL containing this parameter is treated as a playlist page, where native playback
     * and favorites are switched off.
     */
    private static final CharSequence PLAYLIST_PARAM = "&list=";

    private AppSettings settings;

    /**
     * View below the player; adjustVideoContainerAspect moves its top margin to the toolbar height
     * plus the container height.
     */
    private View touchMask;

    private FrameLayout videoContainer;
    private List<String> suggestions;
    /**
     * Master switch for the stream ping; nothing in this class sets it false.
     */
    private boolean pingEnabled = true;

    /**
     * pingRunnable is posted on this handler with a delay after a stream URL is handed to the
     * player and removed in onPrepared once playback starts.
     */
    private Handler pingHandler;
    /**
     * Stream URL the ping checks; empty or null skips the check.
     */
    private String pingUrl="";
    /**
     * Chooses what a failed ping does: true (compat stream) gives up to the page player, false
     * (extracted stream) tries the compat user agent first.
     */
    private boolean pingFromCompat;
    private Runnable pingRunnable;
    /**
     * Holds at most ten video ids that autoplay already loaded, so the related-video scan does not
     * pick them again.
     */
    private List<String> recentVideoIds = new ArrayList<>();

    /**
     * URL loaded when an "about:blank" page finishes while videoPageActive is set; cleared after
     * use.
     */
    private String suddenUrl;
    /**
     * First related video id from the page source not in recentVideoIds; onCompletion loads it
     * when autoplay is on, and it is reset to null for each new video page.
     */
    private String nextVideoId;

    /**
     * The subtitle doubles as the start page: configureWebView loads it, and getLabel returns it
     * when no WebView exists.
     */
    public YoutubePlayerTab(Service service) {
        this("HOME | YouTube", "https://m.youtube.com/", service);
    }

    private YoutubePlayerTab(String title, String subtitle, Service service) {
        super(title, subtitle, service);
    }

    /**
     * Fits the texture inside the 16:9 container. A wider video fills the width and gets height
     * ceil(containerWidth / aspect): a 1080-wide container and aspect 2.0 give height 540. A
     * narrower one fills the height and gets width ceil(containerHeight * aspect): height 608 and
     * aspect 4/3 give width 811. The early returns skip setLayoutParams when the size already
     * matches, which keeps the layout listeners that call this from triggering endless relayouts.
     */
    private void adjustTextureViewAspectRatio() {
        int newWidth, newHeight;
        AppLog.log(TAG,"adjustTextureViewAspectRatio: videoContainerAspect = "+CommonUtils.YOUTUBE_ASPECT_RATIO_16_9+" | videoAspect = "+videoAspect);
        if (CommonUtils.YOUTUBE_ASPECT_RATIO_16_9 < videoAspect) {
            newHeight = (int) Math.ceil(videoContainer.getWidth() / videoAspect);
            if (textureView.getHeight() == newHeight) return;
            ViewGroup.LayoutParams params = textureView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = newHeight;
            textureView.setLayoutParams(params);
            AppLog.log(TAG,"adjustTextureViewAspectRatio: ADJUSTED "+textureView.getWidth()+"x"+textureView.getHeight()+" newHeight = "+newHeight);
        } else if (CommonUtils.YOUTUBE_ASPECT_RATIO_16_9 == videoAspect) {
            ViewGroup.LayoutParams params = textureView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            textureView.setLayoutParams(params);
            AppLog.log(TAG,"adjustTextureViewAspectRatio: ADJUSTED "+textureView.getWidth()+"x"+textureView.getHeight());
        } else {
            newWidth = (int) Math.ceil(videoContainer.getHeight() * videoAspect);
            if (textureView.getWidth() == newWidth) return;
            ViewGroup.LayoutParams params = textureView.getLayoutParams();
            params.width = newWidth;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            textureView.setLayoutParams(params);
            AppLog.log(TAG,"adjustTextureViewAspectRatio: ADJUSTED "+textureView.getWidth()+"x"+textureView.getHeight()+" newWidth = "+newWidth);

        }
    }

    /**
     * Resizes the container back to 16:9 at its current width; the texture is fitted inside it
     * separately.
     */
    private void resetVideoAspectRatio() {
        adjustVideoContainerAspect(CommonUtils.YOUTUBE_ASPECT_RATIO_16_9,videoContainer.getWidth());
    }

    /**
     * Must run after setView in inflateLayout and before bindListeners. Toolbar widgets are looked
     * up inside the toolbar container registered through setContainer, the rest inside the tab's
     * root view.
     */
    private void findViews() {
        webView = getView().findViewById(R.id.yt_webview);
        videoContainer = getView().findViewById(R.id.videoSurfaceContainer);
        textureView = getView().findViewById(R.id.texture_view);
        spinner = getView().findViewById(R.id.my_spinner);
        touchMask = getView().findViewById(R.id.touch_mask_placeholder);
        gestureContainer = getView().findViewById(R.id.gesture_seek_container);
        setContainer((ViewGroup) getView().findViewById(R.id.youtube_toolbar_container));
        searchBar = getContainer().findViewById(R.id.youtube_toolbar_searchbar2);
        favoriteButton = getContainer().findViewById(R.id.youtube_toolbar_favorite);
        logoView = getContainer().findViewById(R.id.youtube_toolbar_logo);
        searchButton = getContainer().findViewById(R.id.youtube_toolbar_search_button);
        titleView = getContainer().findViewById(R.id.youtube_toolbar_title);
        suggestionContainer = getView().findViewById(R.id.search_suggestion_container);
    }

    /**
     * This runs before findViews, so nothing here may touch views directly; views are used only
     * inside callbacks that fire later. It requests audio focus once, registers the noisy receiver
     * (unregistered in close), and builds the player, media session and ping task.
     */
    private void initPlayback() {

        audioManager =(AudioManager) getService().getSystemService(Context.AUDIO_SERVICE);

        // The same attributes are used for the focus request and for the MediaPlayer created in
        // createMediaPlayer.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        if (audioManager != null) {

            // On API 26 and later focus is requested through an AudioFocusRequest; older versions
            // use the stream-based call. Both register this tab, so focus changes arrive in
            // onAudioFocusChange.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest audioFocusRequest = new AudioFocusRequest
                        .Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attributes)
                        .setAcceptsDelayedFocusGain(false)
                        .setWillPauseWhenDucked(false)
                        .setOnAudioFocusChangeListener(this)
                        .build();

                audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        }

        noisyReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                AppLog.log(TAG,"onReceive: mNoisyReceiver = "+intent);
                if (intent != null && intent.getAction()!=null) {
                    // Pause the playback
                    if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                        if (!legacyMode && mediaPlayer != null && playState == STATE_PLAYING) pause(true);
                    }
                    else if (!getService().isWebMode() && onVideoPage) {
                        if (legacyMode) {
                            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                                webView.onPause();
                            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                                webView.onResume();
                            }
                        } else if (mediaPlayer != null && playState == STATE_PLAYING) {
                            pause(true);
                        }
                    }
                }
            }
        };

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // At this point only the noisy filter is registered; close unregisters the receiver.
        getService().registerReceiver(noisyReceiver, filter);
        createMediaPlayer(attributes);

        windowViewPager = getService().getWindowView().getWindowViewPager();

        // Media-button intents are aimed at MediaButtonReceiver; handleIntent later passes them to
        // MediaButtonReceiver.handleIntent, which calls the session callback set below.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);

        intent.setClass(getService(), MediaButtonReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(getService(), 0, intent, 0);

        mediaSession = new MediaSessionCompat(getService(), "WTPlayerTab");
        mediaSession.setMediaButtonReceiver(pi);
        // The session claims both hardware media buttons and transport controls, so headset play
        // and pause reach onPlay and onPause.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // onPause() pauses as a user pause, so regaining audio focus does not resume it; onPlay() restarts
        // playback through start().
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPause() {
                super.onPause();
                pause(true);
            }

            @Override
            public void onPlay() {
                super.onPlay();
                mediaSession.setActive(true);
                start();
            }
        });

        // The preferences file is named after the app name string; onPopupOptionClicked writes the
        // same key to the same file.
        SharedPreferences wtPrefs = getService().getSharedPreferences(getService().getString(R.string.app_name),
                Context.MODE_PRIVATE);
        legacyMode = wtPrefs.getBoolean("pref_legacy_mode", false);
        if (legacyMode) getService().showMessage("Legacy Mode | ON", Snackbar.LENGTH_LONG);

        // The handler is bound to the looper of the thread running inflateLayout, so the ping runs
        // on that thread and only its network check runs on the pool.
        pingHandler  = new Handler();
        pingRunnable = new Runnable() {
            @Override
            public void run() {
                AppLog.log(TAG,"run: mPingerHandler checking ping...");
                // The check is skipped in legacy mode and when no stream URL has been set yet.
                if (pingEnabled && !legacyMode && pingUrl != null && !pingUrl.isEmpty()) {

                    new UrlCheckTask(new UrlCheckTask.UrlCheckListener() {
                        @Override
                        public void onResult(boolean valid) {
                            AppLog.log(TAG,"onPing: "+valid+" mPingerHandler run: " + pingUrl);
                            // A URL counted invalid while the player is not playing escalates: an
                            // extracted stream falls back to the compat agent, a compat stream to
                            // the page's own player.
                            if (!valid && playState != STATE_PLAYING) {
                                if (pingFromCompat) {
                                    handleVideoFailure();
                                } else {
                                    reloadWithCompatAgent();
                                }
                            }
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,pingUrl);
                }
            }
        };
    }

    /**
     * Called from onTabAdded, and from handleIntent when the favorites tab is missing. The
     * listener lets the favorites list drive the WebView, and each navigation it triggers is then
     * handled by onLoadResource like any other page.
     */
    private void initFavoritesTab() {

        favoritesTab = new FavoritesTab(getService());
        favoritesTab.setListener(new FavoritesTab.FavoritesListener() {
            @Override
            public void onPlayAll() {
                updateTitleText();
            }

            @Override
            public void onPlayingChanged(boolean inQueue,int newIndex) {
                // Turning queue mode on resumes at the current video's position in the queue when
                // it is there, otherwise at newIndex, and loads that entry; turning it off
                // unhighlights the playing row and resets the index to 0.
                if (PlaylistManager.getInstance().isQueueMode()) {
                    int indexInQueue = PlaylistManager.indexOfInQueue(currentVideoUrl);

                    if (indexInQueue == -1) PlaylistManager.getInstance().setIndex(newIndex);
                    else PlaylistManager.getInstance().setIndex(indexInQueue);

                    webView.stopLoading();
                    webView.loadUrl(PlaylistManager.getInstance().getActiveQueue().get(PlaylistManager.getInstance().getIndex()).getUrl());

                    getService().showMessage("Playing all Favorites | #"+(PlaylistManager.getInstance().getIndex()+1),
                            Snackbar.LENGTH_SHORT);

                    favoritesTab.getRecyclerView().getAdapter().notifyItemChanged(PlaylistManager.getInstance().getIndex());
                    favoritesTab.getRecyclerView().smoothScrollToPosition(PlaylistManager.getInstance().getIndex());
                } else {
                    favoritesTab.getRecyclerView().getAdapter().notifyItemChanged(PlaylistManager.getInstance().getIndex());
                    PlaylistManager.getInstance().setIndex(0);
                    Toast.makeText(getService(), "Playlist stopped!", Toast.LENGTH_SHORT).show();
                }
                updateTitleText();
            }

            @Override
            public void onVideoSelected(VideoModel favVideo, int position) {
                // Loads the chosen favorite only when the WebView is not already on that exact
                // URL, so tapping the playing video does not restart it.
                if (!webView.getUrl().equals(favVideo.getUrl())) {
                    webView.stopLoading();
                    webView.loadUrl(favVideo.getUrl());
                    getService().showMessage("Playing Song #" + (position + 1), Snackbar.LENGTH_SHORT);
                }
            }

            @Override
            public void onVideoDeleted(VideoModel favVideo, int position) {
                // Deleting the video currently on screen also resets the heart icon.
                if (PlaylistManager.getInstance().getActiveQueue().get(position).getUrl()!=null
                        && PlaylistManager.getInstance().getActiveQueue().get(position).getUrl().equals(currentVideoUrl)) {
                    favoriteButton.setImageResource(R.drawable.ic_favorite_border);
                }

                // The id is read before any removal because position refers to the active queue,
                // whose entries shift once something is removed.
                String videoId = PlaylistManager.getInstance().getActiveQueue().get(position).getVideoId();

                // In shuffle mode the shuffled queue entry is removed by position; the favorites
                // entry is always removed by looked-up id, so it does not depend on which list
                // position refers to.
                if (PlaylistManager.getInstance().isShuffle()) {
                    PlaylistManager.getInstance().getQueue().remove(position);
                }
                PlaylistManager.getInstance().getFavorites().remove(
                        PlaylistManager.indexOfVideo(videoId,PlaylistManager.getInstance().getFavorites()));

                // Notifying a range change after the removal renumbers the rows that moved up by
                // one.
                favoritesTab.getRecyclerView().getAdapter().notifyItemRemoved(position);
                favoritesTab.getRecyclerView().getAdapter().notifyItemRangeChanged(position, PlaylistManager.getInstance().getActiveQueue().size());

                getService().showMessage("Removed from favorites!", Snackbar.LENGTH_SHORT);

                // Deleting the entry that is currently playing in queue mode calls play(false) on
                // the favorites tab.
                if (PlaylistManager.getInstance().isQueueMode() && position == PlaylistManager.getInstance().getIndex()) {
                    favoritesTab.play(false);
                }

                // An emptied list switches the favorites tab back to its empty view.
                if (PlaylistManager.getInstance().getActiveQueue().size() == 0) favoritesTab.setListVisible(false);
            }

            @Override
            public void onShuffleChanged(boolean shuffleOn) {
                // After reshuffling, the index is recomputed from the current video's URL so the
                // queue position follows the video that is playing.
                PlaylistManager.getInstance().setIndex(PlaylistManager.indexOfInQueue(currentVideoUrl));
                updateTitleText();
            }
        });
        getService().getWindowView().addTab(favoritesTab);
    }

    /**
     * In queue mode the toolbar shows a 1-based position, so index 2 displays as "Playing #3";
     * otherwise it shows the page or video title.
     */
    private void updateTitleText() {
        titleView.setText(PlaylistManager.getInstance().isQueueMode() ?
                getService().getString(R.string.favorites)+" | Playing #"+(PlaylistManager.getInstance().getIndex()+1): videoTitle);
    }

    /**
     * Wires every listener once, after findViews has found the views and initPlayback has created
     * the MediaPlayer; all MediaPlayer callbacks go to this tab.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {

        textureView.setSurfaceTextureListener(this);

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnPreparedListener(this);

        webView.setOnSizeChangedCallback(this);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("https://m.youtube.com/");
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap reveals the search bar and keyboard; a second tap submits. Spaces
                // become '+' and other reserved characters are encoded. The WebView stays
                // hidden until onPageFinished sees the searching flag.
                if (searchBar.getVisibility() == View.VISIBLE) {
                    // An empty query leaves the page as is but still clears focus, which collapses
                    // the search bar.
                    String query = searchBar.getText().toString();
                    if (query.length() > 0) {
                        query = CommonUtils.encodeQuery(query);
                        Log.d(TAG, "manual done_searching query" + query);

                        searching = true;
                        webView.loadUrl("https://m.youtube.com/results?search_query=" + query);
                        webView.setVisibility(View.INVISIBLE);
                    }
                    // Clearing focus fires the focus listener below, which hides the bar, the
                    // suggestions and the keyboard.
                    searchBar.clearFocus();

                } else {
                    searchBar.setVisibility(View.VISIBLE);
                    favoriteButton.setVisibility(View.GONE);
                    titleView.setVisibility(View.GONE);
                    searchBar.requestFocus();
                    searchBar.setSelection(searchBar.getText().length());

                    InputMethodManager imm = (InputMethodManager) getService().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });
        // Losing focus while the bar is visible restores the toolbar: the title comes back, the
        // favorite button returns only when favEnabled is set, and the keyboard is hidden.
        searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "focus " + hasFocus);
                if (!hasFocus && v.getVisibility() == View.VISIBLE) {
                    // hide keyboard
                    suggestionContainer.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    favoriteButton.setVisibility(favEnabled ? View.VISIBLE : View.GONE);
                    searchBar.setVisibility(View.GONE);

                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            }
        });
        // Tapping a suggestion searches for its text; here only spaces become '+', other
        // characters are sent as typed.
        View.OnClickListener suggestionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = ((TextView) v).getText().toString();
                searchBar.setText(query);
                query = query.replaceAll(" ", "+");
                Log.d(TAG, "done_searching query" + query);

                searching = true;
                webView.loadUrl("https://m.youtube.com/results?search_query=" + query);
                webView.setVisibility(View.INVISIBLE);
                searchBar.clearFocus();
            }
        };
        // The listener goes on the suggestion rows that exist in the layout; afterTextChanged
        // fills those same rows by index.
        for (int i = 0; i < suggestionContainer.getChildCount(); i++) {
            suggestionContainer.getChildAt(i).setOnClickListener(suggestionClickListener);
        }

        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the Done or Search IME action or a hardware Enter key-down; Shift+Enter
                // is not consumed, so other listeners still see it.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event == null || !event.isShiftPressed()) {
                        // the user is done typing.
                        String query = v.getText().toString();
                        query = query.replaceAll(" ", "+");
                        Log.d(TAG, "done_searching query" + query);

                        searching = true;
                        webView.loadUrl("https://m.youtube.com/results?search_query=" + query);
                        webView.setVisibility(View.INVISIBLE);
                        v.clearFocus();
                        return true; // consume.

                    }
                }
                return false; // pass on to other listeners.
            }
        });

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d(TAG, "changed");

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.d(TAG, "after " + editable.toString());
                // Each edit refetches suggestions: empty text hides the list, any other text shows
                // it and starts a fetch.
                String query = editable.toString();
                if (query.length() == 0) {
                    if (suggestionContainer.getVisibility() != View.GONE) {
                        suggestionContainer.setVisibility(View.GONE);
                    }
                } else {
                    if (suggestionContainer.getVisibility() != View.VISIBLE) {
                        suggestionContainer.setVisibility(View.VISIBLE);
                    }
                    query = query.replace(" ", "+");
                    QuotedStringFetcher fetcher = new QuotedStringFetcher(new QuotedStringFetcher.ResultListener() {
                        @Override
                        public void onResult(boolean success, List<String> result) {
                            if (success) {
                                suggestions = result;
                                AppLog.log(TAG,"Suggestions = "+result.toString());

                                // The first result entry is skipped and the rest fill rows from
                                // the top: a four-entry result fills rows 0 to 2. A single-entry
                                // result fills nothing, and rows beyond the result keep their
                                // earlier text and visibility.
                                if (result.size() >= 2) {
                                    for (int i = 1; i < result.size(); i++) {
                                        ((TextView)suggestionContainer.getChildAt(i - 1)).setText(result.get(i));
                                        suggestionContainer.getChildAt(i - 1).setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    });
                    // The fetch is asynchronous; the listener above runs when the response
                    // arrives.
                    fetcher.execute("https://clients1.google.com/complete/search?client=youtube-reduced&hl=en&ds=yt&q=" + query);

                }
            }
        });
        // Toggles the current video's favorite state. A video already in favorites is removed from
        // favorites, and in shuffle mode from the queue; otherwise it is added to both as needed.
        // Nothing happens until favEnabled is set, and a URL without an extractable id only shows
        // a toast.
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favEnabled) {
                    String videoId = CommonUtils.extractVideoId(currentVideoUrl);

                    if (videoId != null) {
                        // Linear search by video id, so a video appears as a favorite whatever URL
                        // form it was saved from.
                        for (int i = 0; i < PlaylistManager.getInstance().getFavorites().size(); i++) {
                            if (videoId.equals(PlaylistManager.getInstance().getFavorites().get(i).getVideoId())) {
                                favoriteButton.setImageResource(R.drawable.ic_favorite_border);
                                PlaylistManager.getInstance().getFavorites().remove(i);
                                boolean removedFromQueue = false;
                                // In shuffle mode the queue holds its own entry, which is searched
                                // by id and removed with adapter notifications at its queue
                                // position.
                                if (PlaylistManager.getInstance().isShuffle()) {

                                    for (i=0; i<PlaylistManager.getInstance().getQueue().size(); i++) {
                                        if (videoId.equals(PlaylistManager.getInstance().getQueue().get(i).getVideoId())) {
                                            PlaylistManager.getInstance().getQueue().remove(i);
                                            favoritesTab.getRecyclerView().getAdapter().notifyItemRemoved(i);
                                            favoritesTab.getRecyclerView().getAdapter().notifyItemRangeChanged(i, PlaylistManager.getInstance().getQueue().size());

                                            if (PlaylistManager.getInstance().isQueueMode()) {
                                                favoritesTab.play(false);
                                            }

                                            if (PlaylistManager.getInstance().getQueue().size() == 0) {
                                                favoritesTab.setListVisible(false);
                                            }
                                            removedFromQueue = true;
                                            break;
                                        }
                                    }
                                }
                                // also reached in shuffle mode when the video was not found in the queue
                                if (!removedFromQueue) {
                                    favoritesTab.getRecyclerView().getAdapter().notifyItemRemoved(i);
                                    favoritesTab.getRecyclerView().getAdapter().notifyItemRangeChanged(i, PlaylistManager.getInstance().getFavorites().size());

                                    if (PlaylistManager.getInstance().isQueueMode()) {
                                        favoritesTab.play(false);
                                    }

                                    if (PlaylistManager.getInstance().getFavorites().size() == 0) {
                                        favoritesTab.setListVisible(false);
                                    }
                                }

                                Toast.makeText(getService(), "Removed from favorites!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // A new favorite is stored with the canonical mobile watch URL built from
                        // its id and the matching thumbnail URL; in shuffle mode the queue gets
                        // its own copy too.
                        if (PlaylistManager.getInstance().isShuffle()) {
                            PlaylistManager.getInstance().getQueue().add(new VideoModel(videoTitle,
                                    "https://m.youtube.com/watch?v=" + videoId, CommonUtils.getYoutubeThumbnailUrl(videoId),videoId));
                        }
                        PlaylistManager.getInstance().getFavorites().add(new VideoModel(videoTitle,
                                "https://m.youtube.com/watch?v=" + videoId, CommonUtils.getYoutubeThumbnailUrl(videoId),videoId));

                        // If the empty view was showing or the list was hidden, the list is made
                        // visible now that it has an entry.
                        favoritesTab.getRecyclerView().getAdapter().notifyItemInserted(PlaylistManager.getInstance().getActiveQueue().size());
                        if (favoritesTab.getEmptyView().getVisibility()!= View.GONE || favoritesTab.getRecyclerView().getVisibility()!= View.VISIBLE) {
                            favoritesTab.setListVisible(true);
                        }

                        favoriteButton.setImageResource(R.drawable.ic_favorite_filled);

                        Toast.makeText(getService(), "Added to favorites!", Toast.LENGTH_SHORT).show();
                        CommonUtils.AnalyticsLogger.logContentType(getService(),"WTPlayer","NEW FAV");
                    } else {
                        Toast.makeText(getService(), "Invalid Video Url!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        textureView.setOnTouchListener(new TouchListener(this));
    }

    /**
     * configureWebView runs last because it loads the start page, and the page callbacks need the
     * controller anchored and all listeners bound.
     */
    private void applyPlayerLayout() {
        mediaController.setAnchorView(videoContainer);

        // Below API 23 the spinner's indeterminate drawable is tinted with a colour filter.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            spinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getService(),
                    R.color.background_youtube), PorterDuff.Mode.SRC_IN);
        }

        configureWebView();
    }

    /**
     * Builds a script that finds the page's first video element and adds an 'ended' listener
     * calling notifyVideoEnd on the bridge registered as "_VideoEnabledWebView". The global
     * _ytrp_html5_video_last holds the element already hooked, so repeated injections from
     * onPageStarted, onPageFinished and handleVideoFailure add the listener once per element.
     */
    private void injectVideoEndListener() {
        AppLog.log(TAG, "injectOnVideoEndListener: injecting.. hasVideoFailed=" + videoFailed);

        String js = "javascript:var _ytrp_html5_video_last;" +
                "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";

        js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";

        js += "_ytrp_html5_video_last = _ytrp_html5_video;";

        js += "function _ytrp_html5_video_ended() {";
        js += "_VideoEnabledWebView.notifyVideoEnd();";
        js += "}";

        js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
        js += "}";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Gives up on native playback for this video and hands it to the page's own player.
     * pendingPlay false makes a late onPrepared reset the player and keeps the mini icon, the
     * player views are hidden, mini and fullscreen are left, the end listener is hooked, and 400
     * ms later a tap is simulated at the centre, 100 dp from the top, to start the page's video.
     */
    private void handleVideoFailure() {
        pendingPlay = false;
        videoFailed = true;
        getService().setKeepMiniIcon(!pendingPlay);
        if (mediaPlayer!=null) mediaPlayer.reset();
        if (isMiniScreen()) toggleMiniscreen();
        if (isFullscreen()) toggleFullscreen();
        setPlayerViewVisibility(View.GONE,View.GONE);
        AppLog.log(TAG, "loadCompatWebVideo: onVideoEnd pageFailed");
        injectVideoEndListener();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.simulateTap(webView.getWidth()/2f,
                        DisplayData.getInstance(getService()).dpToPx(100),webView);
            }
        },400);

        // The message is attached to this tab, so it belongs to the tab rather than the whole
        // window.
        getService().showTabMessage("Video fetching failed!", Snackbar.LENGTH_LONG,this);
    }

    /**
     * Resets the player and reloads the same page under an older user agent. videoFailed must be
     * set here, because onLoadResource's capture branch runs only while videoFailed, onVideoPage
     * and pendingPlay are true and this exact agent string is in use.
     */
    private void reloadWithCompatAgent() {
        videoFailed = true;
        if (mediaPlayer!=null) mediaPlayer.reset();
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4.4; Nexus 7 Build/JRO03D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19");
        webView.reload();

        AppLog.log(TAG, "onLoadResources: loadfailedcompatvideo reloading with compat UserAgentString");

        getService().showTabMessage("Video fetching failed! Switching to Compat Mode.", Snackbar.LENGTH_LONG,this);
    }

    /**
     * Configures the WebView and ends by loading the start page, which begins the page callbacks
     * below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {

        // An initial scale of 1 together with a wide viewport lets the page lay out at its own
        // width and zoom out to fit.
        webView.setInitialScale(1);

        webView.getSettings().setJavaScriptEnabled(true);
        // Page media needs a user gesture to start, which is why legacy and fallback playback
        // simulate a tap on the page.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(true);

        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Generic Build;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.83 Mobile Safari/537.36");

        // Page titles are used only off video pages; on a video page the title comes from
        // extraction metadata or from the oEmbed fetch.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                AppLog.log(TAG,"onReceivedTitle: "+title+" | "+view.getUrl());

                if (!onVideoPage) {
                    onTitleReceived(title);
                }
            }
        });

        // The capture state lives in this client: capturedVideoUrl holds a found stream URL,
        // linkCounter counts resource loads while one is awaited, awaitingVideoUrl and
        // allowVideoUrlCapturePlayback gate capture and playback, and hasAdDetected blocks capture
        // during an ad.
        webView.setWebViewClient(new WebViewClient() {
            String capturedVideoUrl ="";
            int linkCounter;
            boolean awaitingVideoUrl;
            boolean allowVideoUrlCapturePlayback;
            boolean hasAdDetected;

            // Called for every resource the page loads. A WebView URL that differs from
            // currentPageUrl is a new page and is classified as playlist, watch, youtu.be share
            // link or other; loads on the same URL run the compat capture and autoplay-toggle
            // checks instead.
            @Override
            public void onLoadResource(WebView view, String url) {

                AppLog.log(TAG, "onLoadResource: Webview.url = " + view.getUrl()+" | Url = " +url);

                if (!view.getUrl().equals(currentPageUrl)) {

                    currentPageUrl = view.getUrl();
                    hasAdDetected = false;
                    AppLog.log(TAG, "onLoadResource: NEW URL = " + currentPageUrl);

                    if (currentPageUrl.length() > 35 && (currentPageUrl.length() < 85) && currentPageUrl.substring(22, 30).equals("watch?v=")) {

                        // On playlist pages the page plays the videos itself, so pendingPlay is
                        // cleared, favorites are disabled and the mini icon is kept.
                        if (currentPageUrl.contains(PLAYLIST_PARAM)) {
                            AppLog.log(TAG,"onLoadResource: ON PLAYLIST PAGE");
                            pendingPlay = false;
                            favEnabled = false;
                            favoriteButton.setImageResource(R.drawable.ic_favorite_border);
                            favoriteButton.setVisibility(View.GONE);
                            getService().setKeepMiniIcon(!pendingPlay);
                            return;
                        }

                        // onVideoPage is set before the branches below so every later check sees
                        // it, including the fragment and revisit cases.
                        onVideoPage = true;

                        // A URL with a '#' fragment makes the player views invisible but keeps the
                        // player loaded; after a failure it does nothing.
                        if (currentPageUrl.contains("#")) {

                            if (videoFailed) return;
                            if (videoContainer.getVisibility() == View.VISIBLE)
                                setPlayerViewVisibility(View.INVISIBLE,View.INVISIBLE);

                        } else if (view.getUrl().equals(currentVideoUrl)) {

                            // Coming back to the same video while paused shows the player, resumes
                            // it and reloads the page. The reload is not reclassified because the
                            // page URL has not changed.
                            if (playState == STATE_PAUSED) {
                                AppLog.log(TAG, "onLoadResource: RESUMING LAST SAME VIDEO "+currentVideoUrl);
                                setPlayerViewVisibility(View.VISIBLE, View.VISIBLE);

                                start();
                                webView.reload();
                                AppLog.log(TAG, "onLoadResource: reloading RESUMED LAST SAME VIDEO PAGE... for static page");

                            } else if (playState==STATE_PLAYING && videoContainer.getVisibility() != View.VISIBLE
                                    && textureView.getVisibility() != View.VISIBLE) {
                                // Same video still playing but hidden: the views are only made
                                // visible again.
                                setPlayerViewVisibility(View.VISIBLE, View.VISIBLE);
                            }

                            return;
                        } else {

                            // A new video: a paused player is stopped first so it is not left
                            // holding the previous stream.
                            if (playState==STATE_PAUSED) stopPlayer();

                            currentVideoUrl = view.getUrl();
                            String videoId = CommonUtils.extractVideoId(currentVideoUrl);

                            // The heart reflects whether this id is already among the favorites.
                            if (PlaylistManager.getInstance().containsVideo(videoId)) {
                                favoriteButton.setImageResource(R.drawable.ic_favorite_filled);
                            } else {
                                favoriteButton.setImageResource(R.drawable.ic_favorite_border);
                            }
                            favoriteButton.setVisibility(View.VISIBLE);

                            AppLog.log(TAG, "onLoadResource: ON VIDEO PAGE URL = " + currentVideoUrl);

                            // In legacy mode nothing should start natively, so pendingPlay stays
                            // false and onPrepared would reset the player.
                            pendingPlay = !legacyMode;

                            // In queue mode a video that is in the queue moves the index and the
                            // list highlight to it; a video outside the queue calls play(false) on
                            // the favorites tab.
                            if (PlaylistManager.getInstance().isQueueMode()) {
                                if (PlaylistManager.getInstance().containsVideo(videoId)) {

                                    int indexInQueue = PlaylistManager.indexOfInQueue(currentVideoUrl);

                                    if (indexInQueue!=-1) {
                                        int prevIndex = PlaylistManager.getInstance().getIndex();
                                        PlaylistManager.getInstance().setIndex(indexInQueue);
                                        titleView.setText(favoritesTab.updateTitle());
                                        favoritesTab.getRecyclerView().getAdapter().notifyItemChanged(prevIndex);
                                        favoritesTab.getRecyclerView().getAdapter().notifyItemChanged(PlaylistManager.getInstance().getIndex());
                                        favoritesTab.getRecyclerView().smoothScrollToPosition(PlaylistManager.getInstance().getIndex());
                                    } else favoritesTab.play(false);

                                } else favoritesTab.play(false);
                            }

                            getService().setKeepMiniIcon(!pendingPlay);

                            // Legacy mode only fetches the title; the page plays the video itself.
                            if (legacyMode) {
                                loadFavoriteMeta(CommonUtils.extractVideoId(currentVideoUrl));
                            } else {

                                // The non-legacy path cancels the previous video's ping, hides the
                                // favorite button until a title arrives, restores the default user
                                // agent in case the compat agent was left set, and reloads the
                                // page. The reload keeps the same URL, so it is not classified
                                // again.
                                pingHandler.removeCallbacks(pingRunnable);
                                favEnabled = false;
                                favoriteButton.setVisibility(View.GONE);
                                AppLog.log(TAG, "onLoadResource: favEnabled false");
                                if (!webView.getSettings().getUserAgentString().equals("Mozilla/5.0 (Linux; Android 5.1.1; Generic Build;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.83 Mobile Safari/537.36")) {
                                    webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Generic Build;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.83 Mobile Safari/537.36");
                                }
                                webView.stopLoading();
                                webView.loadUrl(currentVideoUrl);
                                AppLog.log(TAG, "onLoadResource: reloading... for static page");

                                // Failure state and the autoplay candidate are reset before
                                // extraction so results from the previous video cannot leak in.
                                videoFailed = false;
                                nextVideoId = null;
                                extractStreams(currentVideoUrl);
                                // Container visible with the texture gone shows the loading
                                // spinner until onPrepared reveals the texture.
                                setPlayerViewVisibility(View.VISIBLE, View.GONE);
                            }
                        }
                    } else if (!currentPageUrl.equals("about:blank")){

                        // Any non-watch page other than "about:blank" ends the video page; in
                        // queue mode play(false) is called on the favorites tab.
                        if (PlaylistManager.getInstance().isQueueMode()) favoritesTab.play(false);

                        currentVideoUrl = "";

                        // A "watch?feature=youtu.be" share URL is rebuilt from its id into the
                        // canonical watch URL and loaded; the return leaves onVideoPage as it was
                        // until the rebuilt URL arrives.
                        if (currentPageUrl.contains("watch?feature=youtu.be")) {
                            String customUrl = CommonUtils.getYoutubeWatchUrl(CommonUtils.extractVideoId(currentPageUrl));

                            if (!customUrl.equals(currentPageUrl)) {
                                webView.stopLoading();
                                webView.loadUrl(customUrl);
                            }
                            AppLog.log(TAG, "onLoadResource: APP ACTION YT URL | RELOADING WITH NEW YT URL "+customUrl);
                            return;
                        } else {
                            AppLog.log(TAG, "onLoadResource: NOT on VIDEO PAGE");

                            // Leaving the video page disables favorites, hides the player and
                            // pauses native playback as a user pause.
                            onVideoPage = false;

                            favEnabled = false;
                            favoriteButton.setVisibility(View.GONE);
                            favoriteButton.setImageResource(R.drawable.ic_favorite_border);

                            // Only the home page clears pendingPlay here; other pages leave it
                            // set.
                            if (currentPageUrl.equals("https://m.youtube.com/")) {
                                pendingPlay = false;
                                getService().setKeepMiniIcon(!pendingPlay);
                            }

                            setPlayerViewVisibility(View.GONE, View.GONE);

                            if (playState==STATE_PLAYING) pause(true);
                        }
                    }
                } else {
                    // Same-page loads do nothing in legacy mode.
                    if (!legacyMode) {
                        // The compat capture runs only after reloadWithCompatAgent: the video
                        // failed, this is still a video page waiting to play, and the compat agent
                        // string is in use.
                        if (videoFailed && onVideoPage && pendingPlay
                                && webView.getSettings().getUserAgentString().equals("Mozilla/5.0 (Linux; Android 4.4.4; Nexus 7 Build/JRO03D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19")) {
                            String compatUrl;
                            // "action=watch" arms capture; "action=adstart" drops any captured
                            // URL, hides the container, resets the player and leaves mini or
                            // fullscreen; "action=adfinish" allows playback again and shows the
                            // spinner.
                            if (url.contains("action=watch")) {

                                hasAdDetected = false;
                                awaitingVideoUrl = true;
                                allowVideoUrlCapturePlayback = true;
                                AppLog.log(TAG, "onLoadResource: *** NON AD DETECTED ***");
                            } else if (url.contains("action=adstart")) {
                                hasAdDetected = true;
                                capturedVideoUrl = "";

                                allowVideoUrlCapturePlayback = false;
                                awaitingVideoUrl = false;

                                AppLog.log(TAG, "onLoadResource: *** AD DETECTED ***");
                                getService().showMessage("AD DETECTED", Snackbar.LENGTH_LONG);

                                videoContainer.setVisibility(View.INVISIBLE);
                                if (mediaPlayer != null) mediaPlayer.reset();
                                if (isMiniScreen()) toggleMiniscreen();
                                if (isFullscreen()) toggleFullscreen();

                            } else if (url.contains("action=adfinish")) {
                                hasAdDetected = false;

                                AppLog.log(TAG,"onLoadResource: AD FINISHED");

                                allowVideoUrlCapturePlayback = true;
                                awaitingVideoUrl = false;

                                setPlayerViewVisibility(View.VISIBLE, View.GONE);
                            }

                            // While a URL is awaited and none is captured, each resource load
                            // counts; on the 41st (the pre-increment exceeds 40) the counter
                            // resets and an eight-second prompt offers legacy mode.
                            if (allowVideoUrlCapturePlayback && awaitingVideoUrl) {
                                if (capturedVideoUrl==null || capturedVideoUrl.isEmpty()) {
                                    AppLog.log(TAG, "onLoadResource: +++++++++++++++++++++++++++++ "+linkCounter);
                                    if (++linkCounter > 40) {
                                        linkCounter = 0;
                                        MessageActionView msgView = MessageActionView.create(getService(), getService().getWindowView().getTabViewContainer());
                                        msgView.setDescription("Looks like video is not loading. Switch to Legacy Mode?");
                                        msgView.setActionText("Ok");
                                        msgView.setTimeout(8000L);
                                        msgView.setClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                setLegacyMode(true);
                                            }
                                        });
                                        msgView.show();
                                    }
                                }
                            }

                            // The test below parses as: no ad, and either (awaiting with a
                            // captured URL longer than 500 characters) or (this resource URL
                            // longer than 500 characters), each with
                            // "googlevideo.com/videoplayback?" in its first 70 characters. The
                            // length check comes first, so substring(0, 70) cannot run past the
                            // end.
                            compatUrl = capturedVideoUrl;

                            if (!hasAdDetected && (awaitingVideoUrl && compatUrl != null && compatUrl.length() > 500
                                    && compatUrl.substring(0, 70).contains("googlevideo.com/videoplayback?") ||
                                    url.length() > 500 && url.substring(0, 70).contains("googlevideo.com/videoplayback?"))) {
                                // A URL is stored only when none is captured, so the first
                                // matching resource wins.
                                if (compatUrl==null || compatUrl.isEmpty()) {
                                    capturedVideoUrl = url;
                                }
                                awaitingVideoUrl = false;

                                AppLog.log(TAG, "onLoadResource: COMPAT VIDEO URL = " + capturedVideoUrl);

                                // allowVideoUrlCapturePlayback is cleared at once, so later
                                // matching loads do not restart the player until the next
                                // "action=watch" or "action=adfinish".
                                if (allowVideoUrlCapturePlayback) {

                                    allowVideoUrlCapturePlayback = false;
                                    videoFailed = false;

                                    AppLog.log(TAG,"onLoadResource: allowVideoUrlCapture Playback");

                                    try {
                                        setPlayerViewVisibility(View.VISIBLE, View.GONE);
                                        videoSeekable = true;
                                        mediaPlayer.reset();
                                        mediaPlayer.setDataSource(capturedVideoUrl);
                                        mediaPlayer.prepareAsync();
                                        pingUrl = capturedVideoUrl;
                                        pingFromCompat = true;
                                        // The compat stream gets eight seconds to prepare; if the
                                        // ping then finds it invalid, pingFromCompat sends the
                                        // video to handleVideoFailure.
                                        pingHandler.postDelayed(pingRunnable,8000);
                                        AppLog.log(TAG,"onLoadResource: COMPAT VIDEO: mPingerHandler starting for 8000ms");
                                        AppLog.log(TAG,"onLoadResource: LOADING...COMPAT VIDEO");
                                        videoFailed = false;
                                        // After capture, the default user agent is restored and
                                        // the watch page reloaded. The page URL is unchanged, so
                                        // this reload is not handled as a new video page.
                                        // capturedVideoUrl is cleared so the next capture starts
                                        // empty.
                                        webView.stopLoading();
                                        if (!webView.getSettings().getUserAgentString().equals("Mozilla/5.0 (Linux; Android 5.1.1; Generic Build;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.83 Mobile Safari/537.36")) {
                                            webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Generic Build;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.83 Mobile Safari/537.36");
                                        }
                                        webView.loadUrl(currentVideoUrl);
                                        AppLog.log(TAG,"onLoadResource: FINAL COMPAT RELOAD");

                                        capturedVideoUrl = "";
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        handleVideoFailure();
                                        AppLog.log(TAG, "onLoadResource: onExtractionCompleted:compat Failed");
                                    }
                                }
                            }
                        } else if (url.equals("https://m.youtube.com/gen_204?a=autoplay&state=disabled")) {
                            // The page's autoplay toggle is mirrored into the settings by matching
                            // the exact gen_204 request URLs it sends.
                            getService().showMessage("Autoplay disabled", Snackbar.LENGTH_SHORT);
                            settings.setAutoplayEnabled(false);
                        } else if (url.equals("https://m.youtube.com/gen_204?a=autoplay&state=enabled")) {
                            getService().showMessage(settings.isLoopingEnabled()? "Disable looping to use Autoplay" : "Autoplay enabled", Snackbar.LENGTH_LONG);
                            settings.setAutoplayEnabled(true);
                        } else if (linkCounter != 0) {
                            linkCounter = 0;
                        }
                    }
                }
                super.onLoadResource(view, url);
            }

            // On a video page the end listener is injected again after 750 ms, to hook a video
            // element added after the page finished; the guard variable in the script prevents a
            // second listener on the same element.
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                AppLog.log(TAG,"onPageFinished: "+url);

                if (onVideoPage) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.log(TAG, "run: onvideoend pagefinised");
                            injectVideoEndListener();
                        }
                    }, 750L);
                }

                // A finished search results page shows the WebView that was hidden when the search
                // was submitted.
                if (searching) {
                    searching = false;
                    webView.setVisibility(View.VISIBLE);

                } else if (videoPageActive && url.equals("about:blank")) {
                    // The flag is cleared before loading, so the next "about:blank" finish is not
                    // handled again.
                    videoPageActive = false;
                    if (suddenUrl!=null) {
                        webView.loadUrl(suddenUrl);
                        AppLog.log(TAG,"onPageFinished: loading suddenURL = "+suddenUrl);
                        suddenUrl = null;
                    } else if (webView.canGoBack()) {
                        webView.goBack();
                    }
                } else if (legacyMode && onVideoPage) {
                    // In legacy mode a tap is simulated 300 ms after load to start the page's
                    // player, which needs a gesture.
                    AppLog.log(TAG, "onPageFinished: isInLegacyMode simulating click");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.simulateTap(webView.getWidth()/2f,
                                    DisplayData.getInstance(getService()).dpToPx(100),webView);
                        }
                    },300);
                } else if (videoFailed && onVideoPage) {
                    // After a failure the same tap starts the page's player for the fallback path.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.simulateTap(webView.getWidth()/2f,
                                    DisplayData.getInstance(getService()).dpToPx(100),webView);
                        }
                    },300);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AppLog.log(TAG,"onPageStarted: ");
                AppLog.log(TAG, "run: onvideoend pagestarted");
                // Injecting at page start hooks a video element that already exists early; the
                // guard stops double listeners when the later injections run.
                injectVideoEndListener();
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                boolean isYoutube = CommonUtils.isYoutubeUrl(request.getUrl().toString());
                AppLog.log(TAG,"shouldOverrideUrlLoading: "+ isYoutube + " | " + request.getUrl());

                if (isYoutube) {
                    return super.shouldOverrideUrlLoading(view, request);
                } else if (request.getUrl().toString().startsWith("source://")) {
                    try {
                        // Percent-decoding is needed because requestPageSource encodes the HTML
                        // with encodeURI before putting it in the URL.
                        final String pageSource = URLDecoder.decode(request.getUrl().toString(), "UTF-8").substring("source://".length());

                        List<String> matchList = new ArrayList<>();
                        // Captures the 11 non-whitespace characters after each
                        // compactVideoRenderer videoId key in the page's embedded data.
                        Pattern regex = Pattern.compile("compactVideoRenderer\":\\{\"videoId\":\"(\\S{11})");

                        Matcher regexMatcher = regex.matcher(pageSource);
                        while (regexMatcher.find() && (matchList.size()<10)) {
                            matchList.add(regexMatcher.group(1));
                        }

                        System.out.println(matchList.size() + " " + matchList);

                        // If every candidate is in recentVideoIds, nextVideoId keeps its earlier
                        // value, which is null right after a new video page starts.
                        for (String videoId : matchList) {
                            if (!recentVideoIds.contains(videoId)) {
                                nextVideoId = videoId;
                                break;
                            }
                        }

                        AppLog.log(TAG,"shouldOverrideUrlLoading: nextVideoId= https://m.youtube.com/watch?v="+nextVideoId);
                        return true;
                    } catch (UnsupportedEncodingException e) {
                        // A decode failure falls through to the final return true, so nothing is
                        // loaded.
                        Log.e(TAG, "failed to decode source", e);
                    }
                } else {
                    Intent openIntent = new Intent()
                            .setAction("RESTORE")
                            .setData(request.getUrl());

                    getService().dispatchIntent(openIntent);
                    return true;
                }
                return true;
            }

            // Same handling for the String-based callback used by older WebView versions.
            @Override
            public boolean shouldOverrideUrlLoading ( final WebView view, final String passedURL){

                boolean isYoutube = CommonUtils.isYoutubeUrl(passedURL);
                AppLog.log(TAG,"shouldOverrideUrlLoading: "+isYoutube + " | " + passedURL);
                if (isYoutube) {

                    return super.shouldOverrideUrlLoading(view, passedURL);

                } else if (passedURL.startsWith("source://")) {
                    try {
                        final String pageSource = URLDecoder.decode(passedURL, "UTF-8").substring("source://".length());

                        List<String> matchList = new ArrayList<>();
                        Pattern regex = Pattern.compile("compactVideoRenderer\":\\{\"videoId\":\"(\\S{11})");

                        Matcher regexMatcher = regex.matcher(pageSource);
                        while (regexMatcher.find() && (matchList.size()<10)) {
                            matchList.add(regexMatcher.group(1));
                        }

                        System.out.println(matchList.size() + " " + matchList);

                        for (String videoId : matchList) {
                            if (!recentVideoIds.contains(videoId)) {
                                nextVideoId = videoId;
                                break;
                            }
                        }

                        AppLog.log(TAG,"shouldOverrideUrlLoading: nextVideoId= https://m.youtube.com/watch?v="+nextVideoId);

                        return true;
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "failed to decode source", e);
                    }
                } else {
                    Intent openIntent = new Intent()
                            .setAction("RESTORE")
                            .setData(Uri.parse(passedURL));

                    getService().dispatchIntent(openIntent);
                    return true;
                }
                return true;
            }
        });

        webView.setOnLongClickListener(new LongClickListener(this));
        // The name must match the object the injected end-listener script calls.
        webView.addJavascriptInterface(new VideoEndBridge(),"_VideoEnabledWebView");

        // Loading the start page here begins the onLoadResource classification for the tab's first
        // page.
        webView.loadUrl(getSubtitle());
    }

    /**
     * Advances the queue index with wrap-around: with five entries, index 4 goes to 0 and index 2
     * to 3. The old row is refreshed so its highlight clears, and loading the next URL lets
     * onLoadResource handle it as a new video page.
     */
    private void playNextFavorite() {
        int indexInQueue = PlaylistManager.getInstance().getIndex();

        if (indexInQueue == PlaylistManager.getInstance().getActiveQueue().size()-1) {
            PlaylistManager.getInstance().setIndex(0);
        } else PlaylistManager.getInstance().setIndex(indexInQueue +1);

        favoritesTab.getRecyclerView().getAdapter().notifyItemChanged(indexInQueue);

        webView.loadUrl(PlaylistManager.getInstance().getActiveQueue().get(PlaylistManager.getInstance().getIndex()).getUrl());

    }

    /**
     * Resizes the container to the given aspect at width oldWidth. A height of 0 gives an infinite
     * or NaN ratio and aborts, as does an unchanged ratio. Height is rounded from width / aspect:
     * width 1080 at 16:9 gives 607.5 + 0.5, so 608. A zero width is first rebuilt from the height:
     * 608 gives width 1081.
     */
    private void adjustVideoContainerAspect(final double videoAspect,int oldWidth) {
        ViewGroup.LayoutParams params = videoContainer.getLayoutParams();
        double aspectRatio = (double) oldWidth / params.height;

        AppLog.log(TAG, "adjustVideoContainerAspectRatio: adjust these = "+oldWidth+"x"+params.height +
                " --- isfullscreen= "+isFullscreen()+" | isfloatingicon= "+getService().isIconified());
        if (Double.isNaN(aspectRatio) || Double.isInfinite(aspectRatio) || aspectRatio == videoAspect) {
            AppLog.log(TAG, "adjustVideoContainerAspectRatio: same ratio found or NaN|Infinity found | aborting ADJUSTING video container size");
            return;
        }

        AppLog.log(TAG, "adjustVideoContainerAspectRatio: ADJUSTING aspectRatio: from "+aspectRatio+" to "+videoAspect);

        AppLog.log(TAG, "adjustVideoContainerAspectRatio: oldSize "+oldWidth+"x"+params.height);
        if (oldWidth == 0) oldWidth = (int) (params.height*videoAspect + 0.5);

        params.height = (int)(oldWidth/videoAspect + 0.5);
        videoContainer.setLayoutParams(params);

        // The touch mask's top margin moves to 48 dp of toolbar plus the new container height, so
        // it starts right below the player.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) touchMask.getLayoutParams();
        lp.setMargins(0, DisplayData.getInstance(getService()).dpToPx(48) + params.height, 0, 0);

        AppLog.log(TAG, "adjustVideoContainerAspectRatio: ADJUSTED size "+oldWidth+"x"+params.height);
    }

    /**
     * Creates only the player and its controller; the player listeners are attached later in
     * bindListeners.
     */
    private void createMediaPlayer(AudioAttributes attributes) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(attributes);
        mediaController = new VideoControllerView(getService());
        mediaController.setMediaPlayer(this);
    }

    /**
     * A playing stream is stopped before extraction. The extractor reports back through
     * onExtractionDone or onExtractionGoesWrong.
     */
    private void extractStreams(String videoUrl) {
        if (playState==STATE_PLAYING) stopPlayer();
        YoutubeStreamExtractor extractor = new YoutubeStreamExtractor(this);
        extractor.useDefaultLogin().Extract(videoUrl);
    }

    /**
     * Asks the oEmbed JSON endpoint for the title and thumbnail of the given id; the listener
     * receives the result.
     */
    private void fetchVideoMetaData(final String videoId, TitleFetcher.TitleListener titleListener) {

        AppLog.log(TAG,"fetchVideoMetaData: for videoID = "+videoId);
        TitleFetcher titleFetcher = new TitleFetcher(videoId,titleListener);
        titleFetcher.execute("https://www.youtube.com/oembed?url=https://m.youtube.com/watch?v="
                +videoId +"&format=json");
    }

    /**
     * Only logs an analytics event for the new video.
     */
    private void onNewVideo(String title,String videoId) {
        AppLog.log(TAG,"onNewVideo: "+title+" | "+videoId);
        CommonUtils.AnalyticsLogger.logContentType(getService(),"WTPlayer","NEW VIDEO");
    }

    /**
     * Used in legacy mode and whenever extraction gives no metadata. When the title arrives it
     * sets the heart, enables favorites and passes the title on to the tab's title handling.
     */
    private void loadFavoriteMeta(final String videoId) {
        fetchVideoMetaData(videoId, new TitleFetcher.TitleListener() {
            @Override
            public void onTitleReceived(String title, String thumbnailUrl) {

                AppLog.log(TAG,"onVideoMetaRecieved: "+title);
                if (PlaylistManager.getInstance().containsVideo(videoId)) {
                    favoriteButton.setImageResource(R.drawable.ic_favorite_filled);
                } else {
                    favoriteButton.setImageResource(R.drawable.ic_favorite_border);
                }

                videoTitle = title;
                favEnabled = true;
                favoriteButton.setVisibility(View.VISIBLE);

                YoutubePlayerTab.this.onTitleReceived(title);
                AppLog.log(TAG,"onLoadResource: favEnabled true");
            }
        });
    }

    private void setLegacyMode(boolean enabled) {
        legacyMode = enabled;
        // Enabling stops and hides the native player and restores the default user agent so the
        // page loads in its normal form.
        if (enabled) {
            pendingPlay = false;
            setPlayerViewVisibility(View.GONE, View.GONE);
            stopPlayer();
            if (!webView.getSettings().getUserAgentString().equals("Mozilla/5.0 (Linux; Android 5.1.1; Generic Build;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.83 Mobile Safari/537.36")) {
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Generic Build;) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.83 Mobile Safari/537.36");
            }
        } else {
            // Disabling clears both URLs so the reload below is classified as a new video page and
            // the native path runs again.
            currentVideoUrl = "";
            currentPageUrl = "";
            pendingPlay = false;
        }

        getService().showMessage(enabled?"Legacy Mode | ON":"Legacy Mode | OFF", Snackbar.LENGTH_SHORT);
        webView.reload();

    }

    /**
     * The touch mask follows the container. The spinner shows only when the container is visible
     * and the texture is not, which is the loading state. Each call that shows the container adds
     * a one-shot layout listener that resets the container to 16:9 once it has a measured width.
     */
    private void setPlayerViewVisibility(int containerVisibility, int textureViewVisibility) {
        videoContainer.setVisibility(containerVisibility);
        touchMask.setVisibility(containerVisibility);
        textureView.setVisibility(textureViewVisibility);
        // Hiding the texture also hides the controller, so it does not float over an empty area.
        if (textureViewVisibility != View.VISIBLE) {
            if (mediaController.isShowing()) mediaController.hide();
        }
        spinner.setVisibility(containerVisibility == View.VISIBLE && textureViewVisibility!= View.VISIBLE ?
                View.VISIBLE : View.GONE);

        if (containerVisibility == View.VISIBLE) {
            videoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    videoContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    resetVideoAspectRatio();
                }
            });
        }

        AppLog.log(TAG, "setPlayerViewVisibility: " + containerVisibility+" | "+textureViewVisibility);
    }

    /**
     * Loads the canonical watch URL of the given id unless the WebView is already on it.
     */
    private void loadVideoById(String videoId) {
        String nextUrl = "https://m.youtube.com/watch?v=" + videoId;
        if (!webView.getUrl().equals(nextUrl)) {
            webView.stopLoading();
            webView.loadUrl(nextUrl);
        }
    }

    private void setAdFlag(boolean hasUnskippableAd) {

    }

    /**
     * Stores the title. While the player is hidden it posts a notification under the service
     * class's hash code, so each post replaces the previous one. In queue mode the toolbar keeps
     * the queue title, and favorites are enabled only on a video page with a known video URL.
     */
    private void onTitleReceived(String title) {

        videoTitle = title;

        if (videoContainer.getVisibility() != View.VISIBLE) {
            NotificationCompat.Builder notifBuilder =
                    PlaybackNotifications.buildNotification(getService(),videoTitle,mediaSession);
            notifBuilder.setContentTitle(videoTitle);
            Notification notification = notifBuilder.build();
            getService().getNotificationManager().notify(WindowViewService.class.hashCode(), notification);
        }

        if (!PlaylistManager.getInstance().isQueueMode()) titleView.setText(videoTitle);

        if (onVideoPage && currentVideoUrl!=null && !currentVideoUrl.isEmpty()) {
            favEnabled = true;
            favoriteButton.setVisibility(View.VISIBLE);
            onNewVideo(title, CommonUtils.extractVideoId(currentVideoUrl));
        }
    }

    private void playVideoUrl(String uri) {
        // A null URL means extraction gave nothing usable, so the compat agent is tried.
        if (uri==null) {
            reloadWithCompatAgent();
            return;
        }
        try {
            videoFailed = false;
            // stop and reset return the player to its idle state, which setDataSource requires;
            // onPrepared takes over once prepareAsync finishes.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(uri);
            mediaPlayer.prepareAsync();
            AppLog.log(TAG,"playVideoUrl: loading..."+uri);
        } catch (IOException e) {
            e.printStackTrace();
            handleVideoFailure();
            AppLog.log(TAG,"playVideoUrl: Failed");
        }
    }

    @Override
    public ViewGroup getSuggestionContainer() {
        return suggestionContainer;

    }

    @Override
    public WindowViewService getService() {
        return (WindowViewService) super.getService();
    }

    /**
     * Falls back to the constructor title until a page or video title is received.
     */
    @Override
    public String getTitle() {
        return videoTitle == null ? super.getTitle() : videoTitle;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean hasOptionsMenu() {
        return true;
    }

    public boolean isFullscreen() {
        return getService().isFullscreenDecor();
    }

    public boolean isMiniScreen() {
        return getService().isMiniScreenDecor();
    }

    /**
     * Opens a dialog that is pre-filled from the clipboard's first item. OK accepts any text from
     * which a video id can be extracted and loads its canonical mobile URL, which onLoadResource
     * then handles as a watch page.
     */
    public void showPlayUrlDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getService(),R.style.AppBaseTheme))
                .setView(R.layout.play_url_dialog).create();
        // The tab lives in a service window, so the dialog needs an overlay window type:
        // TYPE_APPLICATION_OVERLAY from API 26, TYPE_SYSTEM_ALERT before it.
        dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getDecorView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                AppLog.log(TAG,"onFocusChange"+hasFocus);
            }
        });
        // The dialog's views are looked up after show, once its content has been created.
        dialog.show();

        View okBtn = dialog.findViewById(R.id.btn_url_dialog);
        final EditText editText = dialog.findViewById(R.id.play_url_editText);

        ClipboardManager clipboard = (ClipboardManager) getService().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            if (clipboard.hasPrimaryClip()) {
                ClipData clip = clipboard.getPrimaryClip();
                ClipData.Item clipboardItem = clip.getItemAt(0);
                CharSequence clipText = clipboardItem.getText();

                if (clipText != null) {
                    editText.setText(clipText.toString());
                    Toast.makeText(getService(), "Auto pasted!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getService(), "Nothing to paste", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getService(), "Error! in pasting", Toast.LENGTH_SHORT).show();
        }

        dialog.findViewById(R.id.clear_url_edittext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invalid input keeps the dialog open and shows an error on the field.
                String videoId = CommonUtils.extractVideoId(editText.getText().toString());
                if (videoId!=null) {

                    dialog.dismiss();
                    String url = "https://m.youtube.com/watch?v=" + videoId;

                    webView.loadUrl(url);
                } else {
                    editText.setError("Not a valid YouTube video url!");
                }
            }
        });
    }

    /**
     * Stops without reset; the player must be reset and prepared again before it can start. Only
     * playState changes, not pendingPlay.
     */
    public void stopPlayer() {
        AppLog.log(TAG,"stop: ");
        mediaPlayer.stop();
        playState = STATE_STOPPED;
    }

    public void requestPageSource() {
        webView.loadUrl("javascript:this.document.location.href = 'source://' + " +
                "encodeURI(document.documentElement.outerHTML);");

    }
    /**
     * The player is stopped but kept; it is released only in close.
     */
    @Override
    public void onWindowClosed() {
        AppLog.log(TAG,"onClose: ");


        if (mediaPlayer != null) {
            if (mediaController != null && mediaController.isShowing()) {
                mediaController.hide();
            }
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        }
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public void handleIntent(Intent intent) {
        if (intent==null) return;

        AppLog.log(TAG,"onIntent: "+TAG+" = "+intent);

        // Media-button intents are dispatched to the session callback first; the data checks below
        // are separate.
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        if (intent.getDataString()!=null) {

            String data = intent.getDataString();
            // A YouTube link is normalised to the watch URL of its id and loaded unless the
            // WebView is already on it or it is the home page. The tab is then opened, and the
            // favorites tab is recreated if it is missing.
            if (data.contains("://youtu.be/") || data.contains("youtube.com")) {

                String videoId = CommonUtils.extractVideoId(data);
                if (videoId != null) data = CommonUtils.getYoutubeWatchUrl(videoId);

                if (!(data.equals(webView.getUrl())) && !data.equals("https://m.youtube.com/")
                        && (videoId != null || CommonUtils.isYoutubeUrl(data))) {
                    // Clearing currentVideoUrl makes onLoadResource treat the link as a new video
                    // even when it matches the last one played.
                    currentVideoUrl = "";

                    webView.loadUrl(data);

                    AppLog.log(TAG, "onIntent: loading..." + data);
                }
                getService().openTab(this,true);
                if (getService().getWindowView().getWindowTabs().indexOf(favoritesTab) < 0) initFavoritesTab();
            } else if (intent.getDataString().contains("bgp://")) {
                if (intent.getDataString().equals("bgp://false")) {
                    IntentFilter iFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                    getService().registerReceiver(noisyReceiver,iFilter);

                    iFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                    getService().registerReceiver(noisyReceiver,iFilter);
                }
            } else if (intent.getDataString().contains("ad://")) {
                adVisible = intent.getDataString().equals("ad://true");
                setAdFlag(adVisible);
            } else if (intent.getDataString().startsWith(CommonUtils.TAB_URI+ File.separator+"wtplayer") &&
                    intent.getData()!=null) {
                // A tab URI with path wtplayer/favorites opens the favorites tab only when one is
                // not already open; this tab is then opened without the flag passed on YouTube
                // links.
                if (!getService().hasTab(FavoritesTab.class)) {
                    List<String> pathSegments = intent.getData().getPathSegments();
                    if (pathSegments.size() >= 2 && pathSegments.get(0).equals("wtplayer") && pathSegments.get(1).equals("favorites")) {
                        getService().openTabOfClass(FavoritesTab.class, true, intent);
                    }
                }

                getService().openTab(this,false);
            }
        }

    }

    /**
     * The order is required: initPlayback creates the player that bindListeners attaches to,
     * findViews must come before any view access, and applyPlayerLayout loads the first page last.
     */
    @Override
    protected void inflateLayout(LayoutInflater layoutInflater) {
        setView(layoutInflater.inflate(R.layout.tab_wtplayer, getService().getWindowView(), false));
        settings = AppSettings.getInstance(getService());
        initPlayback();
        findViews();
        bindListeners();
        applyPlayerLayout();

        CommonUtils.AnalyticsLogger.logContentType(getService(), "WTPlayer", "NEW TAB");
    }

    /**
     * Records whether the pause came from the user, which decides whether regaining audio focus
     * resumes, then posts the paused notification and refreshes the controller button.
     */
    @Override
    public void pause(boolean user) {

        AppLog.log(TAG,"pause: ");

        mediaPlayer.pause();
        playState = STATE_PAUSED;

        this.pausedByUser=user;
        PlaybackNotifications.postNotification(getService().getNotificationManager(),PlaybackNotifications
                .buildPausedNotification(getService(),videoTitle,mediaSession));

        if (mediaController!=null && mediaController.isShowing()) mediaController.updatePausePlayButton();
    }

    public void onPopupOptionClicked(int optionId) {
        AppLog.log(TAG,"onPopupOptionClicked: "+optionId);
        switch (optionId) {
            // Refresh drops both URLs, so the reloaded page is classified from scratch and
            // extraction runs again.
            case R.id.drop_down_refresh:
                setPlayerViewVisibility(View.GONE,View.GONE);
                stopPlayer();
                mediaPlayer.reset();
                currentVideoUrl = null;
                currentPageUrl = null;
                webView.reload();
                break;
            case R.id.drop_down_open_url:
                showPlayUrlDialog();
                break;
            case R.id.drop_down_share:
                if (webView.getUrl()!=null) CommonUtils.showShareChooser(getService(), webView.getUrl());
                break;
            case R.id.drop_down_legacy_mode:

                // The toggled value is saved before it is applied, so it survives a restart.
                legacyMode = !legacyMode;

                SharedPreferences wtPrefs = getService().getSharedPreferences(getService().getString(R.string.app_name),
                        Context.MODE_PRIVATE);
                wtPrefs.edit().putBoolean("pref_legacy_mode",legacyMode).apply();

                setLegacyMode(legacyMode);
                break;
        }
    }

    /**
     * When the WebView is resized while the player is shown, the container is reset to 16:9 after
     * the next layout, and only after that layout is the texture refitted, because each step needs
     * the size produced by the one before.
     */
    @Override
    public void onSizeChanged(int w, int h) {
        AppLog.log(TAG,"onSizeChanged WebView: "+w+"x"+h+" --- "+CommonUtils.YOUTUBE_ASPECT_RATIO_16_9);

        if (videoContainer.getVisibility()==View.VISIBLE) {
            videoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    videoContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    resetVideoAspectRatio();
                    if (textureView.getVisibility() == View.VISIBLE) {
                        textureView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                adjustTextureViewAspectRatio();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean canSeekForward() {
        return videoSeekable;
    }

    /**
     * Releases in a set order: the player is reset then released, then the session, audio focus
     * and receiver. The WebView is detached from its parent before destroy. Nothing here checks
     * whether close already ran.
     */
    @Override
    public void close() {
        AppLog.log(TAG,"onDestroy: ");
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaSession.release();
        audioManager.abandonAudioFocus(this);
        getService().unregisterReceiver(noisyReceiver);
        if (webView!=null) {
            ((ViewGroup)webView.getParent()).removeAllViews();
            webView.destroy();
            webView = null;
        }
        if (getView()!=null && ((ViewGroup)getView()).getChildCount() >0) ((ViewGroup)getView()).removeAllViews();

        getService().getWindowView().removeTab(favoritesTab);
        favoritesTab = null;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    /**
     * Creates the favorites tab. In the first launches (count below 4), when YouTube is not the
     * default tab or the default index is not 0, it offers to make it the default; accepting
     * refreshes the settings tab if that is the one showing.
     */
    @Override
    public void onTabAdded() {
        AppLog.log(TAG,"onAttached: ");

        initFavoritesTab();

        if (getService().getLaunchCount() < 4 && (settings.getDefaultTabIndex() !=0 || !settings.isDefaultTab())) {

            MessageActionView msgView = MessageActionView.create(getService(), getService().getWindowView().getTabViewContainer());
            msgView.setDescription("Set YouTube as a default tab?");
            msgView.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settings.setDefaultTab(true);
                    settings.setDefaultTabIndex(0);

                    if (getService().getWindowView().getCurrentWindowTab().getClass().equals(SettingsTab.class)) {
                        SettingsTab settingsTab = (SettingsTab) getService().getWindowView().getCurrentWindowTab();
                        settingsTab.refreshSettings();
                    }
                }
            });

            msgView.show();
        }
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public void onOutsideTouch() {
        if (isMiniScreen() || isFullscreen()) {
            if (mediaController!=null && mediaController.isShowing()) {
                mediaController.hide();
            }
        }
    }

    @Override
    public void minimize() {

    }

    @Override
    public void restore() {

    }

    @Override
    public void onTabSelected() {

        AppLog.log(TAG,"onTabSelected: ");

        // hasOptionsMenu() is always true, so the options button is always shown.
        getService().getWindowView().setOptionsBtnVisibility(
                hasOptionsMenu());

        setAdFlag(adVisible);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Outside web mode native playback pauses as a user pause. In legacy mode the mini icon is
     * dropped, and with quick access the WebView is paused on a video page so the page player
     * stops too.
     */
    @Override
    public void onWindowHidden() {
        if (!getService().isWebMode()) {
            if (isPlaying()) pause(true);

            if (legacyMode) {
                getService().setKeepMiniIcon(false);
                if (settings.isQuickAccess()) {
                    if (onVideoPage) webView.onPause();
                }
            }
        }
    }

    /**
     * Switches between the mini player and the normal window. Entering sizes the window from the
     * shorter screen side divided by the mini-screen scale: 1080 px at scale 2 gives width 540 and
     * height round(540 / (16/9)), so 304, each plus 4 dp. Paging is disabled there, and the
     * toolbar, WebView and touch mask are hidden.
     */
    @Override
    public void toggleMiniscreen() {
        DisplayData displayData = DisplayData.getInstance(getService());
        if (isMiniScreen()) {

            // Leaving restores the original window params, re-enables paging and puts the
            // container back below the 48 dp toolbar.
            getService().getWindowView().getWindowViewPager().setPagingEnabled(true);
            getService().toggleMiniScreenDecor(getService().getWindowView().getOriginalParams());
            ((ViewGroup) logoView.getParent()).setVisibility(View.VISIBLE);

            webView.setVisibility(View.VISIBLE);
            touchMask.setVisibility(View.VISIBLE);
            setAdFlag(adVisible);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) videoContainer.getLayoutParams();
            params.setMargins(0, displayData.dpToPx(48), 0, 0);
            videoContainer.setLayoutParams(params);
            getService().getWindowView().updateBorderFocus(true);

        } else {

            getService().getWindowView().getWindowViewPager().setPagingEnabled(false);

            int screenSize = Math.min(displayData.getScreenWidth(),displayData.getScreenHeight());
            int videoContainerWidth = (int)(screenSize/settings.getMiniScreenScale() + 0.5);
            FloatingWindowView.ExtendedLayoutParams newParams = getService().getWindowView().new ExtendedLayoutParams(
                    videoContainerWidth+displayData.dpToPx(4), // width
                    (int) (videoContainerWidth/ CommonUtils.YOUTUBE_ASPECT_RATIO_16_9 + 0.5)+displayData.dpToPx(4), // height
                    Integer.MIN_VALUE,
                    Integer.MIN_VALUE,
                    64,
                    64);

            getService().toggleMiniScreenDecor(newParams);

            ((ViewGroup) logoView.getParent()).setVisibility(View.GONE);
            webView.setVisibility(View.INVISIBLE);
            touchMask.setVisibility(View.GONE);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) videoContainer.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            videoContainer.setLayoutParams(params);

        }
        if (mediaController != null && mediaController.isShowing()) {
            mediaController.hide();
        }

        AppLog.log(TAG, "toggleMiniScreen: "+ isMiniScreen());
    }

    /**
     * Switches between fullscreen and the normal window; leaving restores the toolbar, the
     * WebView, a container width that matches the window, and no rotation.
     */
    @Override
    public void toggleFullscreen() {
        DisplayData displayData = DisplayData.getInstance(getService());

        if (isFullscreen()) {

            getService().toggleFullscreenDecor(getService().getWindowView().getOriginalParams());
            ((ViewGroup) logoView.getParent()).setVisibility(View.VISIBLE);

            webView.setVisibility(View.VISIBLE);
            touchMask.setVisibility(View.VISIBLE);
            setAdFlag(adVisible);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) videoContainer.getLayoutParams();
            params.setMargins(0, displayData.dpToPx(48), 0, 0);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

            videoContainer.setLayoutParams(params);
            videoContainer.setRotation(0f);

            mediaController.findViewById(R.id.miniscreen).setVisibility(View.VISIBLE);
            ((ImageView) mediaController.findViewById(R.id.fullscreen)).setImageResource(R.drawable.ic_fullscreen);
            getService().getWindowView().updateBorderFocus(true);

        } else {

            int screenSize = Math.min(displayData.getScreenWidth(),displayData.getScreenHeight());
            boolean landscape = getService().getWindowView().isLandscape();

            FloatingWindowView.ExtendedLayoutParams newParams;
            if (landscape) {
                // In landscape the window is as tall as the shorter side minus 56 dp, and its
                // width follows 16:9 over that height minus the 4 dp border, plus the border back.
                int width =(int) Math.ceil((screenSize-displayData.dpToPx(56)-displayData.dpToPx(4))* CommonUtils.YOUTUBE_ASPECT_RATIO_16_9)+displayData.dpToPx(4);

                newParams = getService().getWindowView().new ExtendedLayoutParams(
                        width,
                        screenSize-displayData.dpToPx(56),
                        Integer.MIN_VALUE,
                        Integer.MIN_VALUE,
                        128,
                        128);

            } else {
                // In portrait the window is as wide as the shorter side and tall enough for a 16:9
                // picture on its side: with 1080 px and a 12 px border, ceil(1068 * 16/9) = 1899,
                // plus 12 gives 1911.
                int height = (int) Math.ceil((screenSize - displayData.dpToPx(4))*CommonUtils.YOUTUBE_ASPECT_RATIO_16_9)+displayData.dpToPx(4);

                newParams = getService().getWindowView().new ExtendedLayoutParams(
                            screenSize,
                            height,
                            Integer.MIN_VALUE,
                            Integer.MIN_VALUE,
                            128,
                            128);

            }


            getService().toggleFullscreenDecor(newParams);

            ((ViewGroup) logoView.getParent()).setVisibility(View.GONE);
            webView.setVisibility(View.INVISIBLE);
            touchMask.setVisibility(View.GONE);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) videoContainer.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            videoContainer.setLayoutParams(params);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;
            if (landscape) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // The portrait container is laid out landscape-shaped, long side as width and
                // screen width as height, and the 90 degree rotation below turns it upright into
                // the tall window.
                layoutParams.width = (int) Math.ceil ((screenSize - displayData.dpToPx(4))*CommonUtils.YOUTUBE_ASPECT_RATIO_16_9);
                layoutParams.height = screenSize;
            }
            layoutParams.gravity = Gravity.CENTER;

            videoContainer.setLayoutParams(layoutParams);
            videoContainer.setRotation(getService().getWindowView().isLandscape() ? 0f : 90f);

            mediaController.findViewById(R.id.miniscreen).setVisibility(View.GONE);
            ((ImageView) mediaController.findViewById(R.id.fullscreen)).setImageResource(R.drawable.ic_fullscreen_exit);

        }

        if (mediaController != null && mediaController.isShowing()) {
            mediaController.hide();
        }
        AppLog.log(TAG, "toggleFullScreen: "+ isFullscreen());
    }

    @Override
    public boolean isLooping() {
        return settings.isLoopingEnabled();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Gaining focus restores full volume and resumes only a pause that focus loss caused.
     * Permanent and transient loss both pause as non-user pauses, and ducking lowers the volume to
     * 30% while playback continues.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        AppLog.log(TAG,"onAudioFocusChange: "+focusChange);
        if (mediaPlayer==null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                mediaPlayer.setVolume(1.0f, 1.0f);
                if (playState==STATE_PAUSED && !pausedByUser) start();

                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                if (playState==STATE_PLAYING) pause(false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                if (playState==STATE_PLAYING) pause(false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                // Lower the volume, keep playing
                mediaPlayer.setVolume(0.3f, 0.3f);
                break;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
    }

    /**
     * The controller layout is chosen on each tap, so the mini layout follows the current decor
     * mode.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.texture_view) {
            if (mediaController != null) {
                mediaController.setControllerView(isMiniScreen()?R.layout.media_controller_mini : R.layout.media_controller);
                if (!mediaController.isShowing()) mediaController.showDefault();
            }
        }
    }

    /**
     * Completion is handled in priority order: queue mode advances the favourites, otherwise
     * looping restarts, otherwise autoplay loads nextVideoId if autoplay is enabled and an id was
     * found.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        AppLog.log(TAG,"onCompletion: ");

        if (PlaylistManager.getInstance().isQueueMode()) playNextFavorite();
        else if (settings.isLoopingEnabled()) start();
        else if (settings.isAutoplayEnabled() && nextVideoId!= null && !nextVideoId.isEmpty()) {
            loadVideoById(nextVideoId);
            // The history is capped at ten: the eleventh id drops the oldest before it is added.
            if (recentVideoIds.size() == 10) recentVideoIds.remove(0);
            recentVideoIds.add(nextVideoId);

            // In mini mode the hidden WebView is invalidated and laid out again so it handles the
            // new page.
            if (isMiniScreen()) {
                webView.invalidate();
                webView.requestLayout();
            }
        }
    }
    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLog.log(TAG,"onError: "+ what + " extra = "+extra);
        handleVideoFailure();
        return true;
    }

    /**
     * A muxed stream is preferred, 360p if present, otherwise the last entry. Adaptive streams are
     * unused; only their absence is logged. With no muxed stream, playback falls back to the compat user agent.
     */
    @Override
    public void onExtractionDone(List<YTMedia> adaptiveStream, List<YTMedia> muxedStream,
                                 List<YTSubtitles> subList, YoutubeMeta meta) {

        if (muxedStream!= null) for (YTMedia muxed: muxedStream) {
            AppLog.log(TAG,"onExtractionDone: MUXED_STREAM = "+muxed.toString());
        }
        if (subList!= null) for (YTSubtitles subtitles: subList) {
            AppLog.log(TAG,"onExtractionDone: SUBS = "+subtitles.toString());
        }

        AppLog.log(TAG,meta == null ? "onExtractionDone: META = null" : "onExtractionDone: META = "+meta.toString());

        if (adaptiveStream==null || adaptiveStream.isEmpty()) AppLog.log(TAG,"onExtractionDone: NULL adaptiveStream");

        if (muxedStream!=null && !muxedStream.isEmpty()) {

            YTMedia target = null;
            // The 360p label is the first choice; without it the last muxed entry is used.
            for (YTMedia data: muxedStream) {
                if (data.getQualityLabel().equals("360p")) {
                    target = data;
                    break;
                }
            }
            String downloadUrl = target==null?
                    muxedStream.get(muxedStream.size() - 1).getUrl():target.getUrl();
            playVideoUrl(downloadUrl);
            pingFromCompat = false;
            pingUrl = downloadUrl;
            // The extracted stream gets 5333 ms to prepare; the ping is cancelled in onPrepared,
            // otherwise a dead URL moves to the compat agent.
            pingHandler.postDelayed(pingRunnable,5333);
            AppLog.log(TAG,"onExtractionDone: mPingerHandler starting for 5333ms");
        } else {
            AppLog.log(TAG,"onExtractionDone: NULL muxedStream");
            reloadWithCompatAgent();
        }

        // With metadata the heart, title and favorites are set at once, and a live stream turns
        // seeking off for the controller. Without metadata the title is fetched from oEmbed
        // instead.
        if (meta!=null) {

            if (PlaylistManager.getInstance().containsVideo(meta.getVideoId())) {
                favoriteButton.setImageResource(R.drawable.ic_favorite_filled);
            } else {
                favoriteButton.setImageResource(R.drawable.ic_favorite_border);
            }

            videoTitle = meta.getTitle();
            favEnabled = true;
            favoriteButton.setVisibility(View.VISIBLE);

            onTitleReceived(meta.getTitle());

            AppLog.log(TAG,"onExtractionDone: favEnabled true");

            videoSeekable = !meta.getisLive();

            AppLog.log(TAG,"onExtractionDone: isVideoSeekable = "+videoSeekable);
        } else {
            AppLog.log(TAG,"onExtractionDone: META NULL! Fetching again via fetchVideoMetaData()");
            loadFavoriteMeta(CommonUtils.extractVideoId(currentVideoUrl));
        }


    }

    @Override
    public void onExtractionGoesWrong(ExtractorException e) {
        e.printStackTrace();
        AppLog.log(TAG,"onExtractionGoesWrong: "+e);

        AppLog.log(TAG,"onExtractionGoesWrong: META NULL! Fetching again via fetchVideoMetaData()");
        // The title is fetched separately because extraction gave no metadata, then the compat
        // agent is tried for the stream.
        loadFavoriteMeta(CommonUtils.extractVideoId(currentVideoUrl));

        reloadWithCompatAgent();
    }

    /**
     * Buffering start shows the spinner; buffering end and rendering start hide it. Other codes
     * return false as unhandled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        AppLog.log(TAG,"onInfo: "+ what + " | "+extra);

        if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
            spinner.setVisibility(View.VISIBLE);
        } else if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what){
            spinner.setVisibility(View.GONE);
        } else if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
            spinner.setVisibility(View.GONE);
        } else return false;

        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        AppLog.log(TAG,"onPrepared: ");

        // Playback starts only if the tab still waits for this video outside legacy mode: the ping
        // is cancelled, the texture is shown and the page source is requested to pick the autoplay
        // candidate.
        if (pendingPlay && !legacyMode) {
            AppLog.log(TAG,"onPrepared: mPingerHandler stopped before finish");
            pingHandler.removeCallbacks(pingRunnable);
            start();
            setPlayerViewVisibility(View.VISIBLE,View.VISIBLE);
            requestPageSource();
        } else {
            // A player that finished preparing after pendingPlay was cleared, for instance after
            // leaving the page or a failure, is reset so it does not start later.
            mediaPlayer.reset();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        AppLog.log(TAG,"onSurfaceTextureAvailable: "+width+"x"+height);

        // The player renders into a new Surface wrapping the texture view's SurfaceTexture.
        this.surface = new Surface(surface);
        mediaPlayer.setSurface(this.surface);
    }

    /**
     * Returning false tells TextureView not to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        AppLog.log(TAG,"onSurfaceTextureSizeChanged: "+width+"/"+height+" --- "+(double) width / height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A 640x360 video gives 1.778. The texture is refitted now if it already has a size,
        // otherwise after its next layout.
        videoAspect = (double) width / height;

        AppLog.log(TAG,"onVideoSizeChanged: "+width+"/"+height +"  --- "+videoAspect);

        if (textureView.getVisibility() == View.VISIBLE) {
            if (textureView.getWidth() > 0 && textureView.getHeight() > 0) {
                adjustTextureViewAspectRatio();
            } else {
                textureView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        adjustTextureViewAspectRatio();
                    }
                });
            }
        }
    }

    @Override
    public void goBack() {
        if (webView.canGoBack()) webView.goBack();
    }

    @Override
    public boolean canSeekBackward() {
        return videoSeekable;
    }

    @Override
    public void toggleLoop() {
        settings.setLoopingEnabled(!settings.isLoopingEnabled());
        // The message reflects the new state: looping on, looping off with autoplay about to take
        // over (shown longer), or looping off alone.
        getService().showMessage(isLooping() ?"Looping Enabled" : settings.isAutoplayEnabled() ? "Looping Disabled, Auto-playing now" : "Looping Disabled",
                !isLooping() && settings.isAutoplayEnabled() ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
    }

    /**
     * Back leaves fullscreen first. Mini mode is left only when nothing is playing and the texture
     * is hidden. Otherwise false lets the caller handle back.
     */
    @Override
    public boolean handleBackPress() {
        if (isFullscreen()) {
            toggleFullscreen();
            return true;
        } else if (isMiniScreen() && playState != STATE_PLAYING && textureView.getVisibility() != View.VISIBLE) {
            toggleMiniscreen();
            return true;
        }

        return false;
    }

    /**
     * Starts playback and posts the playing notification. Outside web mode, if the window view
     * reports visibility state 0, playback is paused again right away as a user pause.
     */
    @Override
    public void start() {

        AppLog.log(TAG,"start: ");
        mediaPlayer.start();
        playState = STATE_PLAYING;
        PlaybackNotifications.postNotification(getService().getNotificationManager(),
                PlaybackNotifications.buildPlayingNotification(getService(),videoTitle,mediaSession));

        if (mediaController!=null && mediaController.isShowing()) mediaController.updatePausePlayButton();

        if (!getService().isWebMode() &&
                getService().getWindowView().getVisibilityState() == 0) {
            pause(true);
        }
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    /**
     * Counterpart to onWindowHidden: in legacy mode with quick access the WebView is resumed.
     */
    @Override
    public void onWindowShown() {
        if (!getService().isWebMode() && legacyMode && settings.isQuickAccess()) {
            webView.onResume();
        }
    }

    /**
     * After close has nulled the WebView, the start page URL stands in.
     */
    @Override
    public String getLabel() {
        if (webView!=null) {
            return webView.getUrl();
        }
        return getSubtitle();
    }

    /**
     * Returns -1 whenever a label exists, so the play icon appears only when both the WebView URL
     * and the subtitle are null.
     */
    @Override
    public int getIconResId() {
        return getLabel()!= null? -1: R.drawable.ic_play_circle_filled;
    }

    @Override
    public PopupWindow getPopupWindow() {
        // The popup is built once; each item dismisses it and forwards its id to
        // onPopupOptionClicked.
        if (optionsPopup ==null) {
            LayoutInflater inflater = LayoutInflater.from(getService());
            View popupView = inflater.inflate(R.layout.popup_options_player,getService().getWindowView(),false);

            optionsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            optionsPopup.setTouchable(true);
            optionsPopup.setOutsideTouchable(true);

            // Before API 23 a PopupWindow needs a background drawable for outside touches to
            // dismiss it, so a transparent one is set there.
            optionsPopup.setBackgroundDrawable(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? null :new ColorDrawable(Color.TRANSPARENT));

            optionsPopup.getContentView().findViewById(R.id.drop_down_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsPopup.dismiss();
                    onPopupOptionClicked(v.getId());
                }
            });
            optionsPopup.getContentView().findViewById(R.id.drop_down_open_url).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsPopup.dismiss();
                    onPopupOptionClicked(v.getId());
                }
            });
            optionsPopup.getContentView().findViewById(R.id.drop_down_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsPopup.dismiss();
                    onPopupOptionClicked(v.getId());
                }
            });
            optionsPopup.getContentView().findViewById(R.id.drop_down_legacy_mode).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsPopup.dismiss();
                    onPopupOptionClicked(v.getId());

                    // The legacy-mode check mark is updated right after the toggle so it matches
                    // the new value.
                    ViewGroup menuItem = optionsPopup.getContentView().findViewById(R.id.drop_down_legacy_mode);
                    ImageView checker = (ImageView) menuItem.getChildAt(0);
                    checker.setImageResource(legacyMode ?
                            R.drawable.ic_check_circle:R.drawable.ic_checkmark_unchecked);
                }
            });
        }

        // The check mark is refreshed on every call too, since legacy mode can change through the
        // message prompt.
        ViewGroup menuItem = optionsPopup.getContentView().findViewById(R.id.drop_down_legacy_mode);
        ImageView checker = (ImageView) menuItem.getChildAt(0);
        checker.setImageResource(legacyMode ?
                R.drawable.ic_check_circle:R.drawable.ic_checkmark_unchecked);

        return optionsPopup;
    }

    @Override
    public EditText getSearchField() {
        return searchBar;
    }

    /**
     * Receives the 'ended' event from the injected script on the WebView's JavaScript thread and
     * handles it on the main thread.
     */
    public class VideoEndBridge {

        @JavascriptInterface
        public void notifyVideoEnd() {
            // Must run this on the UI thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    AppLog.log(TAG, "JavascriptInterface onVideoEnd");
                    // Acts only when the page's player is the one playing: legacy mode, or a
                    // failed video on a video page with the container gone and nothing pending.
                    // Outside queue mode it does nothing.
                    if (legacyMode || (onVideoPage && videoFailed && videoContainer.getVisibility()==View.GONE && !pendingPlay)) {

                        if (PlaylistManager.getInstance().isQueueMode()) {

                            // An empty queue has no next entry to load.
                            if (PlaylistManager.getInstance().getActiveQueue().size() == 0) return;

                            // Advances with wrap-around: with three entries, index 2 goes back to
                            // 0 and the last row is refreshed to clear its highlight.
                            if (PlaylistManager.getInstance().getActiveQueue().size() > PlaylistManager.getInstance().getIndex() +1) {
                                PlaylistManager.getInstance().setIndex(PlaylistManager.getInstance().getIndex() +1);
                            } else {
                                PlaylistManager.getInstance().setIndex(0);
                                favoritesTab.getRecyclerView().getAdapter().notifyItemChanged(PlaylistManager.getInstance().getActiveQueue().size()-1);
                            }

                            // Loading the next entry lets onLoadResource treat it as a new video
                            // page.
                            webView.stopLoading();
                            webView.loadUrl(PlaylistManager.getInstance().getActiveQueue().get(PlaylistManager.getInstance().getIndex()).getUrl());
                            favoritesTab.updateTitle();

                            // The previous row is refreshed to clear its highlight; after a wrap
                            // to 0 that was done above instead.
                            if (PlaylistManager.getInstance().getIndex()>0) {

                                favoritesTab.getRecyclerView().getAdapter().notifyItemChanged(PlaylistManager.getInstance().getIndex() - 1);
                            }

                            favoritesTab.getRecyclerView().getAdapter().notifyItemChanged(PlaylistManager.getInstance().getIndex());
                        }
                    }
                }
            });
        }
    }
}
