/*
 * Provides static helpers used across the app. They cover circular reveal animations; URL parsing
 * and building (origin, host, domain, favicon, YouTube video id, watch and thumbnail URLs); and
 * drawable tint and view foreground across API levels. A share chooser bottom sheet, shown as an
 * overlay window, hides WindowViewService while open and shows it again on cancel. Analytics
 * events go to the FirebaseAnalytics instance held by WindowViewService. Several URL helpers build
 * on each other: getFaviconUrl on getOriginUrl, and isYoutubeUrl on extractDomain.
 */
package com.lanmeno.windowtube.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmeno.windowtube.R;
import com.lanmeno.windowtube.adapter.ShareTargetAdapter;
import com.lanmeno.windowtube.newplayer.WindowViewService;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
    public static final Uri TAB_URI = Uri.parse("windowtube://tab");
    /** Width / height of a YouTube video frame. */
    public static final double YOUTUBE_ASPECT_RATIO_16_9 = 16.0 / 9.0;

    private static final Pattern DOMAIN_PATTERN =
            Pattern.compile("(?:https?://)?(?:www\\.)?(?:ftp\\.)?"
                    + "(.+\\.)(com|au\\.uk|co\\.in|be|in|uk|org\\.in|org|net|edu|gov|site|mil)");

    public static Animator startCircularReveal(final View view, int centerX, int centerY, float endRadius, boolean isRevealed, AnimatorListenerAdapter animatorListenerAdapter) {
        Animator circularReveal;
        // isRevealed means the view is showing now, so the circle shrinks from endRadius to 0;
        // otherwise it grows from 0 to endRadius.
        if (isRevealed) {
            circularReveal = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, endRadius, 0);
        } else {
            circularReveal = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, 0, endRadius);
        }
        circularReveal.setInterpolator(new AccelerateDecelerateInterpolator());
        circularReveal.addListener(animatorListenerAdapter);
        circularReveal.start();
        return circularReveal;
    }

    public static Animator startRevealAt(View view, int centerX, int centerY, boolean isRevealed, AnimatorListenerAdapter animatorListenerAdapter) {
        // The radius is the distance from the centre to the view's top-left corner; for example
        // (30, 40) gives 50.
        return startCircularReveal(view, centerX, centerY, (float) Math.hypot(centerX, centerY), isRevealed, animatorListenerAdapter);
    }

    public static Animator startRevealFromCenter(View view, boolean isRevealed, AnimatorListenerAdapter animatorListenerAdapter) {
        // The half-diagonal covers the whole view: a 200x100 view gives centre (100, 50) and a
        // radius of about 111.8.
        int cx = view.getWidth() / 2, cy = view.getHeight() / 2;
        return startCircularReveal(view, cx, cy, (float) Math.hypot(cx, cy), isRevealed, animatorListenerAdapter);
    }

    public static String getOriginUrl(String url) {
        if (url == null) return null;
        URL requestUrl;
        try {
            // Any malformed or relative URL throws here, and null is returned.
            requestUrl = URI.create(url).toURL();
        } catch (Exception ex) {
            return null;
        }
        // Keeps only the scheme and authority, port included, and adds a trailing "/", so path,
        // query and fragment are dropped.
        return requestUrl.getProtocol() +
                "://" +
                requestUrl.getAuthority() + "/";
    }

    public static String xorChars(String str, int xorByte) {
        char[] ch = str.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            // Each char is XORed with the low 16 bits of xorByte; applying the same value twice
            // restores the input, as in 'A' (65) ^ 1 = '@' (64), then back to 'A'.
            ch[i] ^= xorByte;
        }
        return String.valueOf(ch);
    }

    private static List<Intent> getDistinctTargetIntents(Context context, Intent queryIntent) {
        List<Intent> targetIntents = new ArrayList<>();
        int i, n;
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(queryIntent, 0);
        // make sure not to add the same package twice
        for (ResolveInfo r : list) {
            String packageName = r.activityInfo.packageName;
            // The loop has an empty body; it only advances i until a target with the same package
            // is found, and i == n means none was.
            for (i = 0, n = targetIntents.size();
                 i < n && !packageName.equals(targetIntents.get(i).getPackage());
                 i++) ;
            if (i == n) {
                // Each copy keeps the query intent's action, data, type, extras and flags, pinned
                // to one package.
                Intent target = new Intent(queryIntent);
                target.setPackage(packageName);
                targetIntents.add(target);
            }
        }
        // fall back: if no app handles queryIntent, keep the original intent
        if (targetIntents.isEmpty()) {
            targetIntents.add(queryIntent);  // fall back
        }
        return targetIntents;
    }

    public static void simulateTap(float x, float y, View view) {
        long eventDuration = 75;
        // The DOWN event spans uptime now to now+75 ms, and the UP event follows at now+75 to
        // now+85 ms, so the view sees a complete short tap at (x, y).
        long fromx = SystemClock.uptimeMillis();
        long tox = fromx + eventDuration;
        MotionEvent motionEvent = MotionEvent.obtain(fromx, tox, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(motionEvent);
        MotionEvent motionEvent2 = MotionEvent.obtain(tox, tox + 10, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(motionEvent2);
    }

    public static void tintDrawable(Context context, Drawable drawable, int colorId) {
        // API 23 and up tints the drawable directly; older versions go through DrawableCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawable.setTint(ContextCompat.getColor(context, colorId));
        } else {
            tintDrawableLegacy(context, drawable, colorId);
        }
    }

    public static void tintDrawableLegacy(Context context, Drawable drawable, int colorId) {
        // The version check repeats the caller's, so a direct call on API 23 and up does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            DrawableCompat.wrap(drawable).setTint(ContextCompat.getColor(context, colorId));
        }
    }

    public static void setViewForeground(Context context, View view, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A colorId of 0 clears the foreground. Below API 23 only FrameLayout supports a
            // foreground, so other views are left unchanged.
            view.setForeground(colorId == 0 ? null : new ColorDrawable(
                    ContextCompat.getColor(context, colorId)));
        } else if (view instanceof FrameLayout) {
            ((FrameLayout) view).setForeground(colorId == 0 ? null : new ColorDrawable(
                    ContextCompat.getColor(context, colorId)));
        }
    }

    public static void showShareChooser(Context context, String url) {
        BottomSheetDialog shareDialog =
                new BottomSheetDialog(
                        context,
                        R.style.YTBottomSheetDialog
                );
        shareDialog.setContentView(R.layout.layout_share_chooser);
        shareDialog.setCancelable(false);
        shareDialog.setCanceledOnTouchOutside(true);

        // An overlay window type lets the sheet appear from a non-activity context such as the
        // floating window service: TYPE_APPLICATION_OVERLAY on API 26 and up, TYPE_SYSTEM_ALERT
        // before.
        shareDialog.getWindow().setType(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        shareDialog.show();
        // The floating window is hidden only after the sheet is shown, and cancelling the sheet
        // (for example by touching outside it) shows it again.
        WindowViewService.hideService(
                context,
                WindowViewService.class
        );
        shareDialog.setOnCancelListener(dialogInterface -> {
            Dialog dialog = (Dialog) dialogInterface;
            WindowViewService.showService(
                    dialog.getContext(),
                    WindowViewService.class
            );
        });

        RecyclerView openInRecyclerView = shareDialog.findViewById(R.id.url_open_in_recyclerview);
        openInRecyclerView.setLayoutManager(new LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
        ));
        // The first row lists one entry per app that can open the URL (ACTION_VIEW), or the bare
        // intent if none can.
        ShareTargetAdapter openInShareTargetAdapter = new ShareTargetAdapter(
                context,
                getDistinctTargetIntents(
                        context,
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        );
        openInShareTargetAdapter.setDialog(shareDialog);
        openInRecyclerView.setAdapter(openInShareTargetAdapter);

        // The second row lists one entry per app that accepts the URL as plain shared text.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        RecyclerView shareWithRecyclerView =
                (RecyclerView) shareDialog.findViewById(R.id.url_share_with_recyclerview);
        shareWithRecyclerView.setLayoutManager(new LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
        ));
        ShareTargetAdapter shareWithShareTargetAdapter = new ShareTargetAdapter(
                context,
                getDistinctTargetIntents(
                        context,
                        shareIntent)
        );
        // Each adapter receives the dialog instance.
        shareWithShareTargetAdapter.setDialog(shareDialog);
        shareWithRecyclerView.setAdapter(shareWithShareTargetAdapter);
    }

    public static boolean isSupported() {
        return true;
    }

    public static String getHost(String url) throws URISyntaxException {
        String host = new URI(url).getHost();
        return host != null && host.startsWith("www.") ? host.substring(4) : host;
    }

    public static String extractDomain(String content) {
        if (content == null) {
            return null;
        }

        content = content.trim();
        final Matcher domainMatcher = DOMAIN_PATTERN.matcher(content);

        if (domainMatcher.find() && domainMatcher.groupCount() == 2) {
            return domainMatcher.group(1) + domainMatcher.group(2);
        } else {
            return null;
        }
    }

    public static String getFaviconUrl(String url) {
        String originUrl = getOriginUrl(url);
        // Appends "favicon.ico" to the origin, which already ends in "/"; an unparsable URL gives
        // null.
        return originUrl == null ? null : originUrl + "favicon.ico";
    }

    /** Search text as a URL query value: spaces become '+' and reserved characters are escaped. */
    public static String encodeQuery(String text) {
        // Space is passed as an allowed character so Uri.encode keeps it, and it then becomes '+';
        // "a b&c" becomes "a+b%26c".
        return Uri.encode(text, " ").replace(' ', '+');
    }

    public static String getYoutubeThumbnailUrl(String videoId) {
        return "https://i.ytimg.com/vi/" + videoId + "/mqdefault.jpg";
    }

    public static String extractVideoId(String url) {
        if (url == null) return null;
        // The greedy ".*" places the match at the last marker ("youtu.be/", "v/", "u/x/", "embed/"
        // or a "v=" after "watch?"), and the id starts right after it.
        String pattern = "/.*(?:youtu.be/|v/|u/\\w/|embed/|watch\\?.*&?v=)";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(url);
        String id = null;
        // The id is always taken as exactly 11 characters; fewer than 11 characters after the
        // marker gives null.
        if (matcher.find() && matcher.end() + 11 <= url.length()) {
            int index = matcher.end();
            id = url.substring(index, index + 11);
        }
        return id;
    }

    public static String getYoutubeWatchUrl(String id) {
        String youtubeUrl = "https://m.youtube.com/";
        // A null id gives just the mobile site root, without a watch path.
        if (id == null) return youtubeUrl;
        String watchUrl = "watch?v=";
        youtubeUrl = youtubeUrl.concat(watchUrl);
        youtubeUrl = youtubeUrl.concat(id);
        return youtubeUrl;
    }

    public static boolean isValidIpv4(String str) {
        String[] sections = str.split("\\.");
        if (sections.length != 4) {
            return false;
        }
        for (String section : sections) {
            try {
                int answer = Integer.parseInt(section);
                if (answer < 0 || answer > 255) {
                    return false;
                }
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return true;
    }

    public static boolean isYoutubeUrl(String url) {
        String domain = extractDomain(url);
        // Uses startsWith on the extracted domain, so "youtu.be", "m.youtube.com" and
        // "youtube.com" match, while other subdomains such as "music.youtube.com" do not.
        return domain != null && (domain.startsWith("youtu.be") || domain.startsWith("m.youtube.com") || domain.startsWith("youtube.com"));
    }

    public static String decodeUnicodeEscapes(String input) {
        if (!input.contains("\\u")) {
            return input;
        }

        int prefixPos;
        int validUntil;
        StringBuilder result = new StringBuilder();
        String remaining = input;
        while ((prefixPos = remaining.indexOf("\\u")) != -1) {
            if (prefixPos != 0) {
                result.append(remaining.substring(0, prefixPos));
            }
            validUntil = prefixPos + 6;
            // Math.min guards a short tail: a backslash-u with fewer than four characters after it
            // gives a short hexStr that fails the check.
            String hexStr = remaining.substring(prefixPos + 2, Math.min(validUntil, remaining.length()));
            if (!hexStr.matches("[0-9a-fA-F]{4}")) {
                // Not an escape: the backslash-u stays as it is.
                result.append("\\u");
                remaining = remaining.substring(prefixPos + 2);
                continue;
            }
            // Only a valid escape consumes all six characters; the loop continues with the text
            // after it.
            remaining = remaining.substring(validUntil);
            result.append((char) Integer.parseInt(hexStr, 16));
        }
        // Adds whatever follows the last escape, or the whole input when every backslash-u was
        // rejected.
        result.append(remaining);
        return result.toString();
    }

    public static class AnalyticsLogger {
        public static void logEvent(WindowViewService windowViewService, Bundle bundle, String event) {
            FirebaseAnalytics analytics = windowViewService.getAnalytics();
            // When the service has no analytics instance, the event is neither logged nor sent.
            if (analytics != null) {
                Log.d("AppEvent", "commitEvent: event= " + bundle);
                analytics.logEvent(event, bundle);
            }
        }

        public static void logContentType(WindowViewService windowViewService, String event, String objectType) {
            // Builds the item name as "event : objectType", so the null-name fallback in
            // logSelectContent is never needed here.
            logSelectContent(windowViewService, event, event + " : " + objectType, objectType);
        }

        public static void logSelectContent(WindowViewService windowViewService, String event, String objectId, String objectType) {
            if (objectId == null) {
                // A null item name falls back to "event : objectType".
                objectId = event + " : " + objectType;
            }
            Log.d("AppEvent",
                    "commitEvent: event_id= " + event
                            + " | event_name= " + objectId
                            + " | content_type= " + objectType);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, event);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, objectId);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, objectType);
            // Sends the event as the standard SELECT_CONTENT event, with the event string as the
            // item id and objectType as the content type.
            logEvent(windowViewService, bundle, FirebaseAnalytics.Event.SELECT_CONTENT);
        }
    }
}
