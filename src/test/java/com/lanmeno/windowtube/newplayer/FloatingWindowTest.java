package com.lanmeno.windowtube.newplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmeno.windowtube.AppTestSupport;
import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.home.HomeTab;
import com.lanmeno.windowtube.tab.SettingsTab;
import com.lanmeno.windowtube.utils.AppSettings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class FloatingWindowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<WindowViewService> c;
    private WindowViewService s;
    private FloatingWindowView w;
    private long t = SystemClock.uptimeMillis();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetProcess();
    }

    private void start(int earlierLaunches) {
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit()
                .putInt("pref_app_count", earlierLaunches).commit();
        c = AppTestSupport.launch(new Intent(Intent.ACTION_MAIN));
        s = c.get();
        w = s.getWindowView();
    }

    private void click(View v, int id) {
        v.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    private void deliver(String action) {
        AppTestSupport.deliver(c, new Intent(s, WindowViewService.class).setAction(action));
    }

    private void touch(View v, int action, int x, int y) {
        t += 100;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void tap(View v) {
        t += 1000;
        touch(v, MotionEvent.ACTION_DOWN, 150, 10);
        touch(v, MotionEvent.ACTION_UP, 150, 10);
        AppTestSupport.idle();
    }

    private void doubleTap(View v) {
        tap(v);
        touch(v, MotionEvent.ACTION_DOWN, 150, 10);
        touch(v, MotionEvent.ACTION_UP, 150, 10);
        AppTestSupport.idle();
    }

    private void drag(View bar) {
        touch(bar, MotionEvent.ACTION_DOWN, 150, 10);
        touch(bar, MotionEvent.ACTION_MOVE, 160, 20);
        touch(bar, MotionEvent.ACTION_MOVE, 190, 60);
        touch(bar, MotionEvent.ACTION_UP, 190, 60);
        AppTestSupport.idle();
    }

    private void assertShown() {
        assertEquals(1, w.getVisibilityState());
        assertEquals(View.VISIBLE, w.getVisibility());
        assertEquals(View.VISIBLE, w.getChildAt(0).getVisibility());
        assertFalse(s.isIconified());
        assertEquals(324, w.getLayoutParams().width);
        assertEquals(444, w.getLayoutParams().height);
    }

    private void assertIconified() {
        assertTrue(s.isIconified());
        assertEquals(View.GONE, w.getChildAt(0).getVisibility());
        assertEquals(52, w.getLayoutParams().width);
        assertTrue(w.isAttachedToWindow());
    }

    private void assertClosed() {
        assertFalse(w.isAttachedToWindow());
        assertNull(s.findWindow(11));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    private TextView message() {
        ViewGroup box = w.getTabViewContainer();
        View m = box.getChildAt(box.getChildCount() - 1).findViewById(R.id.msg_action_description);
        return (TextView) m;
    }

    @Test
    public void startActionsShowMinimizeRestoreAndClose() {
        start(0);
        assertShown();
        deliver("HIDE");
        assertIconified();
        deliver("RESTORE");
        assertShown();
        deliver("HIDE");
        deliver("SHOW");
        assertShown();
        deliver("HIDE");
        deliver("CLOSE");
        assertClosed();
    }

    @Test
    public void titleBarButtonsBackKeyAndIconTap() {
        start(0);
        click(w, R.id.hide);
        assertIconified();
        tap(w);
        assertShown();
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppTestSupport.idle();
        assertIconified();
        tap(w);
        assertShown();

        AppSettings.getInstance(s).setQuickAccess(false);
        click(w, R.id.hide);
        assertEquals(View.GONE, w.getVisibility());
        assertFalse(s.isIconified());
        assertEquals(0, w.getVisibilityState());
        deliver("SHOW");
        assertShown();
        click(w, R.id.close);
        assertClosed();
    }

    @Test
    public void dragMovesResizesAndDoubleTapMaximizes() {
        start(0);
        View bar = w.findViewById(R.id.titlebar);
        int x = w.getLayoutParams().x, y = w.getLayoutParams().y;
        drag(bar);
        assertEquals(x + 30, w.getLayoutParams().x);
        assertEquals(y + 40, w.getLayoutParams().y);

        View corner = w.findViewById(R.id.corner);
        touch(corner, MotionEvent.ACTION_DOWN, 300, 500);
        touch(corner, MotionEvent.ACTION_MOVE, 270, 460);
        AppTestSupport.idle();
        touch(corner, MotionEvent.ACTION_UP, 270, 460);
        AppTestSupport.idle();
        assertEquals(294, w.getLayoutParams().width);
        assertEquals(404, w.getLayoutParams().height);

        doubleTap(bar);
        assertEquals(400, w.getLayoutParams().width);
        assertEquals(800, w.getLayoutParams().height);
        drag(bar);
        doubleTap(bar);
        assertEquals(294, w.getLayoutParams().width);
        assertEquals(404, w.getLayoutParams().height);
        assertEquals(x + 30, w.getLayoutParams().x);
        assertEquals(y + 40, w.getLayoutParams().y);

        // The round icon moves along y in portrait; the first move only passes the touch threshold.
        click(w, R.id.hide);
        int iconY = w.getLayoutParams().y;
        touch(w, MotionEvent.ACTION_DOWN, 20, 100);
        touch(w, MotionEvent.ACTION_MOVE, 20, 110);
        touch(w, MotionEvent.ACTION_MOVE, 20, 400);
        touch(w, MotionEvent.ACTION_UP, 20, 400);
        AppTestSupport.idle();
        assertIconified();
        assertEquals(iconY + 290, w.getLayoutParams().y);
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp")
    public void doubleTapIsRefusedOnWideScreens() {
        start(0);
        View bar = w.findViewById(R.id.titlebar);
        doubleTap(bar);
        assertEquals("Maximizing is not available for this screen size.", ShadowToast.getTextOfLatestToast());
        assertEquals(324, w.getLayoutParams().width);
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp")
    public void startsInLandscapeAtTheMinimumSize() {
        start(0);
        assertTrue(w.isAttachedToWindow());
        assertEquals(w.getLayoutParams().minWidth, w.getLayoutParams().width);
        assertEquals(w.getLayoutParams().minHeight, w.getLayoutParams().height);
    }

    @Test
    public void tabStripSelectsAndDeletesTabs() {
        start(0);
        TextView tabs = w.findViewById(R.id.tabs);
        assertEquals(View.GONE, tabs.getVisibility());
        click(w.getCurrentWindowTab().getView(), R.id.home_action_settings);
        assertTrue(w.getCurrentWindowTab() instanceof SettingsTab);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("2", tabs.getText().toString());

        click(w, R.id.tabs);
        RecyclerView strip = (RecyclerView) w.getTabViewContainer().getChildAt(0);
        assertEquals(2, strip.getChildCount());
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppTestSupport.idle();
        assertTrue(w.getCurrentWindowTab() instanceof HomeTab);
        assertEquals("1", tabs.getText().toString());
        assertEquals(View.GONE, strip.getVisibility());

        click(w, R.id.tabs);
        // Closed and opened again at once: the closed strip goes, the new one stays.
        w.findViewById(R.id.tabs).performClick();
        w.findViewById(R.id.tabs).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        strip = (RecyclerView) w.getTabViewContainer().getChildAt(0);
        assertTrue(strip.isShown());
        assertEquals(2, w.getTabViewContainer().getChildCount());
        click(strip.findViewHolderForAdapterPosition(0).itemView, R.id.tab_thumb_delete);
        assertEquals(2, w.getWindowTabs().size());
        click(strip.findViewHolderForAdapterPosition(1).itemView, R.id.tab_thumb_delete);
        assertEquals(1, w.getWindowTabs().size());
        assertTrue(w.getCurrentWindowTab() instanceof HomeTab);
        click(w, R.id.tabs);
        assertEquals(View.GONE, tabs.getVisibility());
    }

    @Test
    public void rateUsPromptOnFifthLaunchOpensTheStore() {
        start(4);
        assertEquals("Please take a moment to rate us. We need your support.", message().getText().toString());
        click(w.getTabViewContainer(), R.id.msg_action_ok);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.lanmeno.windowtube", store.getDataString());
        Intent hide = shadowOf(app).getNextStartedService();
        assertEquals("HIDE", hide.getAction());
        AppTestSupport.deliver(c, hide);
        assertIconified();
        assertFalse(com.lanmeno.windowtube.message.RateUsPrompt.shouldPrompt(s, 10));
    }

    @Test
    public void shareAppPromptOnRestoreOpensTheChooser() {
        start(41);
        assertEquals(1, w.getTabViewContainer().getChildCount());
        deliver("HIDE");
        deliver("RESTORE");
        assertTrue(message().getText().toString().startsWith("Would you like to share the app"));
        click(w.getTabViewContainer(), R.id.msg_action_ok);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.lanmeno.windowtube"));
        assertIconified();
        assertTrue(app.getSharedPreferences(app.getString(R.string.app_name), 0).getBoolean("pref_app_shared", false));
    }
}
