/*
 * Immutable pairing of a user with a score, ordered by score and then by user name.
 */
package com.prilarex.cards.app.scoreboard;

import com.google.common.base.Objects;

public class ScoreboardEntry implements Comparable<ScoreboardEntry> {
    private final ScoreboardUser user;
    private final int score;

    public ScoreboardEntry(ScoreboardUser user, int score) {
        this.user = user;
        this.score = score;
    }

    public ScoreboardUser getUser() {
        return user;
    }

    public int getScore() {
        return score;
    }

    @Override
    public int compareTo(ScoreboardEntry other) {
        // Sorts ascending: comparing a score of 10 with 7 gives 3, so the entry with 10 comes
        // after. A tie falls back to comparing user names.
        int comp = score - other.score;
        if (comp == 0) {
            comp = user.getName().compareTo(other.getUser().getName());
        }
        return comp;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal entries hash alike.
        return 59 * (413 + user.hashCode()) + score;
    }

    @Override
    public boolean equals(Object obj) {
        boolean eq = false;
        if (obj != null && getClass() == obj.getClass()) {
            ScoreboardEntry rhs = (ScoreboardEntry) obj;
            eq = Objects.equal(user, rhs.user) && score == rhs.score;
        }
        return eq;
    }
}
