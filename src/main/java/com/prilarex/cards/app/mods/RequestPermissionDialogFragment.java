/*
 * Explains why storage write permission is needed before the app asks for it. On attach it picks
 * up the hosting activity as its controller if that activity implements
 * RequestPermissionDialogFragmentController. OK and cancel both report through onDismissed, which
 * ModsActivity answers by issuing the system permission request. showDialog adds the fragment only
 * when no fragment with its tag is already present.
 */
package com.prilarex.cards.app.mods;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.prilarex.android.util.context.Contexts;
import com.prilarex.cards.R;

/**
 * Show why we need permissions to write to the filesystem.
 */
public class RequestPermissionDialogFragment extends DialogFragment
{
    interface RequestPermissionDialogFragmentController
    {
        void onDismissed(RequestPermissionDialogFragment sourceFragment);
    }

    /**
     * The fragment-manager tag that showDialog uses to detect an existing instance.
     */
    private final static String TAG = "RequestPermissionsDialogFragment";
    private RequestPermissionDialogFragmentController controller;

    static void showDialog(FragmentManager fragmentManager)
    {
        // This guard keeps repeated rationale checks, such as those from activity recreation, from
        // stacking dialogs.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            RequestPermissionDialogFragment fragment = new RequestPermissionDialogFragment();
            fragment.show(fragmentManager, TAG);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the unwrapped activity is not a controller, controller stays null and no permission
        // request follows the dialog.
        activity = Contexts.unwrappedActivity(activity);
        if (activity instanceof RequestPermissionDialogFragmentController) {
            this.controller = (RequestPermissionDialogFragmentController)activity;
        }
    }

    @Override
    public void onDetach() {
        controller = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.mods_permission_dialog_title)
                .setMessage(R.string.mods_permission_dialog_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed first, then the controller is notified. In
                        // ModsActivity that notification starts the system permission prompt.
                        dialog.dismiss();
                        if (controller != null) {
                            controller.onDismissed(RequestPermissionDialogFragment.this);
                        }

                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling also notifies the controller, so the permission prompt follows however the
        // dialog is closed.
        super.onCancel(dialog);
        if (controller != null) {
            controller.onDismissed(this);
        }
    }
}
