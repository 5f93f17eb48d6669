/*
 * Shows player tabs inside a floating overlay window that can be dragged, resized, maximized and
 * switched between tabs. The constructor inflates the layout and runs the orientation logic once,
 * then finds the views and wires their listeners. All geometry lives in one ExtendedLayoutParams
 * object. LayoutUpdater edits that object in place, clamps it and pushes it to the WindowManager.
 * windowTabs and tabViews are parallel lists, and the pager's current item indexes into
 * windowTabs. Title-bar drags, icon drags and corner resizes share one TouchData record.
 */
package com.lanmeno.windowtube.newplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.adapter.TabThumbAdapter;
import com.lanmeno.windowtube.home.AbstractPlayerView;
import com.lanmeno.windowtube.player.BitMask;
import com.lanmeno.windowtube.player.CustomViewPager;
import com.lanmeno.windowtube.player.PlaybackFlags;
import com.lanmeno.windowtube.player.TouchData;
import com.lanmeno.windowtube.player.VideoControllerView;
import com.lanmeno.windowtube.player.ViewPagerAdapter;
import com.lanmeno.windowtube.tab.YoutubePlayerTab;
import com.lanmeno.windowtube.utils.CommonUtils;
import com.viewpagerindicator.UnderlinePageIndicator;

import common.app.util.log.AppLog;

import java.util.ArrayList;
import java.util.List;

public class FloatingWindowView extends FrameLayout implements View.OnClickListener {

    /**
     * Pushes the edited params of this view to the overlay window through updateViewLayout.
     */
    private final WindowManager windowManager;
    private final LayoutInflater inflater;
    /**
     * Singleton screen metrics, used for dp conversion and for the screen bounds that clamp size
     * and position.
     */
    private DisplayData screenMetrics;
    /**
     * Holds the geometry saved by the double-tap maximize and the aspect ratio that setSize uses.
     */
    private WindowSizeState sizeState;
    private ViewGroup rootView;
    /**
     * Shared by onDragMove, onIconDrag and onCornerDrag, so a gesture's first and last raw
     * coordinates and its moving flag are read and written by whichever handler gets the events.
     */
    private TouchData touchData;
    /**
     * Built once in the constructor. getLayoutParams returns it until the window has its own
     * params, and portrait mode restores it.
     */
    private ExtendedLayoutParams originalParams;
    /**
     * Each tab's view at the same index as the tab in windowTabs, and the list given to
     * ViewPagerAdapter. It stays null until the first addTab.
     */
    private List<View> tabViews;
    private List<AbstractPlayerView> windowTabs;
    private WindowViewService windowService;
    /**
     * Set by onConfigurationChanged. onIconDrag uses it to choose which axis moves.
     */
    private boolean landscape;
    /**
     * The popup of the tab it was last shown for, kept so that dismissOptionsMenu can close it.
     */
    private PopupWindow optionsPopup;
    private UnderlinePageIndicator tabIndicator;
    private CustomViewPager viewPager;
    private TextView tabsButton;
    /**
     * The thumbnail strip. It is non-null from opening until the delayed removal that follows
     * closing.
     */
    private RecyclerView tabRecycler;
    private boolean tabsVisible;
    private View contentView;
    private View titleBar;
    private View backButton;
    private View optionsButton;
    private View closeButton;
    private View hideButton;
    private ViewGroup tabContainer;
    private View cornerView;
    /**
     * The focus state updateBorder last applied. It is compared so that repeated calls with the
     * same state change nothing.
     */
    private boolean borderActive;
    /**
     * updateBorder restyles the border only while this is 1 or the initial -2. Other values come
     * only from setVisibilityState.
     */
    private int visibilityState = -2;

    public FloatingWindowView(WindowViewService windowService) {
        super(windowService);
        // Sets the theme before LayoutInflater.from and inflateRoot, so the inflated layout
        // resolves its attributes against it.
        windowService.setTheme(R.style.AppBaseTheme);
        this.windowService = windowService;
        // Created before inflateRoot because onConfigurationChanged may iterate getWindowTabs()
        // during construction.
        this.windowTabs = new ArrayList<>();
        this.windowManager = (WindowManager) windowService.getSystemService(Context.WINDOW_SERVICE);
        this.inflater = LayoutInflater.from(windowService);
        this.screenMetrics = DisplayData.getInstance(getContext());
        this.touchData = new TouchData();
        // originalParams and sizeState must exist before inflateRoot. There, getLayoutParams falls
        // back to originalParams and writes the aspect ratio into sizeState.
        originalParams = getNewDefaultParams();
        sizeState = new WindowSizeState();
        inflateRoot();
    }

    private void showOptionsMenu(View anchorView) {
        // Hides the options button when the current tab offers no popup. Otherwise it shows the
        // button and opens the popup below the anchor.
        PopupWindow popupWindow = getCurrentWindowTab().getPopupWindow();
        if (popupWindow == null) {
            setOptionsBtnVisibility(false);
            return;
        } else {
            setOptionsBtnVisibility(true);
        }
        // Either branch leaves optionsPopup holding the current tab's popup, so dismissOptionsMenu
        // acts on the popup shown last.
        if (optionsPopup != null) {
            if (!optionsPopup.equals(popupWindow)) {
                optionsPopup = popupWindow;
            }
        } else {
            optionsPopup = popupWindow;
        }
        optionsPopup.showAsDropDown(anchorView);
    }

    /**
     * Gives the window the requested size through LayoutUpdater, which applies its clamps. It then
     * returns rootView and contentView to MATCH_PARENT, undoing the fixed pixel sizes that
     * onCornerDrag sets on touch-down.
     */
    private void fillScreen(ViewGroup.LayoutParams viewLayoutParams) {
        newLayoutUpdater().setSize(viewLayoutParams.width, viewLayoutParams.height).apply();
        ViewGroup.LayoutParams newVgParams = rootView.getLayoutParams();
        newVgParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        newVgParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        rootView.setLayoutParams(newVgParams);
        ViewGroup.LayoutParams newFlParams = contentView.getLayoutParams();
        newFlParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        newFlParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        contentView.setLayoutParams(newFlParams);
    }

