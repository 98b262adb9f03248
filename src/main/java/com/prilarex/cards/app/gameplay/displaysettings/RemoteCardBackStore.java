/*
 * Keeps the card backs offered for the current deck and the name of the selected one, both loaded
 * from the server. The list starts with one local "default" entry and is replaced wholesale when
 * the cards service answers for the deck named in the game settings. init must be called to start
 * loading. After that, onGameSettingChanged follows server messages: a "card_back" change updates
 * the selection, and a "deck" change reloads the list. An AssetListChangedEvent is posted when the
 * list is replaced and an AssetChangedEvent when the selection changes.
 */
package com.prilarex.cards.app.gameplay.displaysettings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettings;
import com.prilarex.cards.rest.api.AssetDTO;
import com.prilarex.cards.rest.api.GameSettingDTO;
import com.prilarex.cards.websocket.api.GameSettingChangedMessage;
import com.prilarex.utils.name.Names;

import java.util.List;

public class RemoteCardBackStore implements CardBackStore {
    /**
     * Marker event with no payload, telling listeners to look up the current card back again.
     */
    public static class AssetChangedEvent {}

    public static class AssetListChangedEvent {
        /**
         * This is the store's live list rather than a copy, so it changes on the next fetch.
         */
        public final List<CardBackInfo> assets;
        private AssetListChangedEvent(List<CardBackInfo> assets) {
            this.assets = assets;
        }
    }

    /**
     * The initial entry gives getDefaultCardBack an element at index 0 before the first fetch
     * completes.
     */
    private final List<CardBackInfo> cardBacks = Lists.newArrayList(
            new SimpleCardBackInfo("default", R.string.card_back_default, false));

    /**
     * The card back name from the server's "card_back" setting; it stays null until the setting
     * arrives.
     */
    private String selectedCardBack;
    private final GameController controller;

    public RemoteCardBackStore(GameController controller) {
        this.controller = controller;
    }

    public void init() {
        String deckName = controller.getSetting("deck", String.class);
        fetchCardBacks(deckName);
        // Without a game client the selection is never requested, so the "triangles" fallback
        // applies.
        if (controller.getGameClient() != null) {
            controller.getGameClient().getSetting("card_back").submit(new SimpleMainThreadCallback<GameSettingDTO>(controller.getActivity()) {
                @Override
                protected void completedImpl(GameSettingDTO result) {
                    selectedCardBack = result.getStringValue();
                    controller.postGameEvent(new AssetChangedEvent());
                }
            });
        }
    }

    private void fetchCardBacks(String deckName) {
        controller.getCardsClient().getCardBacksForDeck(deckName).submit(new SimpleMainThreadCallback<List<AssetDTO>>(controller.getActivity()) {
            @Override
            protected void completedImpl(List<AssetDTO> assets) {
                // The list is cleared and refilled on the main thread, with one RemoteCardBackInfo
                // per asset in server order.
                cardBacks.clear();
                for (AssetDTO asset : assets) {
                    CardBackInfo info = new RemoteCardBackInfo(asset, controller);
                    cardBacks.add(info);
                }
                controller.postGameEvent(new AssetListChangedEvent(cardBacks));
            }
        });
    }

    @Override
    public List<? extends CardBackInfo> getCardBacks() {
        return cardBacks;
    }

    @Override
    public CardBackInfo getDefaultCardBack() {
        if (selectedCardBack != null) {
            // A selected name missing from the list falls back to the first entry, for example
            // "stars" when only "default" is loaded.
            return Iterables.tryFind(cardBacks, Names.withName(selectedCardBack)).or(cardBacks.get(0));
        }
        return Iterables.tryFind(cardBacks, Names.withName("triangles")).or(cardBacks.get(0));
    }

    private String getPrefsKey() {
        // There is no key without a game type, which makes setDefaultCardBack a no-op.
        return controller.getGameType() == null ? null : GameSettings.preferenceKey(controller.getGameType().getName(), "card_back");
    }

    @Override
    public void setDefaultCardBack(CardBackInfo cardBack) {
        String prefsKey = getPrefsKey();
        if (prefsKey != null) {
            // This writes only the local preference, asynchronously; neither getDefaultCardBack
            // nor the server selection reads it.
            getPrefs().edit().putString(prefsKey, cardBack.getName()).apply();
        }
    }

    public void onGameSettingChanged(final GameSettingChangedMessage msg) {
        if ("card_back".equals(msg.getSettingName())) {
            selectedCardBack = msg.getStringValue();
            controller.getGameClient().getEventBus().post(new AssetChangedEvent());
        } else if ("deck".equals(msg.getSettingName())) {
            // A deck change reloads the list, and the selection is kept by name and matched again
            // against the new entries.
            fetchCardBacks(msg.getStringValue());
        }
    }

    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(CardsApplication.get());
    }
}
