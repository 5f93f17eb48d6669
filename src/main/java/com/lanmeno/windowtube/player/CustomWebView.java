/*
 * WebView that forwards size and scroll changes to optional callbacks and coordinates touch with a
 * CustomViewPager given through setViewPager. A touch-down inside the page turns pager swiping off
 * so that drags move the web content. An over-scroll clamped at an edge turns swiping back on so
 * that the next swipe can change page. Without a pager, both touch rules are skipped.
 */
package com.lanmeno.windowtube.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView {

     private SizeChangedCallback sizeCallback;
     private CustomViewPager viewPager;
     private ScrollChangedCallback scrollCallback;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollChangedCallback getOnScrollChangedCallback() {
        return scrollCallback;
    }

    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // clampedX or clampedY means the scroll hit a content edge, which is the point where page
        // swiping is handed back to the pager.
        if (viewPager != null && (clampedX || clampedY)) {
            viewPager.setPagingEnabled(true);
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the new offsets are passed on; the old ones are dropped.
        if (scrollCallback != null) {
            scrollCallback.onScrollChanged(l, t);
        }
    }

    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (sizeCallback != null) {
            sizeCallback.onSizeChanged(w, h);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        // The WebView still handles the event, but true is returned for every event so the whole
        // gesture stays with this view.
        super.onTouchEvent(ev);
        if (viewPager != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            viewPager.setPagingEnabled(false);
        }
        return true;
    }

    public void setOnScrollChangedCallback(ScrollChangedCallback callback) {
        scrollCallback = callback;
    }

    public void setOnSizeChangedCallback(SizeChangedCallback callback) {
        sizeCallback = callback;
    }
    public void setViewPager(CustomViewPager pager) {
        viewPager = pager;
        setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
    }

    public interface SizeChangedCallback {
        void onSizeChanged(int width, int height);
    }

    public interface ScrollChangedCallback {
        void onScrollChanged(int x, int y);
    }
}
