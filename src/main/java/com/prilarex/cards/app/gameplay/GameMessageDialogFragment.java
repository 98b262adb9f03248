/*
 * Shows one game message at a time in a WebView dialog. The page is loaded from the server URI for
 * a message id, and the credentials passed in the fragment arguments answer the HTTP auth
 * challenge from that host. The static helpers find the dialog through the same fragment tag.
 * checkShouldShowMessages reconciles it against the current list of message ids, closeDialog
 * dismisses it for a given id, and showGameMessageDialog opens a new one. The user can't cancel
 * the dialog; it is built and positioned in onCreateDialog and sized in onStart.
 */
package com.prilarex.cards.app.gameplay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.prilarex.cards.R;
import com.prilarex.cards.rest.api.GameMessageDTO;

import java.net.URI;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Logger;

public class GameMessageDialogFragment extends DialogFragment
{
    private static final String ARG_MESSAGE_ID = "messageId";
    private static final String ARG_BASE_URL = "baseUrl";
    private static final String ARG_USERNAME = "username";
    private static final String ARG_PASSWORD = "password";
    private static final String FRAGMENT_GAME_MESSAGE_DIALOG = "game_message_dialog";
    private WebView webView;

    /**
     * Every value goes into the arguments Bundle as a string, so the fragment reads its state back
     * through getArguments; the username and password travel in that Bundle too.
     */
    public static void showGameMessageDialog(GameController controller, UUID messageId, URI baseUri, String username, String password)
    {
        FragmentTransaction tx = controller.getActivity().getFragmentManager().beginTransaction();
        DialogFragment frag = new GameMessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE_ID, messageId.toString());
        args.putString(ARG_BASE_URL, baseUri.toString());
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PASSWORD, password);
        frag.setArguments(args);
        frag.show(tx, FRAGMENT_GAME_MESSAGE_DIALOG);
    }

    /**
     * Dismisses only when the dialog under the tag shows this exact message id; a different
     * message, or no dialog at all, leaves things as they are.
     */
    static void closeDialog(GameController controller, UUID messageId)
    {
        Fragment shownDialog = controller.getActivity().getFragmentManager().findFragmentByTag(FRAGMENT_GAME_MESSAGE_DIALOG);
        if (shownDialog instanceof GameMessageDialogFragment)
        {
            UUID dialogMsgId = ((GameMessageDialogFragment) shownDialog).getMessageId();
            if (Objects.equal(messageId, dialogMsgId))
            {
                ((GameMessageDialogFragment) shownDialog).dismiss();
            }
        }
    }

    static void checkShouldShowMessages(GameController controller, Iterable<UUID> messages, String username, String password)
    {
        // victory messages never pop up a dialog
        Iterable<UUID> filteredMessages = Iterables.filter(messages, Predicates.not(Predicates.equalTo(GameMessageDTO.VICTORY_MESSAGE_ID)));

        // If a dialog is up and its message is still pending, it is kept and nothing new is shown;
        // if its message is gone, it is dismissed and replaced below.
        Fragment shownDialog = controller.getActivity().getFragmentManager().findFragmentByTag(FRAGMENT_GAME_MESSAGE_DIALOG);
        if (shownDialog instanceof GameMessageDialogFragment)
        {
            UUID shownMsgId = ((GameMessageDialogFragment) shownDialog).getMessageId();
            if (!Iterables.tryFind(filteredMessages, Predicates.equalTo(shownMsgId)).isPresent())
            {
                ((GameMessageDialogFragment) shownDialog).dismiss();
            }
            else
            {
                return;
            }
        }

        // Only the first remaining id is shown; later ones wait for a later call. Example: with
        // [V, m1, m2], where V is the victory id and m1 is already shown, the method returns
        // early; with m0 shown instead, m0 is dismissed and m1 is opened.
        Iterator<UUID> itMsgs = filteredMessages.iterator();
        if (itMsgs.hasNext())
        {
            UUID messageId = itMsgs.next();
            // The dialog loads the message's own web target URI, which also becomes ARG_BASE_URL
            // and the host checked in the auth callback.
            URI messageUri = controller.getGameClient().getMessageWebTarget(messageId).getUri();
            showGameMessageDialog(controller, messageId, messageUri, username, password);
        }
    }
    private static final Logger log = Logger.getLogger(GameMessageDialogFragment.class.getName());

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.game_message_dialog, null);

        webView = (WebView) view.findViewById(R.id.message_webview);

        webView.setBackgroundColor(Color.TRANSPARENT);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With the debug_webview preference on, the WebView cache is wiped, disk files included,
        // so each opening fetches the page fresh.
        boolean debugWVC = prefs.getBoolean("debug_webview", false);
        if (debugWVC)
        {
            webView.clearCache(true);
        }

        String baseUrl = getArguments().getString(ARG_BASE_URL);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            // Per-client flag so the dialog title comes from the first page that finishes loading;
            // pages reached later through links keep that title.
            private boolean didSetTitle = false;
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
            {
                // Credentials are only sent for the "dorvolia" realm on the page's host. A challenge
                // from any other realm or host gets no reply.
                if ("dorvolia".equals(realm) && host != null && host.equalsIgnoreCase(URI.create(baseUrl).getHost()))
                {
                    handler.proceed(getArguments().getString(ARG_USERNAME), getArguments().getString(ARG_PASSWORD));
                }
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                if (!didSetTitle)
                {
                    setStyle(STYLE_NORMAL, 0);
                    Dialog dialog = getDialog();
                    if (dialog != null)
                    {
                        dialog.setTitle(view.getTitle());
                    }
                    didSetTitle = true;
                }
            }
        });
        // Text zoom is a percentage: a form-factor scaling of 1.5 gives 150, and the int cast
        // truncates, so 1.333 gives 133.
        webView.getSettings().setTextZoom((int) (100 * HudUtils.getFormFactorScaling(getActivity())));
        webView.loadUrl(baseUrl);
        webView.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        setStyle(STYLE_NORMAL, 0);
        // Title shown until onPageFinished replaces it with the page title.
        builder.setTitle("DorvoLia");
        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                boolean consumed = false;
                // Back steps through the page's history first; once there is no history the key is
                // not consumed, and because the dialog is not cancelable it stays open.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webView != null && webView.canGoBack())
                {
                    webView.goBack();
                    consumed = true;
                }
                return consumed;
            }
        });
        setCancelable(false); // dialog is only dismissed programmatically
        builder.setView(view);
        AlertDialog dialog = builder.create();
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams();
        layout.copyFrom(dialog.getWindow().getAttributes());
        // Anchors the dialog near the top edge instead of centring it; the 12 is in dp, so a
        // density of 2.0 gives 24 px.
        layout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layout.y = (int)(12 * getActivity().getResources().getDisplayMetrics().density);
        dialog.getWindow().setAttributes(layout);
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null)
        {
            // -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so without the dimension resource the
            // dialog fills the available width.
            int width = -1;
            // Clearing these flags lets form fields in the page take focus and bring up the soft
            // keyboard inside the dialog.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            try
            {
                width = getResources().getDimensionPixelSize(R.dimen.gameplay_message_dialog_width);
            }
            catch (Resources.NotFoundException e)
            {
                // Do nothing
            }
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Assumes the host activity implements GameController; the null check covers a fragment
        // already detached from its activity.
        GameController controller = (GameController) getActivity();
        if (controller != null)
        {
            controller.getView().applySystemUiFlags(false);
        }
    }

    private UUID getMessageId()
    {
        // Throws if the argument is missing or is not a UUID string; showGameMessageDialog always
        // sets it.
        return UUID.fromString(getArguments().getString(ARG_MESSAGE_ID));
    }

    public interface GameMessageDialogFragmentListener
    {
        void onGameMessageDialogDismissed();
    }
}
