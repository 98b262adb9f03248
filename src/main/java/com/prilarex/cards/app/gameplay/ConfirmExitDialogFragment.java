/*
 * Asks the user to confirm leaving a game and passes the choice to the hosting activity, if that
 * activity implements Controller. showDialog stores a canPause flag in the fragment arguments.
 * With the flag set, the dialog offers pause, abandon and cancel; without it, it offers a plain
 * yes or no to quitting. Results and dismissal are reported only while the fragment is attached,
 * because the controller reference is cleared on detach.
 */
package com.prilarex.cards.app.gameplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.prilarex.cards.R;

public class ConfirmExitDialogFragment extends DialogFragment {
    private static final String ARG_CAN_PAUSE = "canPause";
    /**
     * This is null when the activity does not implement Controller or after detach, so every
     * callback checks it before use.
     */
    private Controller controller;

    public static final String TAG = "confirmExitDialogFragment";

    public interface Controller {
        enum DialogResult {
            PAUSE,
            QUIT
        }
        void onDialogResult(DialogResult dialogResult);
        void onDismissed(ConfirmExitDialogFragment dialogFragment);
    }

    /**
     * The flag travels in the arguments Bundle, so the choice survives when the system recreates
     * the fragment.
     */
    public static void showDialog(FragmentManager fm, boolean canPause) {
        ConfirmExitDialogFragment frag = new ConfirmExitDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_CAN_PAUSE, canPause);
        frag.setArguments(args);
        frag.show(fm, TAG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Controller) {
            controller = ((Controller) activity);
        }
    }

    @Override
    public void onDetach() {
        controller = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A missing flag reads as false, which gives the plain quit confirmation.
        boolean isGameHost = getArguments().getBoolean(ARG_CAN_PAUSE, false);
        if (isGameHost) {
            builder.setMessage(R.string.confirm_exit_message);
            builder.setNeutralButton(R.string.confirm_exit_pause, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (controller != null) {
                        controller.onDialogResult(Controller.DialogResult.PAUSE);
                    }
                }
            });
            builder.setPositiveButton(R.string.confirm_exit_abandon, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (controller != null) {
                        controller.onDialogResult(Controller.DialogResult.QUIT);
                    }
                }
            });
            // A null listener makes Cancel just dismiss the dialog, with no result reported;
            // onDismissed still runs.
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setMessage(R.string.confirm_quit);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (controller != null) {
                        controller.onDialogResult(Controller.DialogResult.QUIT);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
        }
        return builder.create();
    }

    /**
     * This runs on every dismissal, including after Pause or Quit, so the controller can get
     * onDialogResult and then onDismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (controller != null) {
            controller.onDismissed(ConfirmExitDialogFragment.this);
        }
        super.onDismiss(dialog);
    }
}
