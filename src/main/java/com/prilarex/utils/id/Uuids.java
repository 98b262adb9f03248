/*
 * Guava helpers over HasId: a function that maps an object to its UUID, and a predicate factory
 * that matches one UUID, for use with Guava collection utilities.
 */
package com.prilarex.utils.id;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;

import java.util.UUID;

public class Uuids {
    public static final Function<HasId, UUID> getId;
    static {
        getId = new Function<HasId, UUID>() {
            @Override
            public UUID apply(HasId input) {
                return input.getId();
            }
        };
    }

    public static Predicate<HasId> withId(final UUID id) {
        return new Predicate<HasId>() {
            @Override
            public boolean apply(HasId input) {
                // Null inputs never match, while Objects.equal lets a null id match objects whose
                // own id is null.
                if (input == null) return false;
                return Objects.equal(input.getId(), id);
            }
        };
    }
}
