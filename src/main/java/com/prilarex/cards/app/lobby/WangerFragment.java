/*
 * Fragment that inflates the wanger_mask_fragment layout. When the host activity implements
 * WangerController, the fragment reports its own attach and detach to it, so the activity can
 * track the fragment instance.
 */
package com.prilarex.cards.app.lobby;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilarex.cards.R;

public class WangerFragment extends Fragment {
    public static final String FRAGMENT_TAG = "wangerFragment";
    private WangerController controller;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof WangerController) {
            controller = (WangerController) activity;
            controller.onFragmentAttached(this);
        }
    }

    @Override
    public void onDetach() {
        if (controller != null) {
            controller.onFragmentDetached(this);
            // Clearing the reference after notifying keeps the fragment from holding the activity
            // once it is detached.
            controller = null;
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.wanger_mask_fragment, container, false);
    }

    public interface WangerController {
        void onFragmentAttached(WangerFragment wangerFragment);
        void onFragmentDetached(WangerFragment wangerFragment);
    }
}
