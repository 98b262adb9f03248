/*
 * Holds the fixed name of an analytics event category, supplied by subclasses.
 */
package com.prilarex.utils.analytics;

public class AbstractCategory {

	public final String name;
	
	protected AbstractCategory(String name) {
		this.name=name;
	}

}
