/*
 * Lists candidate intents in a RecyclerView and launches the one that is tapped. The adapter is
 * built with a context and the intent list. setDialog then gives it the dialog that holds the
 * list, so that a tap can close it. Each row's icon and label come from AppInfoHelper lookups
 * keyed by the intent's package.
 */
package com.lanmeno.windowtube.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.utils.AppInfoHelper;

import java.util.List;

/**
 * One row per app that can take the intent, shown with the app's icon and label. A tap starts
 * that app's intent and dismisses the chooser dialog.
 */
public class ShareTargetAdapter extends RecyclerView.Adapter<ShareTargetAdapter.TargetHolder> {

    private final Context context;
    private final List<Intent> targets;
    private final AppInfoHelper appInfo;
    /**
     * This field is optional: when it is unset, a tap still starts the target but leaves the
     * chooser open.
     */
    private Dialog dialog;

    public ShareTargetAdapter(Context context, List<Intent> targets) {
        this.context = context;
        this.targets = targets;
        this.appInfo = new AppInfoHelper(context);
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public TargetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TargetHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_target, parent, false));
    }

    @Override
    public void onBindViewHolder(TargetHolder holder, int position) {
        String packageName = targets.get(position).getPackage();
        // An intent with no explicit package gives nothing to look up, so its row's icon and label
        // are not set here.
        if (packageName != null) {
            holder.icon.setImageDrawable(appInfo.getAppIcon(packageName));
            holder.label.setText(appInfo.getAppLabel(packageName));
        }
    }

    @Override
    public int getItemCount() {
        return targets.size();
    }

    class TargetHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView label;

        TargetHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.share_target_icon);
            label = itemView.findViewById(R.id.share_target_label);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            // new Intent copies the target, so addFlags leaves the stored intent unchanged.
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the context is not an Activity,
            // such as a service.
            context.startActivity(new Intent(targets.get(position)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            if (dialog != null) dialog.dismiss();
        }
    }
}
