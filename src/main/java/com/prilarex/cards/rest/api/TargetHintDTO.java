/*
 * Pairs a hint string with the UUID of its target. Both fields are annotated for field access and
 * attribute binding, and the accessors only get and set them.
 */
package com.prilarex.cards.rest.api;

import com.prilarex.xml.bind.api.annotation.XmlBindAccessType;
import com.prilarex.xml.bind.api.annotation.XmlBindAccessorType;
import com.prilarex.xml.bind.api.annotation.XmlBindAttribute;

import java.util.UUID;

@XmlBindAccessorType(XmlBindAccessType.FIELD)
public class TargetHintDTO
{
    @XmlBindAttribute
    private String targetHint;
    @XmlBindAttribute
    private UUID targetId;

    public String getTargetHint()
    {
        return targetHint;
    }

    public void setTargetHint(String targetHint)
    {
        this.targetHint = targetHint;
    }

    public UUID getTargetId()
    {
        return targetId;
    }

    public void setTargetId(UUID targetId)
    {
        this.targetId = targetId;
    }
}
