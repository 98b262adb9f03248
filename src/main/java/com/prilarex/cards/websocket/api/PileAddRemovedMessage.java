/*
 * Describes a pile added to or removed from a game. changeType tells which of the two applies. The
 * other fields give the pile's id, name, owner, partnership, layout, card and pile orientation,
 * and two sequence strings. The class sets no defaults and no code links the fields, so any of
 * them may be null. The sender fills in whichever ones fit the change.
 */
package com.prilarex.cards.websocket.api;

import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.LayoutInfoDTO;
import com.prilarex.cards.rest.api.PileOrientation;

import java.util.UUID;

/**
 * A pile added to or removed from a game.
 */
public class PileAddRemovedMessage extends GameMessage {
    private UUID changeId;
    /**
     * The choice is made by the sender, and nothing here checks the other fields against it.
     */
    private PileAddRemoveChangeType changeType;
    private UUID ownerId;
    /**
     * Held apart from pileSeqNo, so the message can carry two distinct sequence strings.
     */
    private String newSeqNo;
    private LayoutInfoDTO layoutInfo;
    private String name;
    private UUID pileId;
    private String pileSeqNo;
    private CardOrientation cardOrientation;
    /**
     * Named pileOrientation here, whereas PilePropertyChangeMessage exposes the same type as
     * orientation.
     */
    private PileOrientation pileOrientation;
    private String partnership;

    public UUID getChangeId() {
        return changeId;
    }

    public void setChangeId(UUID changeId) {
        this.changeId = changeId;
    }

    public UUID getPileId() {
        return pileId;
    }

    public void setPileId(UUID pileId) {
        this.pileId = pileId;
    }

    public PileAddRemoveChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(PileAddRemoveChangeType changeType) {
        this.changeType = changeType;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
    }

    public String getNewSeqNo() {
        return newSeqNo;
    }

    public void setNewSeqNo(String newSeqNo) {
        this.newSeqNo = newSeqNo;
    }

    public LayoutInfoDTO getLayoutInfo() {
        return layoutInfo;
    }

    public void setLayoutInfo(LayoutInfoDTO layoutInfo) {
        this.layoutInfo = layoutInfo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPileSeqNo() {
        return pileSeqNo;
    }

    public void setPileSeqNo(String pileSeqNo) {
        this.pileSeqNo = pileSeqNo;
    }

    public CardOrientation getCardOrientation() {
        return cardOrientation;
    }

    public void setCardOrientation(CardOrientation cardOrientation) {
        this.cardOrientation = cardOrientation;
    }

    public PileOrientation getPileOrientation() {
        return pileOrientation;
    }

    public void setPileOrientation(PileOrientation pileOrientation) {
        this.pileOrientation = pileOrientation;
    }

    public String getPartnership() {
        return partnership;
    }

    public void setPartnership(String partnership) {
        this.partnership = partnership;
    }
}