    /**
     * Opening builds a fresh RecyclerView each time. Closing removes it 400 ms later, after which
     * tabRecycler is null again unless the strip was opened again meanwhile.
     */
    private void setTabsViewEnabled(boolean enable) {
        tabsVisible = enable;
        Log.d("WindowView", "enableTabsView: " + tabsVisible);
        if (enable) {
            tabRecycler = new RecyclerView(getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tabRecycler.setLayoutParams(params);
            // While the strip is open, the pager's bottom margin is -80 dp, and the delayed
            // removal resets it to 0.
            int _4dp = DisplayData.getInstance(getContext()).dpToPx(4);
            int tabOffset = DisplayData.getInstance(getContext()).dpToPx(80);
            tabRecycler.setPadding(_4dp, _4dp, _4dp, _4dp);
            tabRecycler.setClipToPadding(false);
            tabRecycler.setClipChildren(false);
            tabRecycler.setHasFixedSize(true);

            tabRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            // The adapter starts with the pager's page as its selection and shares the live
            // windowTabs list. A delete tap removes any tab but the first. Any other tap closes
            // the strip and then animates the pager to that tab.
            TabThumbAdapter tabThumbAdapter = new TabThumbAdapter
                    (viewPager.getCurrentItem(), windowTabs
                            , (parent, view, position, id) -> {
                                if (view.getId() == R.id.tab_thumb_delete) {
                                    if (position != 0) {
                                        removeTabAt(position);
                                    }
                                } else {
                                    setTabsViewEnabled(false);
                                    viewPager.setCurrentItem(position, true);
                                }
                            });
            tabRecycler.setAdapter(tabThumbAdapter);
            ViewGroup.MarginLayoutParams pagerParams = (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
            pagerParams.setMargins(0, 0, 0, -tabOffset);
            tabRecycler.scrollToPosition(viewPager.getCurrentItem());
            // Inserted as the first child of the container, so it sits before the pager's content.
            tabContainer.addView(tabRecycler, 0);
            // Dims the current tab's view with a 50% black foreground while the strip is open.
            // Closing the strip clears it.
            CommonUtils.setViewForeground(getContext(), getCurrentWindowTab().getView(), R.color.black_alpha_50);
        }
        // Callers pass false only while tabsVisible is true, so tabRecycler holds the strip built
        // when it was opened. The transition on the container's parent animates the visibility
        // change that follows.
        TransitionManager.beginDelayedTransition((ViewGroup) tabContainer.getParent());
        tabRecycler.setVisibility(enable ? VISIBLE : GONE);
        if (!enable) {
            CommonUtils.setViewForeground(getContext(), getCurrentWindowTab().getView(), Color.TRANSPARENT);
            // Captures this strip so that the delayed removal detaches it even if a new strip
            // replaced tabRecycler within the 400 ms.
            final RecyclerView closedRecycler = tabRecycler;
            tabContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.MarginLayoutParams pagerParams = (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
                    // A strip opened again meanwhile keeps its margin and stays the current one.
                    boolean reopened = tabRecycler != closedRecycler;
                    if (!reopened) pagerParams.setMargins(0, 0, 0, 0);
                    tabContainer.removeView(closedRecycler);
                    closedRecycler.removeAllViews();
                    if (!reopened) tabRecycler = null;
                }
            }, 400);
            // After tabs are deleted from the strip down to one, the tabs button is hidden once
            // the strip closes.
            if (windowTabs.size() <= 1) {
                tabsButton.setVisibility(GONE);
            }
        }
    }

    private boolean isLandscapeScreen() {
        // A square screen counts as portrait because the width must be strictly greater.
        return DisplayData.getInstance(getContext()).getScreenWidth() > DisplayData.getInstance(getContext()).getScreenHeight();
    }

    private void findViews() {
        // Must run after rootView is added. The buttons are looked up inside the title bar, and
        // the rest through this view's descendants.
        contentView = findViewById(R.id.content);
        titleBar = findViewById(R.id.titlebar);
        hideButton = titleBar.findViewById(R.id.hide);
        closeButton = titleBar.findViewById(R.id.close);
        optionsButton = titleBar.findViewById(R.id.options);
        backButton = titleBar.findViewById(R.id.back);
        tabsButton = titleBar.findViewById(R.id.tabs);
        tabIndicator = findViewById(R.id.tab_indicator);
        viewPager = findViewById(R.id.v_viewpager);
        tabContainer = findViewById(R.id.msg_tile_container);
        cornerView = rootView.findViewById(R.id.corner);
    }

    private void inflateRoot() {
        // Inflates without attaching and then adds rootView, so rootView is this frame's single
        // child.
        rootView = (ViewGroup) inflater.inflate(R.layout.window_design, this, false);
        rootView.setBackground(null);
        addView(rootView);

        landscape = isLandscapeScreen();
        // Runs the orientation logic once with a synthetic configuration. The window is not
        // attached yet, so any size change lands in originalParams, the params the window is later
        // added with.
        Configuration config = new Configuration();
        config.orientation = landscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        onConfigurationChanged(config);

        // Comes after the orientation pass, because the views are found and wired only here.
        initViews();
    }

