/*
 * Shows a dialog asking for a player name, prefilled from the AuthResult stored under "authResult"
 * in the fragment arguments, or "Unknown Player" when that name is null or empty. The OK button
 * stays disabled while the text is empty; this is checked when the dialog is shown and after every
 * edit. Pressing OK saves the name to the default shared preferences. When the host activity
 * implements ChooseNameDialogListener, the name is also written into the AuthResult and the whole
 * arguments bundle is passed to onOk. Dismissal is reported to the same listener.
 */
package com.prilarex.cards.app.lobby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.common.base.Strings;
import com.prilarex.cards.R;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.auth.AuthResult;
import com.prilarex.util.android.TextAdapter;

import java.util.logging.Logger;

public class ChooseNameDialogFragment extends DialogFragment {
    private static final Logger log = Logger.getLogger(ChooseNameDialogFragment.class.getName());
    private EditText nameEditText;
    private View layout;

    /**
     * The bundle must hold an AuthResult under "authResult", because both the prefilled name and
     * the OK handler read it without a null check.
     */
    public static ChooseNameDialogFragment newInstance(Bundle args) {
        ChooseNameDialogFragment frag = new ChooseNameDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Returns the host activity as the listener, or null when it does not implement the interface,
     * so callers skip their notifications in that case.
     */
    private ChooseNameDialogListener getListener() {
        Activity activity = getActivity();
        return activity instanceof ChooseNameDialogListener ? (ChooseNameDialogListener) activity : null;
    }

    @Override
    @SuppressLint("inflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        layout = inflater.inflate(R.layout.choose_name_dialog, null);
        builder.setView(layout);
        builder.setMessage(R.string.dialog_choose_name);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The name is saved to preferences even when no listener exists.
                Prefs.setPlayerName(PreferenceManager.getDefaultSharedPreferences(getActivity()), getPlayerName());
                ChooseNameDialogListener listener = getListener();
                if (listener != null) {
                    Bundle args = getArguments();
                    AuthResult result = (AuthResult) args.getSerializable("authResult");
                    // Writes the name into the AuthResult and stores it back under the same key,
                    // so the bundle given to onOk carries the chosen name.
                    result.name = getPlayerName();
                    args.putSerializable("authResult", result);
                    listener.onOk(args);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        nameEditText = (EditText) layout.findViewById(R.id.nameEditText);
        // The text is set before the watcher is attached, so this setText does not run
        // updateOkButtonState while the dialog's buttons do not yet exist.
        nameEditText.setText(getDefaultPlayerName());
        nameEditText.selectAll();
        nameEditText.addTextChangedListener(new TextAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                updateOkButtonState(dialog, editable);
            }
        });
        // The initial button state is set once the dialog is shown, because only then can
        // getButton return the positive button.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg) {
               updateOkButtonState(dialog, nameEditText.getEditableText());
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ChooseNameDialogListener listener = getListener();
        if (listener != null) {
            listener.onDismiss();
        }
        // The listener is told before the framework's own dismissal handling runs.
        super.onDismiss(dialog);
    }

    private void updateOkButtonState(AlertDialog dialog, Editable editable) {
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Any non-empty text enables OK, including text made only of spaces.
        okButton.setEnabled(!(editable.length() == 0));
    }
    private String getPlayerName() {
        return nameEditText.getText().toString();
    }

    private String getDefaultPlayerName() {
        AuthResult authResult = (AuthResult) getArguments().getSerializable("authResult");
        return !Strings.isNullOrEmpty(authResult.name) ? authResult.name : "Unknown Player";
    }

    public interface ChooseNameDialogListener {
        void onOk(Bundle data);
        void onDismiss();
    }
}
