package com.lanmeno.windowtube.tab;

import android.view.View;
import android.webkit.WebView;

import com.lanmeno.windowtube.utils.CommonUtils;

/**
 * Long press on the tab's WebView: on a link it offers the share chooser for that link and
 * consumes the press; anywhere else the press is left to the WebView.
 */
public class LongClickListener implements View.OnLongClickListener {

    private final YoutubePlayerTab tab;

    public LongClickListener(YoutubePlayerTab tab) {
        this.tab = tab;
    }

    @Override
    public boolean onLongClick(View v) {
        WebView.HitTestResult result = tab.webView.getHitTestResult();
        if (result == null || result.getExtra() == null) return false;
        int type = result.getType();
        if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            CommonUtils.showShareChooser(tab.getService(), result.getExtra());
            return true;
        }
        return false;
    }
}
