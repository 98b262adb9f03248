/*
 * Sandbox setting deck_type, defaulting to standard54 and editable by the game's owner. It accepts
 * only names listed in DeckDTO.BUILTIN_DECKS. When the value really changes, it re-checks the
 * current jokers setting against the new deck and resets it to 0 if that count is no longer
 * allowed.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.settings.SettingInfo;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.DeckDTO;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.name.Names;

class DeckTypeSetting extends SettingInfo<String>
{
    DeckTypeSetting(SandboxGame game) {
        super("deck_type",
              Resources.getString("Setting.deckType.label"),
              Resources.getString("Setting.deckType.description"),
              String.class, "standard54", null, false, true,
              Uuids.withId(game.getContext().getOwnerId()),
              (game.isTemplate() ? 4096 : 0) | 0x480
        );
    }

    @Override
    public Pair<Boolean,String> valueIsAllowed(Game game, String newValue)
    {
        // Accepts a value only when it is equal to a builtin deck name; no rejection message is
        // supplied.
        final boolean isBuiltin = Iterables.tryFind(DeckDTO.BUILTIN_DECKS, Predicates.equalTo(newValue)).isPresent();
        return Pair.of(isBuiltin, null);
    }

    @Override
    public void onSettingChanged(Game game, String oldValue, String newValue)
    {
        super.onSettingChanged(game, oldValue, newValue);
        // Objects.equal treats two nulls as equal, so setting the same value again skips the
        // jokers check.
        if(!Objects.equal(oldValue, newValue)) {
            // Assumes the game has a jokers setting; get throws if none is found.
            final SettingInfo<Integer> jokerSetting = (SettingInfo) Iterables.tryFind(game.getSettingInfos(), Names.withName("jokers")).get();
            // Example: 2 jokers are set and the new deck has none, so the check fails and jokers
            // drops to 0.
            if(!(boolean)jokerSetting.valueIsAllowed(game, (Integer) game.getSetting("jokers")).first) {
                game.putSetting("jokers", 0);
            }
        }
    }
}
