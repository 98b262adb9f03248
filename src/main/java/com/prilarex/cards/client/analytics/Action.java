/*
 * Analytics action type that passes its name string to the superclass constructor.
 */
package com.prilarex.cards.client.analytics;

import com.prilarex.utils.analytics.AbstractAction;

public class Action extends AbstractAction {
    public Action(String nameString) {
        super(nameString);
    }
}
