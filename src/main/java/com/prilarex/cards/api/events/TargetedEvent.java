/*
 * Base for events that go only to some players: isTarget decides for each player, and the
 * no-argument constructor makes it accept every player.
 */
package com.prilarex.cards.api.events;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.prilarex.cards.api.games.Player;

public abstract class TargetedEvent {
    public final Predicate<? super Player> isTarget;

    protected TargetedEvent() {
        this.isTarget = Predicates.alwaysTrue();
    }

    protected TargetedEvent(Predicate<? super Player> targets) {
        // The predicate is stored as given, so passing null leaves isTarget null.
        this.isTarget = targets;
    }
}
