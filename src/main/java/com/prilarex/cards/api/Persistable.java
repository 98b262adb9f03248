/*
 * Serializable object that is handed a DeserializationContext after being read back and may fail
 * with PostDeserializationException.
 */
package com.prilarex.cards.api;

import java.io.Serializable;

public interface Persistable extends Serializable {
    public void postDeserialize(DeserializationContext ctx) throws PostDeserializationException;
}
