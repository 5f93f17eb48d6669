/*
 * Shows a short-lived message bar with a description and one action button inside a given parent,
 * and removes it after a timeout. The layout is inflated unattached; show adds it and posts
 * dismissTask, a second show while visible only restarts the delay, and dismiss removes it.
 * Transitions run on the parent's own parent, which must be a ViewGroup. Tapping the action runs
 * the caller's listener and then dismisses.
 */
package com.lanmeno.windowtube.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.transition.TransitionManager;

import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.utils.CommonUtils;

public class MessageActionView {

    /**
     * Default lifetime of 6 seconds; setTimeout replaces it and takes effect at the next show.
     */
    private long timeoutMillis = 6000;
    private TextView descriptionView;
    private View actionButton;
    private ViewGroup parent;
    private View.OnClickListener clickListener;
    private View root;
    private boolean visible;
    private boolean releaseOnDismiss = true;
    private boolean dismissOnAction = true;

    private MessageActionView(Context context, ViewGroup parent) {
        this.parent = parent;
        // Not attached here; the view enters parent only in show.
        root = LayoutInflater.from(context).inflate(R.layout.layout_msg_action_view, parent, false);
        bindViews();
    }

    public static MessageActionView create(Context context, ViewGroup parent) {
        return new MessageActionView(context, parent);
    }

    private void bindViews() {
        actionButton = root.findViewById(R.id.msg_action_ok);
        descriptionView = root.findViewById(R.id.msg_action_description);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
                if (dismissOnAction) {
                    dismiss();
                }
            }
        });
        tintBackground();
    }

    private void tintBackground() {
        CommonUtils.tintDrawableLegacy(root.getContext(), root.getBackground(), R.color.black_alpha_20);
    }

    private void rescheduleDismiss() {
        // Removing the pending dismissTask before reposting restarts the full timeout: a second
        // show 4 s into a 6 s message keeps it up 6 s more.
        TransitionManager.beginDelayedTransition((ViewGroup) parent.getParent());
        tintBackground();
        root.removeCallbacks(dismissTask);
        root.postDelayed(dismissTask, timeoutMillis);
        visible = true;
    }

    public MessageActionView setTimeout(long millis) {
        this.timeoutMillis = millis;
        return this;
    }

    public MessageActionView setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public MessageActionView setActionText(String string){
        ((TextView) actionButton).setText(string);
        return this;
    }

    /**
     * With releaseOnDismiss on, root and the listener are released after removal, so this instance
     * cannot be shown again. setReleaseOnDismiss(false) keeps it reusable.
     */
    public void dismiss() {
        // Guarded by visible, so a timeout after a manual dismiss, or a second dismiss, does
        // nothing.
        if (visible) {
            visible = false;
            root.removeCallbacks(dismissTask);
            TransitionManager.beginDelayedTransition((ViewGroup) parent.getParent());
            parent.removeView(root);
            if (releaseOnDismiss) {
                clickListener = null;
                actionButton.setOnClickListener(null);
                root = null;
            }
        }

    }

    public void setReleaseOnDismiss(boolean releaseOnDismiss) {
        this.releaseOnDismiss = releaseOnDismiss;
    }

    public MessageActionView setDescription(String string) {
        descriptionView.setText(string);
        return this;
    }

    public void show() {
        if (visible) {
            rescheduleDismiss();
        } else {
            TransitionManager.beginDelayedTransition((ViewGroup) parent.getParent());
            parent.addView(root);
            root.postDelayed(dismissTask, timeoutMillis);
            visible = true;
        }
    }

    /**
     * Field initializers run before the constructor body, so this runnable exists by the time show
     * posts it.
     */
    private Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };
}
