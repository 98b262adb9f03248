/*
 * Turns cards into a colon-separated text for storage and back again. The text is the card class's
 * simple name, followed by the suit and rank names for playing cards or by the short name for
 * jokers.
 */
package com.prilarex.cards.app.db;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Joker;
import com.prilarex.cards.api.Jokers;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.cards.rest.api.Suit;

public class CardPersistence {

    /**
     * A value for database insertion. Pass it into {@link #fromValue(String)} to recover the card.
     */
    public static String toValue(Card c) {
        String value;
        if (c instanceof PlayingCard) {
            value = c.getClass().getSimpleName()+":"+((PlayingCard)c).getSuit().name()+":"+((PlayingCard)c).getRank().name();
        } else {
            assert c instanceof Joker;
            value = c.getClass().getSimpleName()+":"+((Joker)c).getShortName();
        }
        return value;
    }

    /**
     * Dispatches on the first field: an unknown prefix returns null, and an unknown suit or rank
     * name makes valueOf throw.
     */
    public static Card fromValue(String value) {
        String[] elements = value.split(":");
        return PlayingCard.class.getSimpleName().equals(elements[0]) ? Cards.cardFor(Suit.valueOf(elements[1]), Rank.valueOf(elements[2])) :
                Joker.class.getSimpleName().equals(elements[0]) ? Jokers.forName(elements[1]) : null;
    }
}
