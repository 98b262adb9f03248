/*
 * Describes cards moving into, out of or between piles. The message names the source and
 * destination piles and the start positions in each. It also carries the cards involved, a
 * reversed flag and the new sequence strings for both piles. The full constructor sets every field
 * at once, while the no-argument form relies on the setters.
 */
package com.prilarex.cards.websocket.api;

import com.prilarex.cards.rest.api.CardDTO;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Cards added to or removed from a pile in a game.
 */
public class PileChangedMessage extends GameMessage
{
    private UUID changeId;
    /**
     * Defaults to an immutable empty list, so adding to the result of getCards throws
     * UnsupportedOperationException until a list is set.
     */
    private List<CardDTO> cards = Collections.emptyList();
    private PileChangeType changeType;
    private UUID sourcePileId;
    private UUID destPileId;
    /**
     * The int indexes default to 0, and reversed defaults to false.
     */
    private int sourceStartIndex;
    private int destIndex;
    private String newSourceSeqNo;
    private String newDestSeqNo;
    private boolean reversed;

    public PileChangedMessage() {
    }

    /**
     * The constructor passes changeType ahead of changeId, and gameId goes through the inherited
     * setGameId. For example, the call (g, CARD_TRANSFERRED, c, list, a, b, 3, 0, "s", "d", false)
     * sets sourcePileId a, destPileId b, sourceStartIndex 3 and destIndex 0.
     */
    public PileChangedMessage(final UUID gameId, final PileChangeType changeType, final UUID changeId, final List<CardDTO> cards, final UUID srcPileId, final UUID destPileId, final int srcStartIndex, final int destIndex, final String newSrcSeqNo, final String newDestSeqNo, final boolean reversed)
    {
        setGameId(gameId);
        this.changeType = changeType;
        this.changeId = changeId;
        // The given list is stored as it is, so a null argument replaces the empty default with
        // null.
        this.cards = cards;
        this.sourcePileId = srcPileId;
        this.destPileId = destPileId;
        this.sourceStartIndex = srcStartIndex;
        this.destIndex = destIndex;
        this.newSourceSeqNo = newSrcSeqNo;
        this.newDestSeqNo = newDestSeqNo;
        this.reversed = reversed;
    }

    public UUID getChangeId()
    {
        return changeId;
    }

    public void setChangeId(final UUID changeId)
    {
        this.changeId = changeId;
    }

    public PileChangeType getChangeType()
    {
        return changeType;
    }

    public void setChangeType(final PileChangeType changeType)
    {
        this.changeType = changeType;
    }

    public List<CardDTO> getCards()
    {
        return cards;
    }

    public void setCards(final List<CardDTO> cards)
    {
        this.cards = cards;
    }

    public UUID getSourcePileId() {
        return sourcePileId;
    }

    public void setSourcePileId(UUID sourceId) {
        this.sourcePileId = sourceId;
    }

    public UUID getDestPileId() {
        return destPileId;
    }

    public void setDestPileId(UUID pileId) {
        this.destPileId = pileId;
    }

    public int getSourceStartIndex() {
        return sourceStartIndex;
    }

    public void setSourceStartIndex(int sourceIndex) {
        this.sourceStartIndex = sourceIndex;
    }

    public int getDestIndex() {
        return destIndex;
    }

    public void setDestIndex(int destIndex) {
        this.destIndex = destIndex;
    }

    public String getNewSourceSeqNo()
    {
        return newSourceSeqNo;
    }

    public void setNewSourceSeqNo(final String newSourceSeqNo)
    {
        this.newSourceSeqNo = newSourceSeqNo;
    }


    public String getNewDestSeqNo() {
        return newDestSeqNo;
    }

    public void setNewDestSeqNo(String newSeqNo) {
        this.newDestSeqNo = newSeqNo;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(final boolean reversed) {
        this.reversed = reversed;
    }
}
