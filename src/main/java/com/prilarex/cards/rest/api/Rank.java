/*
 * Lists the thirteen card ranks, each with the short name used to print and parse it.
 */
package com.prilarex.cards.rest.api;

import com.google.common.base.Optional;

/**
 * Ranks of a standard playing card, ace low; the declaration order matters, since callers take a
 * numeric rank's value as its ordinal plus one.
 */
public enum Rank
{
    /**
     * Ordinal 0, so under the ordinal-plus-one rule the ace is 1 and the king 13.
     */
    ACE("A"),
    TWO("2"),
    THREE("3"),
    FOUR("4"),
    FIVE("5"),
    SIX("6"),
    SEVEN("7"),
    EIGHT("8"),
    NINE("9"),
    TEN("10"),
    JACK("J"),
    QUEEN("Q"),
    KING("K");

    private final String shortName;

    Rank(String shortName)
    {
        this.shortName = shortName;
    }

    public String getShortName()
    {
        return shortName;
    }

    /**
     * True for the jack, queen and king.
     */
    public boolean isCourt()
    {
        return this == JACK || this == QUEEN || this == KING;
    }

    /**
     * The match is exact and case-sensitive; an unknown short name gives absent.
     */
    public static Optional<Rank> fromShortName(String shortName) {
        // Linear scan over all thirteen values; a null shortName matches none, because
        // equals(null) is false, and gives absent.
        for (Rank r : values()) {
            if (r.shortName.equals(shortName)) {
                return Optional.of(r);
            }
        }
        return Optional.absent();
    }
}
