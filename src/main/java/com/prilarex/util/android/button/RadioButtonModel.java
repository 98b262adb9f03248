/*
 * Makes a group of button models mutually exclusive. Each added View gets one shared click
 * listener that toggles that view's model, and selecting a model first clears every model in the
 * group, so at most one ends up selected. Clicking the selected button deselects it and leaves
 * none selected. getSelected returns the first selected model it finds, or null.
 */
package com.prilarex.util.android.button;

import android.view.View;

import com.google.common.collect.Maps;

import java.util.Map;

public class RadioButtonModel {
    private final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean newSelected = !exclusionMap.get(view).isSelected();
            if(newSelected) {
                deselectAll();
            }
            exclusionMap.get(view).setSelected(newSelected);
        }
    };

    private final Map<View,ButtonModel> exclusionMap = Maps.newHashMap();

    public void add(View view, ButtonModel model) {
        exclusionMap.put(view, model);
        view.setOnClickListener(buttonListener);
    }

    public void deselectAll() {
        for(ButtonModel model : exclusionMap.values()) {
            model.setSelected(false);
        }
    }

    public ButtonModel getSelected() {
        for(ButtonModel m : exclusionMap.values()) {
            if(m.isSelected()) {
                return m;
            }
        }
        return null;
    }
}
