/*
 * Describes a change to the cards of one or two piles: a removal, an insertion, an in-place change
 * or a transfer. Each kind has its own static factory, which fixes which ids, indices and sequence
 * numbers are set. Unused indices are set to -4 and unused pile ids or sequence numbers to null,
 * except that insertions use PileDTO.PILE_DEALER as the source id. The private constructor uses
 * TargetedEvent's no-argument constructor, so every player is targeted.
 */
package com.prilarex.cards.api.events;

import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardSource;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.websocket.api.PileChangeType;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class PileChangedEvent extends TargetedEvent {
    private final UUID changeId;
    private final PileChangeType changeType;
    private final UUID destId;
    private final UUID srcId;
    private final List<Card> cards;
    private final int srcIndex;
    private final int destIndex;
    private final String newSrcSeqNo;
    private final String newDestSeqNo;
    private final boolean undo;
    private final boolean reversed;

    /**
     * Only the source side is filled: destId and newDestSeqNo are null and destIndex is -4. The
     * sequence number is read from sourcePile at the moment of this call.
     */
    public static PileChangedEvent removed(UUID changeId, Pile sourcePile, List<Card> cardsRemoved, int sourceIndex, boolean anUndo) {
        return new PileChangedEvent(changeId, PileChangeType.CARD_REMOVED, cardsRemoved, sourcePile.getId(), null, sourceIndex, -4, sourcePile.getSeqNo().toString(), null, anUndo, false);
    }

    /**
     * The source id is the PILE_DEALER constant rather than a pile passed in, srcIndex is -4 and
     * newSrcSeqNo is null.
     */
    public static PileChangedEvent inserted(UUID changeId, List<Card> cards, Pile targetPile, int destIndex, boolean anUndo) {
        return new PileChangedEvent(changeId, PileChangeType.CARD_ADDED, cards, PileDTO.PILE_DEALER, targetPile.getId(), -4, destIndex, null, targetPile.getSeqNo().toString(), anUndo, false);
    }

    /**
     * The pile id goes in as the source, and startIndex is used as both srcIndex and destIndex.
     * destId and newDestSeqNo stay null, and reversed is passed through.
     */
    public static PileChangedEvent changed(UUID changeId, Pile pile, List<Card> newCards, int startIndex, boolean anUndo, boolean reversed) {
        return new PileChangedEvent(changeId, PileChangeType.CHANGE, newCards, pile.getId(), null, startIndex, startIndex, pile.getSeqNo().toString(), null, anUndo, reversed);
    }

    /**
     * Reports an asset change as a transfer from the pile to itself at index 0, with the same
     * sequence number on both sides; undo is false and reversed is always true.
     */
    public static PileChangedEvent fromAssetChange(PileAssetsChangedEvent e) {
        return new PileChangedEvent(e.getChangeId(), PileChangeType.CARD_TRANSFERRED, e.getNewCards(), e.getPileId(), e.getPileId(), 0, 0, e.getNewSeqNo(), e.getNewSeqNo(), false, true);
    }

    public static PileChangedEvent transferred(UUID changeId, Iterable<Card> cards, CardSource sourcePile, Pile destPile, int sourceIndex, int destIndex, boolean anUndo, boolean reversed) {
        return new PileChangedEvent(changeId, PileChangeType.CARD_TRANSFERRED, cards, sourcePile.getId(), destPile.getId(), sourceIndex, destIndex, sourcePile.getSeqNo().toString(), destPile.getSeqNo().toString(), anUndo, reversed);
    }

    /**
     * Single-card variant of the transfer factory, wrapping the card in a one-element list;
     * reversed is always false here.
     */
    public static PileChangedEvent transferred(UUID changeId, Card card, CardSource sourcePile, Pile destPile, int sourceIndex, int destIndex, boolean anUndo) {
        return new PileChangedEvent(changeId, PileChangeType.CARD_TRANSFERRED, Collections.singletonList(card), sourcePile.getId(), destPile.getId(), sourceIndex, destIndex, sourcePile.getSeqNo().toString(), destPile.getSeqNo().toString(), anUndo, false);
    }

    private PileChangedEvent(UUID changeId, PileChangeType changeType, Iterable<? extends Card> cards, UUID sourceId, UUID destPileId, int sourceIndex, int destIndex, String newSrcSeqNo, String newDestSeqNo, boolean undo, boolean reversed) {
        this.changeId = changeId;
        this.changeType = changeType;
        this.srcId = sourceId;
        this.destId = destPileId;
        // Lists.newArrayList copies the cards, so later changes to the caller's iterable do not
        // reach this event; getCards returns this same copy.
        this.cards = Lists.newArrayList(cards);
        this.srcIndex = sourceIndex;
        this.destIndex = destIndex;
        this.newSrcSeqNo = newSrcSeqNo;
        this.newDestSeqNo = newDestSeqNo;
        this.undo = undo;
        this.reversed = reversed;
    }

    public UUID getChangeId() {
        return changeId;
    }

    public UUID getDestId() {
        return destId;
    }

    public PileChangeType getChangeType() {
        return changeType;
    }

    public UUID getSrcId() {
        return srcId;
    }

    public List<Card> getCards() {
        return cards;
    }

    public int getSrcIndex() {
        return srcIndex;
    }

    public int getDestIndex() {
        return destIndex;
    }

    public String getNewSrcSeqNo() {
        return newSrcSeqNo;
    }

    public String getNewDestSeqNo() {
        return newDestSeqNo;
    }

    /**
     * Leaves out the undo and reversed flags.
     */
    @Override
    public String toString() {
        return "PileChangedEvent{" + cards + ", " + srcId + "=>" + destId + ", changeId=" + changeId + ", changeType=" + changeType + ", srcIndex=" + srcIndex + ", destIndex=" + destIndex + ", newSrcSeqNo=" + newSrcSeqNo + ", newDestSeqNo=" + newDestSeqNo + '}';
    }

    public boolean isUndo() {
        return undo;
    }

    public boolean isReversed() {
        return reversed;
    }
}
