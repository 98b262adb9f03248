/*
 * Contract for objects that expose a UUID as their identifier.
 */
package com.prilarex.utils.id;

import java.util.UUID;

public interface HasId {
    UUID getId();
}
