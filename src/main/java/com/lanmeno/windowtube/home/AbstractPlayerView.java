package com.lanmeno.windowtube.home;

import android.app.Service;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.newplayer.WindowEvents;

/**
 * Base class for a player window page. Subclasses supply the layout, container, popup and search
 * field.
 */
public abstract class AbstractPlayerView implements WindowEvents {

    private View view;
    private ViewGroup container;
    private String title;
    private String subtitle;
    private Service service;

    public AbstractPlayerView(String title, String subtitle, Service service) {
        this.title = title;
        this.subtitle = subtitle;
        this.service = service;
        // The abstract inflateLayout is called from this constructor, so subclass field
        // initializers have not run yet. title, subtitle and service are already set.
        inflateLayout(LayoutInflater.from(service));
    }

    public abstract ViewGroup getSuggestionContainer();

    public Service getService() {
        return service;
    }

    public String getTitle() {
        return title;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public View getView() {
        return view;
    }

    public abstract boolean isActive();

    public abstract boolean hasOptionsMenu();

    public abstract void handleIntent(Intent intent);

    /**
     * Inflate this window view's layout
     * @param inflater the layout inflater
     */
    protected abstract void inflateLayout(LayoutInflater inflater);

    public void setView(View view) {
        this.view = view;
        // Sets the theme on the view's context, which any later inflation with that context uses.
        view.getContext().setTheme(R.style.AppBaseTheme);
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public abstract String getLabel();

    public abstract int getIconResId();

    public abstract PopupWindow getPopupWindow();

    public abstract EditText getSearchField();

    /** Called when the tab has been added to the window. */
    public void onTabAdded() {
    }

    /** Called when the window is touched outside its bounds. */
    public void onOutsideTouch() {
    }

    /** Called when the tab has been removed from the window, before close(). */
    public void onRemoved() {
    }
}
