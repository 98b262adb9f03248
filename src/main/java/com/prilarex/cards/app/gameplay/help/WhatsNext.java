/*
 * Shows the game's what's-next hint page in a WebView panel while its button is selected and fades
 * the panel away when it is deselected. Each selection fetches the page URI from the game client's
 * what-next target. Dorvolia-scheme links in the page go to a DorvoliaURLHandler bound to this
 * model. HTTP auth challenges from the page's own host in the dorvolia realm are answered with the
 * stored credentials. The button and its icon are built from the Activity passed in, while the
 * panel views are looked up through the controller's activity.
 */
package com.prilarex.cards.app.gameplay.help;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.prilarex.cards.R;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.HudUtils;
import com.prilarex.cards.app.gameplay.ImageLoader;
import com.prilarex.util.android.button.RadioButtonModel;
import com.prilarex.util.android.button.SimpleButtonModel;
import com.prilarex.util.android.spannable.ClickableURL;

import java.net.URI;

import javax.ws.rs.client.WebTarget;

public class WhatsNext extends SimpleButtonModel {
    /**
     * Used only while building the button and its icon.
     */
    private final Activity activity;
    private final GameController controller;
    /**
     * Built with this model, so following a pile or action link deselects this button.
     */
    private final ClickableURL.URLHandler pileUrlHandler;
    private String username;
    private String password;

    public WhatsNext(Activity activity, GameController controller, RadioButtonModel exclusionSet) {
        super(new ImageButton(activity), controller.getDeferredEventBus(), "_WHATS_NEXT");
        this.activity = activity;
        this.controller = controller;
        exclusionSet.add(button, this);
        Drawable drawable = VectorDrawableCompat.create(activity.getResources(), R.drawable.help, activity.getTheme());
        ((ImageButton)button).setImageDrawable(ImageLoader.createButtonDrawable(activity, drawable, ((ImageButton)button)));
        button.setEnabled(true);
        pileUrlHandler = new DorvoliaURLHandler(controller, this);
    }

    /**
     * These credentials answer HTTP auth challenges in the "dorvolia" realm and are read each
     * time a challenge arrives.
     */
    public void setAuthCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public int getSortOrder() {
        // One less than the objective button's 100001.
        return 100000;
    }

    @Override
    public int getActionType() {
        return 3;
    }

    private void showMessage(final URI url) {
        // The same WebView is reused on every selection, and its client is replaced each time this
        // method runs.
        final WebView webView = (WebView) controller.getActivity().findViewById(R.id.game_play_help_whats_next_message);
        webView.setBackgroundColor(0x00000000);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                // Only the "dorvolia:" scheme is handled in the app; other links load in place.
                if (url.startsWith("dorvolia:")) {
                    handled = true;
                    pileUrlHandler.handle(Uri.parse(url));
                }
                return handled;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Credentials are sent only when the realm is dorvolia and the challenging host
                // matches the page URI's host, ignoring case. A page URI without a host never gets
                // credentials, and challenges that do not match are left unanswered.
                if ("dorvolia".equals(realm) && url.getHost() != null && url.getHost().equalsIgnoreCase(host)) {
                    handler.proceed(username, password);
                }
            }
        });
        // For example, a form-factor scaling of 0.8 sets the text zoom to 80 percent.
        webView.getSettings().setTextZoom((int) (100 * HudUtils.getFormFactorScaling(controller.getActivity())));
        webView.loadUrl(url.toString());
        final View containerView = controller.getActivity().findViewById(R.id.game_play_help_whats_next_frame);
        containerView.setVisibility(View.VISIBLE);
        // Alpha is reset to 0 after the frame is made visible, so a panel left GONE at alpha 0
        // starts its 500 ms fade-in from fully transparent.
        containerView.setAlpha(0);
        containerView.animate().alpha(1).setDuration(500);
    }

    @Override
    protected void onSelected(boolean selected) {
        if (selected) {
            // A new target is requested each time the button is selected.
            WebTarget webTarget = controller.getGameClient().getWhatNext();
            showMessage(webTarget.getUri());
        } else {
            hideMessage();
        }
    }

    private void hideMessage() {
        final View containerView = controller.getActivity().findViewById(R.id.game_play_help_whats_next_frame);
        containerView.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view hands back the same animator from every animate() call, so the listener
                // has to be cleared. Left in place, it would also fire when the next fade-in ends
                // and hide the frame.
                containerView.animate().setListener(null);
                containerView.setVisibility(View.GONE);
            }
        });
    }
}
