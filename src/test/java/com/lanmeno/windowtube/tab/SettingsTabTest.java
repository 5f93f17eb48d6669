/*
 * Exercises the settings tab of the floating window service under Robolectric. Before each test
 * the process is reset, the service is launched with a MAIN intent, and settings is opened from
 * the home tab's settings action. Tests click switches and option rows, then check AppSettings,
 * the "SettingsPrefs" preferences, the message bar in the window's tab container, and whether the
 * window is still attached. Timers are driven by idling the main looper in whole seconds. await
 * polls with real sleeps for work that does not complete within a single idle.
 */
package com.lanmeno.windowtube.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.lanmeno.windowtube.AppTestSupport;
import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.home.HomeTab;
import com.lanmeno.windowtube.newplayer.FloatingWindowView;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.lanmeno.windowtube.utils.AppSettings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    private ServiceController<WindowViewService> controller;
    private WindowViewService service;
    private FloatingWindowView window;
    private SettingsTab settingsTab;

    @Before
    public void setUp() throws Exception {
        // Resetting before every launch means no test sees another test's process state.
        AppTestSupport.resetProcess();
        start();
        // The home tab is window tab 0. One second of idle lets the switch complete before the
        // current tab is cast to SettingsTab.
        window.getWindowTabs().get(0).getView().findViewById(R.id.home_action_settings).performClick();
        idleFor(1);
        settingsTab = (SettingsTab) window.getCurrentWindowTab();
    }

    private void start() {
        controller = AppTestSupport.launch(new Intent(Intent.ACTION_MAIN));
        service = controller.get();
        window = service.getWindowView();
    }

    /**
     * Takes seconds, unlike the driver's millisecond idleFor.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Polls up to 400 times, sleeping 10 ms and idling each time, so it waits about 4 s at most.
     * The final assert turns a timeout into a test failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            AppTestSupport.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private View view(int id) {
        return settingsTab.getView().findViewById(id);
    }

    /**
     * The index is the child's position in the container; it is checked against the stored index
     * (position 3 gives getDefaultTabIndex 3).
     */
    private void choose(int container, int index) {
        ((ViewGroup) view(container)).getChildAt(index).performClick();
        AppTestSupport.idle();
    }

    private AppSettings settings() {
        return AppSettings.getInstance(service);
    }

    /**
     * Returns null while no message is shown; the tests rely on this to see a cancelled timer's
     * message gone.
     */
    private TextView message() {
        return window.getTabViewContainer().findViewById(R.id.msg_action_description);
    }

    @Test
    public void switchesAndSelectorsChangeTheSettingsAndAreSavedWhenTheWindowCloses() {
        // One click each flips the switch: quick access ends off, and the other two end on.
        view(R.id.settings_quick_access).performClick();
        view(R.id.settings_open_in_new_tab).performClick();
        view(R.id.settings_default_tab).performClick();
        choose(R.id.settings_default_tab_container, 3);
        choose(R.id.settings_miniscreensize_container, 2);
        AppSettings s = settings();
        assertFalse(s.isQuickAccess());
        assertTrue(s.isOpenInNewTab());
        assertTrue(s.isDefaultTab());
        assertEquals(3, s.getDefaultTabIndex());
        assertEquals(2, s.getMiniScreenSizeIndex());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SettingsPrefs", Context.MODE_PRIVATE);
        // Changes are held in memory at this point, so nothing is written to the preferences yet.
        assertFalse(prefs.contains("PREF_DEFAULT_TAB"));

        // Closing the window is what writes all five values.
        AppTestSupport.deliver(controller, new Intent("CLOSE"));
        assertFalse(prefs.getBoolean("PREF_QUICK_ACCESS", true));
        assertTrue(prefs.getBoolean("PREF_OPEN_IN_NEW_TAB", false));
        assertTrue(prefs.getBoolean("PREF_DEFAULT_TAB", false));
        assertEquals(3, prefs.getInt("PREF_DEFAULT_TAB_INDEX", 0));
        assertEquals(2, prefs.getInt("PREF_MINI_SCREEN_SIZE_INDEX", 0));
    }

    @Test
    public void autoOffTimerRunsForTheChosenDurationShowingItsCountdownThenClosesTheWindow() throws Exception {
        // Switching the timer on first shows its default 15-minute countdown.
        view(R.id.settings_auto_timer).performClick();
        // The user sees the first countdown before choosing another duration.
        await(() -> message() != null && "Auto-Off timer: 15 minutes".contentEquals(message().getText()));
        // The option at index 3 is the one that gives the 1-minute countdown.
        choose(R.id.settings_auto_timer_container, 3);
        assertTrue(settings().isAutoTimer());
        assertEquals(3, settings().getAutoTimerIndex());
        await(() -> message() != null && "Auto-Off timer: 1 minutes".contentEquals(message().getText()));
        // At 58 s the window is still attached. After 63 s it has detached and the timer switch
        // has turned itself off.
        idleFor(58);
        assertTrue(window.isAttachedToWindow());
        idleFor(5);
        assertFalse(window.isAttachedToWindow());
        assertFalse(settings().isAutoTimer());
    }

    @Test
    public void autoOffTimerIsCancelledFromItsMessage() throws Exception {
        view(R.id.settings_auto_timer).performClick();
        await(() -> message() != null && "Auto-Off timer: 15 minutes".contentEquals(message().getText()));
        // The OK action of the countdown message cancels the timer, removes the message and
        // unchecks the switch.
        window.getTabViewContainer().findViewById(R.id.msg_action_ok).performClick();
        idleFor(1);
        assertNull(message());
        assertFalse(settings().isAutoTimer());
        assertFalse(((Switch) view(R.id.settings_auto_timer)).isChecked());
        // Runs the clock past a minute while nothing is active, so any leftover callback from the
        // cancelled timer would already have fired.
        idleFor(60);

        // A new timer's message stays past the cancelled one's timeout, and the cancelled timer never ends the window.
        view(R.id.settings_auto_timer).performClick();
        await(() -> message() != null && "Auto-Off timer: 15 minutes".contentEquals(message().getText()));
        // 14.5 minutes is still under the new timer's 15, so the window must still be attached and
        // its message still showing.
        idleFor(14 * 60 + 30);
        assertTrue(window.isAttachedToWindow());
        assertTrue(message() != null && message().isShown());
    }

    @Test
    public void theDefaultTabOpensAtTheNextStart() throws Exception {
        view(R.id.settings_default_tab).performClick();
        choose(R.id.settings_default_tab_container, 1);
        AppTestSupport.deliver(controller, new Intent("CLOSE"));
        idleFor(2);

        AppTestSupport.resetProcess();
        start();
        HomeTab home = (HomeTab) window.getWindowTabs().get(0);
        WebView web = home.getView().findViewById(R.id.home_webview);
        assertEquals("https://google.com/", shadowOf(web).getLastLoadedUrl());
        assertEquals(home, window.getCurrentWindowTab());
    }
}
