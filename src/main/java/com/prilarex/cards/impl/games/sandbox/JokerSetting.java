/*
 * Sandbox setting jokers, defaulting to 0, whose valid values run from 0 up to the number of Joker
 * cards in the deck named by the game's current deck-type setting.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.api.Joker;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.settings.SettingInfo;
import com.prilarex.cards.resources.Resources;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;

import java.util.UUID;

public class JokerSetting extends SettingInfo<Integer>
{
    JokerSetting(UUID ownerId, int flags) {
        super("jokers",
              Resources.getString("Setting.jokers.label"),
              Resources.getString("Setting.jokers.description"),
              Integer.class, 0, null, false, true,
              Uuids.withId(ownerId),
              flags);
    }

    @Override
    public Pair<Boolean,String> valueIsAllowed(Game game, Integer newValue)
    {
        // Assumes the game is a SandboxGame and that the deck store holds the named deck; get
        // throws if it doesn't.
        String deckType = (String)game.getSetting(((SandboxGame)game).getDeckTypeSetting());
        int nJokers = 0;
        for(Card c: (Iterable<Card>) ((Deck) game.getContext().getDeckStore().getDeck(deckType).get()).getCards()) {
            if(c instanceof Joker) {
                ++nJokers;
            }
        }
        // Example: a deck with 2 jokers allows 0, 1 or 2, while null and negative values are
        // always refused. With a deck that has no jokers, only 0 passes.
        return Pair.of(newValue != null && newValue >= 0 && newValue <= nJokers, null);
    }
}
