/*
 * A UUID-valued version stamp that starts random; each change xors the change's id into it.
 * Because xor is commutative, bumping by A then B gives the same stamp as B then A.
 */
package com.prilarex.utils.state;

import com.prilarex.utils.id.HasId;

import java.io.Serializable;
import java.util.UUID;

/**
 * A serial number identifying the state of a target, changed by xor-ing in operation ids.
 */
public final class StateNo implements HasId, Serializable
{

    private static final long serialVersionUID = 1L;

    private UUID seqNo;

    public StateNo()
    {
        seqNo = UUID.randomUUID();
    }

    private StateNo(UUID value)
    {
        seqNo = value;
    }

    public static StateNo fromString(String value)
    {
        UUID seqNo = UUID.fromString(value);
        return new StateNo(seqNo);
    }

    @Override
    public StateNo clone()
    {
        // The string round-trip gives an independent StateNo, so bumping the clone leaves the
        // original unchanged.
        return fromString(toString());
    }
    
    /**
     * Changes this stamp in place and returns it. afterChange and beforeChange instead return a
     * new StateNo and leave this one unchanged; they compute the same xor, so either one undoes
     * the other.
     */
    public StateNo bump(Operation operation)
    {
        seqNo = xor(operation.getId());
        return this;
    }
    
    public StateNo afterChange(UUID changeId)
    {
        return new StateNo(xor(changeId));
    }

    public StateNo beforeChange(UUID changeId)
    {
        return new StateNo(xor(changeId));
    }

    /**
     * The fixed bits are overwritten the same way every time, so xor-ing the same id twice returns
     * a stamp from randomUUID, which is already version 4 and variant 2, to its first value.
     */
    private UUID xor(UUID changeId)
    {
        // keep the version 4 and variant bits so the result stays a valid random UUID
        long msb = (seqNo.getMostSignificantBits() ^ changeId.getMostSignificantBits()) & ~0xf000l | 0x4000l;
        long lsb = (seqNo.getLeastSignificantBits() ^ changeId.getLeastSignificantBits()) & ~0xc000000000000000l | 0x8000000000000000l;
        return new UUID(msb, lsb);
    }

    @Override
    public int hashCode()
    {
        return seqNo.hashCode();
    }

    @Override
    public UUID getId()
    {
        return seqNo;
    }

    @Override
    public String toString()
    {
        return seqNo.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof StateNo && equals((StateNo) obj);
    }

    /**
     * other must not be null; the Object overload screens out null through instanceof.
     */
    public boolean equals(StateNo other)
    {
        return seqNo.equals(other.seqNo);
    }
}
