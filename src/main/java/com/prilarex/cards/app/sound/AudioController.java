/*
 * Lets callers ask whether sound output is muted and switch muting on or off.
 */
package com.prilarex.cards.app.sound;

public interface AudioController
{
    boolean isMuted();
    void setMuted(boolean b);
}
