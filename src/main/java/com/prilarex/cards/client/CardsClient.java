/*
 * Builds JAX-RS requests against a cards server and owns the shared HTTP client, an asynchronous
 * Guava event bus and an optional websocket connection. The constructor derives every base target
 * from one endpoint URL: the web-app target, its server sub-path, and a separate client rooted one
 * level above for static files. Most methods return an Invocation the caller must still run; start
 * and newGame send at once and throw ResponseStatusException on an unwanted status. The
 * Authorization header built from the session id and token is added only by some methods. Call
 * init with a Platform before building a client with credentials, because header encoding reads
 * it.
 */
package com.prilarex.cards.client;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.prilarex.cards.client.filters.BasicAuthFilter;
import com.prilarex.cards.client.filters.CardsClientRequestFilter;
import com.prilarex.cards.client.impl.AssetClientImpl;
import com.prilarex.cards.client.impl.GameClientImpl;
import com.prilarex.cards.client.impl.UserClientImpl;
import com.prilarex.cards.client.websocket.CardsWebSocketClient;
import com.prilarex.cards.rest.api.HostedGameSearchQueryDTO;
import com.prilarex.cards.rest.api.JoiningInfoDTO;
import com.prilarex.cards.rest.api.LicenseResponseDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.ServerStatusDTO;
import com.prilarex.cards.websocket.api.EncoderConfiguration;
import com.prilarex.platform.Platform;
import com.prilarex.utils.Callback;
import com.prilarex.utils.EventBuses;
import com.prilarex.utils.StandardCharsets;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class CardsClient implements AutoCloseable
{
    /**
     * Set by init and read by authzHeader to Base64-encode credentials; null until init runs.
     */
    private static Platform platform;
    /**
     * Plain-text body with no content, sent by start because its PUT needs an entity.
     */
    public static final Entity<?> EMPTY_ENTITY = Entity.text("");
    /**
     * Guards initialise so the encoder's bound packages are set once per JVM, whichever
     * constructor runs first.
     */
    private static boolean isInitialised = false;
    /**
     * Null until connect succeeds, and again after close.
     */
    private CardsWebSocketClient websocketEndpoint;
    /**
     * Kept so game clients created later share the executor that drives this event bus.
     */
    private final Executor eventBusExecutor;
    private final Client client;
    private final URI cardsServerWarURI;
    private final WebTarget webAppTarget;
    private final WebTarget cardServerTarget;
    private final EventBus eventBus;
    private final WebTarget staticResourceClient;
    private final ClassLoader classLoader;
    /**
     * Absent unless both session id and token are non-empty; only assigned in the constructor.
     */
    private Optional<String> authzHeader;

    /**
     * Runs at the start of every constructor; synchronized so concurrent first constructions
     * register the packages only once.
     */
    private static synchronized void initialise() {
        if ( !isInitialised) {
            isInitialised = true;
            EncoderConfiguration.setBoundPackages(Arrays.asList(
                    "com.prilarex.cards.websocket.api",
                    "com.prilarex.cards.rest.api",
                    "com.prilarex.cards.rest.api.actions"));
        }
    }

    public CardsClient(Executor executor, String endpointUrl, ClassLoader classLoader)
    {
        // No extra filters or providers and no credentials, so no Authorization header is ever
        // sent.
        this(executor, endpointUrl, Collections.emptyList(), classLoader, null, null);
    }

    public CardsClient(Executor executor,
                       String endpointUrl,
                       Iterable<?> filtersAndProviders,
                       ClassLoader classLoader,
                       String authSessionId,
                       String authSessionToken)
    {
        initialise();
        this.eventBusExecutor = executor;
        // The request filter and the basic-auth filter are registered first, then each
        // caller-supplied filter or provider in iteration order.
        Client tmpClient = ClientBuilder.newClient()
            .register(CardsClientRequestFilter.class)
            .register(BasicAuthFilter.get());
        for (Object filter: filtersAndProviders) {
            tmpClient = tmpClient.register(filter);
        }
        client = tmpClient;
        if ( !endpointUrl.endsWith("/")) {
            endpointUrl = endpointUrl + "/";
        }
        this.cardsServerWarURI = URI.create(endpointUrl);
        this.webAppTarget = client.target(endpointUrl);
        this.cardServerTarget = webAppTarget.path("server");

        // Subscribers run on the given executor, and their exceptions go to the shared handler
        // rather than back to the poster.
        eventBus = new AsyncEventBus(executor, EventBuses.subscriberExceptionHandler);
        String baseUri = cardsServerWarURI.resolve("../").toString();
        staticResourceClient = ClientBuilder.newClient().target(baseUri);
        this.classLoader = classLoader;
        // The static helper needs platform set by init whenever both values are non-empty.
        this.authzHeader = authzHeader(authSessionId, authSessionToken);
    }

    public void connect(Callback<Void> onConnected) throws ClientException {
        try {
            URI listenUri = cardsServerWarURI.resolve("server/listen");
            String protocol = CardsWebSocketClient.websocketProtocol(cardsServerWarURI.getScheme());
            // Keeps the scheme-specific part (//host/cards/server/listen) and swaps only the
            // scheme for the one websocketProtocol returns; no fragment is kept.
            URI websocketUri = new URI(protocol, listenUri.getSchemeSpecificPart(), null);
            websocketEndpoint = new CardsWebSocketClient(eventBus, websocketUri, onConnected, classLoader);
        }
        catch ( URISyntaxException ex ) {
            throw new ClientException("Unable to register websocket client.", ex);
        }
    }

    /**
     * Must run before any constructor given credentials, since authzHeader reads platform.
     */
    public static void init(Platform platform) {
        CardsClient.platform = platform;
    }

    public static Platform getPlatform() {
        return platform;
    }

    @Override
    public void close()
    {
        // An IOException from the websocket is only logged, so the HTTP client below still gets
        // closed.
        try {
            if ( websocketEndpoint != null ) {
                websocketEndpoint.close();
                // Cleared so a repeated close does not close the websocket again.
                websocketEndpoint = null;
            }
        }
        catch ( IOException ex ) {
            Logger.getLogger(CardsClient.class.getName()).log(Level.SEVERE, "Couldn't close websocket.", ex);
        }
        client.close();
    }

    public Invocation getGameInfo() {
        Invocation.Builder request = cardServerTarget.path("gameTypes").request();
        // The header is added only when credentials were given at construction.
        if ( authzHeader.isPresent() ) {
            request = request.header(HttpHeaders.AUTHORIZATION, authzHeader.get());
        }
        return request.buildGet();
    }

    /**
     * resolveTemplate encodes any slash in gameType, so a name containing '/' stays one path
     * segment.
     */
    public Invocation deleteGameType(UUID ownerId, String gameType) {
        return cardServerTarget.path("gameTypes/{ownerId}/{gameType}")
                .resolveTemplate("ownerId", ownerId)
                .resolveTemplate("gameType", gameType)
                .request().buildDelete();
    }

    public Invocation getPausedGameIds(UUID playerId) {
        return cardServerTarget.path("pausedGameIds")
                .queryParam("playerId", playerId)
                .request().buildGet();
    }

    public Invocation deleteHostedGame(UUID id) {
        return cardServerTarget.path("hostedGames/{id}")
                .resolveTemplate("id", id).request().buildDelete();
    }

    public Invocation getHostedGame(UUID id) {
        return cardServerTarget.path("hostedGames/{id}")
                .resolveTemplate("id", id).request().buildGet();
    }

    /**
     * The enum goes as a text/plain PUT body.
     */
    public Invocation setMatchType(UUID id, MatchType matchType) {
        return cardServerTarget.path("hostedGames/{id}/matchType")
                .resolveTemplate("id", id).request().buildPut(Entity.text(matchType));
    }

    /**
     * The threshold goes as its decimal text, e.g. 3 becomes the body "3".
     */
    public Invocation setMatchThreshold(UUID id, int matchThreshold) {
        return cardServerTarget.path("hostedGames/{id}/matchThreshold")
                .resolveTemplate("id", id).request().buildPut(Entity.text(String.valueOf(matchThreshold)));
    }

    /**
     * Paged by startIndex; a GET on the same path that search POSTs to.
     */
    public Invocation getHostedGames(int startIndex) {
        return cardServerTarget.path("hostedGames")
                .queryParam("startIndex", startIndex)
                .request().buildGet();
    }

    /**
     * The query DTO goes as an XML body while startIndex stays in the URL for paging.
     */
    public Invocation search(HostedGameSearchQueryDTO query, int startIndex) {
        return cardServerTarget.path("hostedGames")
                .queryParam("startIndex", startIndex)
                .request().buildPost(Entity.entity(query, MediaType.APPLICATION_XML));
    }

    public Invocation getStatus() {
        Invocation.Builder request = webAppTarget.path("status").request();
        if ( authzHeader.isPresent() ) {
            request = request.header(HttpHeaders.AUTHORIZATION, authzHeader.get());
        }
        return request.buildGet();
    }

    public Invocation authenticate(JoiningInfoDTO joiningInfo) {
        // Asks for a plain-text response and posts the joining info as XML.
        Invocation.Builder request = cardServerTarget.path("authenticate")
                .request(MediaType.TEXT_PLAIN);
        if ( authzHeader.isPresent() ) {
            request.header(HttpHeaders.AUTHORIZATION, authzHeader.get());
        }
        return request.buildPost(Entity.entity(joiningInfo, MediaType.APPLICATION_XML));
    }
    /**
     * Sends at once instead of returning an Invocation; any status outside 2xx throws
     * ResponseStatusException carrying that status, and transport failures surface as
     * ProcessingException.
     */
    public void start(UUID id) throws ProcessingException{
        Response response = cardServerTarget.path("hostedGames/{gameId}/start").resolveTemplate("gameId", id).request().put(EMPTY_ENTITY);
        if ( response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL ) {
            throw new ResponseStatusException(response.getStatusInfo(), "Unable to start game");
        }
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public GameClient createGameClient(UUID gameId) {
        // Each call makes a new game client sharing this HTTP client, executor and class loader,
        // with this instance passed in too.
        return new GameClientImpl(cardsServerWarURI, this, client, gameId, eventBusExecutor, classLoader);
    }

    /**
     * Sends immediately and returns the server's UUID for the new game. Only status 200 is
     * accepted, so even another 2xx throws ResponseStatusException; a body that is not a UUID
     * makes UUID.fromString throw IllegalArgumentException.
     */
    public UUID newGame(UUID templateOwner, String gameType)
            throws ProcessingException
    {
        WebTarget webTarget = cardServerTarget.path("newGame").queryParam("gameType", gameType);
        // templateOwner is optional; null leaves the parameter out.
        if ( templateOwner != null ) {
            webTarget = webTarget.queryParam("templateOwner", templateOwner);
        }
        Response response = webTarget.request(MediaType.TEXT_PLAIN).get();
        if ( response.getStatus() != Response.Status.OK.getStatusCode() ) {
            throw new ResponseStatusException(response.getStatusInfo(), "Unable to create game.");
        }
        return UUID.fromString(response.readEntity(String.class));
    }

    /**
     * Compares major versions only, e.g. client 2.3 against server 3.0 gives true.
     */
    public static boolean isServerTooNew(ClientConfiguration clientConfig, ServerStatusDTO dto)
    {
        return dto.getMajorVersion() > clientConfig.getClientMajorVersion();
    }

    /**
     * True when the server major is lower, or equal with a lower minor: for client 2.3, server 2.1
     * or 1.9 is too old, while 2.5 is neither too old nor too new; patch is ignored.
     */
    public static boolean isServerTooOld(ClientConfiguration clientConfig, ServerStatusDTO dto)
    {
        return dto.getMajorVersion() < clientConfig.getClientMajorVersion()
                || (dto.getMajorVersion() == clientConfig.getClientMajorVersion()
                && dto.getMinorVersion() < clientConfig.getClientMinorVersion());
    }

    public Invocation getIcon(String iconResource) {
        return getIcon(iconResource, 1.0f);
    }

    public Invocation getIcon(String iconResource, float scaleFactor) {
        return staticResourceClient.path(iconResource).queryParam("scale", scaleFactor).request().buildGet();
    }

    public URI getCardsServerURI()
    {
        return cardsServerWarURI;
    }

    public Invocation getMessageOfTheDay() {
        // Also from the static root, asking for HTML.
        return staticResourceClient.path("motd.html").request(MediaType.TEXT_HTML_TYPE).buildGet();
    }

    public UserClient getUserClient() {
        // A new instance per call, on the shared HTTP client.
        return new UserClientImpl(client, cardsServerWarURI);
    }

    public AssetClient getCardBack(String name) {
        // The Accept list prefers WebP (q=1.0) over PNG (q=0.5); the header is passed as null when
        // no credentials exist.
        return new AssetClientImpl(webAppTarget, authzHeader.orNull(), "cardbacks", name, "image/webp;q=1.0", "image/png;q=0.5");
    }

    public ActivationClient getActivationClient() {
        // Activation requests carry no Authorization header.
        return new ActivationClient() {
            @Override
            public Invocation getNonce()
            {
                return webAppTarget.path("/activation/nonce").request(MediaType.TEXT_PLAIN).buildGet();
            }

            @Override
            public Invocation license(LicenseResponseDTO license)
            {
                return webAppTarget.path("/activation/license").request().buildPost(Entity.xml(license));
            }
        };
    }

    /**
     * The client version goes in the v parameter, so the URL differs per client version.
     */
    public Invocation getCardBacks() {
        Invocation.Builder request = webAppTarget
                .path("cardbacks")
                .queryParam("v", ClientConfiguration.get().getVersion().toString())
                .request();
        if ( authzHeader.isPresent() ) {
            request = request.header(HttpHeaders.AUTHORIZATION, authzHeader.get());
        }
        return request
                .buildGet();
    }

    /**
     * Same as getCardBacks, narrowed by the deck parameter.
     */
    public Invocation getCardBacksForDeck(String deckName) {
        Invocation.Builder request = webAppTarget
                .path("cardbacks")
                .queryParam("v", ClientConfiguration.get().getVersion().toString())
                .queryParam("deck", deckName)
                .request();
        if ( authzHeader.isPresent() ) {
            request = request.header(HttpHeaders.AUTHORIZATION, authzHeader.get());
        }
        return request
                .buildGet();
    }

    public AssetClient getBackground(String name) {
        return new AssetClientImpl(webAppTarget, authzHeader.orNull(), "backgrounds", name, "image/jpeg");
    }

    /**
     * Unlike the card-back list, sent without the Authorization header.
     */
    public Invocation getBackgrounds() {
        return webAppTarget
                .path("backgrounds")
                .request()
                .buildGet();
    }

    public Invocation getDecks() {
        // Defaults to including locked decks.
        return getDecks(true);
    }

    public Invocation getDecks(boolean includeLocked) {
        Invocation.Builder request = webAppTarget
                .path("decks")
                .queryParam("includeLocked", includeLocked)
                .request();
        if ( authzHeader.isPresent() ) {
            request.header(HttpHeaders.AUTHORIZATION, authzHeader.get());
        }
        return request.buildGet();
    }

    public DeckClient getDeck(String deckName) {
        // The Optional header is passed as is; DeckClientImpl adds it only to some of its
        // requests.
        return new DeckClientImpl(webAppTarget, deckName, authzHeader);
    }

    public AssetClient getAsset(String path) {
        // The asset path sits directly under the web-app root and PNG is asked for.
        return new AssetClientImpl(webAppTarget, authzHeader.orNull(), path, "image/png");
    }

    public Invocation getPurchasedSkus() {
        Invocation.Builder request = webAppTarget.path("skus").request();
        if ( authzHeader.isPresent() ) {
            request.header(HttpHeaders.AUTHORIZATION, authzHeader.get());
        }
        return request.buildGet();
    }

    public SkuClient getSkuClient() {
        // No activation credentials, so the SKU requests it builds carry no Authorization header.
        return getSkuClient(null, null);
    }

    /**
     * These credentials are separate from the client's own session and are encoded into this
     * SkuClient's own header.
     */
    public SkuClient getSkuClient(String activationSessionId, String activationToken) {
        return new SkuClientImpl(webAppTarget, activationSessionId, activationToken);
    }

    /**
     * Absent if either value is null or empty; otherwise "Basic " plus Base64 of the UTF-8 bytes
     * of "sessionId:sessionToken", the HTTP Basic form. Only that path reads platform.
     */
    private static Optional<String> authzHeader(String sessionId, String sessionToken) {
        Optional<String> authzHeader = Strings.isNullOrEmpty(sessionId) || Strings
                .isNullOrEmpty(sessionToken)
                ? Optional.<String>absent()
                : Optional.of("Basic " + platform.util().base64().printBase64Binary((sessionId + ":" + sessionToken).getBytes(
                        StandardCharsets.UTF_8)));
        return authzHeader;
    }
    /**
     * Every request sits under skus on the web-app target and uses its own optional Authorization
     * header.
     */
    private static class SkuClientImpl implements SkuClient
    {
        private final WebTarget target;
        private final Optional<String> authzString;

        public SkuClientImpl(WebTarget webAppTarget, String activationSessionId, String activationToken)
        {
            target = webAppTarget.path("skus");
            authzString = authzHeader(activationSessionId, activationToken);
        }

        @Override
        public Invocation getSkuDetails(String skuId)
        {
            // Details are fetched without the Authorization header.
            return target
                    .path("{skuId}")
                    .resolveTemplate("skuId", skuId)
                    .request().buildGet();
        }

        @Override
        public Invocation getPurchaseNonceData(String skuId)
        {
            // Asks for the nonce as plain text.
            Invocation.Builder request = target
                    .path("{skuId}/nonce")
                    .resolveTemplate("skuId", skuId)
                    .request(MediaType.TEXT_PLAIN);
            if ( authzString.isPresent() ) {
                request = request.header(HttpHeaders.AUTHORIZATION, authzString.get());
            }
            return request.buildGet();
        }

        @Override
        public Invocation registerPurchase(String skuId, String signedPurchaseData, String signature)
        {
            // Fields signedData and signature are sent URL-encoded in a PUT to
            // skus/{skuId}/register.
            MultivaluedMap<String, String> formData = new MultivaluedHashMap<>();
            formData.putSingle("signedData", signedPurchaseData);
            formData.putSingle("signature", signature);
            Invocation.Builder request = target
                    .path("{skuId}/register")
                    .resolveTemplate("skuId", skuId)
                    .request();
            if ( authzString.isPresent() ) {
                request = request.header(HttpHeaders.AUTHORIZATION, authzString.get());
            }
            return request
                    .buildPut(Entity.entity(formData, MediaType.APPLICATION_FORM_URLENCODED));
        }
    }
}
