/*
 * Lets a type report whether it currently holds no content.
 */
package com.prilarex.utils.empty;

public interface Emptyable {

	boolean isEmpty();

}
