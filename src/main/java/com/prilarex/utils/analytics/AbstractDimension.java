/*
 * Holds the fixed integer index of an analytics custom dimension, set by subclasses.
 */
package com.prilarex.utils.analytics;

public class AbstractDimension {
	public final int index;
	protected AbstractDimension(int index) {
		this.index = index;
	}
}
