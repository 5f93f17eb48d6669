/*
 * Runs the app once under Robolectric with native graphics and saves a picture of its floating
 * window. The link system property chooses the start: empty gives a launcher start, anything else
 * a plain-text share. AppTestSupport.launch starts WindowActivity and the service it asks for, and
 * the window is then taken from that service. The window is sized from its own layout params and
 * drawn into a bitmap, and each tab is printed with the current one marked.
 */
package com.lanmeno.windowtube;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanmeno.windowtube.home.AbstractPlayerView;
import com.lanmeno.windowtube.newplayer.FloatingWindowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher would (not part of the test suite): MAIN, or SEND with the link
 * given as -Dlink=..., writes target/window.png of the floating window and prints its tabs.
 * Run: mvn -B -ntp test -Dtest=AppRunner [-Dlink=https://youtu.be/VIDEO_ID]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // An absent property reads as the empty default, so a run without -Dlink takes the
        // launcher path.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        FloatingWindowView window = AppTestSupport.launch(intent).get().getWindowView();

        int width = window.getLayoutParams().width;
        int height = window.getLayoutParams().height;
        // The window has no real screen or parent to size it, so it is measured with EXACTLY specs
        // at its layout-param size and laid out from the origin before it can draw anything.
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist,
        // as it does in a Maven build.
        File png = new File("target", "window.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Window " + width + "x" + height + " written to " + png.getAbsolutePath());
        for (AbstractPlayerView tab : window.getWindowTabs()) {
            // Compared by identity: only the tab object the window reports as current gets the
            // asterisk.
            System.out.println((tab == window.getCurrentWindowTab() ? "* " : "  ") + tab.getClass().getSimpleName()
                    + " | " + tab.getTitle() + " | " + tab.getLabel());
        }
    }
}
