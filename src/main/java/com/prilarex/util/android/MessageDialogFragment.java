/*
 * Shows a plain alert dialog whose text is kept in the fragment's arguments, either as plain text
 * under ARG_MESSAGE or as HTML under ARG_HTML_MESSAGE. The static helpers build the fragment, fill
 * in its arguments and show it under a tag; onCreateDialog reads the arguments back and prefers
 * the HTML text when it is present. An optional dismiss callback is held only in a field, not in
 * the arguments.
 */
package com.prilarex.util.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageDialogFragment extends DialogFragment {
    private static final Logger log = Logger.getLogger(MessageDialogFragment.class.getName());
    /**
     * Argument keys; each helper sets exactly one of them.
     */
    private static final String ARG_MESSAGE = "MessageDialogFragment.message";
    private static final String ARG_HTML_MESSAGE = "MessageDialogFragment.htmlMessage";

    /**
     * Run after the dialog is dismissed; null means there is nothing to run.
     */
    private Runnable onDismiss;

    /**
     * The annotation silences the lint check on fragments with non-default constructors; the
     * message still goes through the arguments rather than a field.
     */
    @SuppressLint("ValidFragment")
    public MessageDialogFragment(String message) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        setArguments(args);
    }

    private void setDismissCallback(final Runnable onDismiss) {
        this.onDismiss = onDismiss;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class finishes the dismissal before the callback runs.
        super.onDismiss(dialog);
        if (onDismiss != null) {
            onDismiss.run();
        }
    }

    /**
     * No-argument constructor, used by showHtmlMessageDialog, which sets the arguments itself.
     */
    public MessageDialogFragment() {
        super();
    }

    public static void showHtmlMessageDialog(FragmentManager fragmentManager, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_HTML_MESSAGE, message);
        MessageDialogFragment frag = new MessageDialogFragment();
        frag.setArguments(bundle);
        // Uses the same tag as showMessageDialog.
        frag.show(fragmentManager, "activity_fragment_id_message");
    }

    public static void showExceptionDialog(FragmentManager fragmentManager, final Throwable e) {
        log.log(Level.WARNING, "Unexpected exception.", e );
        // Only the exception's message is shown; the full throwable goes to the log at WARNING.
        new MessageDialogFragment(e.getMessage()).show(fragmentManager, "activity_fragment_id_exceptionMessage");
    }
    
    public static void showMessageDialog(FragmentManager fragmentManager, String message, Runnable onDismiss) {
        MessageDialogFragment fragment = new MessageDialogFragment(message);
        fragment.setDismissCallback(onDismiss);
        fragment.show(fragmentManager, "activity_fragment_id_message");
    }

    public static void showMessageDialog(FragmentManager fragmentManager, String message) {
        showMessageDialog(fragmentManager, message, null);
    }

    private String getMessage() {
        return getArguments().getString(ARG_MESSAGE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A fragment built by the one-argument constructor has no HTML key, so this is null and
        // the plain message is used.
        String htmlMessage = getArguments().getString(ARG_HTML_MESSAGE);
        if (htmlMessage != null) {
            builder.setMessage(Html.fromHtml(htmlMessage));
        } else {
            builder.setMessage(getMessage());
        }
        // No buttons are added; the dialog shows only the message.
        return builder.create();
    }

}
