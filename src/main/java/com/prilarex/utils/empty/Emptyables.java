/*
 * Exposes a shared Guava predicate that is true for Emptyable values whose isEmpty returns true.
 */
package com.prilarex.utils.empty;

import com.google.common.base.Predicate;

public class Emptyables {

	public static final Predicate<Emptyable> isEmpty = new Predicate<Emptyable>() {

		@Override
		public boolean apply(Emptyable input) {
			return input.isEmpty();
		}
		
	};

	

}
