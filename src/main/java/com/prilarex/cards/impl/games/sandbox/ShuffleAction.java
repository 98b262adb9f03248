/*
 * Shuffles the pack it was built with and posts a SHUFFLE hint on the game's event bus, whatever
 * principal the call carries.
 */
package com.prilarex.cards.impl.games.sandbox;

import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Pack;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.websocket.api.ServerHintMessage;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;

public class ShuffleAction implements CardAction
{
    private final Pack<? extends Card> pack;

    ShuffleAction(Pack<? extends Card> pack)
    {
        this.pack = pack;
    }

    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException
    {
        pack.shuffle();
        // Posted after the shuffle, so subscribers get the hint only once the order has changed.
        game.getEventBus().post(new ServerHintMessage(ServerHintMessage.Hint.SHUFFLE));
        return ActionResponse.NULL_RESPONSE;
    }

    @Override
    public String getName()
    {
        return "Shuffle";
    }
}
