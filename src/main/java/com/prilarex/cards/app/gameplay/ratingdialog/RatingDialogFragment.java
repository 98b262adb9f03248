/*
 * Builds a dialog that asks the player to rate the app. Its body is HTML rendered in a WebView and
 * styled with CSS taken from string resources. Store links that name this app and mailto links
 * inside the body are handed to other apps through intents, and any other link loads inside the
 * WebView. The positive button records in preferences that the player rated, logs an analytics
 * event and opens the store page; the negative button closes the dialog. Building the dialog marks
 * the nag as shown, and dismissing it while the fragment is still attached finishes the hosting
 * activity.
 */
package com.prilarex.cards.app.gameplay.ratingdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prilarex.cards.R;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.analytics.Action;
import com.prilarex.cards.app.analytics.Category;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.gameplay.HudUtils;

public class RatingDialogFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = "ratingDialogFragment";

    /**
     * The dialog needs no arguments, so nothing is put in the fragment's bundle.
     */
    public static RatingDialogFragment newDialog () {
        return new RatingDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rating_nag_title);
        WebView webView = new WebView(getActivity());
        // Text zoom is 100 times the form-factor scaling, so a scaling of 1.5 gives 150 percent.
        webView.getSettings().setTextZoom((int) (100 * HudUtils.getFormFactorScaling(getActivity())));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url != null) {
                    // A market link counts as a rating tap only when it contains this app's
                    // package id. It is logged, but unlike the positive button it does not write
                    // the rated preference.
                    if (url.startsWith("market:") && url.contains("id=com.prilarex.cards")) {
                        CardsApplication.getAnalytics().sendEvent(Category.RATING_DIALOG, Action.RATING_RATE, 1);
                        launchIntent(view.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        // Returning true stops the WebView from loading the link itself.
                        return true;
                    }
                    if (url.startsWith("mailto:")) {
                        launchIntent(view.getContext(), new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                        return true;
                    }
                }
                // A null URL and every other URL return false, so the WebView loads them in place.
                return false;
            }

            private void launchIntent(final Context context, final Intent intent) {
                // The launch is posted to the context's main looper, so startActivity runs on the
                // main thread after this callback has returned.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app on this device handles the link; the dialog stays as it is.
                        }
                    }
                });
            }
        });
        builder.setView(webView);
        // The CSS fills the style block and the message fills the body. Both are format arguments
        // rather than the format string, so a percent sign in either is not read as a format code.
        String message = String.format("<html><head><style>%s</style></head><body>%s</body></html>",
                getResources().getString(R.string.gameplay_dialog_css),
                getResources().getString(R.string.rating_nag_message));
        webView.loadData(message, "text/html", null);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        builder.setPositiveButton(R.string.rating_nag_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int button) {
                Uri uri = Uri.parse("market://details?id=com.prilarex.cards");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The rated flag is written before the store is opened, so it is kept even when no
                // store app is installed.
                Prefs.setRatingNagRated(prefs);
                CardsApplication.getAnalytics().sendEvent(Category.RATING_DIALOG, Action.RATING_RATE, 1);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app on this device handles store links; the dialog still closes.
                }
                dlg.dismiss();
            }
        }).setNegativeButton(R.string.rating_nag_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int button) {
                // Declining closes the dialog and finishes the hosting activity.
                dlg.dismiss();
                getActivity().finish();
            }
        });
        // This is recorded when the dialog is built, so a showing counts even if the player never
        // taps a button.
        Prefs.didShowRatingNag(prefs);
        CardsApplication.getAnalytics().sendEvent(Category.RATING_DIALOG, Action.RATING_SHOWN, 1);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Activity activity = getActivity();
        // getActivity() returns null once the fragment has been detached, and in that case there
        // is no activity to finish.
        if (activity != null) {
            activity.finish();
        }
        super.onDismiss(dialog);
    }
}
