package com.prilarex.cards.impl;

import com.prilarex.cards.api.Card;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Offsets and rotation are copied to clones by the copy constructor, so the with-methods return
 * new instances and leave this one unchanged.
 */
public abstract class AbstractCard implements Card {
    private static final long serialVersionUID = 1L;
    private int offsetX;
    private int offsetY;
    private int rotation;

    protected AbstractCard() {
    }

    protected AbstractCard(AbstractCard other) {
        this.offsetX = other.offsetX;
        this.offsetY = other.offsetY;
        this.rotation = other.rotation;
    }

    @Override
    public int getOffsetX() {
        return offsetX;
    }

    @Override
    public int getOffsetY() {
        return offsetY;
    }

    @Override
    public AbstractCard withOffset(int offsetX, int offsetY) {
        // Mutating the clone rather than this card keeps callers holding the old instance
        // unaffected.
        AbstractCard clone = makeClone();
        clone.offsetX = offsetX;
        clone.offsetY = offsetY;
        return clone;
    }


    @Override
    public int getRotation() {
        return rotation;
    }

    @Override
    public AbstractCard withRotation(int rotation) {
        AbstractCard clone = makeClone();
        clone.rotation = rotation;
        return clone;
    }

    /**
     * Custom deserialization reads fields by name with defaults, so a stream that lacks a field
     * leaves it at zero instead of failing.
     */
    private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
        final ObjectInputStream.GetField readFields = ois.readFields();
        final long version = readFields.getObjectStreamClass().getSerialVersionUID();
        // Fields are restored only when the stream's serialVersionUID is 1; any other version
        // leaves all three at zero.
        if (1L == version) {
            offsetX = readFields.get("offsetX", 0);
            offsetY = readFields.get("offsetY", 0);
            // A legacy "offset" field, when present in the stream, overrides offsetX.
            if (readFields.getObjectStreamClass().getField("offset") != null) {
                offsetX = readFields.get("offset", offsetX);
            }
            rotation = readFields.get("rotation", 0);
        }
    }

    /**
     * Callback invoked when cloning is required for property updates. Implementations
     * should clone the entire object, but should not clone any immutable properties,
     * e.g. the underlying card.
     *
     * Implementations should generally be annotated with the co-variant
     * return type.
     * @return a clone.
     */
    protected abstract AbstractCard makeClone();
}
