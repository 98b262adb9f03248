/*
 * Checked exception from Pack.cut that carries no message or extra data.
 */
package com.prilarex.cards.api;

public class PackTooSmallException extends Exception {
    private static final long serialVersionUID = 1L;
}
