package com.prilarex.cards.api.games;

import java.io.Serializable;

/**
 * An interface representing the strategy for an AI player.
 */
public interface AIStrategy extends Serializable {
}
