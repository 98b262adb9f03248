/*
 * Builds the feedback dialog: an inflated layout showing an HTML message with clickable links, and
 * a send button that hands a prepared email to the system's app chooser.
 */
package com.prilarex.cards.app.feedback;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prilarex.cards.R;

public class FeedbackDialogFragment extends DialogFragment {
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflating with the builder's context gives the view the dialog's theme. The null parent
        // is why the InflateParams lint warning is suppressed, since the dialog view has no parent
        // yet.
        final View outerView = LayoutInflater.from(builder.getContext()).inflate(R.layout.feedback_dialog, null);
        TextView messageView = (TextView)outerView.findViewById(R.id.feedback_message_textview);
        Spanned string = Html.fromHtml(getResources().getString(R.string.feedback_message));
        messageView.setText(string);
        // Without LinkMovementMethod, the links parsed from the HTML would render but would not
        // respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setTitle(R.string.feedback);
        builder.setView(outerView);
        builder.setPositiveButton(R.string.send_feedback, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface arg0, int arg1) {
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps, with the
                // recipient and subject already filled in.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","feedback@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DorvoLia feedback");
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_an_email)));
            }
        });
        return builder.create();
    }
}
