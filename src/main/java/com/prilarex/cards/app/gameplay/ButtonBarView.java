/*
 * LinearLayout that mirrors button bar events onto its child views. It must be created with a
 * context that is a GameController, and it listens on the deferred event bus only while attached
 * to a window. On ButtonsChangedEvent it diffs the old and new button names. It removes the
 * buttons that are gone, re-binds those that stay, and inserts new ones in sort-order position. On
 * ButtonEvent it copies the model's selected state onto the matching view.
 */
package com.prilarex.cards.app.gameplay;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.R;
import com.prilarex.util.android.button.ButtonModel;
import com.prilarex.utils.name.Names;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ButtonBarView extends LinearLayout {

    private GameController controller;
    private Map<String, ButtonBarButton> buttonMap = new HashMap<>();

    public ButtonBarView(Context context) {
        this(context, null);
    }

    public ButtonBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Fails fast at construction, since every button needs the controller for its context,
        // activity and client.
        if (! (context instanceof GameController))
            throw new IllegalArgumentException();
        controller = ((GameController) context);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Registration is paired with attachment, so a detached bar receives no events and is not
        // kept registered.
        controller.getDeferredEventBus().unregister(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        controller.getDeferredEventBus().register(this);
    }

    @Subscribe
    public void onButtonSelectionChangeEvent(ButtonModel.ButtonEvent event) {
        ButtonModel buttonModel = event.source;
        if (buttonModel instanceof ActionButtonModel) {
            ActionButtonModel abm = (ActionButtonModel) buttonModel;
            // Lookup by name; events for buttons not currently shown are ignored.
            ButtonBarButton button = buttonMap.get(abm.getName());
            if (button != null) {
                button.getView().setSelected(buttonModel.isSelected());
            }
        }
    }

    @Subscribe
    public void onButtonsChangedEvent(ButtonBarController.ButtonsChangedEvent event) {
        // uniqueIndex throws if two new buttons share a name.
        ImmutableMap<String, ActionButtonModel> namesToButtonModel = Maps.uniqueIndex(event.newButtons, Names.getName);
        ImmutableSet<String> newButtonSet = ImmutableSet.copyOf(Iterables.transform(event.newButtons, Names.getName));
        ImmutableSet<String> oldButtonSet = ImmutableSet.copyOf(Iterables.transform(event.oldButtons, Names.getName));

        // work first with just the names
        Set<String> buttonsNamesToRemove = Sets.difference(oldButtonSet, newButtonSet);
        Set<String> buttonNamesToAdd = Sets.difference(newButtonSet, oldButtonSet);
        Set<String> buttonNamesToUpdate = Sets.intersection(oldButtonSet, newButtonSet);

        // remove the necessary map entries
        for(String name : buttonsNamesToRemove) {
            // Relies on the event's old list matching the buttons this view currently holds.
            ButtonBarButton bbb = buttonMap.remove(name);
            removeView(bbb.getView());
        }
        for(String name : buttonNamesToUpdate) {
            ButtonBarButton bbb = buttonMap.get(name);
            // Keeps the existing view and only re-binds the model, so the view's type, icon and
            // text stay as first built.
            bbb.setButtonModel(namesToButtonModel.get(name));
        }

        nextButton:
        for(String name : buttonNamesToAdd) {
            ActionButtonModel abm = namesToButtonModel.get(name);
            ButtonBarButton newButton = new ButtonBarButton(controller);
            newButton.setButtonModel(abm);
            buttonMap.put(name, newButton);

            // Inserts before the first tagged child with a strictly greater sort order; untagged
            // children are skipped. With children ordered 10 and 30, a new 20 goes to index 1, and
            // an equal 30 goes after the existing 30.
            for(int i=0; i<getChildCount(); i++) {
                View v = getChildAt(i);
                Object tag = v.getTag();
                if (tag instanceof ButtonBarButton) {
                    ButtonBarButton bbb = (ButtonBarButton) tag;
                    if (bbb.getButtonModel().getSortOrder() > abm.getSortOrder()) {
                        addButtonView(newButton.getView(), i);
                        continue nextButton;
                    }
                }
            }
            // No larger sort order was found, so the view is appended; passing getChildCount
            // appends just as -1 would.
            addButtonView(newButton.getView(), getChildCount());
        }
    }

    private void addButtonView(View view, int index) {
        Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;
        // A weight of 1 on every button makes the buttons share the bar's length equally.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
        // The margins are 2 dp converted to pixels, so a density of 2.0 gives 4 px on each side.
        layoutParams.setMargins((int)(2.0f * density), (int)(2.0f * density), (int)(2.0f * density), (int)(2.0f * density));
        // Only plain Button and ImageButton views are restyled, so a view supplied by a
        // SimpleButtonModel of another type keeps its own styling.
        if (view instanceof Button || view instanceof ImageButton) {
            view.setMinimumWidth((int)resources.getDimension(R.dimen.button_bar_button_min_width));
            view.setPadding((int)(2.0f * density), (int)(2.0f * density), (int)(2.0f * density), (int)(2.0f * density));
            view.setBackgroundResource(R.drawable.button_bar_button);
        }
        if (index == -1)
            addView(view, layoutParams);
        else
            addView(view, index, layoutParams);
    }
}
