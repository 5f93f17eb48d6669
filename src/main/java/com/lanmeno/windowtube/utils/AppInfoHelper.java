/*
 * Looks up another installed app's icon and label by package name through the PackageManager. A
 * missing package falls back to this app's round launcher icon, or to an empty label.
 */
package com.lanmeno.windowtube.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.lanmeno.windowtube.R;

public class AppInfoHelper {
    Context context;

    public AppInfoHelper(Context context) {
        this.context = context;
    }

    public Drawable getAppIcon(String name) {
        Drawable icon;
        PackageManager manager = context.getPackageManager();
        try {
            // Throws NameNotFoundException when no installed package has this name, which switches
            // the result to the fallback icon.
            icon = manager.getApplicationIcon(name);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
            icon = ContextCompat.getDrawable(context, R.mipmap.ic_launcher_round);
        }
        return icon;
    }

    public String getAppLabel(String name) {
        // Stays "" when the package is not found, so callers always get a non-null string.
        String label = "";
        PackageManager manager = context.getPackageManager();
        ApplicationInfo info;
        try {
            info = manager.getApplicationInfo(name, 0);
            if (info != null) {
                label = (String) manager.getApplicationLabel(info);
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
        }
        return label;
    }
}
