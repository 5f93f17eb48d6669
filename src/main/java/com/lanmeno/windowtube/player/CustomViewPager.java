/*
 * ViewPager whose swiping can be switched off: while pagingEnabled is false, both touch hooks
 * return false without consulting ViewPager, so the pager neither intercepts touches meant for its
 * children nor pages on its own touches.
 */
package com.lanmeno.windowtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
