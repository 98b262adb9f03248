/*
 * Shows a dialog explaining the Mods feature, with clickable links that open through an
 * ACTION_VIEW intent. On attach it picks up the hosting activity as its controller if that
 * activity implements ModsInfoDialogFragmentController. Closing the dialog with OK or by
 * cancelling reports back through onDismiss. A static helper adds the fragment only when no
 * fragment with the same tag is already present.
 */
package com.prilarex.cards.app.mods;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.prilarex.android.util.context.Contexts;
import com.prilarex.cards.R;
import com.prilarex.util.android.spannable.ClickableURL;

/**
 * Show an explanation of what the Mods feature is.
 */
public class ModsInfoDialogFragment extends DialogFragment
{
    /**
     * The fragment-manager tag that showDialog looks up to detect an already-open instance.
     */
    private final static String TAG = "ModsInfoDialogFragment";

    interface ModsInfoDialogFragmentController
    {
        void onDismiss(ModsInfoDialogFragment sourceFragment);
    }

    private ModsInfoDialogFragmentController controller;

    static void showDialog(FragmentManager fragmentManager)
    {
        // This guard stops a second copy from stacking up, for example when both the automatic
        // display and the help menu ask for the dialog.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            ModsInfoDialogFragment fragment = new ModsInfoDialogFragment();
            fragment.show(fragmentManager, TAG);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The controller is looked for on the unwrapped activity. If that activity does not
        // implement the interface, controller stays null and dismiss callbacks are skipped.
        activity = Contexts.unwrappedActivity(activity);
        if (activity instanceof ModsInfoDialogFragmentController) {
            this.controller = (ModsInfoDialogFragmentController)activity;
        }
    }

    @Override
    public void onDetach() {
        // Cleared here so a callback never reaches an activity the fragment has left.
        controller = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each URL handled in the message string starts an ACTION_VIEW intent from this fragment.
        Spannable dialogMsg = ClickableURL.addURLHandler(getResources().getString(R.string.mods_info_dialog_msg),
                new ClickableURL.URLHandler() {
                    @Override
                    public void handle(Uri url) {
                        startActivity(new Intent(Intent.ACTION_VIEW, url));
                    }
                });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView messageView = (TextView)LayoutInflater.from(builder.getContext()).inflate(R.layout.html_dialog_textview, null, false);
        messageView.setText(dialogMsg);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());      // make the link clickable
        messageView.setEnabled(true);
        Dialog dialog = builder
                .setTitle(R.string.mods_info_dialog_title)
                .setView(messageView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The OK path dismisses the dialog and notifies the controller directly,
                        // while back or an outside touch goes through onCancel. Both paths end in
                        // onDismiss, so the activity records the dialog as shown either way.
                        if (controller != null) {
                            controller.onDismiss(ModsInfoDialogFragment.this);
                        }
                    }
                })
                .create();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling covers back-press and outside-touch closes, which the positive button does
        // not reach.
        super.onCancel(dialog);
        if (controller != null) {
            controller.onDismiss(this);
        }
    }
}
