/*
 * Identifies a signed-in user by display name and UUID. Both fields are final, so a principal
 * never changes once made.
 */
package com.prilarex.cards.security;

import java.io.Serializable;
import java.security.Principal;
import java.util.UUID;

/**
 * An authenticated user of the card server, held in the user store and the HTTP session. Two
 * principals are equal when they have the same user id.
 */
public class CardsPrincipal implements Principal, Serializable {
    /**
     * Fixed so that serialised principals still read back while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;
    private final String name;
    private final UUID id;

    public CardsPrincipal(String name, UUID id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // The name is ignored, so a renamed user stays equal; id must not be null, as equals and
        // hashCode call methods on it.
        return o instanceof CardsPrincipal && id.equals(((CardsPrincipal) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
