/*
 * Wraps an ActionButtonModel in an Android view for the button bar. The view is built once, on the
 * first setButtonModel call; later calls only swap the model and refresh the enabled state. The
 * view's tag points back to this wrapper so ButtonBarView can find the model from a child view.
 */
package com.prilarex.cards.app.gameplay;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.common.base.Strings;
import com.prilarex.cards.app.fontinfo.EmojiFontHelper;
import com.prilarex.util.android.button.SimpleButtonModel;

public class ButtonBarButton {

    private ActionButtonModel buttonModel;
    private View button;
    private GameController controller;

    public ButtonBarButton(GameController controller) {
        this.controller = controller;
    }

    /**
     * The view type is chosen in priority order: a SimpleButtonModel's own button, then an
     * ImageButton loaded from the icon path, then a text Button. A later model with a different
     * icon or kind reuses the view made for the first.
     */
    void setButtonModel(final ActionButtonModel buttonModel) {
        this.buttonModel = buttonModel;
        if (button == null) {
            if (buttonModel instanceof SimpleButtonModel) {
                button = ((SimpleButtonModel) buttonModel).getButton();
            } else if (!Strings.isNullOrEmpty(buttonModel.getIconPath())) {
                // try and load the icon
                button = new ImageButton(controller.getContext());
                new ImageLoader(controller.getActivity(), ((ImageButton) button), buttonModel.getIconPath())
                        .loadImage(controller.getCardsClient(),
                                HudUtils.getFormFactorScaling(controller.getContext()));
            } else {
                // we got nothing, just resort to text
                button = new Button(controller.getActivity());
                if (!Strings.isNullOrEmpty(buttonModel.getIconSymbol())) {
                    // Only the first code point is checked, so a symbol that starts with an emoji
                    // gets the emoji typeface for its whole text.
                    if (EmojiFontHelper.isInCharset(buttonModel.getIconSymbol().codePointAt(0))) {
                        ((Button)button).setTypeface(EmojiFontHelper.emojiTypeface());
                    }
                    ((Button)button).setText(buttonModel.getIconSymbol());
                } else {
                    ((Button)button).setText(buttonModel.getName());
                }
                ((Button) button).setMinHeight(0);
            }
            button.setTag(this);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field rather than the parameter, so a click reaches whichever
                    // model was set most recently.
                    ButtonBarButton.this.buttonModel.onClick();
                }
            });
        }
        // Runs on every call, including reuse of an existing view, so the enabled state always
        // tracks the current model.
        button.setEnabled(buttonModel.isEnabled());
    }

    ActionButtonModel getButtonModel() {
        return buttonModel;
    }

    View getView() {
        return button;
    }
}
