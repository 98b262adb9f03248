/*
 * Holds the fixed name of an analytics action, set by a subclass.
 */
package com.prilarex.utils.analytics;

public abstract class AbstractAction {
	public final String name;

	protected AbstractAction(String nameString) {
		this.name = nameString;
	}
}
