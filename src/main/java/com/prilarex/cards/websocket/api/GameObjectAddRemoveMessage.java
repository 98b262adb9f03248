/*
 * Reports a game object being added or removed. The remove flag, the change id, the removed
 * object's id and the old table sequence string are bound as XML attributes. The new object's DTO
 * is held as a plain field. No code here ties the fields together, so the sender decides which of
 * them apply to a given change.
 */
package com.prilarex.cards.websocket.api;

import com.prilarex.cards.rest.api.GameObjectDTO;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;
import com.prilarex.xml.bind.api.annotation.XmlBindAttribute;

import java.util.UUID;

@XmlBindAccessorType(XmlBindAccessType.FIELD)
public class GameObjectAddRemoveMessage extends GameMessage {
    /**
     * Each field carrying XmlBindAttribute is bound as an attribute, since the class uses field
     * access.
     */
    @XmlBindAttribute
    private UUID changeId;
    @XmlBindAttribute
    private boolean remove;
    @XmlBindAttribute
    private UUID removedId;
    @XmlBindAttribute
    private String oldTableSeqNo;
    /**
     * Unlike the fields above, this one has no attribute annotation.
     */
    private GameObjectDTO newDto;

    public UUID getRemovedId() {
        return removedId;
    }

    public void setRemovedId(UUID removedId) {
        this.removedId = removedId;
    }

    public boolean isRemove() {
        return remove;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }

    public UUID getChangeId() {
        return changeId;
    }

    public void setChangeId(UUID changeId) {
        this.changeId = changeId;
    }

    public String getOldTableSeqNo() {
        return oldTableSeqNo;
    }

    public void setOldTableSeqNo(String oldTableSeqNo) {
        this.oldTableSeqNo = oldTableSeqNo;
    }

    public GameObjectDTO getNewDto() {
        return newDto;
    }

    public void setNewDto(GameObjectDTO newDto) {
        this.newDto = newDto;
    }
}
