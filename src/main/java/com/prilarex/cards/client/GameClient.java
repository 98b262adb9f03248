/*
 * Declares the per-game client that CardsClient.createGameClient returns. Most methods return an
 * Invocation the caller still has to run; a few return a WebTarget for the caller to finish,
 * sub-clients for one pile or player, or a Future of the response to a submitted action. Each game
 * client carries its own event bus and network status, and close may throw the checked
 * ClientException.
 */
package com.prilarex.cards.client;

import com.google.common.eventbus.EventBus;
import com.prilarex.cards.rest.api.AvatarSettingsDTO;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.rest.api.actions.ActionDTO;
import com.prilarex.utils.Callback;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.Future;

import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

public interface GameClient extends AutoCloseable
{
    EventBus getEventBus();

    Invocation addAIPlayer();

    /**
     * Narrows AutoCloseable.close to the checked ClientException, so try-with-resources callers
     * handle only that.
     */
    @Override
    void close() throws ClientException;

    /**
     * Takes the player id and calls back once the connection is set up.
     */
    void connect(String playerId, Callback<Void> onConnectedCallback) throws ClientException;

    Invocation delete(UUID playerId);

    Invocation executeCommand(String command);

    Invocation getAllowedGestures(CardExpressionDTO expression);

    Invocation getAvailableDecks();

    Invocation getConsole();

    Invocation getGameObject(UUID objectId);

    Invocation getGameObjects();

    Invocation getGameTypeInfo();

    Invocation getHand(UUID playerId);

    Invocation getHtmlMessage(UUID messageId);

    WebTarget getLoginRedirect(URI redirectUri);

    Invocation getMessage(UUID messageId);

    WebTarget getMessageWebTarget(UUID messageId);

    NetworkStatus getNetworkStatus();

    WebTarget getObjective();

    Invocation getPartnershipPiles(String partnershipId);

    Invocation getPartnerships();

    Invocation getPile(UUID pileId);

    PileClient getPileClient(PileDTO pile);

    Invocation getPlayerActions();

    PlayerClient getPlayerClient(UUID playerId);

    Invocation getPlayerPiles(UUID playerId);

    Invocation getSetting(String name);

    Invocation getSettings();

    Invocation getSuggestion();

    Invocation getTable();

    Invocation getTableLayout();

    Invocation getTablePiles();

    WebTarget getWhatNext();

    Invocation join(AvatarSettingsDTO avatarSettings);

    Invocation pause();

    Invocation putSetting(String name, String value);

    Invocation quit();

    Invocation setDealer(UUID dealerId, boolean dryRun);

    Invocation setPlayerIndex(UUID playerId, int index);

    Invocation setTableMode(boolean tableMode);

    /**
     * The only method here returning a Future of the Response instead of an Invocation.
     */
    Future<Response> submitAction(ActionDTO action);

    Invocation submitMessageAction(UUID messageId, int action);
}
