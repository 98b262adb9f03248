/*
 * Sends the complete new state of one non-player in a game, tagged with a change id that is bound
 * as an XML attribute.
 */
package com.prilarex.cards.websocket.api;

import com.prilarex.cards.rest.api.NonPlayerDTO;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;
import com.prilarex.xml.bind.api.annotation.XmlBindAttribute;

import java.util.UUID;

/**
 * Bulk update of state for a non-player in a game.
 */
@XmlBindAccessorType(XmlBindAccessType.FIELD)
public class NonPlayerChangedMessage extends GameMessage {
    @XmlBindAttribute
    private UUID changeId;
    /**
     * This field is not an attribute, so the whole DTO is bound as a nested value.
     */
    private NonPlayerDTO newState;

    public UUID getChangeId() {
        return changeId;
    }

    public void setChangeId(UUID changeId) {
        this.changeId = changeId;
    }


    public NonPlayerDTO getNewState() {
        return newState;
    }

    public void setNewState(NonPlayerDTO newState) {
        this.newState = newState;
    }
}
