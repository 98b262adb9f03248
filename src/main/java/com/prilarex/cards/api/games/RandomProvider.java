/*
 * Source of random integers, each drawn against a caller-supplied int bound.
 */
package com.prilarex.cards.api.games;

public interface RandomProvider
{
    int randomNumber(int bound);
}
