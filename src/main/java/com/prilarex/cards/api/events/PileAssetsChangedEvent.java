/*
 * Immutable event saying a pile's cards were replaced by a new list, with the pile's new sequence
 * number. It uses TargetedEvent's no-argument constructor, so every player is a target.
 * PileChangedEvent.fromAssetChange turns it into a transfer event.
 */
package com.prilarex.cards.api.events;

import com.google.common.collect.ImmutableList;
import com.prilarex.cards.api.Card;

import java.util.List;
import java.util.UUID;

public class PileAssetsChangedEvent extends TargetedEvent {
    private final UUID changeId;
    private final UUID pileId;
    private final String newSeqNo;
    private final List<Card> newCards;

    public PileAssetsChangedEvent(UUID changeId, UUID pileId, String newSeqNo, Iterable<Card> newCards) {
        this.changeId = changeId;
        this.pileId = pileId;
        this.newSeqNo = newSeqNo;
        // Copying into an ImmutableList detaches the event from the caller's iterable; this copy
        // rejects null elements.
        this.newCards = ImmutableList.copyOf(newCards);
    }

    public UUID getChangeId() {
        return changeId;
    }

    public UUID getPileId() {
        return pileId;
    }

    public String getNewSeqNo() {
        return newSeqNo;
    }

    public List<? extends Card> getNewCards() {
        return newCards;
    }
}
