/*
 * Represents a playing card as an immutable rank and suit pair, built either by parsing a short
 * name or from enum values, with an optional asset name and orientation for display. Equality and
 * hashing use only rank and suit, so cards with different asset data still compare equal. When no
 * asset name was given, getAssetName derives one from the rank and suit.
 */
package com.prilarex.cards.impl;

import com.google.common.base.Objects;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single card representation.
 */
public class PlayingCardImpl extends AbstractCard implements PlayingCard {

    private static final long serialVersionUID = -6353703226273984108L;

    /**
     * The whole short name must match: group 1 is the rank (A, J, Q, K or any run of digits) and
     * group 2 is the suit letter; lowercase letters never match.
     */
    private static final Pattern SHORTNAME_PATTERN = Pattern.compile("([AJQK]|\\d+)([HCDS])");

    private final Rank rank;
    private final Suit suit;
    private final String assetName;
    private final int assetOrientation;

    /**
     * Constructs a card from a short name.
     * @param shortName Should be of the form RS, where R is A, J, Q, K or a number and S is H, C, D or S for the 4 suits.
     */
    public PlayingCardImpl(String shortName, String assetName, int assetOrientation) {
        Matcher m = SHORTNAME_PATTERN.matcher(shortName);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unrecognised card " + shortName);
        }
        suit = Suit.fromShortName(m.group(2)).get();
        rank = Rank.fromShortName(m.group(1)).get();
        this.assetName = assetName;
        this.assetOrientation = assetOrientation;
    }

    public PlayingCardImpl(Rank rank, Suit suit) {
        this.rank = rank;
        this.suit = suit;
        // A null asset name makes getAssetName fall back to the derived standard54 name, and
        // orientation defaults to 0.
        this.assetName = null;
        this.assetOrientation = 0;
    }

    private PlayingCardImpl(PlayingCardImpl prototype) {
        // Superclass state is copied through its own copy constructor before the final fields;
        // makeClone relies on this to duplicate a card.
        super(prototype);
        this.rank = prototype.rank;
        this.suit = prototype.suit;
        this.assetName = prototype.assetName;
        this.assetOrientation = prototype.assetOrientation;
    }

    @Override
    protected AbstractCard makeClone() {
        return new PlayingCardImpl(this);
    }

    @Override
    public Suit getSuit() {
        return suit;
    }

    @Override
    public Rank getRank() {
        return rank;
    }

    @Override
    public String getShortName() {
        return rank.getShortName()+suit.getShortName();
    }

    @Override
    public String getAssetName() {
        String assetElement;
        if (assetName != null) {
            assetElement = assetName;
        } else {
            String rankPart, suitPart;
            switch (rank) {
                case ACE:
                    rankPart = "ace";
                    // Locale.US keeps the lowercasing independent of the default locale, so
                    // derived asset names are the same on any machine.
                    suitPart = this.suit.name().toLowerCase(Locale.US);
                    break;
                case JACK:
                case KING:
                case QUEEN:
                    rankPart = rank.name().toLowerCase(Locale.US);
                    suitPart = this.suit.name().toLowerCase(Locale.US);
                    break;
                default:
                    // Number ranks use their enum position plus one: a rank with ordinal 4 gives
                    // x_5, so the name becomes standard54.x_5_of_ followed by the lowercased suit
                    // name.
                    rankPart = "x_"+(rank.ordinal()+1);
                    suitPart = this.suit.name().toLowerCase(Locale.US);
            }
            assetElement = String.format("standard54.%s_of_%s", rankPart, suitPart);
        }
        return assetElement;
    }

    @Override
    public int getAssetOrientation() {
        return assetOrientation;
    }

    @Override
    public int hashCode() {
        // Only rank and suit are combined, matching equals; Objects.hashCode yields 0 for a null
        // field.
        return ((335 + Objects.hashCode(rank)) * 67) + Objects.hashCode(suit);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Because the classes must match exactly, a subclass instance never equals a
        // PlayingCardImpl; rank and suit are compared by identity as enum constants.
        if (obj != null && getClass() == obj.getClass()) {
            PlayingCardImpl that = (PlayingCardImpl) obj;
            if (this.rank == that.rank && this.suit == that.suit) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "{"+rank.getShortName()+suit.getShortName()+"}";
    }
}
