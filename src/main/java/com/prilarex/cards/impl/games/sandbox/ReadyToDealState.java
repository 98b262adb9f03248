/*
 * The sandbox game's pre-deal state, where the turn belongs to a dealer id fixed at construction.
 * enter stores the game, builds a pack from the "decks" setting ordered by suit and then rank with
 * aces low, and gives the turn to that dealer. Only the player whose id equals that dealer id is
 * offered Deal and Shuffle. createAction turns those names into a DealAction or ShuffleAction,
 * each given the current pack. The subscribed handler rebuilds the pack when the "decks" setting
 * changes, so actions created afterwards use a pack of the new size.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.google.common.base.Objects;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.CardActions;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.AcesLowRankComparator;
import com.prilarex.cards.impl.SimpleActionInfo;
import com.prilarex.cards.impl.SuitAndRankComparator;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.Suit;
import com.prilarex.cards.websocket.api.GameSettingChangedMessage;
import com.prilarex.utils.Comparators;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * State in which the dealer may deal or shuffle the pack.
 */
public class ReadyToDealState extends SandboxGameState {
    private static final long serialVersionUID = 1L;
    /**
     * Transient and null until enter; pack() and getWhatNext read it, so both need enter to have
     * run.
     */
    private transient SandboxGame game;
    private Pack<? extends Card> pack;
    /**
     * getActions compares against this field, while getWhatNext compares against
     * game.getDealerId().
     */
    private final UUID dealerId;

    public ReadyToDealState(UUID dealerId) {
        this.dealerId = dealerId;
    }

    @Override
    protected void enter(SandboxGame game) throws OperationRejectedException {
        super.enter(game);
        this.game = game;
        this.pack = pack();
        game.setCurrentTurn(dealerId);
    }

    private Pack<? extends Card> pack() {
        // The setting object is cast to Integer and unboxed, so a null value or a non-Integer
        // value throws here.
        final int nDecks = (int)game.getSetting("decks");
        return game.createPack(nDecks,
                new SuitAndRankComparator(Comparators.of(Suit.class), AcesLowRankComparator.instance));
    }

    @Override
    public List<? extends CardActionInfo> getActions(Player player) {
        // Non-dealers get an empty list, so they are offered no actions in this state.
        return player.getId().equals(dealerId) ? Arrays.asList(new SimpleActionInfo("Deal",
                true,
                "deal",
                2,
                1),
                new SimpleActionInfo("Shuffle", true, "shuffle", 1))
                : Collections.emptyList();
    }

    @Override
    public String getWhatNext(Player player) {
        // The dealer sees the deal and change-dealer hints; everyone else is told it is the
        // dealer's turn, using the dealer's player name.
        return Objects.equal(game.getDealerId(), player.getId()) ? (
                Resources.getString("SandboxGame.dealSomeCards") +
                        Resources.getString("SandboxGame.changeDealer")
        ) :
                Resources.getString("SandboxGame.itIsPlayerXsTurnToDeal", game.getPlayer(game.getDealerId()).getName());
    }

    @Override
    public CardAction createAction(Player player, Map<String, List<String>> params)
    {
        String id = CardActions.getName(params);
        CardAction action;
        switch (id) {
            case "Deal":
                // If the request has no "cardsToDeal" parameter, the default "10" deals ten cards;
                // text that is not a number makes Integer.valueOf throw NumberFormatException.
                int cardsToDeal = Integer.valueOf(CardActions.getParam(params, "cardsToDeal", "10"));
                // The requesting player's id is passed, not the dealerId field.
                action = new DealAction(player.getId(), pack, cardsToDeal);
                break;
            case "Shuffle":
                action = new ShuffleAction(pack);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return action;
    }

    @Subscribe
    public void onGameSettingChangedEvent(GameSettingChangedMessage msg) {
        // Other setting names are ignored; only a change to the deck count needs the pack rebuilt.
        if ("decks".equals(msg.getSettingName())) {
            pack = pack();
        }
    }
}
