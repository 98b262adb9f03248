/*
 * A Deque of cards that can also be shuffled, sorted, dealt from and cut; cut reports failure
 * through the checked PackTooSmallException.
 */
package com.prilarex.cards.api;

import java.io.Serializable;
import java.util.Deque;

public interface Pack<T extends Card> extends CardSource, Serializable, Deque<T> {
    public void shuffle();
    public void sort();
    public T deal();
    public boolean isFaceDown();
    public Pack<T> cut() throws PackTooSmallException;
}
