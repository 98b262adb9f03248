/*
 * Carries a pile's changed properties to the players matching the targets predicate: the default
 * action and orientation as given by the caller, with the pile's id and current sequence number.
 * Table piles also contribute their position, card orientation and preferred size. Any other pile
 * gets a null position, size 0 and VERTICAL card orientation.
 */
package com.prilarex.cards.api.events;

import com.google.common.base.Predicate;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.geometry.Point2DFloat;

import java.util.UUID;

public class PilePropertyChangeEvent extends TargetedEvent {
    private final UUID pileId;
    private final String defaultAction;
    private final String newSeqNo;
    private final UUID changeId;
    private final PileOrientation orientation;
    /**
     * Unlike the other fields, pos is not final, though nothing in this class assigns it after
     * construction.
     */
    private Point2DFloat pos;
    private final CardOrientation cardOrientation;
    private final int preferredSize;

    public PilePropertyChangeEvent(Predicate<? super Player> targets, Pile pile, UUID changeId, String newDefaultAction, PileOrientation orientation) {
        super(targets);
        this.pileId = pile.getId();
        this.defaultAction = newDefaultAction;
        // The sequence number is read from the pile now and stored as a string, so the event keeps
        // the value from construction time.
        this.newSeqNo = pile.getSeqNo().toString();
        this.changeId = changeId;
        this.orientation = orientation;
        // For example, a Pile that is not a TablePile takes the else branch and reports pos null,
        // preferredSize 0 and CardOrientation.VERTICAL.
        if (pile instanceof TablePile) {
            this.pos = ((TablePile) pile).getPos();
            this.cardOrientation = ((TablePile) pile).getCardOrientation();
            this.preferredSize = ((TablePile) pile).getPreferredSize();
        } else {
            this.pos = null;
            this.preferredSize = 0;
            this.cardOrientation = CardOrientation.VERTICAL;
        }
    }

    public UUID getPileId() {
        return pileId;
    }

    public String getDefaultAction() {
        return defaultAction;
    }

    public String getNewSeqNo() {
        return newSeqNo;
    }

    public UUID getChangeId() {
        return changeId;
    }

    public PileOrientation getOrientation() {
        return orientation;
    }

    public int getPreferredSize() {
        return preferredSize;
    }

    public Point2DFloat getPos() {
        return pos;
    }

    public CardOrientation getCardOrientation() {
        return cardOrientation;
    }
}
