/*
 * Immutable event holding the old and new values of a connected flag; SoundMapper plays its enter
 * or exit sound from it.
 */
package com.prilarex.cards.app.sound;

public class PlayerConnectedChangeEvent
{
    public final boolean oldValue;
    public final boolean newValue;

    public PlayerConnectedChangeEvent(boolean oldValue, boolean newValue)
    {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
