/*
 * Shows a purchase offer dialog with a title, promo text with web links, a price, and a terms
 * checkbox. The purchase button is enabled only while the checkbox is checked. createDialog stores
 * the values as arguments. The host activity must implement the controller interface, because
 * onAttach casts the activity to it. Pressing purchase clears the cancelled flag and calls the
 * controller. Any other way of dismissing the dialog finishes the host activity. onResume sets the
 * terms text, whose links open against the server URI given in the arguments.
 */
package com.prilarex.cards.app.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.prilarex.cards.R;
import com.prilarex.util.android.spannable.ClickableURL;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IAPDialogFragment extends DialogFragment {
    private static final String ARG_PROMO_TEXT = "promoText";
    private static final String ARG_TITLE = "title";
    private static final String ARG_SERVER_URI = "serverUri";
    private static final String ARG_PRICE = "price";
    private IAPDialogFragmentController controller;
    private CheckBox termsCheckBox;
    /**
     * Starts true, so every dismissal counts as a cancel unless the purchase button has cleared
     * it.
     */
    private boolean cancelled = true;
    private TextView termsTextView;

    /**
     * The instanceof test skips the update when there is no dialog; onResume runs after
     * DialogFragment.onStart has shown the dialog, so the positive button exists by then.
     */
    private void refreshPurchaseButton() {
        final Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog)dialog;
            boolean enabled = termsCheckBox.isChecked();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
        }
    }

    interface IAPDialogFragmentController {
        void purchase();
    }

    /**
     * Values go into the arguments Bundle so they survive when the fragment is recreated.
     */
    static IAPDialogFragment createDialog(Uri serverUri, String title, String price, String promoText) {
        final IAPDialogFragment frag = new IAPDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_PROMO_TEXT, promoText);
        args.putString(ARG_PRICE, price);
        args.putParcelable(ARG_SERVER_URI, serverUri);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement the controller
        // interface.
        controller = (IAPDialogFragmentController)activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.getLogger(IAPDialogFragment.class.getName()).log(Level.INFO, "onCreateDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final View rootView = getActivity().getLayoutInflater().inflate(R.layout.game_type_iap_dialog_fragment, null);
        termsCheckBox = (CheckBox)rootView.findViewById(R.id.terms_checkbox);
        termsTextView = (TextView)rootView.findViewById(R.id.terms_textview);
        TextView promoTextView = (TextView)rootView.findViewById(R.id.promo_text);
        // The mask is applied when text is set, so it must come before setText for web URLs to
        // become links.
        promoTextView.setAutoLinkMask(Linkify.WEB_URLS);
        promoTextView.setText(getArguments().getString(ARG_PROMO_TEXT));

        TextView priceTextView = (TextView)rootView.findViewById(R.id.price_text);
        priceTextView.setText(getArguments().getString(ARG_PRICE));

        builder.setView(rootView)
                .setTitle(getArguments().getString(ARG_TITLE))
                .setIcon(R.mipmap.appicon)

                .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Must be set here, because the dismissal follows the click and onDismiss
                        // reads this flag.
                        cancelled = false;
                        controller.purchase();
                    }
                });

        // A checkbox has already toggled when its click listener runs, so isChecked gives the new
        // state.
        termsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPurchaseButton();
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        final Activity activity = getActivity();
        // getActivity can be null if the fragment is detached before it is dismissed.
        if (activity != null && cancelled) {
            // if cancelled finish the containing activity.
            activity.finish();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        Spannable termsCheckBoxText = ClickableURL.addURLHandler(getResources().getString(R.string.terms_checkbox), new ClickableURL.URLHandler() {
            @Override
            public void handle(Uri url) {
                // Only the link's encoded path is kept; its scheme, host, query and fragment are
                // dropped, and the scheme and authority come from the server URI.
                Uri serverUri = getArguments().getParcelable(ARG_SERVER_URI);
                // the url's path is resolved against the server's scheme and authority.
                Uri resolvedUrl = new Uri.Builder()
                        .scheme(serverUri.getScheme())
                        .encodedAuthority(serverUri.getEncodedAuthority())
                        .appendEncodedPath(url.getEncodedPath())
                        .build();
                Intent viewUrl = new Intent(Intent.ACTION_VIEW, resolvedUrl);
                IAPDialogFragment.this.startActivity(viewUrl);
            }
        });
        // Without LinkMovementMethod the clickable spans would not react to taps.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setText(termsCheckBoxText);
        // Matches the button to the checkbox, whose checked state may have been restored while the
        // button started enabled.
        refreshPurchaseButton();
    }
}
