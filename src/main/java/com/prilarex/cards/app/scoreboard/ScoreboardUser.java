package com.prilarex.cards.app.scoreboard;

import com.google.common.base.Objects;

import java.util.UUID;

/**
 * A player as kept in the users table. The id is null for users read back from a scoreboard.
 */
public class ScoreboardUser {
    private final UUID id;
    private final String name;

    public ScoreboardUser(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, name);
    }

    @Override
    public boolean equals(Object obj) {
        boolean eq = false;
        if (obj != null && getClass() == obj.getClass()) {
            ScoreboardUser rhs = (ScoreboardUser) obj;
            eq = Objects.equal(id, rhs.id) && Objects.equal(name, rhs.name);
        }
        return eq;
    }
}
