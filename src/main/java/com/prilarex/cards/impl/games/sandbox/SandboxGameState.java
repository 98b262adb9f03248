/*
 * Declares the sandbox game state base, whose subclasses must build a card action from a player
 * and a map of named string-list parameters.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.games.AbstractGameState;

import java.util.List;
import java.util.Map;

abstract class SandboxGameState extends AbstractGameState<SandboxGame> {
    public abstract CardAction createAction(Player player, Map<String, List<String>> parameterMap);
}