    private void bindListeners() {
        hideButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        tabsButton.setOnClickListener(this);
        // Title-bar touches go to the double-tap detector first. Events it does not consume move
        // the window through onDragMove.
        titleBar.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Refused above 420 dp of screen width. Returning false lets that event fall
                    // through to onDragMove.
                    if (screenMetrics.getDpWidth() > 420) {
                        Toast.makeText(getContext(), "Maximizing is not available for this screen size.", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    LayoutUpdater updater;
                    // Restoring sets the size before the position, so the edge clamp in
                    // setPosition uses the restored width and height. Maximizing saves the current
                    // geometry and then requests the full screen size.
                    if (sizeState.isMaximized()) {
                        sizeState.setMaximized(false);
                        updater = newLayoutUpdater();
                        updater.setSize(sizeState.savedWidth, sizeState.getSavedHeight());
                        updater.setPosition(sizeState.savedX, sizeState.getSavedY());
                    } else {
                        sizeState.setMaximized(true);
                        sizeState.setSavedX(getLayoutParams().x);
                        sizeState.setSavedY(getLayoutParams().y);
                        sizeState.setSavedWidth(getLayoutParams().width);
                        sizeState.setSavedHeight(getLayoutParams().height);
                        updater = newLayoutUpdater();
                        updater.scaleSize(1f, 1f);
                    }
                    updater.apply();
                    return true;
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A consumed double tap keeps that event from reaching onDragMove.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return onDragMove(event);
            }
        });
        cornerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Resizing happens only when CommonUtils.isSupported() is true. Otherwise the
                // event is not consumed.
                return CommonUtils.isSupported() && onCornerDrag(event);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // ViewPager does not report the initial page through onPageSelected. The first settled
            // scroll callback, with page 0 current, stands in for that event once.
            boolean first = true;

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("WindowView", "onPageScrollStateChanged: " + state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (first && positionOffset == 0 && positionOffsetPixels == 0) {
                    first = false;
                    if (viewPager.getCurrentItem() == 0) {
                        onPageSelected(0);
                    }
                }
            }

