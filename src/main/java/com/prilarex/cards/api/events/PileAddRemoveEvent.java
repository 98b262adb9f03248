/*
 * Immutable record of a pile being added to or removed from the table. It is built only through
 * its two static factories. The add factory copies the pile's position and preferred size into a
 * new LayoutInfoDTO. It also passes the pile itself, so the constructor can capture the pile's
 * orientations, sequence number and name. The remove factory passes no pile and no layout, so all
 * of those fields stay null. Unlike the other pile events, it does not extend TargetedEvent, so it
 * carries no target predicate.
 */
package com.prilarex.cards.api.events;

import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.LayoutInfoDTO;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.websocket.api.PileAddRemoveChangeType;

import java.util.UUID;

public class PileAddRemoveEvent {
    private final UUID changeId;
    private final UUID pileId;
    private final PileAddRemoveChangeType changeType;
    private final UUID ownerId;
    private final String partnership;
    private final String newSeqNo;
    private final LayoutInfoDTO layoutInfo;
    private final CardOrientation cardOrientation;
    private final PileOrientation pileOrientation;
    private final String pileSeqNo;
    private final String name;

    /**
     * A removal carries only the change and pile ids, owner, partnership and the new sequence
     * number, so getLayoutInfo, getCardOrientation, getPileOrientation, getPileSeqNo and getName
     * all return null for it.
     */
    public static PileAddRemoveEvent pileRemoveEvent(UUID changeId, UUID pileId, UUID ownerId, String partnership, String newSeqNo) {
        return new PileAddRemoveEvent(changeId, pileId, null, PileAddRemoveChangeType.PILE_REMOVED, ownerId, partnership, newSeqNo, null);
    }

    /**
     * newTableSeqNo becomes the event's newSeqNo, while the constructor keeps the pile's own
     * sequence number separately as pileSeqNo.
     */
    public static PileAddRemoveEvent pileAddEvent(UUID changeId, TablePile pile, UUID ownerId, String partnership, String newTableSeqNo) {
        LayoutInfoDTO layout = new LayoutInfoDTO();
        layout.setPileX(pile.getPos().getX());
        layout.setPileY(pile.getPos().getY());
        layout.setPreferredSize(pile.getPreferredSize());
        return new PileAddRemoveEvent(changeId, pile.getId(), pile, PileAddRemoveChangeType.PILE_ADDED, ownerId, partnership, newTableSeqNo, layout);
    }

    private PileAddRemoveEvent(UUID changeId, UUID pileId, TablePile pile, PileAddRemoveChangeType changeType, UUID ownerId, String partnership, String newSeqNo, LayoutInfoDTO layoutInfo) {
        this.changeId = changeId;
        this.pileId = pileId;
        this.changeType = changeType;
        this.ownerId = ownerId;
        this.partnership = partnership;
        this.newSeqNo = newSeqNo;
        this.layoutInfo = layoutInfo;
        // pile is null only on the removal path; for a non-null pile, getSeqNo() is converted with
        // toString, so that pile must have a non-null sequence number.
        if (pile != null) {
            this.cardOrientation = pile.getCardOrientation();
            this.pileOrientation = pile.getOrientation();
            this.pileSeqNo = pile.getSeqNo().toString();
            this.name = pile.getName();
        } else {
            this.cardOrientation = null;
            this.pileOrientation = null;
            this.pileSeqNo = null;
            this.name = null;
        }
    }

    public UUID getChangeId() {
        return changeId;
    }

    public UUID getPileId() {
        return pileId;
    }

    public PileAddRemoveChangeType getChangeType() {
        return changeType;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public String getNewSeqNo() {
        return newSeqNo;
    }

    public LayoutInfoDTO getLayoutInfo() {
        return layoutInfo;
    }

    public CardOrientation getCardOrientation() {
        return cardOrientation;
    }

    public PileOrientation getPileOrientation() {
        return pileOrientation;
    }

    public String getPileSeqNo() {
        return pileSeqNo;
    }

    public String getName() {
        return name;
    }

    public String getPartnership() {
        return partnership;
    }
}
