/*
 * Lists the kinds of client hint message; ACHIEVEMENT is the only one.
 */
package com.prilarex.cards.app.gameplay;

public enum ClientHintMessage {
    ACHIEVEMENT
}
