/*
 * A dialog for choosing how many cards to deal, either by typing a number or by ticking an
 * all-cards checkbox that disables the number field. The OK button passes the fragment to the
 * hosting activity as a DealFragmentListener, which then calls getNumberOfCardsToDeal. Any editor
 * action clamps the typed number to 0 through 52 and hides the keyboard.
 */
package com.prilarex.cards.app.gameplay;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.prilarex.cards.R;

public class DealFragment extends DialogFragment {
    public interface DealFragmentListener {

        void onDealOkClicked(DealFragment dealFragment);

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.deal_fragment_title);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.deal_fragment, container, false);
        Button okButton = (Button) view.findViewById(R.id.deal_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment passes itself so the listener can read the count back through
                // getNumberOfCardsToDeal.
                getListener().onDealOkClicked(DealFragment.this);
            }
        });
        final EditText editText = (EditText) view.findViewById(R.id.deal_number_of_cards_edittext);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                try {
                    // Empty or non-numeric text throws NumberFormatException, which is swallowed,
                    // leaving the text as typed; the keyboard is hidden either way.
                    int value = Integer.valueOf(view.getText().toString());
                    // For example, 60 is rewritten as 52 and -3 as 0; values already in range are
                    // left untouched.
                    if (validNumberOfCardsToDeal(value) != value) {
                        view.setText(String.valueOf(validNumberOfCardsToDeal(value)));
                    }
                } catch (NumberFormatException e) {
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Returning true consumes every editor action, not only Done.
                return true;
            }
        });
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.deal_all_cards_checkbox);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editText.setEnabled(!isChecked);
            }
        });
        return view;
    }

    /**
     * The hosting activity must implement DealFragmentListener, otherwise this cast throws
     * ClassCastException.
     */
    public DealFragmentListener getListener() {
        return (DealFragmentListener) getActivity();
    }

    /** @return The number of cards to deal, or -1 to deal the whole deck. */
    public int getNumberOfCardsToDeal()
    {
        // This needs the fragment's view to exist, since it is looked up through getView.
        CheckBox checkBox = (CheckBox) getView().findViewById(R.id.deal_all_cards_checkbox);
        int numCards;
        if (checkBox.isChecked()) {
            numCards = -1;
        } else {
            EditText editText = (EditText) getView().findViewById(R.id.deal_number_of_cards_edittext);
            // 10 is used when the text does not parse. A parsed value is returned as is, because
            // clamping happens only in the editor action.
            numCards = 10;
            try {
                numCards = Integer.valueOf(editText.getText().toString());
            } catch (NumberFormatException e) {
            }
        }
        return numCards;
    }

    private static int validNumberOfCardsToDeal(int value) {
        // Clamps to the range 0 to 52, so 60 becomes 52 and -5 becomes 0.
        return Math.max(0, Math.min(value, 52));
    }
}
