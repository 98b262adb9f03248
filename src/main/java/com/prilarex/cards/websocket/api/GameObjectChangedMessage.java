/*
 * Reports a change to one game object, identified by targetId and targetSeqNo. The message carries
 * new x and y values and an asset path. With field access set on the class, all six fields are
 * annotated as XML attributes for the binder used by the WebSocket encoder and decoder.
 */
package com.prilarex.cards.websocket.api;

import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;
import com.prilarex.xml.bind.api.annotation.XmlBindAttribute;

import java.util.UUID;

@XmlBindAccessorType(XmlBindAccessType.FIELD)
public class GameObjectChangedMessage extends GameMessage {
    @XmlBindAttribute
    private UUID changeId;
    @XmlBindAttribute
    private UUID targetId;
    @XmlBindAttribute
    private String targetSeqNo;
    /**
     * The int fields x and y default to 0 when never set, so a message cannot mark a coordinate as
     * absent.
     */
    @XmlBindAttribute
    private int x;
    @XmlBindAttribute
    private int y;
    @XmlBindAttribute
    private String assetPath;

    public UUID getChangeId() {
        return changeId;
    }

    public void setChangeId(UUID changeId) {
        this.changeId = changeId;
    }

    public UUID getTargetId() {
        return targetId;
    }

    public void setTargetId(UUID targetId) {
        this.targetId = targetId;
    }

    public String getTargetSeqNo() {
        return targetSeqNo;
    }

    public void setTargetSeqNo(String targetSeqNo) {
        this.targetSeqNo = targetSeqNo;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public String getAssetPath() {
        return assetPath;
    }

    public void setAssetPath(String assetPath) {
        this.assetPath = assetPath;
    }
}
