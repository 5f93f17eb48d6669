/*
 * Runs a foreground service that owns one floating overlay window, which hosts a pager of player
 * and browser tabs, and routes SHOW, RESTORE, HIDE, CLOSE and media-button intents to it. The
 * static helpers build these intents and start the service. Through onStartCommand they reach
 * showWindow, minimizeWindow, closeWindow or dispatchIntent. On first show, showWindow builds the
 * window, loads launch state and the start tabs, and registers the view in a static registry under
 * id 11. Later calls reuse that view. A visibility state on the view (-1 while animating, 0
 * hidden, 1 shown) guards against overlapping transitions, and the iconified and miniScreenPending
 * flags tell showWindow how to undo the last minimize.
 */
package com.lanmeno.windowtube.newplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.WindowApplication;
import com.lanmeno.windowtube.marker.Marker;
import com.lanmeno.windowtube.home.AbstractPlayerView;
import com.lanmeno.windowtube.home.HomeTab;
import com.lanmeno.windowtube.home.PlaylistManager;
import com.lanmeno.windowtube.tab.BrowseTab;
import com.lanmeno.windowtube.tab.SettingsTab;
import com.lanmeno.windowtube.tab.YoutubePlayerTab;
import com.lanmeno.windowtube.utils.AppSettings;
import com.lanmeno.windowtube.utils.BgpFlagFetcher;
import com.lanmeno.windowtube.utils.CommonUtils;
import com.lanmeno.windowtube.utils.PlaybackNotifications;
import com.lanmeno.windowtube.message.AutoTimer;
import com.lanmeno.windowtube.message.AutoTimerController;
import com.lanmeno.windowtube.message.MessageActionView;
import com.lanmeno.windowtube.message.RateUsPrompt;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WindowViewService extends Service {

    private WindowManager windowManager;  //The windowManager variable is  used to perform the task of adding, removing and updating the view.s
    private FloatingWindowView windowView; //The windowView varibale is an instance variable of the customized layout
    private NotificationManager notificationManager;
    private FirebaseAnalytics analytics;
    /**
     * Holds the start time in epoch milliseconds from onCreate, until closeWindow overwrites it
     * with the elapsed time in minutes.
     */
    private double usageMinutes;
    private boolean miniScreenDecor, keepMiniIcon, dialogShown, fullscreenDecor,
            iconified, appShared, shareDialogShown, miniScreenPending;
    /**
     * Static, so every instance of the service sees the same registry; entries are keyed by the id
     * 11 plus a service class, and findWindow, closeWindow and the intent builders all use that
     * id.
     */
    private static WindowRegistry windowRegistry = new WindowRegistry();
    private Snackbar snackbar;
    private int launchCount;
    private boolean webMode;
    /**
     * Messages waiting for the reused snackbar; showSnackbar never lets this grow past two
     * entries.
     */
    List<String> pendingMessages = new ArrayList<>(2);
    /**
     * Layout last passed to toggleMiniScreenDecor; restoreLayout reapplies it instead of the
     * original layout while the mini-screen decor is on.
     */
    private FloatingWindowView.ExtendedLayoutParams miniLayoutParams;
    private AutoTimer autoTimer;

    public AutoTimer getAutoTimer() {
        return autoTimer;
    }

    /**
     * Builds the show intent (with the optional data URI) and starts the service as a foreground
     * service, so onCreate must call startForeground promptly.
     */
    public static void startServiceWithData(Context context,
                                            Class<? extends WindowViewService> c,
                                            String data) {
        Intent intent = createShowIntentWithData(context, c, data);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Picks RESTORE when a window for this class is already registered under id 11, otherwise
     * SHOW. onStartCommand treats both the same, so the action only records which case applied. A
     * non-null data string is parsed into the intent's data URI, and showWindow later forwards it
     * to every tab.
     */
    public static Intent createShowIntentWithData(Context context,
                                                  Class<? extends WindowViewService> c,
                                                  String data) {
        String action;
        if (windowRegistry.contains(11, c)) {
            action = "RESTORE";
        } else {
            action = "SHOW";
        }
        if (data != null) {
            return new Intent(context, c).setAction(action).setData(Uri.parse(data));
        } else {
            return new Intent(context, c).setAction(action);
        }
    }

    /**
     * Stops the service if the signing certificate of the given package does not match the expected one.
     */
    private void verifySignature(String pkgName) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo info = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            Signature craftedSignature = info.signatures[0];
            if (pkgName.equals("com.lanmeno.windowtube")) {
                if (!craftedSignature.toCharsString()
                        .substring(0, 100)
                        .equals(CommonUtils.xorChars("",
                                11)))
                    stopSelf();
            } else if (pkgName.equals("com.lanmeno.windowtube_key")) {
                if (!craftedSignature.toCharsString()
                        .substring(0, 100)
                        .equals(CommonUtils.xorChars("",
                                13)))
                    stopSelf();
            }
        } catch (PackageManager.NameNotFoundException e) {
            stopSelf();
        }
    }

    /**
     * The HIDE action leads onStartCommand to minimizeWindow.
     */
    public static Intent createHideIntent(Context context, Class<? extends WindowViewService> c) {
        return new Intent(context, c).setAction("HIDE");
    }

    /**
     * Same RESTORE/SHOW choice as createShowIntentWithData, but with no data URI; the tap handler
     * on the iconified window uses this.
     */
    public static Intent createShowIntent(Context context, Class<? extends WindowViewService> c) {
        String action;
        if (windowRegistry.contains(11, c)) {
            action = "RESTORE";
        } else {
            action = "SHOW";
        }
        return new Intent(context, c).setAction(action);
    }

    /**
     * The CLOSE action leads onStartCommand to closeWindow.
     */
    public static Intent createCloseIntent(Context context, Class<? extends WindowViewService> c) {
        return new Intent(context, c).setAction("CLOSE");
    }

    /**
     * Maps each of the four known tab classes to a new instance bound to this service. Any other
     * class gives null.
     */
    private AbstractPlayerView createTab(Class<? extends AbstractPlayerView> c) {
        if (c == HomeTab.class) {
            return new HomeTab(this);
        } else if (c == YoutubePlayerTab.class) {
            return new YoutubePlayerTab(this);
        } else if (c == BrowseTab.class) {
            return new BrowseTab(this);
        } else if (c == SettingsTab.class) {
            return new SettingsTab(this);
        }
        return null;
    }

    /**
     * Writes the active flag only on API 24 and later; on older versions nothing is stored.
     */
    private void saveActiveState(boolean active) {
        SharedPreferences prefs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putBoolean("wb_qt_active_pref", active).apply();
        }
    }

    /**
     * Goes through startForegroundService even for CLOSE, so an idle service is first created (and
     * put in the foreground by onCreate) before it handles the close.
     */
    public static void closeService(Context context, Class<? extends WindowViewService> c) {
        Intent intent = createCloseIntent(context, c);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void hideService(Context context, Class<? extends WindowViewService> c) {
        Intent intent = createHideIntent(context, c);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void showService(Context context, Class<? extends WindowViewService> c) {
        Intent intent = createShowIntent(context, c);
        ContextCompat.startForegroundService(context, intent);
    }

    public boolean isWebMode() {
        return webMode;
    }

    public boolean isFullscreenDecor() {
        return fullscreenDecor;
    }

    public boolean isMiniScreenDecor() {
        return miniScreenDecor;
    }

    /**
     * Shows the "Share App Dialog" under certain Conditions.
     */
    private void maybeShowShareDialog() {
        if (!appShared && !shareDialogShown &&
                launchCount > 34 && launchCount % 7 == 0
                && (getWindowView().getTabViewContainer().getChildCount() == 1)) {
            shareDialogShown = true;
            final MessageActionView messageActionView = MessageActionView
                    .create(WindowViewService.this, getWindowView().getTabViewContainer());
            // Prompt dismisses itself after 20 seconds.
            messageActionView.setTimeout(20000L);
            messageActionView.setDescription("Would you like to share the app with your friends and family? It means a lot to us.");
            messageActionView.setActionText("");
            messageActionView.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Persisting appShared stops every later prompt. The window is minimized so
                    // the chooser is not covered by the overlay, and the share text depends on
                    // webMode.
                    appShared = true;
                    getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
                            .edit()
                            .putBoolean("pref_app_shared", appShared)
                            .apply();
                    CommonUtils.AnalyticsLogger.logContentType(WindowViewService.this,
                            "SHARED", "APP SHARED");
                    minimizeWindow();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, webMode ? "Want to play YouTube in background or in a resizable floating window while you use other apps? Download the free Window Tube app from \nOfficial Website - " +
                            "http://app-home.example" +
                            "\nPlay Store - https://play.google.com/store/apps/details?id=com.lanmeno.windowtube"
                            : "Want to access your favorite websites like facebook, instagram, etc in resizable floating window while you use other apps? Download the free Window Tube app from the Play Store - https://play.google.com/store/apps/details?id=com.lanmeno.windowtube");
                    Intent shareIntent = Intent.createChooser(sendIntent, "Share using");
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // Service context, not an Activity.
                    startActivity(shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
            messageActionView.show();
        }
    }

    /**
     * Initializes the analytics service.
     */
    private void initAnalytics() {
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(WindowViewService.this);
    }

    /**
     * Keeps one dynamic launcher shortcut in step with the favorites list, on API 25 and later. If
     * there are no dynamic shortcuts and favorites exist, it adds a "Play all favorites" shortcut.
     * Its URI is TAB_URI plus /wtplayer/favorites/default?index=0&shuffled=false. If shortcuts
     * exist and favorites are empty, it removes every dynamic shortcut by id. Otherwise it leaves
     * them as they are.
     */
    private void updateShortcuts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (shortcutManager == null) {
                return;
            }
            if (shortcutManager.getDynamicShortcuts().size() == 0) {
                if (PlaylistManager.getInstance().getFavorites().size() != 0) {
                    Uri uri = CommonUtils.TAB_URI.buildUpon(
                            ).appendPath("wtplayer"
                            ).appendPath("favorites"
                            ).appendPath("default"
                            ).appendQueryParameter("index", String.valueOf(0)
                            ).appendQueryParameter("shuffled", String.valueOf(false)
                            ).build();
                    shortcutManager.setDynamicShortcuts(Collections.singletonList(
                            new ShortcutInfo.Builder(WindowViewService.this, "ais_play_favorites")
                                    .setShortLabel("Play all")
                                    .setLongLabel("Play all favorites")
                                    .setIcon(Icon.createWithResource(WindowViewService.this, R.drawable.ic_shortcut_audiotrack))
                                    .setIntent(new Intent(Intent.ACTION_VIEW, uri))
                                    .build()));
                }
            } else {
                if (PlaylistManager.getInstance().getFavorites().size() == 0) {
                    List<String> shortcutIds = new ArrayList<>();
                    // Collects ids first and removes them in one call; null entries are skipped.
                    for (int i = 0; i < shortcutManager.getDynamicShortcuts().size(); i++) {
                        ShortcutInfo info = shortcutManager.getDynamicShortcuts().get(i);
                        if (info != null) {
                            shortcutIds.add(info.getId());
                        }
                    }
                    if (!shortcutIds.isEmpty()) {
                        shortcutManager.removeDynamicShortcuts(shortcutIds);
                    }
                }
            }
        }
    }

    /**
     * Needs windowView to be set already, because attach uses its tab container. When the timer is
     * disabled, the setting is cleared and an open SettingsTab is refreshed to match. When the
     * timer completes, the whole window closes.
     */
    private void setupAutoTimer() {
        autoTimer = AutoTimer.getInstance(new AutoTimerController
                .AutoTimerListener() {
            @Override
            public void onTimerDisabled() {
                AppSettings.getInstance(WindowViewService.this).setAutoTimer(false);
                if (getWindowView().getCurrentWindowTab() instanceof SettingsTab) {
                    ((SettingsTab) getWindowView().getCurrentWindowTab()).refreshSettings();
                }
            }

            @Override
            public void onTimerCompleted() {
                closeWindow();
            }

            @Override
            public void onTimerStarted(long millis) {

            }
        });
        autoTimer.attach(WindowViewService.this, getWindowView().getTabViewContainer());
    }

    private void setupUi() {
        setupAutoTimer();
    }

    /**
     * Starts the asynchronous flag fetch, then at once updates the launch counter; the fetch
     * result arrives later through the callback. The counter wraps so that a stored value above 50
     * becomes 1: a stored 50 becomes 51, and a stored 51 becomes 1.
     */
    private void loadLaunchState() {
        BgpFlagFetcher flagFetcher = new BgpFlagFetcher(new BgpFlagFetcher.BgpCallback() {
            @Override
            public void onResult(boolean newWebMode, String info) {
                setWebMode(newWebMode);
                dispatchIntent(new Intent().setData(Uri.parse("bgp://" + newWebMode)));
                if (info != null) {
                    androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(
                            new ContextThemeWrapper(WindowViewService.this,
                                    R.style.MyDialogTheme)).create();
                    // A service has no activity window, so the dialog must use an overlay window
                    // type: TYPE_APPLICATION_OVERLAY on API 26 and later, TYPE_PHONE before that.
                    alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
                    alertDialog.setCancelable(false);
                    alertDialog.setIconAttribute(android.R.attr.alertDialogIcon);
                    alertDialog.setTitle(getString(android.R.string.dialog_alert_title));
                    alertDialog.setMessage(info);
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Open Website",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Minimizes first so the browser opened next is not hidden
                                    // behind the floating window.
                                    minimizeWindow();
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://app-home.example"));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            });
                    alertDialog.show();
                }
            }
        });
        flagFetcher.execute(new String[]{
                "https://app-home.example/AndroidApps/WindowTube/BGPFlag.txt"
        });

        SharedPreferences settings = getSharedPreferences(getString(R.string.app_name)
                , MODE_PRIVATE);
        launchCount = settings.getInt("pref_app_count", 0);
        appShared = settings.getBoolean("pref_app_shared", false);
        launchCount = (launchCount > 50) ? 1 : launchCount + 1;
        // Put the new value into preferences.
        settings.edit()
                .putInt("pref_app_count", launchCount)
                .apply();
    }

    /**
     * Opens the default tab of window player.
     */
    private void openHomeTab() {
        //Sets the HomeTab
        openTabOfClass(HomeTab.class, true);
        openStartTab();
    }

    public int getLaunchCount() {
        return launchCount;
    }

    /**
     * Restores the window state from minimized tab
     */
    private void restoreLayout() {
        if (miniScreenDecor && miniLayoutParams != null) {
            windowManager.updateViewLayout(windowView, miniLayoutParams);
        } else {
            windowManager.updateViewLayout(windowView, windowView.getOriginalParams());
        }
        windowView.getChildAt(0).setVisibility(View.VISIBLE);
        windowView.setBackgroundResource(0);
        windowView.setBackground(null);
        windowView.setAlpha(1.0f);
        // State 1 marks the window as fully shown, which showWindow and showSnackbar test for.
        windowView.setVisibilityState(1);
        iconified = false;
    }

    /**
     * Runs only when a default tab is enabled in settings. Index 0 opens the YouTube player tab.
     * Indexes 1 to 4 load a site: in a new BrowseTab when tabs open separately, or in the HomeTab
     * otherwise. Any other index opens nothing extra.
     */
    private void openStartTab() {
        AppSettings settings = AppSettings.getInstance(this);
        if (settings.isDefaultTab()) {
            switch (AppSettings.getInstance(this).getDefaultTabIndex()) {
                case 0:
                    openTabOfClass(YoutubePlayerTab.class, true);
                    break;
                case 1:
                    openTabOfClass(settings.isOpenInNewTab() ? BrowseTab.class : HomeTab.class, true,
                            new Intent().setData(Uri.parse("https://google.com/")));
                    break;
                case 2:
                    openTabOfClass(settings.isOpenInNewTab() ? BrowseTab.class : HomeTab.class, true,
                            new Intent().setData(Uri.parse("https://instagram.com/")));
                    break;
                case 3:
                    openTabOfClass(settings.isOpenInNewTab() ? BrowseTab.class : HomeTab.class, true,
                            new Intent().setData(Uri.parse("https://twitter.com/")));
                    break;
                case 4:
                    openTabOfClass(settings.isOpenInNewTab() ? BrowseTab.class : HomeTab.class, true,
                            new Intent().setData(Uri.parse("https://facebook.com/")));
                    break;
            }
        }
    }

    /**
     * Looks up the window registered for this service under the given id.
     *
     * @param windowId id the window was registered with
     * @return FloatingWindowView , null if not found
     **/
    public final FloatingWindowView findWindow(int windowId) {
        // Always looks up the WindowViewService.class key, whatever subclass is running.
        return windowRegistry.get(windowId, WindowViewService.class);
    }

    /**
     * Shows the window, creating and registering it on first use.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showWindow(Intent intent) {
        //Get the entry from windowRegistry
        FloatingWindowView registeredView = findWindow(11);
        if (registeredView == null) {
            registeredView = new FloatingWindowView(this);
            windowView = registeredView;
            verifySignature(getPackageName());
            loadLaunchState();
            openHomeTab();
            setupUi();
            windowRegistry.put(11, WindowViewService.class, windowView);
            // Touches are handled here only while the window is iconified. A single tap restores
            // the window by calling showWindow directly (not through the service intent), and
            // other gestures drag the icon. Returning false otherwise lets the normal window
            // content take the touch.
            windowView.setOnTouchListener(new View.OnTouchListener() {

                private android.view.GestureDetector gestureDetector = new android.view
                        .GestureDetector(WindowViewService.this,
                        new GestureDetector.SimpleOnGestureListener() {

                            @Override
                            public boolean onSingleTapUp(MotionEvent e) {
                                //Restore from the minimized state
                                showWindow(createShowIntent(WindowViewService.this,
                                        WindowViewService.class));
                                return true;
                            }
                        });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (iconified) {
                        if (gestureDetector.onTouchEvent(event)) {
                            return true;
                        } else {
                            windowView.onIconDrag(event);
                        }
                    }
                    return false;
                }
            });
        } else {
            windowView = registeredView;
        }
        // A null window token means the view is not attached to the window manager yet, either on
        // first creation or after closeWindow removed it; adding it twice would throw.
        if (windowView.getWindowToken() == null) {
            //Add the view to windowManager's view list
            windowManager.addView(windowView, windowView.getLayoutParams());
        }
        for (AbstractPlayerView tab : windowView.getWindowTabs()) {
            tab.onWindowShown();
        }
        // The incoming intent goes to every tab, each deciding whether its data applies to it.
        dispatchIntent(intent);
        if ((intent != null) && (intent.getDataString() != null)
                && intent.getDataString().startsWith("PL-DIALOG://")) {
            AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();
            alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setTitle("Attention!");
            alertDialog.setMessage(intent.getDataString().substring(12));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    this.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
        // From the icon state, the window returns to its full layout without a reveal animation,
        // and the share prompt may appear. This path returns before saveActiveState.
        if (iconified) {
            windowView.updateBorder(true, true);
            restoreLayout();
            maybeShowShareDialog();
            return;
        } else {
            windowView.updateBorderFocus(true);
            // Nothing more to do if the window is already fully shown with its content visible.
            if (windowView.getVisibility() == View.VISIBLE &&
                    windowView.getVisibilityState() == 1
                    && windowView.getChildAt(0).getVisibility() == View.VISIBLE) {
                return;
            }
            // Reveal center is half the content's size. A zero width or height means the content
            // has not been laid out yet, so the reveal waits for the first layout pass.
            int cX = registeredView.getChildAt(0).getWidth() / 2;
            int cY = registeredView.getChildAt(0).getHeight() / 2;
            if (cX == 0 || cY == 0) {
                registeredView.getChildAt(0).addOnLayoutChangeListener(
                        new View.OnLayoutChangeListener() {
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public void onLayoutChange(View v,
                                                       int left,
                                                       int top,
                                                       int right,
                                                       int bottom,
                                                       int oldLeft,
                                                       int oldTop,
                                                       int oldRight,
                                                       int oldBottom) {
                                // Removing the listener first makes the reveal run once, not on
                                // every later layout change.
                                v.removeOnLayoutChangeListener(this);
                                CommonUtils.startRevealFromCenter(v, false, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        super.onAnimationStart(animation);
                                        // -1 during the animation makes closeWindow and
                                        // minimizeWindow ignore calls until it ends.
                                        windowView.setVisibilityState(-1);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        windowView.setVisibilityState(1);
                                        if (RateUsPrompt
                                                .shouldPrompt(WindowViewService.this, launchCount)) {
                                            RateUsPrompt.show(WindowViewService.this);
                                        }
                                    }
                                });
                            }
                        });
            } else {
                // After a minimize with keepMiniIcon, the window is still shrunk to a 1-dp square,
                // so its layout must be restored before the reveal.
                if (miniScreenPending) {
                    restoreLayout();
                }
                CommonUtils.startRevealAt(registeredView.getChildAt(0), cX, cY,
                        false, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                windowView.setVisibilityState(1);
                                // The rate prompt takes priority; the share prompt is only tried
                                // when no rate prompt is shown.
                                if (RateUsPrompt.shouldPrompt(WindowViewService.this, launchCount)) {
                                    RateUsPrompt.show(WindowViewService.this);
                                } else {
                                    maybeShowShareDialog();
                                }
                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                windowView.setVisibilityState(-1);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                            }
                        });
            }
            windowView.setVisibility(View.VISIBLE);
            windowView.getChildAt(0).setVisibility(View.VISIBLE);
        }
        saveActiveState(true);

    }


    /**
     * Flips the fullscreen flag. When turning it on, it applies the given layout; when turning it
     * off, it applies the given layout or, if that is null, the original one. Window chrome is
     * hidden exactly while the flag is on.
     */
    public void toggleFullscreenDecor(FloatingWindowView.ExtendedLayoutParams layoutParams) {
        fullscreenDecor = !fullscreenDecor;
        if (fullscreenDecor) {
            windowManager.updateViewLayout(getWindowView(), layoutParams);
        } else {
            windowManager.updateViewLayout(getWindowView(), layoutParams != null ?
                    layoutParams : getWindowView().getOriginalParams());
        }
        getWindowView().setChromeHidden(fullscreenDecor);
    }

    /**
     * Selects the given tab, adding it first if it is not present, and passes it the intent.
     *
     * @param intent {@link Intent} passed to the tab, may be null.
     */
    public void openTab(AbstractPlayerView abstractPlayerView, boolean addIfNotPresent,
                        Intent intent) {
        if (getWindowView().getCurrentWindowTab() != null &&
                getWindowView().getCurrentWindowTab().equals(abstractPlayerView)) {
            if (intent != null) {
                abstractPlayerView.handleIntent(intent);
            }
            return;
        }
        int index = getWindowView().getWindowTabs().indexOf(abstractPlayerView);
        if ((index < 0 || abstractPlayerView instanceof Marker) && addIfNotPresent) {
            // Tab limit: when tabs do not open separately and at least one tab exists, any tab
            // other than the YouTube player or settings is refused, and its intent goes to the
            // HomeTab instead. The snackbar is queued, so it does not cut off a message already on
            // screen.
            if (!AppSettings.getInstance(WindowViewService.this).isOpenInNewTab() &&
                    windowView.getWindowTabs().size() >= 1
                    && !(abstractPlayerView instanceof YoutubePlayerTab)
                    && !(abstractPlayerView instanceof SettingsTab)) {
                openTabOfClass(HomeTab.class, true, intent);
                showSnackbar("Tab limit reached! Opening in Home Tab."
                        , Snackbar.LENGTH_LONG, true);
                return;
            }
            windowView.addTab(abstractPlayerView);
            // A newly added tab gets the current web-mode and dialog flags as data URIs, since it
            // missed any earlier broadcasts.
            abstractPlayerView.handleIntent(new Intent().setData(Uri.parse("bgp://" + webMode)));
            abstractPlayerView.handleIntent(new Intent().setData(Uri.parse("ad://" + dialogShown)));
            index = getWindowView().getWindowTabs().indexOf(abstractPlayerView);
        }
        if (index >= 0) {
            // The page change is animated only when the window is fully shown (state 1); otherwise
            // the pager jumps straight to the page.
            windowView.getWindowViewPager().setCurrentItem(index, getWindowView().getVisibilityState() == 1);
            windowView.getWindowViewPager().setPagingEnabled(true);
        }
        if (intent != null) {
            abstractPlayerView.handleIntent(intent);
        }
    }

    /**
     * Shrinks the window to a 52-dp square icon, hides the content child and shows the round icon
     * background at 90% opacity. restoreLayout reverses each of these steps.
     */
    public void iconify(FloatingWindowView windowView) {
        iconified = true;
        windowManager.updateViewLayout(windowView,
                createMiniLayoutParams(52));
        windowView.getChildAt(0).setVisibility(View.GONE);
        windowView.setBackgroundResource(R.drawable.round_icon_list);
        windowView.setAlpha(0.9f);
    }

    /**
     * Converts the size from dp to pixels and builds a square layout with that size;
     * minimizeWindow uses 1 dp and iconify uses 52 dp.
     */
    private FloatingWindowView.ExtendedLayoutParams createMiniLayoutParams(int size) {
        int newSize = DisplayData.getInstance(this).dpToPx(size);
        return windowView.new
                ExtendedLayoutParams(
                newSize, newSize, Integer.MAX_VALUE, Integer.MIN_VALUE, newSize, newSize);
    }


    /**
     * Opens the tab provided as arguments or selects it if it is already present.
     *
     * @param abstractPlayerView {@link AbstractPlayerView} to open.
     */
    public void openTab(AbstractPlayerView abstractPlayerView, boolean addIfNotPresent) {
        openTab(abstractPlayerView, addIfNotPresent, null);
    }

    public void openTabOfClass(Class<? extends AbstractPlayerView> tabClass,
                               boolean addIfNotPresent) {
        openTabOfClass(tabClass, addIfNotPresent, null);
    }

    /**
     * Reuses the first existing tab whose class matches exactly (a subclass does not match). A
     * Marker tab, or a class with no open tab, gets a new instance from createTab instead.
     */
    public void openTabOfClass(Class<? extends AbstractPlayerView> tabClass,
                               boolean addIfNotPresent, Intent intent) {
        AbstractPlayerView tab = null;
        for (AbstractPlayerView abstractPlayerView : getWindowView().getWindowTabs()) {
            if (abstractPlayerView.getClass().equals(tabClass)) {
                tab = abstractPlayerView;
                break;
            }
        }
        if (tab != null && !(tab instanceof Marker)) {
            openTab(tab, addIfNotPresent, intent);
        } else {
            tab = createTab(tabClass);
            openTab(tab, addIfNotPresent, intent);
        }

    }

    public void setWebMode(boolean webMode) {
        this.webMode = webMode;
    }

    /**
     * Exact class match, like openTabOfClass; subclasses of tabClass are not counted.
     */
    public boolean hasTab(Class<? extends AbstractPlayerView> tabClass) {
        for (int i = 0; i < getWindowView().getWindowTabs().size(); i++) {
            if (getWindowView().getWindowTabs().get(i).getClass().equals(tabClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the window, records the usage time and stops the service.
     */
    public void closeWindow() {
        if (windowView.getVisibilityState() == -1) {
            return;
        }
        getWindowView().dismissOptionsMenu();
        autoTimer.cancelTimer();
        if (snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }
        updateShortcuts();
        for (int i = 0; i < windowView.getWindowTabs().size(); i++) {
            windowView.getWindowTabs().get(i).onWindowClosed();
        }
        // Turns the start timestamp into elapsed minutes: 90,000 ms since onCreate gives 1.5.
        usageMinutes = (System.currentTimeMillis() - usageMinutes) / (1000.0 * 60.0);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "USAGE");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "APP USAGE");
        bundle.putDouble("value", usageMinutes);
        bundle.putString("currency", "min");
        CommonUtils.AnalyticsLogger.logEvent(WindowViewService.this,
                bundle, "app_usage");
        saveActiveState(false);
        // Uses the same id that onCreate passed to startForeground, so the service notification is
        // cancelled.
        notificationManager.cancel(WindowViewService.class.hashCode());
        windowView.updateBorderFocus(false);
        if (getWindowView().getVisibilityState() == 0) {
            windowView.setVisibilityState(0);
            windowView.setVisibility(View.GONE);
            windowManager.removeView(windowView);
            windowRegistry.remove(11, WindowViewService.class);
            stopForeground(true);
            stopSelf();
        } else {
            // The hide animation centers on the bottom middle of the content, with a radius equal
            // to its diagonal so the circle covers it fully: a 300x400 content gives center (150,
            // 400) and radius 500.
            int cX = windowView.getChildAt(0).getWidth();
            int cY = windowView.getChildAt(0).getHeight();
            float finalRad = (float) Math.hypot(cX, cY);
            CommonUtils.startCircularReveal(windowView.getChildAt(0), cX / 2, cY, finalRad,
                    true, new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationStart(Animator animator) {
                            super.onAnimationStart(animator);
                            windowView.setVisibilityState(-1);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            windowView.setVisibilityState(0);
                            windowView.setVisibility(View.GONE);
                            windowManager.removeView(windowView);
                            windowRegistry.remove(11, WindowViewService.class);
                            stopForeground(true);
                            stopSelf();
                        }
                    });
        }
    }

    /**
     * Hides the window, or shrinks it to a circular icon when quick access is enabled.
     */
    public void minimizeWindow() {
        if (windowView.getVisibilityState() == -1) return;
        windowView.setVisibilityState(-1);
        for (AbstractPlayerView abstractPlayerView : windowView.getWindowTabs()) {
            abstractPlayerView.onWindowHidden();
        }
        if (snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }
        if (AppSettings.getInstance(this).isQuickAccess()) {
            iconify(windowView);
            windowView.updateBorderFocus(false);
            // State 0 while iconified lets closeWindow remove the icon at once, with no animation.
            windowView.setVisibilityState(0);
        } else {
            CommonUtils.startRevealFromCenter(windowView.getChildAt(0), true,
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (keepMiniIcon) {
                                windowView.setVisibilityState(0);
                                windowView.getChildAt(0).setVisibility(View.GONE);
                                windowManager.updateViewLayout(windowView,
                                        createMiniLayoutParams(1));
                                // Tells the next showWindow to restore the layout before its
                                // reveal.
                                miniScreenPending = true;
                            } else {
                                miniScreenPending = false;
                                windowView.setVisibility(View.GONE);
                                windowView.setVisibilityState(0);
                                windowView.updateBorderFocus(false);
                            }
                        }
                    });
        }
    }

    public boolean isIconified() {
        return iconified;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not a bound service; it is only driven through start intents.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        PlaybackNotifications.
                createNotificationChannel(notificationManager);
        NotificationCompat.Builder builder = PlaybackNotifications.buildNotification(
                WindowViewService.this, null, null);
        startForeground(WindowViewService.class.hashCode(), builder.build());
        usageMinutes = System.currentTimeMillis();
        if (WindowApplication.getInstance().isAnalyticsEnabled()) {
            initAnalytics();
            //Fetch the firebase Token.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.w("WindowViewService", "getInstanceId failed", task.getException());
                        return;
                    }
                    if (task.getResult() != null) {
                        Log.d("WindowViewService", "Instance ID token received");
                    }
                }
            });
        }
    }

    /**
     * Safe to call before the window exists: the intent is then dropped. Otherwise each tab
     * receives it in list order.
     */
    public void dispatchIntent(Intent intent) {
        if (windowView == null) return;
        for (int i = 0; i < windowView.getWindowTabs().size(); i++) {
            windowView.getWindowTabs().get(i).handleIntent(intent);
        }
    }

    @Override
    public void onDestroy() {
        // Closes every tab and detaches the window before ending the whole process, so anything
        // else running in this process ends with it.
        for (int i = 0; i < windowView.getWindowTabs().size(); i++) {
            windowView.getWindowTabs().get(i).close();
        }
        getWindowView().onDetach();
        super.onDestroy();
        Log.d("WindowViewService", "onDestroy: ");
        Process.killProcess(Process.myPid());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("SHOW".equals(action) || "RESTORE".equals(action)) {
                showWindow(intent);
            } else if ("HIDE".equals(action)) {
                minimizeWindow();
            } else if ("CLOSE".equals(action)) {
                closeWindow();
            } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                dispatchIntent(intent);
            }
        } else {
            Log.w("WindowViewService", "Tried to onStartCommand() with a null intent.");
        }
        return START_NOT_STICKY;
    }

    /**
     * A Helper function to show the message at the bottom of the window.
     */
    public void showMessage(CharSequence message, int duration) {
        showSnackbar(message, duration, false);
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Prefixes the message with the tab's 1-based position: the third tab gives "[TAB #3]
     * message". A tab that is not found is labeled as tab 1.
     */
    public void showTabMessage(CharSequence message, int duration,
                               AbstractPlayerView abstractPlayerView) {
        int index = 0;
        for (int i = 0; i < windowView.getWindowTabs().size(); i++) {
            if (windowView.getWindowTabs().get(i).equals(abstractPlayerView)) {
                index = i;
                break;
            }
        }
        index += 1;
        showMessage("[TAB #" + index + "] " + message, duration);
    }

    public void setKeepMiniIcon(boolean keepMiniIcon) {
        this.keepMiniIcon = keepMiniIcon;
    }

    public final FloatingWindowView getWindowView() {
        return windowView;
    }

    /**
     * Shows a snackbar while the window is visible, queueing up to two further messages;
     * otherwise falls back to a toast.
     */
    public void showSnackbar(CharSequence message, int duration, boolean queue) {
        if (getWindowView().getVisibilityState() == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // One snackbar is reused for later messages; its text size is set to 12 sp once, when
            // it is created.
            if (snackbar == null) {
                snackbar = Snackbar
                        .make(getWindowView(), message, duration);
                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // When a message is waiting, the old snackbar is dropped so a new one is
                        // built, and the oldest waiting message is shown as a short, unqueued
                        // message.
                        if (!pendingMessages.isEmpty()) {
                            WindowViewService.this.snackbar = null;
                            String queuedMessage = pendingMessages.get(0);
                            pendingMessages.remove(0);
                            showMessage(queuedMessage, Snackbar.LENGTH_SHORT
                            );
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        super.onShown(snackbar);
                    }
                });
                TextView textView = snackbar.getView()
                        .findViewById(R.id.snackbar_text);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
            // A message shows at once if nothing is on screen or queueing was not asked for, and
            // any waiting messages are dropped. A queued message while one is showing is added to
            // the wait list.
            if (!snackbar.isShown() || !queue) {
                if (!pendingMessages.isEmpty()) pendingMessages.clear();
                snackbar.setText(message);
                snackbar.setDuration(duration);
                snackbar.show();
            } else {
                // At two waiting messages, a third queued message clears the list and replaces the
                // one on screen: with one message showing and three more queued, the first two
                // wait and the third discards them and takes over.
                if (pendingMessages.size() >= 2) {
                    pendingMessages.clear();
                    snackbar.setText(message);
                    snackbar.setDuration(duration);
                    snackbar.show();
                } else {
                    pendingMessages.add(message.toString());
                }
            }
        } else {

            Toast.makeText(getWindowView().getContext(),
                    message, duration + 1).show();
        }
    }

    /**
     * Like toggleFullscreenDecor, but it also stores the layout so restoreLayout can reapply it
     * after an iconify or a minimize.
     */
    public void toggleMiniScreenDecor(FloatingWindowView.ExtendedLayoutParams layoutParams) {
        miniScreenDecor = !miniScreenDecor;
        miniLayoutParams = layoutParams;
        if (miniScreenDecor) {
            windowManager.updateViewLayout(getWindowView(), layoutParams);
        } else {
            windowManager.updateViewLayout(getWindowView(), layoutParams != null ?
                    layoutParams : getWindowView().getOriginalParams());
        }
        getWindowView().setChromeHidden(miniScreenDecor);
        Log.d("WindowViewService", "toggleMiniScreenDecor: " + miniScreenDecor);
    }

    /**
     * Sets only the flag, with no layout change and no chrome update.
     */
    public void setFullscreenDecor(boolean fullscreenDecor) {
        this.fullscreenDecor = fullscreenDecor;
    }

}
