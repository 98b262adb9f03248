/*
 * Shows a dialog whose HTML message arrives as a fragment argument, with links opened through
 * ACTION_VIEW intents. On attach and detach it notifies the activity when that activity implements
 * WhatsNewFragmentController. When the dialog is dismissed, by OK or by cancelling, it records in
 * default shared preferences that the message was shown, then tells StartActivity.
 */
package com.prilarex.cards.app.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilarex.cards.R;
import com.prilarex.cards.app.Prefs;
import com.prilarex.util.android.spannable.ClickableURL;
import com.prilarex.util.android.spannable.HtmlMangler;

public class WhatsNewDialogFragment extends DialogFragment {
    public static final String ARG_MESSAGE = "message";
    private WhatsNewFragmentController controller;
    private TextView messageView;

    @Override
    public void onDetach() {
        // The reference is cleared after notifying so the controller is told of a detach only once
        // per attach.
        if (controller != null) {
            controller.onDetached(this);
            controller = null;
        }
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof WhatsNewFragmentController) {
            controller = (WhatsNewFragmentController) activity;
            controller.onAttached(this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = LayoutInflater.from(builder.getContext()).inflate(R.layout.whats_new_dialog, null);
        messageView = (TextView) dialogView.findViewById(R.id.whats_new_message_textview);
        return builder.setTitle(R.string.whats_new_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .setView(dialogView)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The message is read from arguments here rather than in onCreateDialog, after messageView
        // has been inflated; a missing ARG_MESSAGE passes null on to HtmlMangler.
        String messageTxt = getArguments().getString(ARG_MESSAGE);
        messageTxt = HtmlMangler.fixupHtml(messageTxt);
        Spanned spannable = ClickableURL.addURLHandler(messageTxt, new ClickableURL.URLHandler() {
            @Override
            public void handle(Uri url) {
                Intent viewUrl = new Intent(Intent.ACTION_VIEW, url);
                startActivity(viewUrl);
            }
        });
        // LinkMovementMethod is needed for the clickable URL spans to receive taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(spannable);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling through back or an outside touch is routed through dismiss so the onDismiss
        // bookkeeping runs the same way as for OK.
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // When the fragment is no longer attached there is no activity, so preferences are not
        // written and no callback is made; otherwise the host is cast to StartActivity.
        if (activity != null) {
            Prefs.didShowWhatsNewMessage(PreferenceManager.getDefaultSharedPreferences(activity));
            ((StartActivity)getActivity()).onWhatsNewDialogDismissed();
        }
    }

    public static interface WhatsNewFragmentController {
        void onAttached(WhatsNewDialogFragment whatsNewDialogFragment);
        void onDetached(WhatsNewDialogFragment whatsNewDialogFragment);
    }
}
