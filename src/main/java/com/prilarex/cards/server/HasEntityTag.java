/*
 * Implemented by objects that expose an integer entity tag.
 */
package com.prilarex.cards.server;

public interface HasEntityTag {
    int getEntityTag();
}
