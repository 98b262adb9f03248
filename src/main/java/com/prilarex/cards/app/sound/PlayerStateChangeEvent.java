/*
 * Immutable event holding a player's previous and new PlayerState; SoundMapper plays a slam sound
 * when the new state is QUIT.
 */
package com.prilarex.cards.app.sound;

import com.prilarex.cards.rest.api.PlayerState;

public class PlayerStateChangeEvent
{
    public final PlayerState oldState;
    public final PlayerState newState;

    public PlayerStateChangeEvent(PlayerState oldState, PlayerState newState)
    {
        this.oldState = oldState;
        this.newState = newState;
    }
}
