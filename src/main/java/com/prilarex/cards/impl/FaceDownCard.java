/*
 * Wraps a face-up card so that it shows face down: the short name is empty and the asset is the
 * card back, while rotation and offsets are read from the wrapped card and changes to them are
 * applied to it. get avoids wrapping twice, reveal hands back the wrapped card, and equality and
 * hashing follow the wrapped card.
 */
package com.prilarex.cards.impl;

import com.google.common.base.Objects;
import com.prilarex.cards.api.Card;

public class FaceDownCard extends AbstractCard {
    private static final long serialVersionUID = 1L;
    private final Card faceUpCard;

    private FaceDownCard(final Card faceUpCard) {
       this.faceUpCard = faceUpCard;
    }

    public static FaceDownCard get(Card card) {
        // A card that is already face down is returned as is, so wrapping twice adds no second
        // layer.
        return card instanceof FaceDownCard ? (FaceDownCard)card : new FaceDownCard(card);
    }

    @Override
    public String getShortName() {
        return "";
    }

    @Override
    public int getRotation() {
        return faceUpCard.getRotation();
    }

    @Override
    public int getOffsetX() {
        return faceUpCard.getOffsetX();
    }

    @Override
    public int getOffsetY() {
        return faceUpCard.getOffsetY();
    }

    @Override
    public AbstractCard withRotation(int rotation) {
        // The change is applied to the hidden card and a new wrapper is built around the result,
        // because the getters here read position from the wrapped card, not from the fields
        // inherited from AbstractCard.
        return new FaceDownCard(faceUpCard.withRotation(rotation));
    }

    @Override
    public AbstractCard withOffset(int offsetX, int offsetY) {
        return new FaceDownCard(faceUpCard.withOffset(offsetX, offsetY));
    }

    @Override
    public String getAssetName() {
        return "card_back";
    }

    @Override
    public int getAssetOrientation() {
        return 0;
    }

    public Card reveal() {
        return faceUpCard;
    }

    @Override
    public int hashCode() {
        // Guava's varargs Objects.hashCode returns 31 plus the card's hash (31 for null), so the
        // result is the wrapped card's hash shifted by a fixed 232.
        return 201 + Objects.hashCode(faceUpCard);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // The classes must match exactly, so a subclass instance never equals a FaceDownCard.
        if (obj != null && getClass() == obj.getClass()) {
            FaceDownCard other = (FaceDownCard) obj;
            if (Objects.equal(faceUpCard, other.faceUpCard)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "FaceDownCard{" + faceUpCard + '}';
    }

    /**
     * This throws UnsupportedOperationException; both with-methods above are overridden and build
     * new wrappers directly instead of calling it.
     */
    @Override
    protected AbstractCard makeClone() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
