package com.lanmeno.windowtube.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.webkit.WebView;

import com.lanmeno.windowtube.AppTestSupport;
import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.home.HomeTab;
import com.lanmeno.windowtube.home.PlaylistManager;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.lanmeno.windowtube.player.WindowActivity;
import com.lanmeno.windowtube.pojo.VideoModel;
import com.lanmeno.windowtube.tab.YoutubePlayerTab;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetProcess();
    }

    private static WebView webViewOf(WindowViewService service, Class<?> tabClass, int id) {
        for (Object tab : service.getWindowView().getWindowTabs()) {
            if (tabClass.isInstance(tab)) return ((com.lanmeno.windowtube.home.AbstractPlayerView) tab).getView().findViewById(id);
        }
        throw new AssertionError("no " + tabClass.getSimpleName());
    }

    @Test
    public void tileShowsTheWindowAndASecondTapClosesIt() {
        AppTestSupport.signInstalledPackage();
        QuickToggleService tileService = Robolectric.buildService(QuickToggleService.class).create().get();
        tileService.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tileService.getQsTile().getState());

        tileService.onClick();
        assertEquals(Tile.STATE_ACTIVE, tileService.getQsTile().getState());
        assertEquals("Window Tube Running", tileService.getQsTile().getLabel().toString());
        Intent show = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("SHOW", show.getAction());
        ServiceController<WindowViewService> window = Robolectric.buildService(WindowViewService.class, show).create();
        AppTestSupport.deliver(window, show);
        assertTrue(window.get().getWindowView().isAttachedToWindow());

        tileService.onClick();
        assertEquals(Tile.STATE_INACTIVE, tileService.getQsTile().getState());
        Intent close = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("CLOSE", close.getAction());
        AppTestSupport.deliver(window, close);
        assertTrue(shadowOf(window.get()).isStoppedBySelf());
    }

    @Test
    public void pushMessageAndNewTokenReachTheMessagingService() {
        ShadowLog.clear();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Hello");
        Robolectric.buildService(WindowFCMService.class, message).create().startCommand(0, 1);
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t0k3n");
        Robolectric.buildService(WindowFCMService.class, token).create().startCommand(0, 2);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WindowFCM");
        assertEquals("onMessageReceived: {title=Hello}", logs.get(0).msg);
        assertEquals("onNewToken: t0k3n", logs.get(1).msg);
    }

    @Test
    public void pushPayloadIsShownOrOpened() {
        AppTestSupport.launch(new Intent(Intent.ACTION_MAIN).putExtra("FCM_PAYLOAD", "New version out"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Attention!", shadowOf(dialog).getTitle().toString());
        assertEquals("New version out", shadowOf(dialog).getMessage().toString());

        WindowViewService service = AppTestSupport.launch(
                new Intent(Intent.ACTION_MAIN).putExtra("FCM_PAYLOAD", "https://example.org/news")).get();
        assertEquals("https://example.org/news", shadowOf(webViewOf(service, HomeTab.class, R.id.home_webview)).getLastLoadedUrl());
    }

    @Test
    public void playAllShortcutShowsTheWindowAndPlaysFavoritesFromTheFirst() throws Exception {
        // Shorter player paths are no play-all request: the window opens and nothing plays.
        for (String data : new String[]{"windowtube://tab/wtplayer", "windowtube://tab/wtplayer/favorites"}) {
            WindowViewService service = AppTestSupport.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(data))).get();
            assertTrue(service.getWindowView().isAttachedToWindow());
            assertFalse(PlaylistManager.getInstance().isQueueMode());
            AppTestSupport.resetProcess();
        }
        PlaylistManager.getInstance().getFavorites().add(new VideoModel("One", "https://m.youtube.com/watch?v=aaaaaaaaaaa", null, "aaaaaaaaaaa"));
        PlaylistManager.getInstance().getFavorites().add(new VideoModel("Two", "https://m.youtube.com/watch?v=bbbbbbbbbbb", null, "bbbbbbbbbbb"));
        ServiceController<WindowViewService> first = AppTestSupport.launch(new Intent(Intent.ACTION_MAIN));
        AppTestSupport.deliver(first, WindowViewService.createCloseIntent(first.get(), WindowViewService.class));
        ShortcutInfo shortcut = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
        assertEquals("windowtube://tab/wtplayer/favorites/default?index=0&shuffled=false", shortcut.getIntent().getDataString());

        WindowViewService service = AppTestSupport.launch(new Intent(shortcut.getIntent())).get();
        assertTrue(service.getWindowView().isAttachedToWindow());
        assertTrue(PlaylistManager.getInstance().isQueueMode());
        assertEquals(0, PlaylistManager.getInstance().getIndex());
        assertEquals("https://m.youtube.com/watch?v=aaaaaaaaaaa",
                shadowOf(webViewOf(service, YoutubePlayerTab.class, R.id.yt_webview)).getLastLoadedUrl());
    }

    @Test
    public void viewLinkOpensInTheWindow() {
        WindowViewService service = AppTestSupport.launch(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=ccccccccccc"))).get();
        assertTrue(service.getWindowView().getCurrentWindowTab() instanceof YoutubePlayerTab);
        assertEquals("https://m.youtube.com/watch?v=ccccccccccc",
                shadowOf(webViewOf(service, YoutubePlayerTab.class, R.id.yt_webview)).getLastLoadedUrl());
    }

    @Test
    public void refusedOverlayPermissionEndsTheActivity() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<WindowActivity> controller = Robolectric.buildActivity(WindowActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), WindowActivity.class)).setup();
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertFalse(controller.get().isFinishing());

        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Permission not granted! Exiting the app...", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }
}
