/*
 * Provides a toolbar image button that opens the display settings. The constructor builds it with
 * a settings vector icon and adds it to an exclusion set. When selected, it adds a
 * DisplaySettingsFragment to the gameplay fragment container under a named back-stack entry. The
 * drawer opens when the button is selected and closes when it is deselected.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.widget.ImageButton;

import com.prilarex.cards.R;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.ImageLoader;
import com.prilarex.util.android.button.RadioButtonModel;
import com.prilarex.util.android.button.SimpleButtonModel;

public class DisplaySettingsButtonModel extends SimpleButtonModel {
    /**
     * Back-stack entry name used when the settings fragment is added; popping this name removes
     * that transaction.
     */
    public static final String BACK_STACK_DISPLAY_SETTINGS = "back_stack_display_settings";

    private static final String FRAGMENT_DISPLAY_SETTINGS = "display_settings";
    private final GameController controller;

    public DisplaySettingsButtonModel(GameController controller, RadioButtonModel exclusionSet) {
        super(new ImageButton(controller.getActivity()), controller.getDeferredEventBus(), "_DISPLAY_SETTINGS");
        this.controller = controller;
        exclusionSet.add(button, this);
        // The vector icon is wrapped by ImageLoader for this specific button before it is set as
        // the image.
        Drawable drawable = VectorDrawableCompat.create(controller.getContext().getResources(), R.drawable.settings, controller.getContext().getTheme());
        ((ImageButton)button).setImageDrawable(ImageLoader.createButtonDrawable(controller.getActivity(), drawable, (ImageButton) button));
        button.setEnabled(true);
    }

    @Override
    protected void onSelected(boolean newValue) {
        // Deselection adds no transaction; only the drawer state follows newValue.
        if (newValue) {
            controller.getActivity().getFragmentManager()
                    .beginTransaction()
                    .add(R.id.gameplay_activity_fragment_container, new DisplaySettingsFragment(), FRAGMENT_DISPLAY_SETTINGS)
                    .addToBackStack(BACK_STACK_DISPLAY_SETTINGS)
                    .commit();
        }
        controller.setDrawerOpen(newValue);
    }

    @Override
    public int getSortOrder() {
        return 100002;
    }

    @Override
    public int getActionType() {
        return 3;
    }
}