            @Override
            public void onPageSelected(int index) {
                Log.d("WindowView", "onPageSelected: " + index);
                // Tells the tab it became visible and labels the tabs button with the 1-based page
                // number.
                windowTabs.get(index).onTabSelected();
                tabsButton.setText(String.valueOf(index + 1));
            }
        });
    }

    private void setupPager() {
        if (viewPager != null) {
            viewPager.setCurrentItem(0, true);
            // Keeps up to two pages on each side of the current one alive.
            viewPager.setOffscreenPageLimit(2);
        }
    }

    private void notifyBackToCurrentTab() {
        // The back button acts on the tab at the pager's current index.
        int position = viewPager.getCurrentItem();
        if (windowTabs != null) {
            windowTabs.get(position).goBack();
        }
    }

    private void initViews() {
        // findViews must come before bindListeners, which sets listeners on the views it found.
        findViews();
        bindListeners();
        setupPager();
    }

    /**
     * windowTabs and tabViews stay index-aligned, each tab's view at the same index as the tab.
     * Returns size - 1, which is the tab's own index only when it was just appended, and -1 before
     * the pager exists.
     */
    public int addTab(AbstractPlayerView tab) {
        if (viewPager != null) {
            if (windowTabs == null) {
                windowTabs = new ArrayList<>();
            }
            if (tabViews == null) {
                tabViews = new ArrayList<>();
            }
            // The contains check keeps a tab from being listed twice. Re-adding a known tab still
            // refreshes the pager, calls onTabAdded and updates the tabs button.
            if (!windowTabs.contains(tab)) {
                windowTabs.add(tab);
                tabViews.add(tab.getView());
                windowService.showSnackbar("New Tab #" + windowTabs.size() + ": " + tab.getTitle(), Snackbar.LENGTH_SHORT, true);
            }
            // The adapter is created on the first add. Later adds only notify the existing
            // adapter.
            if (viewPager.getAdapter() == null) {
                viewPager.setAdapter(new ViewPagerAdapter(tabViews));
            } else {
                viewPager.getAdapter().notifyDataSetChanged();
            }
            // Re-binds the indicator each time so that it reflects the new page count.
            tabIndicator.setViewPager(viewPager);
            tab.onTabAdded();
            updateTabsButtonVisibility();
            return windowTabs.size() - 1;
        }
        return -1;
    }

    public void dismissOptionsMenu() {
        // Does nothing when no popup was shown or when it is already hidden.
        if (optionsPopup != null && optionsPopup.isShowing()) {
            optionsPopup.dismiss();
        }
    }

    public void removeTabAt(int index) {
        // -1 is what removeTab passes for a tab that is not listed, and it is ignored.
        if (index == -1) return;
        AbstractPlayerView tabAt = null;
        // Removes from both parallel lists at the same index, each only when the index is in
        // range.
        if (tabViews != null && tabViews.size() > index) {
            tabViews.remove(index);
        }
        if (windowTabs != null && windowTabs.size() > index) {
            tabAt = windowTabs.remove(index);
        }
        if (tabAt != null) {
            // Chooses the page to show after removal. With tabs 0..3 and page 2 current, removing
            // 2 shows 1, removing 1 shows 1 (the old tab 2 moved there), and removing 3 keeps 2.
            // Removing tab 0 while it is current gives -1, which ViewPager clamps to the first
            // page.
            int currentItem = viewPager.getCurrentItem();
            if (currentItem == index) {
                currentItem = index - 1;
                if (tabRecycler != null && tabRecycler.getAdapter() != null) {
                    ((TabThumbAdapter) tabRecycler.getAdapter()).setSelectedPosition(currentItem);
                    tabRecycler.getAdapter().notifyItemRemoved(index);
                }
            } else if (currentItem > index) {
                --currentItem;
                if (tabRecycler != null && tabRecycler.getAdapter() != null) {
                    tabRecycler.getAdapter().notifyItemRemoved(index);
                }
            } else {
                if (tabRecycler != null && tabRecycler.getAdapter() != null) {
                    tabRecycler.getAdapter().notifyItemRemoved(index);
                }
            }

            // A new adapter rebuilds every page from the shortened tabViews, rather than only
            // notifying the existing adapter.
            viewPager.setAdapter(new ViewPagerAdapter(tabViews));
            viewPager.setCurrentItem(currentItem);
            // Keeps the new current tab dimmed, because removal from the strip happens while the
            // strip is open.
            CommonUtils.setViewForeground(getContext(), getCurrentWindowTab().getView(), R.color.black_alpha_50);
            // The tab is told it was removed and then closed, after it has left both lists and the
            // pager.
            tabAt.onRemoved();
            tabAt.close();
            // With one tab left, the tab label is reset to 1 and the options button follows that
            // tab's hasOptionsMenu.
            if (windowTabs.size() == 1) {
                tabsButton.setText(String.valueOf(1));
                setOptionsBtnVisibility(getCurrentWindowTab().hasOptionsMenu());
            }
        }
    }

    public boolean onDragMove(MotionEvent event) {
        ExtendedLayoutParams params = getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Get current event position
                touchData.lastX = (int) event.getRawX();
                touchData.lastY = (int) event.getRawY();
                touchData.firstX = touchData.lastX;
                touchData.firstY = touchData.lastY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Get differences on x and y axis
                final int difX = touchData.lastX - touchData.firstX;
                final int difY = touchData.lastY - touchData.firstY;
                int deltaX = (int) event.getRawX() - touchData.lastX;
                int deltaY = (int) event.getRawY() - touchData.lastY;
                // Get last event position
                touchData.lastX = (int) event.getRawX();
                touchData.lastY = (int) event.getRawY();
                // Once the move crosses the threshold, moving stays true until ACTION_UP, so small
                // later moves still drag.
                if (touchData.moving ||
                        (Math.abs(difX) >= params.threshold) ||
                        (Math.abs(difY) >= params.threshold)) {
                    // Set window in moving state
                    touchData.moving = true;
                    // params is the live window params object, so adding the deltas edits it
                    // directly. apply only pushes it, without the clamping that setPosition does.
                    if (BitMask.hasFlag(params.getWindowFlags(), PlaybackFlags.FLAG_WINDOW_MOVE_ENABLE)) {
                        if (event.getPointerCount() == 1) {
                            params.x += deltaX;
                            params.y += deltaY;
                        }
                        newLayoutUpdater().apply();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                touchData.moving = false;
                break;
        }
        // Always consumes the event, so the title bar keeps receiving the rest of the gesture.
        return true;
    }

    public boolean updateBorderFocus(boolean focused) {
        // Ordinary focus changes do not force a restyle, so a repeated state does nothing.
        return updateBorder(focused, false);
    }

    /**
     * Returns focused only when the state changed or force is set and
     * FLAG_WINDOW_FOCUS_INDICATOR_DISABLE is absent; otherwise it returns false and changes nothing.
     */
    public boolean updateBorder(boolean focused, boolean force) {
        if (!BitMask.hasFlag(getLayoutParams().getWindowFlags(), PlaybackFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE)) {
            if (focused != borderActive || force) {
                borderActive = focused;
                // Border styling depends on the visibility state and on the border flag. The
                // focusable flag below is updated regardless.
                if (getVisibilityState() == 1 || getVisibilityState() == -2) {
                    if (!BitMask.hasFlag(getLayoutParams().getWindowFlags(), PlaybackFlags.FLAG_WINDOW_BORDER_DISABLE)) {
                        FrameLayout rootFl = (FrameLayout) rootView;
                        if (focused) {
                            // In mini or fullscreen decor the border is always black and the
                            // corner tint is left alone. Otherwise a focused window gets the red
                            // border and a matching corner tint.
                            rootFl.setForeground(windowService.isMiniScreenDecor() || windowService.isFullscreenDecor()
                                    ? getContext().getDrawable(R.drawable.window_border_black_5)
                                    : getContext().getDrawable(R.drawable.window_border_yt_red));
                            if (!(windowService.isMiniScreenDecor() || windowService.isFullscreenDecor())) {
                                ((ImageView) cornerView).setColorFilter(ContextCompat.getColor(getContext(), R.color.background_youtube));
                            }
                        } else {
                            rootFl.setForeground(getContext().getDrawable(R.drawable.window_border_black_5));
                            if (!(windowService.isMiniScreenDecor() || windowService.isFullscreenDecor())) {
                                ((ImageView) cornerView).setColorFilter(ContextCompat.getColor(getContext(), R.color.black_5));
                            }
                        }
                    }
                }

                ExtendedLayoutParams params = getLayoutParams();
                // Clearing FLAG_NOT_FOCUSABLE while focused lets the overlay receive key events
                // such as the back key handled in dispatchKeyEvent.
                params.setFocusableFlag(focused);

                windowManager.updateViewLayout(this, params);
                return focused;
            }
        }
        return false;
    }

    public LayoutUpdater newLayoutUpdater() {
        // Each updater captures the live params object, so its setters change the window params
        // even before apply.
        return new LayoutUpdater();
    }

    public void setChromeHidden(boolean hidden) {
        // Hides or shows every piece of window chrome together and turns pager swiping off while
        // hidden.
        titleBar.setVisibility(hidden ? GONE : VISIBLE);

        tabIndicator.setVisibility(hidden ? GONE : VISIBLE);
        tabContainer.setVisibility(hidden ? GONE : VISIBLE);
        cornerView.setVisibility(hidden ? GONE : VISIBLE);
        if (viewPager != null) {
            viewPager.setPagingEnabled(!hidden);
        }
        // The forced update passes hidden as the focus state. Hiding the chrome therefore makes
        // the window focusable, and showing it makes it non-focusable, unless the focus indicator
        // is disabled.
        updateBorder(hidden, true);
    }

    public void removeTab(AbstractPlayerView tabToRemove) {
        // indexOf gives -1 for a tab that is not listed, and removeTabAt ignores -1.
        int index = windowTabs.indexOf(tabToRemove);
        removeTabAt(index);
    }

    public boolean onIconDrag(MotionEvent event) {
        ExtendedLayoutParams params = getLayoutParams();

        // Moves along one axis only, x in landscape and y in portrait. The distance on the other
        // axis is forced to zero, so only the moving axis can cross the threshold.
        int difX = landscape ? touchData.lastX - touchData.firstX : 0;
        int difY = landscape ? 0 : touchData.lastY - touchData.firstY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Get current event position
                if (landscape)
                    touchData.lastX = (int) event.getRawX();
                else
                    touchData.lastY = (int) event.getRawY();
                if (landscape)
                    touchData.firstX = touchData.lastX;
                else
                    touchData.firstY = touchData.lastY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Get differences on x and y axis
                int deltaX;
                int deltaY;
                if (landscape) {
                    deltaX = (int) event.getRawX() - touchData.lastX;
                    deltaY = 0;
                } else {
                    deltaX = 0;
                    deltaY = (int) event.getRawY() - touchData.lastY;
                }
                touchData.lastX = (int) event.getRawX();
                touchData.lastY = (int) event.getRawY();
                // The same threshold rule as onDragMove, measured from the previous event's
                // position.
                if (touchData.moving || (Math.abs(difX) >= params.threshold) || (Math.abs(difY) >= params.threshold)) {
                    // Set window in moving state and set limits at the borders
                    touchData.moving = true;
                    if (BitMask.hasFlag(getLayoutParams().getWindowFlags(), PlaybackFlags.FLAG_WINDOW_MOVE_ENABLE)) {
                        if (event.getPointerCount() == 1) {
                            if (landscape) {
                                params.x += deltaX;
                            } else {
                                params.y += deltaY;
                            }
                        }
                        // setPosition clamps the new position to the screen bounds when edge
                        // limits are enabled. It also requires TOP|START gravity, which the
                        // constructor sets.
                        newLayoutUpdater().setPosition(params.x, params.y).apply();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                touchData.moving = false;
                break;
        }
        return true;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public boolean onCornerDrag(MotionEvent event) {
        // Rebuilt on every event from rootView's current pixel size and the window's position and
        // minimums. The maximums are therefore Integer.MAX_VALUE.
        ExtendedLayoutParams resizeParams = new ExtendedLayoutParams(rootView.getWidth(), rootView.getHeight(), getLayoutParams().x, getLayoutParams().y, getLayoutParams().minWidth, getLayoutParams().minHeight);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Both first and last start at the touch-down point.
                getTouchData().lastX = getTouchData().firstX = (int) event.getRawX();
                getTouchData().lastY = getTouchData().firstY = (int) event.getRawY();

                // Pins the root and content views to their current pixel size. They then keep that
                // size when the window grows.
                ViewGroup.LayoutParams newVgParams = rootView.getLayoutParams();
                newVgParams.width = rootView.getWidth();
                newVgParams.height = rootView.getHeight();
                rootView.setLayoutParams(newVgParams);

                ViewGroup.LayoutParams newFlParams = contentView.getLayoutParams();
                newFlParams.width = contentView.getWidth();
                newFlParams.height = contentView.getHeight();
                contentView.setLayoutParams(newFlParams);

                // Grows the window from its top-left corner to the screen's bottom-right. The root
                // can then be resized inside it on each move without resizing the window.
                LayoutUpdater layoutUpdater = newLayoutUpdater();
                layoutUpdater.setSize(screenMetrics.getScreenWidth() - getLayoutParams().x, screenMetrics.getScreenHeight() - getLayoutParams().y);
                layoutUpdater.apply();

                break;
            case MotionEvent.ACTION_MOVE:
                // Get differences on x and y axis
                int deltaX = (int) event.getRawX() - getTouchData().lastX;
                int deltaY = (int) event.getRawY() - getTouchData().lastY;
                // Moves under the threshold on both axes are ignored without updating lastX or
                // lastY, so they add up until one axis crosses it.
                if (Math.abs(deltaX) < resizeParams.threshold && Math.abs(deltaY) < resizeParams.threshold)
                    return true;

                // A width at or below the minimum stops shrinking and is pinned there. Otherwise
                // the delta is added and lastX advances. For example, width 600 with deltaX -30
                // becomes 570.
                if (resizeParams.width <= resizeParams.minWidth && deltaX <= 0)
                    resizeParams.width = resizeParams.minWidth;
                else if ((resizeParams.width += deltaX) <= resizeParams.maxWidth)
                    getTouchData().lastX = (int) event.getRawX();
                else
                    resizeParams.width = resizeParams.maxWidth;

                // The same rule for height, using deltaY and lastY.
                if (resizeParams.height <= resizeParams.minHeight && deltaY <= 0)
                    resizeParams.height = resizeParams.minHeight;
                else if ((resizeParams.height += deltaY) <= resizeParams.maxHeight)
                    getTouchData().lastY = (int) event.getRawY();
                else
                    resizeParams.height = resizeParams.maxHeight;

                // The root is resized only while it stays clearly taller than wide. 600x800 (ratio
                // 0.75) is applied, while 700x800 (0.875) is skipped.
                getTouchData().ratio = (float) resizeParams.width / (float) resizeParams.height;
                if (getTouchData().ratio < 0.85f) {
                    ViewGroup.LayoutParams vgParams = rootView.getLayoutParams();
                    vgParams.width = resizeParams.width;
                    vgParams.height = resizeParams.height;
                    rootView.setLayoutParams(vgParams);
                }
                break;

            // resizeParams holds the root's final size from the last move, so the window shrinks
            // to it and the views return to MATCH_PARENT.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                fillScreen(resizeParams);
                break;
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void onDetach() {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is always consumed on release. A player tab handles it first; otherwise the window
        // minimizes unless the current tab is playing or isFullscreenDecor() is true.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (getCurrentWindowTab() instanceof VideoControllerView.MediaPlayerControl
                    && ((VideoControllerView.MediaPlayerControl) getCurrentWindowTab()).handleBackPress())
                return true;
            boolean playing = false;
            // playing is set only for the tab equal to the current one, so it reflects whether the
            // current tab plays.
            for (AbstractPlayerView tab : getWindowTabs()) {
                if (tab.isPlaying() && tab.equals(getCurrentWindowTab())) {
                    playing = true;
                    break;
                }
            }
            if (!playing) {
                if (!windowService.isFullscreenDecor())
                    windowService.minimizeWindow();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // While the strip is open, a touch-down outside the tab container closes the strip and
            // is consumed.
            if (tabsVisible) {
                Rect globalRect = new Rect();
                tabContainer.getGlobalVisibleRect(globalRect);
                if (!globalRect.contains((int) ev.getX(), (int) ev.getY())) {
                    setTabsViewEnabled(false);
                    return true;
                }
            }

            // Only an active tab's focused search field is considered.
            AbstractPlayerView currentTab = getCurrentWindowTab();
            View focused = currentTab != null && currentTab.isActive() ? currentTab.getSearchField() : null;
            if (focused != null && focused.isFocused()) {
                Rect rect = new Rect();
                focused.getGlobalVisibleRect(rect);

                Rect controlsRect = new Rect();
                // With no suggestion container, controlsRect stays empty and contains no point.
                if (currentTab.getSuggestionContainer() != null)
                    currentTab.getSuggestionContainer().getGlobalVisibleRect(controlsRect);

                // Focus is cleared only for touches below the field that miss both the field and
                // the suggestions. That touch-down is consumed, while touches above the field pass
                // through.
                if (!rect.contains((int) ev.getX(), (int) ev.getY()) &&
                        !controlsRect.contains((int) ev.getX(), (int) ev.getY()) &&
                        ev.getY() > rect.bottom) {
                    focused.clearFocus();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void updateTabsButtonVisibility() {
        // A null tabViews means no tab was ever added.
        if (tabViews == null) {
            if (tabsButton != null) {
                tabsButton.setVisibility(GONE);
            }
            return;
        }
        // The button shows only when there are at least two tabs.
        if (tabViews.size() >= 2) {
            tabsButton.setVisibility(VISIBLE);
        } else {
            tabsButton.setVisibility(GONE);
        }
    }

    public AbstractPlayerView getCurrentWindowTab() {
        // Returns null before the pager is found or when the current index is outside windowTabs,
        // for example with no tabs.
        if (viewPager == null) {
            return null;
        }
        final int position = viewPager.getCurrentItem();
        if (windowTabs != null && windowTabs.size() > position) {
            return windowTabs.get(position);
        }
        return null;
    }

    @Override
    public ExtendedLayoutParams getLayoutParams() {
        // Before the view has window params, this falls back to originalParams. sizeState's aspect
        // ratio is set only here. With 972x1332 it is about 0.73.
        ExtendedLayoutParams params = (ExtendedLayoutParams) super.getLayoutParams();
        if (params == null) {
            params = originalParams;
            sizeState.setAspectRatio((float) params.width / (float) params.height);
        }
        return params;
    }

    public ExtendedLayoutParams getNewDefaultParams() {
        // An odd pixel width is raised by one to make it even.
        int width = screenMetrics.dpToPx(324);
        if (width % 2 != 0) width += 1;
        int height = screenMetrics.dpToPx(444);
        // x uses MIN_VALUE to center horizontally, and y sits a third of the width from the top.
        // At 3 px per dp this gives 972x1332, y 324, and minimums of 777x1005.
        return new ExtendedLayoutParams(width, height, Integer.MIN_VALUE, width / 3, (int) (((float) width) / 1.25f), (int) (((float) height) / 1.325f));
    }

    public ExtendedLayoutParams getOriginalParams() {
        return originalParams;
    }

    public ViewGroup getTabViewContainer() {
        return tabContainer;
    }

    public TextView getTabsBtn() {
        return tabsButton;
    }

    public TouchData getTouchData() {
        return touchData;
    }

    public int getVisibilityState() {
        return visibilityState;
    }

    public List<AbstractPlayerView> getWindowTabs() {
        return windowTabs;
    }

    public CustomViewPager getWindowViewPager() {
        return viewPager;
    }

    @Override
    public void onClick(View v) {
        // Routes each title-bar button to the service or to the matching local action. The tabs
        // button toggles the strip.
        switch (v.getId()) {
            case R.id.close:
                windowService.closeWindow();
                break;
            case R.id.hide:
                windowService.minimizeWindow();
                break;
            case R.id.options:
                showOptionsMenu(v);
                break;
            case R.id.back:
                notifyBackToCurrentTab();
                break;
            case R.id.tabs:
                setTabsViewEnabled(!tabsVisible);
                break;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the orientation to DisplayData so that the screen bounds used for clamping follow
        // the rotation.
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        screenMetrics.onOrientationChanged(landscape);
        // With isFullscreenDecor() true, the flag is cleared and fullscreen is toggled on the first
        // YoutubePlayerTab only.
        if (windowService.isFullscreenDecor()) {
            for (AbstractPlayerView windowTab : getWindowTabs()) {
                if (windowTab instanceof YoutubePlayerTab) {
                    windowService.setFullscreenDecor(false);
                    ((YoutubePlayerTab) windowTab).toggleFullscreen();
                    break;
                }
            }
        } else if (!windowService.isMiniScreenDecor()) {
            // In landscape, outside mini and fullscreen decor, the window shrinks to its minimum
            // size.
            if (landscape) {
                LayoutUpdater layoutUpdater = newLayoutUpdater();
                layoutUpdater.setSize(getLayoutParams().minWidth, getLayoutParams().minHeight);
                // From the constructor the window is not added yet; it is added with these params.
                if (getParent() != null) layoutUpdater.apply();
            } else {
                // In portrait, originalParams is restored only when the window is exactly at its
                // minimum, the size landscape leaves it at.
                if (getLayoutParams().width == getLayoutParams().minWidth && getLayoutParams().height == getLayoutParams().minHeight) {
                    if (originalParams != null) {
                        setLayoutParams(originalParams);
                    }
                }
            }
        }

        AppLog.log("WindowView", "onConfigurationChanged: " + landscape);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Any touch-down inside the window marks it focused. Returning false still lets the
            // children receive the event.
            updateBorderFocus(true);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE arrives because the params set FLAG_WATCH_OUTSIDE_TOUCH. It unfocuses the
        // window, closes the strip and tells each tab.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            updateBorderFocus(false);
            if (tabsVisible) {
                setTabsViewEnabled(false);
            }
            for (AbstractPlayerView windowTab : getWindowTabs()) {
                windowTab.onOutsideTouch();
            }
            Log.d("WindowView", "onTouchEvent: outside");
        }
        return true;
    }

    public void setOptionsBtnVisibility(boolean visibility) {
        if (optionsButton != null) {
            // Animates the button change only when no strip is shown or waiting for removal.
            if (!tabsVisible && tabRecycler == null)
                TransitionManager.beginDelayedTransition((ViewGroup) titleBar);
            optionsButton.setVisibility(visibility ? VISIBLE : GONE);
        }
    }

    public void setVisibilityState(int visibilityState) {
        // Read by updateBorder to decide whether to restyle the border.
        this.visibilityState = visibilityState;
    }

    /**
     * A chainable editor over the live window params. setSize and setPosition clamp values in
     * place, and apply pushes them to the WindowManager. Call setSize before setPosition so that
     * the position clamp uses the new size.
     */
    class LayoutUpdater {

        ExtendedLayoutParams params;

        public LayoutUpdater() {
            // Retrieve window layout params
            this.params = getLayoutParams();
        }

        /**
         * Sizes the window as a fraction of the screen. For example, 0.5 of a 1080 px width gives
         * 540.
         */
        public LayoutUpdater scaleSize(float scaleX, float scaleY) {
            setSize((int) (screenMetrics.getScreenWidth() * scaleX), (int) (screenMetrics.getScreenHeight() * scaleY));
            return this;
        }

        /**
         * Integer.MIN_VALUE for a dimension leaves it unchanged.
         */
        public LayoutUpdater setSize(int width, int height) {
            if (params != null) {
                // Apply size changes
                if (width != Integer.MIN_VALUE) params.width = width;
                // Clamps each side between its minimum and maximum. With edge limits, the maximum
                // is capped at the screen size: a width of 2000 on a 1080 screen becomes 1080, and
                // 500 with a minimum of 777 becomes 777.
                if (height != Integer.MIN_VALUE) params.height = height;
                int maxWidth = params.maxWidth;
                int maxHeight = params.maxHeight;

                if (BitMask.hasFlag(params.getWindowFlags(), PlaybackFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE)) {
                    maxWidth = Math.min(maxWidth, screenMetrics.getScreenWidth());
                    maxHeight = Math.min(maxHeight, screenMetrics.getScreenHeight());
                }
                params.width = Math.min(Math.max(params.width, params.minWidth), maxWidth);
                params.height = Math.min(Math.max(params.height, params.minHeight), maxHeight);

                // width / ratio is the height that matches the width. If it lies within the height
                // bounds, the height takes it. Otherwise the width is set to height * ratio. For
                // example, ratio 0.73 with width 972 gives height 1331.
                if (BitMask.hasFlag(params.getWindowFlags(), PlaybackFlags.FLAG_WINDOW_ASPECT_RATIO_ENABLE)) {
                    int maxDstHeight = (int) ((float) params.height * sizeState.getAspectRatio());
                    int maxDstWidth = (int) ((float) params.width / sizeState.getAspectRatio());
                    if (maxDstWidth >= params.minHeight && maxDstWidth <= params.maxHeight)
                        params.height = maxDstWidth;
                    else
                        params.width = maxDstHeight;
                }
            }
            return this;
        }

        /**
         * updateViewLayout needs the view to be attached, so from the constructor the call must be
         * skipped.
         */
        void apply() {
            // Prevent null pointers
            if (this.params == null)
                return;

            windowManager.updateViewLayout(FloatingWindowView.this, this.params);
        }

        /**
         * Integer.MIN_VALUE for a coordinate leaves it unchanged. The zero-scaled terms subtract
         * nothing, so the given point becomes the top-left corner.
         */
        public LayoutUpdater setPosition(int x, int y) {
            if (params != null) {
                // Apply positional changes
                if (x != Integer.MIN_VALUE)
                    params.x = (int) (x - params.width * 0.0f);
                if (y != Integer.MIN_VALUE)
                    params.y = (int) (y - params.height * 0.0f);

                // Autoadjust the window position if needed
                if (BitMask.hasFlag(params.getWindowFlags(), PlaybackFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE)) {
                    // Clamping assumes coordinates measured from the top-left, so any other
                    // gravity throws.
                    if (params.gravity != (Gravity.START | Gravity.TOP)) {
                        throw new IllegalStateException("The window gravity must be TOP|START if FLAG_WINDOW_EDGE_LIMITS_ENABLE or FLAG_WINDOW_EDGE_TILE_ENABLE is set.");
                    } else {

                        // Keep the window inside the screen bounds
                        params.x = Math.min(Math.max(params.x, 0), screenMetrics.getScreenWidth() - params.width);
                        // x is kept within [0, screenWidth - width]. For example, on a 1080 screen
                        // with width 972, x=200 becomes 108. A window wider than the screen ends
                        // up at a negative x.
                        params.y = Math.min(Math.max(params.y, 0), screenMetrics.getScreenHeight() - params.height);
                    }
                }
            }
            return this;
        }
    }

    /**
     * Window params for the overlay, with the extra limits and drag threshold this view uses.
     */
    public class ExtendedLayoutParams extends WindowManager.LayoutParams {

        public boolean smallWidthDisplay;
        /**
         * The drag distance in pixels (2 dp) a touch must pass before the window starts moving or
         * resizing.
         */
        public int threshold;
        public int minWidth;
        public int minHeight;
        public int maxWidth;
        public int maxHeight;
        public int statusDp;

        public ExtendedLayoutParams(int width,
                                    int height,
                                    int posX,
                                    int posY,
                                    int minWidth,
                                    int minHeight) {
            // The overlay window type depends on the SDK level. FLAG_NOT_TOUCH_MODAL passes
            // touches outside the window to the windows behind it, and FLAG_WATCH_OUTSIDE_TOUCH
            // still reports them as ACTION_OUTSIDE.
            super(width, height, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : TYPE_SYSTEM_ALERT,
                    FLAG_NOT_TOUCH_MODAL | FLAG_WATCH_OUTSIDE_TOUCH | FLAG_HARDWARE_ACCELERATED
                    , PixelFormat.TRANSLUCENT);

            // The window starts non-focusable. FLAG_LAYOUT_NO_LIMITS is added only when edge
            // limits are off.
            int windowFlags = getWindowFlags();
            setFocusableFlag(false);
            if (!BitMask.hasFlag(windowFlags, PlaybackFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE)) {
                flags |= FLAG_LAYOUT_NO_LIMITS;
            }

            gravity = Gravity.START | Gravity.TOP;
            threshold = screenMetrics.dpToPx(2);
            maxWidth = Integer.MAX_VALUE;
            maxHeight = Integer.MAX_VALUE;
            this.width = width;
            this.height = height;
            // -2147483647 leaves that coordinate at its default. The checks below handle the other
            // sentinels.
            if (posX != -2147483647)
                x = posX;
            if (posY != -2147483647)
                y = posY;

            // Centering and edge alignment use the default display's size.
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            int screenWidth = size.x;
            int screenHeight = size.y;

            smallWidthDisplay = screenMetrics.getDpWidth() < 324;

            // MAX_VALUE aligns to the far edge, MIN_VALUE centers the window
            if (x == Integer.MAX_VALUE) x = screenWidth - width;
            else if (x == Integer.MIN_VALUE) x = (screenWidth - width) / 2;
            // With a 1080 px screen and a 972 px window, MIN_VALUE gives x=54 and MAX_VALUE gives
            // x=108.
            if (y == Integer.MAX_VALUE) y = screenHeight - height;
            else if (y == Integer.MIN_VALUE) y = (screenHeight - height) / 2;
            // Holds 25 dp converted to pixels.
            statusDp = screenMetrics.dpToPx(25);
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            Log.d("WindowView", "WindowLayoutParams: " + toString());
        }

        /**
         * Returns the same fixed flag set for every instance, so every flag check in this class
         * sees the same bits.
         */
        public int getWindowFlags() {
            return PlaybackFlags.FLAG_BIT0 | PlaybackFlags.FLAG_WINDOW_MOVE_ENABLE | PlaybackFlags.FLAG_BIT2
                    | PlaybackFlags.FLAG_BIT3 | PlaybackFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE | PlaybackFlags.FLAG_BIT6;
        }

        public void setFocusableFlag(boolean enable) {
            // Passing true clears FLAG_NOT_FOCUSABLE, and passing false sets it.
            this.flags = enable ? this.flags & ~FLAG_NOT_FOCUSABLE : this.flags | FLAG_NOT_FOCUSABLE;
        }

        @Override
        public String toString() {
            // Lists only the fields this subclass adds.
            return "WindowLayoutParams{" +
                    "isSmallWidthDisplay=" + smallWidthDisplay +
                    ", threshold=" + threshold +
                    ", minWidth=" + minWidth +
                    ", minHeight=" + minHeight +
                    ", maxWidth=" + maxWidth +
                    ", maxHeight=" + maxHeight +
                    ", statusDp=" + statusDp +
                    '}';
        }
    }

    /**
     * savedWidth and savedX are read directly by the double-tap handler.
     */
    class WindowSizeState {
        /**
         * Width over height, written by the getLayoutParams fallback and used by setSize's
         * aspect-ratio branch.
         */
        private float aspectRatio;
        /**
         * Toggled by each accepted double tap. When true, the saved fields hold the geometry to
         * restore.
         */
        private boolean maximized;
        /**
         * The window geometry captured just before maximizing.
         */
        private int savedWidth;
        private int savedX;
        private int savedY;
        private int savedHeight;

        public int getSavedHeight() {
            return savedHeight;
        }

        public float getAspectRatio() {
            return aspectRatio;
        }

        public void setAspectRatio(float aspectRatio) {
            this.aspectRatio = aspectRatio;
        }

        public void setMaximized(boolean isMaximized) {
            this.maximized = isMaximized;
        }

        public boolean isMaximized() {
            return maximized;
        }

        public int getSavedY() {
            return savedY;
        }

        public void setSavedX(int savedX) {
            this.savedX = savedX;
        }

        public void setSavedY(int savedY) {
            this.savedY = savedY;
        }

        public void setSavedWidth(int savedWidth) {
            this.savedWidth = savedWidth;
        }

        public void setSavedHeight(int height) {
            this.savedHeight = height;
        }
    }
}
