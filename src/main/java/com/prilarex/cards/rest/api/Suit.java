/*
 * Lists the four card suits, each with a one-letter short name and a colour. fromShortName scans
 * the values in declaration order and returns the first whose short name is equal to the input.
 */
package com.prilarex.cards.rest.api;

import com.google.common.base.Optional;

public enum Suit
{
    SPADES("S", Colour.BLACK),
    HEARTS("H", Colour.RED),
    DIAMONDS("D", Colour.RED),
    CLUBS("C", Colour.BLACK);

    private final String shortName;
    private final Colour colour;

    Suit(String shortName, Colour colour)
    {
        this.shortName = shortName;
        this.colour = colour;
    }

    public String getShortName()
    {
        return shortName;
    }

    public Colour getColour()
    {
        return colour;
    }

    /**
     * Matching is case-sensitive, and an unknown or null input gives absent rather than an
     * exception.
     */
    public static Optional<Suit> fromShortName(String shortName) {
        for (Suit s : values()) {
            if (s.shortName.equals(shortName)) {
                return Optional.of(s);
            }
        }
        return Optional.absent();
    }
}
