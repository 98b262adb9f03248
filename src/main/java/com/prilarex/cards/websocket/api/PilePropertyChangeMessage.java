/*
 * Changes the properties of one pile in a game: its default action, layout, pile orientation and
 * card orientation, together with a change id and a new sequence string. Only cardOrientation has
 * a default; each other field stays null until it is set.
 */
package com.prilarex.cards.websocket.api;

import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.LayoutInfoDTO;
import com.prilarex.cards.rest.api.PileOrientation;

import java.util.UUID;

/**
 * Change to the properties of a pile in a game.
 */
public class PilePropertyChangeMessage extends GameMessage {
    private String defaultAction;
    private UUID changeId;
    private LayoutInfoDTO layout;
    private UUID pileId;
    private String newSeqNo;
    /**
     * A message that never sets this field reports VERTICAL cards, not null.
     */
    private CardOrientation cardOrientation = CardOrientation.VERTICAL;
    /**
     * Unlike cardOrientation, this field has no default, so it stays null when unset.
     */
    private PileOrientation orientation;

    public UUID getPileId() {
        return pileId;
    }

    public void setPileId(UUID pileId) {
        this.pileId = pileId;
    }

    public String getDefaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(String defaultAction) {
        this.defaultAction = defaultAction;
    }

    public UUID getChangeId() {
        return changeId;
    }

    public void setChangeId(UUID changeId) {
        this.changeId = changeId;
    }

    public String getNewSeqNo() {
        return newSeqNo;
    }

    public void setNewSeqNo(String newSeqNo) {
        this.newSeqNo = newSeqNo;
    }

    public PileOrientation getOrientation() {
        return orientation;
    }

    public void setOrientation(PileOrientation orientation) {
        this.orientation = orientation;
    }

    public LayoutInfoDTO getLayout() {
        return layout;
    }

    public void setLayout(LayoutInfoDTO layout) {
        this.layout = layout;
    }

    public CardOrientation getCardOrientation() {
        return cardOrientation;
    }

    public void setCardOrientation(final CardOrientation cardOrientation) {
        this.cardOrientation = cardOrientation;
    }
}
