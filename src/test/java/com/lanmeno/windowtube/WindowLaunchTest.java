/*
 * Checks that a plain launcher start leaves the service with one attached, visible floating window
 * whose only tab, and so its current one, is the home tab.
 */
package com.lanmeno.windowtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.lanmeno.windowtube.home.HomeTab;
import com.lanmeno.windowtube.newplayer.FloatingWindowView;
import com.lanmeno.windowtube.newplayer.WindowViewService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowLaunchTest {

    @Before
    public void setUp() throws Exception {
        // Clears singletons and flags that earlier tests in the same JVM left in statics.
        AppTestSupport.resetProcess();
    }

    @Test
    public void launcherStartShowsTheWindowWithTheHomeTab() {
        WindowViewService service = AppTestSupport.launch(new Intent(Intent.ACTION_MAIN)).get();
        FloatingWindowView window = service.getWindowView();
        assertTrue(window.isAttachedToWindow());
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals(1, window.getWindowTabs().size());
        assertTrue(window.getCurrentWindowTab() instanceof HomeTab);
    }
}
