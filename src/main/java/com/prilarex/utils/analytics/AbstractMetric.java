/*
 * Holds the fixed integer index of an analytics custom metric, set by subclasses.
 */
package com.prilarex.utils.analytics;

public abstract class AbstractMetric {

	public final int index;
	
	protected AbstractMetric(int index) {
		this.index = index;
	}
}
