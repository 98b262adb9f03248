/*
 * Provides a button that shows the game's objective page in a WebView panel while it is selected
 * and fades that panel out when it is deselected. The page URI comes from the game client's
 * objective target. Links using the dorvolia scheme go to a DorvoliaURLHandler, which deselects
 * this button and then highlights piles or actions. HTTP auth challenges are answered with
 * credentials stored by setAuthCredentials, which has to be called before a protected page loads.
 * Registering with the RadioButtonModel exclusion set ties this button's selection to the other
 * buttons in that set.
 */
package com.prilarex.cards.app.gameplay.help;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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

public class Objective extends SimpleButtonModel {
    private final GameController controller;
    private final ClickableURL.URLHandler urlHandler;
    /**
     * Both values stay null until setAuthCredentials runs; a matching challenge that arrives
     * earlier is answered with nulls.
     */
    private String username;
    private String password;

    public Objective(GameController controller, RadioButtonModel exclusionSet) {
        super(new ImageButton(controller.getActivity()), controller.getDeferredEventBus(), "_OBJECTIVES");
        this.controller = controller;
        // This uses the inherited button field, so it can only run after the super call has
        // created that button.
        exclusionSet.add(button, this);
        Drawable drawable = VectorDrawableCompat.create(controller.getContext().getResources(), R.drawable.objective, controller.getContext().getTheme());
        ((ImageButton)button).setImageDrawable(ImageLoader.createButtonDrawable(controller.getActivity(), drawable, ((ImageButton)button)));
        button.setEnabled(true);
        // The handler is given this model so that following a link can deselect this button.
        this.urlHandler = new DorvoliaURLHandler(controller, this);
    }

    public void setAuthCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected void onSelected(boolean selected) {
        if (selected) {
            WebTarget target = controller.getGameClient().getObjective();
            showMessage(target.getUri());
        } else {
            hideMessage();
        }
    }

    private void showMessage(final URI url) {
        final WebView webView = (WebView) controller.getActivity().findViewById(R.id.game_play_help_objective_message);
        // A fully transparent background lets whatever lies behind the panel show through around
        // the page text.
        webView.setBackgroundColor(0x00000000);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;
                // Links with the "dorvolia:" scheme are handled in the app; returning false lets
                // the web view load any other URL itself.
                if (url.startsWith("dorvolia:")) {
                    handled = true;
                    urlHandler.handle(Uri.parse(url));
                }
                return handled;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Credentials are sent only for the "dorvolia" realm on the objective page's host.
                // Other challenges are left unanswered, so those requests stay pending.
                if ("dorvolia".equals(realm) && host != null && host.equalsIgnoreCase(url.getHost())) {
                    handler.proceed(username, password);
                }
            }
        });
        // Text zoom is a percentage, so a form-factor scaling of 1.25 gives 125.
        webView.getSettings().setTextZoom((int) (100 * HudUtils.getFormFactorScaling(controller.getActivity())));
        webView.loadUrl(url.toString());
        final View containerView = controller.getActivity().findViewById(R.id.game_play_help_objective_frame);
        // The frame is made visible before its alpha is reset to 0 and animated to 1 over 500 ms,
        // so a panel left GONE by hideMessage fades back in.
        containerView.setVisibility(View.VISIBLE);
        containerView.setAlpha(0);
        containerView.animate().alpha(1).setDuration(500);
    }

    private void hideMessage() {
        final View containerView = controller.getActivity().findViewById(R.id.game_play_help_objective_frame);
        containerView.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view reuses the same animator for every animate() call, so the listener is
                // removed here. If it stayed, the next fade-in in showMessage would also end by
                // hiding the frame.
                containerView.animate().setListener(null);
                containerView.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public int getSortOrder() {
        // One more than the What's Next button's 100000.
        return 100001;
    }

    @Override
    public int getActionType() {
        return 3;
    }
}
