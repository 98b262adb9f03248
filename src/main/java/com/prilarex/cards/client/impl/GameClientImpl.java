/*
 * Client for one hosted game on the card server. Most methods return a JAX-RS Invocation or
 * WebTarget for an endpoint under games/{gameId} and leave running it to the caller; submitAction
 * is the exception and submits at once, returning a Future. connect creates a websocket client
 * that is handed this game's asynchronous event bus. GameMessages posted on the shared client bus
 * are relayed to that bus only when their game id matches. The constructor also picks an Analytics
 * implementation through ServiceLoader and falls back to a do-nothing proxy, and close shuts the
 * websocket only if connect created one.
 */
package com.prilarex.cards.client.impl;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.client.ClientException;
import com.prilarex.cards.client.GameClient;
import com.prilarex.cards.client.NetworkStatus;
import com.prilarex.cards.client.PileClient;
import com.prilarex.cards.client.PlayerClient;
import com.prilarex.cards.client.analytics.Action;
import com.prilarex.cards.client.analytics.Category;
import com.prilarex.cards.client.filters.BasicAuthFilter;
import com.prilarex.cards.client.websocket.CardsWebSocketClient;
import com.prilarex.cards.rest.api.AvatarSettingsDTO;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.rest.api.actions.ActionDTO;
import com.prilarex.cards.websocket.api.GameMessage;
import com.prilarex.utils.Callback;
import com.prilarex.utils.EventBuses;
import com.prilarex.utils.analytics.Analytics;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class GameClientImpl implements GameClient {
    private static final String GAME_ENDPOINT = "games/{gameId}";

    private static final Logger log = Logger.getLogger(GameClientImpl.class.getName());

    /**
     * Shared subscriber that logs at SEVERE any event posted with no subscriber; Guava wraps such
     * events in DeadEvent.
     */
    public static final Object deadEventLogger = new Object() {
        @Subscribe
        public void onDeadEvent(final DeadEvent e) {
            log.log(Level.SEVERE, "POSTED DEAD EVENT {0}", e.getEvent());
        }
    };

    /**
     * Server base URI, used for the REST target and again in connect to derive the websocket
     * address.
     */
    private final URI cardServerWarUri;

    private final WebTarget gameTarget;

    /**
     * Null until connect runs; close and getNetworkStatus both handle that case.
     */
    private CardsWebSocketClient webSocketClient;

    private final UUID gameId;

    private final EventBus eventBus;

    private final Analytics analytics;

    /**
     * Class loader used for the analytics lookup, the fallback proxy and the websocket client.
     */
    private final ClassLoader classLoader;

    public GameClientImpl(URI cardsServerWarUri,
                          CardsClient cardsClient,
                          Client client,
                          UUID gameId,
                          Executor eventPumpExecutor,
                          ClassLoader classLoader) {
        this.cardServerWarUri = cardsServerWarUri;
        this.gameId = gameId;
        // Subscribers run on the given executor instead of the posting thread; the overrides only
        // log before delegating to the normal behaviour.
        eventBus = new AsyncEventBus(eventPumpExecutor, EventBuses.subscriberExceptionHandler) {

            @Override
            public void post(Object event) {
                log.log(Level.FINE, "Posting object of type {0} with classloader {1}", new Object[] { event.getClass(), event.getClass().getClassLoader() });
                super.post(event);
            }

            @Override
            public void unregister(Object object) {
                log.log(Level.INFO, "Unregistering {0}", object);
                super.unregister(object);
            }

            @Override
            public void register(Object object) {
                log.log(Level.INFO, "Registering {0}", object);
                super.register(object);
            }
        };
        this.classLoader = classLoader;
        // The gameId template is resolved once, so every endpoint below is relative to this game,
        // e.g. base/games/<gameId>/table.
        this.gameTarget = client.target(
                cardsServerWarUri).
                path(GAME_ENDPOINT).resolveTemplate(
                        "gameId",
                        gameId);
        // Registers on the shared client bus so that onGameMessageReceived receives GameMessages
        // posted there.
        cardsClient.getEventBus().register(this);
        // Logs events that reach no subscriber
        this.eventBus.register(deadEventLogger);
        // Only the first provider found is used and initialised; any further providers are
        // ignored.
        ServiceLoader<Analytics> analyticsServiceLoader = ServiceLoader.load(Analytics.class, classLoader);
        Iterator<Analytics> analyticsIterator = analyticsServiceLoader.iterator();
        if (analyticsIterator.hasNext()) {
            analytics = analyticsIterator.next();
            analytics.init();
        } else {
            // With no provider, a proxy that returns null for every call stands in, so sendEvent
            // calls do nothing.
            analytics = (Analytics) Proxy.newProxyInstance(classLoader, new Class[] {Analytics.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    return null;
                }
            });
        }
    }

    @Override
    public void connect(final String playerId,
                        final Callback<Void> onConnected) throws ClientException {
        try {
            URI uri = this.cardServerWarUri.resolve(String.format("server/hostedGames/%s/listen", gameId));
            // Only the scheme is swapped, through websocketProtocol; the scheme-specific part
            // (//host/path) is kept and the fragment is set to none.
            URI wsUri = new URI(CardsWebSocketClient.websocketProtocol(uri.getScheme()), uri.getSchemeSpecificPart(), null);
            webSocketClient = new CardsWebSocketClient(
                    eventBus,
                    wsUri,
                    onConnected,
                    classLoader);
            // The websocket authenticates with the player id and the password held by the shared
            // BasicAuthFilter, so setCredentials must have been called first for a password to be
            // present.
            webSocketClient.setCredentials(playerId, BasicAuthFilter.get().getPassword());
        } catch (URISyntaxException ex) {
            Logger.getLogger(CardsClient.class.getName()).log(Level.SEVERE, null, ex);
            throw new ClientException("Unable to create websocket", ex);
        }
    }

    @Override
    public void close() {
        try {
            // Calling close before connect does nothing, and an IOException from the websocket is
            // logged rather than thrown.
            if (webSocketClient != null) {
                webSocketClient.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(GameClientImpl.class.getName()).log(Level.SEVERE, "Unable to close websocket.", ex);
        }
    }

    @Override
    public Invocation quit() {
        return gameTarget.request().buildDelete();
    }

    /**
     * Receives from the shared client bus. Messages for other games are dropped, and matching ones
     * are reposted so that this game's subscribers see only this game.
     */
    @Subscribe
    public void onGameMessageReceived(GameMessage gameMessage) {
        if (this.gameId.equals(gameMessage.getGameId())) {
            eventBus.post(gameMessage);
        }
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public Invocation getTablePiles() {
        return gameTarget.path("tablePiles").request().buildGet();
    }

    @Override
    public Invocation getPlayerPiles(UUID playerId) {
        return gameTarget.path("playerPiles/{playerId}").resolveTemplate("playerId", playerId).request().buildGet();
    }

    @Override
    public Invocation getPartnerships() {
        return gameTarget.path("partnerships").request().buildGet();
    }

    @Override
    public Invocation getPartnershipPiles(String partnership) {
        return gameTarget.path("partnershipPiles/{partnership}").resolveTemplate("partnership", partnership).request().buildGet();
    }

    @Override
    public Future<Response> submitAction(ActionDTO action) {
        // An analytics event carrying the action's name and a value of 1 is sent before the
        // request.
        analytics.sendEvent(new Analytics.Event(Category.ACTION, new Action(action.getName()), 1));
        // Sent immediately instead of being returned as an Invocation. The random nocache
        // parameter makes every URL unique, so a repeated action is never answered from a cache.
        return gameTarget.path("actions").
                queryParam("nocache", UUID.randomUUID().toString()).
                request().buildPost(Entity.entity(action, MediaType.APPLICATION_XML_TYPE)).submit();
    }

    @Override
    public Invocation getAllowedGestures(CardExpressionDTO source) {
        return gameTarget.path("allowedGestures2").request().
                buildPost(Entity.entity(source, MediaType.APPLICATION_XML_TYPE));
    }

    @Override
    public Invocation getPlayerActions() {
        return gameTarget.path("playerActions").request().buildGet();
    }

    @Override
    public Invocation getPile(UUID pileId) {
        return gameTarget.path("allPiles/{pileId}").resolveTemplate("pileId", pileId).request().buildGet();
    }

    @Override
    public PileClient getPileClient(PileDTO pile) {
        // The pile client builds its paths under this game's target, using the pile's id.
        return new PileClientImpl(gameTarget, pile.getId());
    }

    @Override
    public Invocation getTableLayout() {
        return gameTarget.path("tableLayout").request().buildGet();
    }

    @Override
    public NetworkStatus getNetworkStatus() {
        // Reports DISCONNECTED until connect has created the websocket client.
        return webSocketClient != null ? webSocketClient.getNetworkStatus() : NetworkStatus.DISCONNECTED;
    }

    @Override
    public Invocation join(AvatarSettingsDTO settings) {
        // Without settings, the PUT carries the shared CardsClient.EMPTY_ENTITY instead of an XML
        // body.
        return (settings != null ?
                gameTarget.path("join").request().buildPut(Entity.entity(settings, MediaType.APPLICATION_XML)) :
                gameTarget.path("join").request().buildPut(CardsClient.EMPTY_ENTITY)
                );
    }

    @Override
    public Invocation delete(UUID playerId) {
        return gameTarget.path("players/{playerId}").resolveTemplate("playerId", playerId).request().buildDelete();
    }

    @Override
    public Invocation setPlayerIndex(UUID playerId, int index) {
        // Example: index 2 for player P gives a PUT to players/items/2?playerId=P.
        return gameTarget.path("players/items/{index}").
                resolveTemplate("index", index).
                queryParam("playerId", playerId).request().buildPut(CardsClient.EMPTY_ENTITY);
    }

    @Override
    public Invocation getHand(UUID playerId) {
        return gameTarget.path("players/{playerId}/hand").resolveTemplate("playerId", playerId).request().buildGet();
    }

    @Override
    public Invocation getTable() {
        return gameTarget.path("table").request().buildGet();
    }

    @Override
    public WebTarget getWhatNext() {
        return gameTarget.path("whatNext");
    }

    @Override
    public Invocation getGameTypeInfo() {
        return gameTarget.path("gameTypeInfo").request().buildGet();
    }

    @Override
    public WebTarget getObjective() {
        return gameTarget.path("objective");
    }

    @Override
    public Invocation getSuggestion() {
        return gameTarget.path("suggestion").request().buildGet();
    }

    @Override
    public Invocation addAIPlayer() {
        return gameTarget.path("addAIPlayer").request().buildPost(CardsClient.EMPTY_ENTITY);
    }

    @Override
    public Invocation getHtmlMessage(UUID messageId) {
        // Same message path as getMessageWebTarget, but this version asks for text/html.
        return gameTarget.path("messages/{messageId}/").resolveTemplate("messageId", messageId).
                request(MediaType.TEXT_HTML_TYPE).buildGet();
    }

    @Override
    public Invocation getMessage(UUID messageId) {
        return getMessageWebTarget(messageId).request(MediaType.APPLICATION_XML_TYPE).buildGet();
    }

    @Override
    public WebTarget getMessageWebTarget(UUID messageId) {
        return gameTarget.path("messages/{messageId}/").resolveTemplate("messageId", messageId);
    }

    @Override
    public Invocation submitMessageAction(UUID messageId, int action) {
        MultivaluedMap<String, String> formData = new MultivaluedHashMap<>();
        // The form body is a single field, e.g. action 3 is sent as action=3.
        formData.putSingle("action", String.valueOf(action));
        return gameTarget.path("messages/{messageId}/submitAction").
                resolveTemplate("messageId", messageId).
                request().buildPost(Entity.entity(formData,
                                MediaType.APPLICATION_FORM_URLENCODED));
    }

    @Override
    public Invocation getSetting(String name) {
        return gameTarget.path("settings/{settingName}").
                resolveTemplate("settingName", name).
                request().buildGet();
    }

    @Override
    public Invocation getSettings() {
        return gameTarget.path("settings").request().buildGet();
    }

    @Override
    public Invocation putSetting(String name, String value) {
        // The value is sent as a plain-text body to settings/<name>.
        return gameTarget.path("settings/{name}").resolveTemplate("name", name).request().buildPut(Entity.entity(value, "text/plain"));
    }

    @Override
    public Invocation setDealer(UUID dealerId, boolean dryRun) {
        // The dealer id is sent as a plain-text body, with the flag as a query parameter, e.g.
        // dealerId?dryRun=true.
        return gameTarget.path("dealerId").queryParam("dryRun", dryRun).request().buildPut(Entity.entity(dealerId, "text/plain"));
    }

    @Override
    public WebTarget getLoginRedirect(URI redirect) {
        // The redirect URI goes as a query parameter, which JAX-RS encodes into the URL.
        return gameTarget.path("login").queryParam("redirect", redirect);
    }

    @Override
    public PlayerClient getPlayerClient(UUID playerId) {
        // Each call returns a new PlayerClient whose target is fixed to players/<playerId> of this
        // game.
        return new PlayerClient() {
            private final WebTarget playerTarget = gameTarget.path("players/{playerId}").
                    resolveTemplate("playerId", playerId);

            @Override
            public Invocation getColour() {
                return playerTarget.path("colour").request("text/plain").buildGet();
            }

            @Override
            public Invocation setColour(int colourARGB) {
                // The ARGB colour integer is sent as a plain-text body.
                return playerTarget.path("colour").request().buildPut(Entity.entity(colourARGB, "text/plain"));
            }

            @Override
            public Invocation getImage(URI imageUri) {
                // The image URI's string form is appended as a path under the player target and
                // requested as PNG.
                return playerTarget.path(imageUri.toString()).request("image/png").buildGet();
            }

        };
    }

    @Override
    public Invocation getGameObject(UUID objectId) {
        return gameTarget.path("gameObjects/{objectId}").
                resolveTemplate("objectId", objectId).
                request().
                buildGet();
    }

    @Override
    public Invocation getGameObjects() {
        return gameTarget.path("gameObjects").request().buildGet();
    }

    @Override
    public Invocation setTableMode(boolean tableMode) {
        return gameTarget.path("tableMode").
                request().
                buildPut(Entity.entity(tableMode, MediaType.TEXT_PLAIN));
    }

    @Override
    public Invocation getAvailableDecks() {
        return gameTarget.path("availableDecks").request().buildGet();
    }

    @Override
    public Invocation executeCommand(String command) {
        // The command goes as plain text, and the response is also requested as plain text.
        return gameTarget.path("executeCommand").request().accept("text/plain").buildPost(Entity.entity(command, "text/plain"));
    }

    @Override
    public Invocation getConsole() {
        return gameTarget.path("console").request().accept("text/plain").buildGet();
    }

    @Override
    public Invocation pause() {
        return gameTarget.path("pause").request().buildPut(CardsClient.EMPTY_ENTITY);
    }
}
