/*
 * Keeps each hand owner's _HAND stat equal to the point total of that hand. On every pile change,
 * it looks for the source and destination ids among the game's hands and rescores each one found.
 * Changes to piles that are not hands are therefore ignored. A court card counts 10, and any other
 * card counts its rank ordinal plus one.
 */
package com.prilarex.cards.impl.games.rummy;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.api.games.Game;
import com.prilarex.utils.id.Uuids;

import java.util.UUID;

class HandScorer {
    private final Game game;

    public HandScorer(EventBus eventBus, Game game) {
        eventBus.register(this);
        this.game = game;
    }

    @Subscribe
    public void onPileChangedEvent(PileChangedEvent event) {
        UUID sourceId = event.getSrcId();
        Pile sourcePile = null;
        Pile destPile = null;
        // A missing source or destination id leaves that side unscored.
        if (sourceId != null) {
            sourcePile = Iterables.tryFind(game.getHands(), Uuids.withId(sourceId)).orNull();
        }
        UUID destId = event.getDestId();
        if (destId != null) {
            destPile = Iterables.tryFind(game.getHands(), Uuids.withId(destId)).orNull();
        }
        if (sourcePile != null) {
            updateScore(sourcePile);
        }
        if (destPile != null) {
            updateScore(destPile);
        }
    }

    private void updateScore(Pile sourcePile) {
        int total = 0;
        for (Card c: sourcePile.getView()) {
            // A card that is not a PlayingCard adds nothing to the total.
            if (c instanceof PlayingCard) {
                total += scoreOf((PlayingCard) c);
            }
        }
        // Adding the difference leaves the stat equal to the total. Example: a stat of 12 and a
        // new total of 19 give an increase of 7.
        int currentScore = sourcePile.getOwner().getStat("_HAND");
        sourcePile.getOwner().increaseStat(null, game, "_HAND", total - currentScore);
    }

    private int scoreOf(PlayingCard c) {
        // Example: a rank with ordinal 4 scores 5.
        return Cards.isCourtCard(c) ? 10 : c.getRank().ordinal() + 1;
    }
}
