/*
 * Models a player's face-up snap pile, which accepts only single cards placed on top from another
 * pile owned by the same player. Each instance subscribes to the game's event bus, and when a card
 * is transferred into it the game advances the turn, so turning a card over ends that player's
 * turn.
 */
package com.prilarex.cards.impl.games.snap;

import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.events.PileChangedEvent;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.websocket.api.PileChangeType;
import com.prilarex.utils.Pair;

import java.util.List;

class SnapPile extends TablePileView {
    private static final long serialVersionUID = 1L;
    private final SnapGame game;

    public SnapPile(SnapGame game, TablePile pile) {
        super(pile, PileView.Policy.FACE_UP);
        this.game = game;
        setOrientation(PileOrientation.STACK);
        // Each snap pile registers itself, so every one of them receives every pile event; the id
        // check in onPileChanged keeps each pile reacting only to its own changes.
        game.getEventBus().register(this);
    }

    @Override
    public Pair<Boolean, String> offerWithReason(List<? extends Card> cards, Pile sourcePile, int sourceIndex, int destIndex) {
        // The move is accepted only when the owners match, the source is a different pile, exactly
        // one card moves, and it lands at index size(), the top; no reason text is given.
        return Pair.of(
                getOwner().equals(sourcePile.getOwner()) &&
                        !sourcePile.getId().equals(this.getId()) && // can't snap a card from your own snap pile
                        cards.size() == 1 &&
                        destIndex == size(),
                null);
    }

    @Subscribe
    public void onPileChanged(final PileChangedEvent event) {
        // Only a completed card transfer into this pile counts as a played card and moves the game
        // to the next turn.
        if (getId().equals(event.getDestId()) && event.getChangeType() == PileChangeType.CARD_TRANSFERRED) {
            game.nextTurn();
        }
    }
}
