/*
 * Offers a rating prompt inside the window service's tab view container and decides when to offer
 * it. shouldPrompt reads a flag from the package-named preferences. The prompt's button sets that
 * flag, opens the store listing and hides the service, so shouldPrompt returns false from then on.
 */
package com.lanmeno.windowtube.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.newplayer.WindowViewService;

public class RateUsPrompt {

    public static void show(WindowViewService service) {
        MessageActionView messageView = MessageActionView.create(service, service.getWindowView().getTabViewContainer());

        messageView.setDescription("Please take a moment to rate us. We need your support.");
        // Twice the 6000 ms default lifetime.
        messageView.setTimeout(12000);
        messageView.setActionText(service.getString(R.string.rate_us));
        messageView.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences pref = v.getContext().getSharedPreferences(v.getContext().getPackageName(), Context.MODE_PRIVATE);
                pref.edit().putBoolean("pref_rate_shown", true).apply();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanmeno.windowtube"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
                // Hides the floating window once the store page has been launched.
                WindowViewService.hideService(v.getContext(), WindowViewService.class);
            }
        });
        messageView.show();
    }

    public static boolean shouldPrompt(Context context, int totalVideos) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Once the action has been tapped, prompting stops for good.
        if (prefs.getBoolean("pref_rate_shown", false)) {
            return false;
        }
        // Otherwise prompt on every fifth count: 5, 10 and 15 pass, 7 fails, and 0 also passes.
        return totalVideos % 5 == 0;
    }
}
