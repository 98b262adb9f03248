/*
 * Applies shared look settings to WebViews, with a lighter variant for WebViews shown in dialogs.
 */
package com.prilarex.cards.app.util;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.webkit.WebView;

import com.prilarex.cards.R;
import com.prilarex.cards.app.gameplay.HudUtils;

public class WebViews {
    public static void configureWebView(WebView webView)
    {
        Context context = webView.getContext();
        // Text zoom is a percentage, so a scaling factor of 1.5 gives 150 after the int cast.
        webView.getSettings().setTextZoom((int)(100.0f * HudUtils.getFormFactorScaling(context)));
        webView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.transparent, context.getTheme()));
    }

    /**
     * Sets only the transparent background and leaves text zoom untouched.
     */
    public static void configureWebViewForDialog(WebView webViewAbout)
    {
        Context context = webViewAbout.getContext();
        webViewAbout.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.transparent, context.getTheme()));
    }
}
