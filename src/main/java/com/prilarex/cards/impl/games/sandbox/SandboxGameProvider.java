/*
 * Supplies the plain sandbox game: it creates a SandboxGame with no template provider, allows one
 * to six players and reports fixed feature values for plain and template sandbox games.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.prilarex.cards.api.DeckSpecification;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameContext;
import com.prilarex.cards.impl.games.AbstractGameProvider;

public class SandboxGameProvider extends AbstractGameProvider {
    public static final String NAME = "Sandbox Mode";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getPathName() {
        return "sandbox";
    }

    @Override
    public Game createGame(GameContext context) {
        // The null template provider makes the game a non-template game, so its name and provider
        // come from this class.
        return new SandboxGame(context, null);
    }

    @Override
    public int getMinPlayers() {
        return 1;
    }

    @Override
    public int getMaxPlayers() {
        return 6;
    }

    @Override
    public int getSupportedFeatures() {
        return 339;
    }

    public static int getTemplateSupportedFeatures()
    {
        return 4435;
    }

    @Override
    public DeckSpecification getDeckSpecification() {
        return new DeckSpecification();
    }
}
