/*
 * JAX-RS resource for one hosted game, addressed as games/{gameId}. It reads, changes and plays
 * that game over HTTP. Each request finds the hosted game through CardServer by the path UUID and
 * reads the caller's CardsPrincipal from the HTTP session. Most work runs in a Callable or
 * Runnable passed to HostedGame.execute, and the outcome becomes either an HTTP status or a
 * WebApplicationException. Locators for piles and players hand the rest of the URL to PileService
 * and PlayerService. The objective page and some messages are instead forwarded to a servlet
 * dispatcher path after request attributes are set.
 */
package com.prilarex.cards.server;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardActionInfo;
import com.prilarex.cards.api.Deck;
import com.prilarex.cards.api.DeckSpecification;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.TablePiles;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.GameProvider;
import com.prilarex.cards.api.games.Partnership;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.Table;
import com.prilarex.cards.api.games.settings.SettingInfo;
import com.prilarex.cards.impl.TableView;
import com.prilarex.cards.rest.api.AllowedGesturesDTO;
import com.prilarex.cards.rest.api.AvatarSettingsDTO;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.GameMessageDTO;
import com.prilarex.cards.rest.api.GameObjectDTO;
import com.prilarex.cards.rest.api.GameSettingDTO;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.GestureTargetDTO;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.rest.api.LayoutDTO;
import com.prilarex.cards.rest.api.LayoutInfoDTO;
import com.prilarex.cards.rest.api.PartnershipDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.rest.api.PlayerDTO;
import com.prilarex.cards.rest.api.StringListDTO;
import com.prilarex.cards.rest.api.TableDTO;
import com.prilarex.cards.rest.api.TargetHintDTO;
import com.prilarex.cards.rest.api.actions.ActionDTO;
import com.prilarex.cards.rest.api.actions.ActionInfoDTO;
import com.prilarex.cards.security.CardsPrincipal;
import com.prilarex.cards.server.activation.ActivationException;
import com.prilarex.cards.server.activation.ActivationStore;
import com.prilarex.cards.server.decks.AbstractDeckProvider;
import com.prilarex.cards.server.decks.DeckProvider;
import com.prilarex.cards.server.modprovider.LuaJGame;
import com.prilarex.cards.userstore.UserStore;
import com.prilarex.cards.userstore.UserStoreException;
import com.prilarex.utils.MoreCollections;
import com.prilarex.utils.Pair;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.serviceregistry.ServiceRegistry;
import com.prilarex.utils.state.OperationException;
import com.prilarex.utils.state.OperationRejectedException;
import com.prilarex.utils.state.StateNo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URI;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * A {@link GameService} is a web service representing a particular game within
 * the server.
 */
@Path("games/{gameId}")
@Produces({"application/xml"})
public class GameService
{
    // Shared logger for the whole class. It logs returned pile counts and submitted message
    // parameters at INFO, and failed dealer or table-mode changes at WARNING.
    private static final Logger logger = Logger.getLogger(GameService.class.getName());

    // Used by submitMessageAction only for the victory message, in place of Player.isActive. It
    // accepts players whose state is WON, LOST, DRAWN or PLAYING and rejects every other state. A
    // null state makes the enum switch throw NullPointerException.
    private static final Predicate<Player> playerIsWLD = new Predicate<Player>() {
            @Override
            public boolean apply(Player input)
            {
                return switch (input.getState()) {
                    case WON -> true;
                    case LOST -> true;
                    case DRAWN -> true;
                    case PLAYING -> true;
                    default -> false;
                };
            }
        };
    // Converts a Partnership into its DTO for getPartnerships. Lists.newArrayList copies the stats
    // into a new ArrayList, so later changes to the partnership's stats iterable do not show up in
    // the DTO.
    public static final Function<Partnership, PartnershipDTO> toPartnershipDTO = new Function<Partnership, PartnershipDTO>() {
            @Override
            public PartnershipDTO apply(Partnership input)
            {
                // This check runs only when assertions are enabled. Without -ea, a null input
                // fails at the getName call instead.
                assert input != null;
                PartnershipDTO dto = new PartnershipDTO();
                dto.setName(input.getName());
                // The sequence number is sent as text, the same string form this class uses for
                // table and pile sequence numbers.
                dto.setSeqNo(input.getSeqNo().toString());
                dto.setStats(Lists.newArrayList(input.getStats()));
                return dto;
            }
        };

    // JAX-RS injects this from the class-level path template. Every getHostedGame lookup depends
    // on it, so the value is only meaningful within the request that built this resource instance.
    @PathParam("gameId")
    private UUID gameId;
    // Supplies ContextFixup, UserStore and ActivationStore. DeckProvider and Configuration are
    // fetched from ServiceRegistry.get() instead, so a registry passed to the second constructor
    // does not govern those two lookups.
    private final ServiceRegistry serviceRegistry;

    /**
     * Creates an instance, initializing the service registry.
     */
    public GameService()
    {
        // The no-argument form JAX-RS uses to build the resource. It delegates to the process-wide
        // registry.
        this(ServiceRegistry.get());
    }

    /**
     * Constructor dependency injection variant, mostly useful for testing.
     *
     * @param serviceRegistry the service registry for the class to use.
     */
    public GameService(ServiceRegistry serviceRegistry)
    {
        // Not checked for null. A null registry would fail only when getObjective or
        // getAvailableDecks first asks it for a service.
        this.serviceRegistry = serviceRegistry;
    }

    /**
     * Obtains a list of {@link PileDTO} instances for the current table.
     *
     * @return list of piles for the current table.
     */
    @GET
    @Path("tablePiles")
    public List<PileDTO> getTablePiles(final @Context HttpServletRequest request)
    {
        // The principal is read before the callback. It is null when the request has no session or
        // the session holds no "Principal" attribute.
        final Principal principal = getPrincipal(request);
        return getHostedGame().execute(new Callable<List<PileDTO>>() {
            @Override
            public List<PileDTO> call() throws Exception
            {
                // getGame and getHostedGame each repeat the lookup by gameId, so these three calls
                // fetch the same hosted game afresh.
                Iterable<? extends TablePile> piles = getGame().getTable().getPiles();
                Game game = getHostedGame().getGame();
                // The Player.isLoggedIn filter can leave player null. Whatever it returns is
                // handed to toTablePileDTO, so the piles are converted for that viewer.
                Player player = getHostedGame().getPlayer(principal, Player.isLoggedIn);
                final List<PileDTO> pileDTOs = MoreCollections.eagerlyTransform(piles,
                        game.toTablePileDTO(player));
                logger.log(Level.INFO, "Returned {0} piles", pileDTOs.size());
                return pileDTOs;
            }
        });
    }

    // A shortcut for the current Game. Like every getHostedGame call, it throws a 404
    // WebApplicationException if the game is no longer hosted.
    private Game getGame()
    {
        return getHostedGame().getGame();
    }

    /**
     * Returns a textual description of what the player should do next.
     *
     * @param request the servlet request.
     * @return the description of the next step.
     */
    @GET
    @Path("whatNext")
    @Produces("text/html")
    public String getWhatNext(final @Context HttpServletRequest request)
    {
        // The principal may be null. The unfiltered getPlayer lookup below decides whether the
        // caller counts as a player.
        final Principal principal = getPrincipal(request);
        return getHostedGame().execute(new Callable<String>() {
            @Override
            public String call() throws Exception
            {
                Player player = getHostedGame().getPlayer(principal);
                // A caller with no player in this game gets 403 Forbidden, not 401.
                if (player == null)
                {
                    throw new WebApplicationException(
                            Response.status(Response.Status.FORBIDDEN).build());
                }
                String whatNext = getGame().getWhatNext(player);
                // A null text and an empty text both mean there is no hint for this player, and
                // both become 404 Not Found.
                if (Strings.isNullOrEmpty(whatNext))
                {
                    throw new WebApplicationException(
                            Response.status(Response.Status.NOT_FOUND).build());
                }
                else
                {
                    return whatNext;
                }
            }
        });
    }

    /**
     * Forwards to the HTML page describing the game objective.
     *
     * @param request the servlet request.
     * @param response the servlet response.
     */
    @GET
    @Path("objective")
    @Produces({"text/html"})
    public void getObjective(
            final @Context HttpServletRequest request,
            final @Context HttpServletResponse response,
            final @Context ServletContext context
    ) throws ServletException, IOException {
        // The game's getObjective fills this map with request attributes for the target page. It
        // is created outside the callback so the same map can be read after execute returns.
        final Map<String, Object> attributes = Maps.newHashMap();
        final URI objective = getHostedGame().execute(new Callable<URI>() {
            @Override
            public URI call() throws Exception
            {
                URI objective = getGame().getObjective(attributes);
                // A game that supplies no objective page yields 404. Because this is thrown inside
                // execute, no request attributes are set and no forward happens.
                if (objective == null)
                    throw new WebApplicationException(Response.Status.NOT_FOUND);
                return objective;
            }
        });
        // The principal is read again here, after the callback. A playerId attribute is added only
        // when there is a session principal with an effective player, so the target page sees no
        // playerId for anonymous viewers.
        CardsPrincipal principal = getPrincipal(request);
        if (principal != null) {
            PlayerPrincipal player = getHostedGame().getEffectivePlayer(principal);
            if (player != null) {
                attributes.put("playerId", player.getId());
            }
        }
        // Every attribute the game supplied is copied onto the request before forwarding, and the
        // fixed isGameRunning flag is set after them, overriding any game attribute of the same
        // name.
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            request.setAttribute(attribute.getKey(), attribute.getValue());
        }
        request.setAttribute("isGameRunning", true);
        // ContextFixup wraps both request and response before forwarding. The dispatcher comes
        // from the request's own servlet context, not from the injected context parameter.
        ContextFixup fixup = serviceRegistry.getService(ContextFixup.class);
        HttpServletRequest forwardableHttpServletRequest = fixup.forwardableHttpServletRequest(request);
        HttpServletResponse forwardableHttpServletResponse = fixup.forwardableHttpServletResponse(response);
        // The objective URI's string form is used as a context-relative dispatcher path.
        // ServletContext.getRequestDispatcher expects such a path to begin with "/".
        request.getServletContext()
                .getRequestDispatcher(objective.toString())
                .forward(
                        forwardableHttpServletRequest,
                        forwardableHttpServletResponse
                );
    }

    /**
     * Returns the state of the current table.
     *
     * @return the state of the current table.
     */
    @GET
    @Path("table")
    public TableDTO getTable() {
        // No principal is needed here. Any caller gets the table's id and its current sequence
        // number as a string.
        return getHostedGame().execute(new Callable<TableDTO>() {
            @Override
            public TableDTO call() throws Exception
            {
                TableDTO dto = new TableDTO();
                Table table = getHostedGame().getTable();
                dto.setId(table.getId());
                dto.setSeqNo(table.getSeqNo().toString());
                return dto;
            }
        });
    }

    /**
     * Obtains a list of all piles concerning a given player. This is all piles which the player may draw from
     * or deposit cards onto.
     *
     * @param request the request, from which the caller's identity is derived.
     * @param playerId the identity of the player whose piles are being requested.
     * @return          a list of {@link PileDTO} instances representing the piles.
     */
    @GET
    @Path("playerPiles/{playerId}")
    public List<PileDTO> getPlayerPiles(
            final @Context HttpServletRequest request,
            final @PathParam("playerId") UUID playerId
    ) {
        final Principal principal = getPrincipal(request);
        return getHostedGame().execute(new Callable<List<PileDTO>>() {
            @Override
            public List<PileDTO> call() throws Exception
            {
                // Pile ownership comes from playerId, but visibility comes from the caller. The
                // owner is looked up by UUID and the requester by session principal, and each pile
                // is converted for the requester's view.
                Player owner = getHostedGame().getPlayer(playerId);
                Player requester = getHostedGame().getPlayer(principal);
                Iterable<? extends TablePile> piles = getGame().getTable().getPilesForPlayer(owner);
                return MoreCollections.eagerlyTransform(piles, getGame().toTablePileDTO(requester));
            }
        });
    }

    /**
     * Obtains a list of all partnerships that exist in the game. This only makes sense in games with two or more
     * people per team.
     *
     * @return a list of partnerships in the game.
     */
    @GET
    @Path("partnerships")
    public List<PartnershipDTO> getPartnerships() {
        // No caller identity is checked. The game's partnerships, possibly none, are converted
        // with toPartnershipDTO.
        return getHostedGame().execute(new Callable<List<PartnershipDTO>>() {
            @Override
            public List<PartnershipDTO> call() throws Exception
            {
                return MoreCollections.eagerlyTransform(getGame().getPartnerships(), toPartnershipDTO);
            }
        });
    }

    /**
     * Obtains all the piles available to a partnership.
     *
     * @param request the request, from which the callers identity is derived.
     * @param partnership the name of the partnership for which piles are wanted.
     * @return the list of piles.
     */
    @GET
    @Path("partnershipPiles/{partnership}")
    public List<PileDTO> getPartnershipPiles(
            final @Context HttpServletRequest request,
            final @PathParam("partnership") String partnership
    )
    {
        final Principal principal = getPrincipal(request);
        return getHostedGame().execute(new Callable<List<PileDTO>>() {
            @Override
            public List<PileDTO> call() throws Exception
            {
                // The partnership is chosen by its name from the path. The piles are converted for
                // the caller's view, as in getPlayerPiles.
                Player requester = getHostedGame().getPlayer(principal);
                Iterable<? extends TablePile> piles =
                    getGame().getTable().getPartnershipPiles(partnership);
                return MoreCollections.eagerlyTransform(piles, getGame().toTablePileDTO(requester));
            }
        });
    }

    /**
     * The {@link PileService} at this path is a sub-service, and is
     * responsible for taking and putting operations on
     * individual piles.
     *
     * @param pileId the pile's identity within this game.
     * @return the newly created pile sub-service.
     */
    @Path("allPiles/{pileId}")
    public PileService getPile(final @PathParam("pileId") UUID pileId) {
        // The PileService receives only the game id and pile id, not the game object. Running
        // inside execute still makes a missing game fail with 404 before the sub-resource is
        // built.
        return getHostedGame().execute(new Callable<PileService>() {
            @Override
            public PileService call() throws Exception
            {
                return new PileService(getHostedGame().getId(), pileId);
            }
        });
    }

    /**
     * Returns this player's resource service. This is used for the manipulation of a specific player within
     * games.
     *
     * @param playerId  the player identity.
     * @return  the {@link PlayerService}, which subsequently responds to URLs under "players/playerId".
     */
    @Path("players/{playerId}")
    public PlayerService getPlayer(final @PathParam("playerId") UUID playerId) {
        return getHostedGame().execute(new Callable<PlayerService>() {
            @Override
            public PlayerService call() throws Exception
            {
                // The PlayerService is given the hosted game's web executor, the hosted game and
                // the player id from the path. It then serves the rest of the "players/{playerId}"
                // URL.
                HostedGame hostedGame = getHostedGame();
                return new PlayerService(hostedGame.getWebExecutor(), hostedGame, playerId);
            }
        });
    }

    /**
     * Performs an action on the specified game.
     *
     * @param request the request, from which the actor is derived.
     * @param action the action manifest.
     */
    @POST
    @Consumes("application/xml")
    @Path("actions")
    public void submitAction(
            final @Context HttpServletRequest request,
            final ActionDTO action
    ) {
        // XML form of action submission. Failures are thrown as WebApplicationException, and
        // success returns no body, which JAX-RS sends as 204 for a void method.
        final Principal principal = getPrincipal(request);
        getHostedGame().execute(new Runnable() {
            @Override
            public void run()
            {
                HostedGame hostedGame = getHostedGame();
                Player player;
                // getEffectivePlayer signals an unknown principal with NoSuchElementException,
                // which becomes 401. A null result is also treated as 401 below.
                try {
                    player = hostedGame.getEffectivePlayer(principal);
                }
                catch (NoSuchElementException ex) {
                    throw new WebApplicationException(Response.Status.UNAUTHORIZED);
                }
                // AI players cannot submit actions through HTTP. They are rejected with 401 like
                // an unknown caller.
                if (player == null || player.isAIPlayer())
                {
                    throw new WebApplicationException(Response.Status.UNAUTHORIZED);
                }
                // A known human player who is not currently active gets 403 Forbidden.
                if (!Player.isActive.apply(player))
                {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                Game game = hostedGame.getGame();
                try
                {
                    // First, find the action by name
                    for(CardActionInfo ca : game.getActions(player))
                    {
                        // Only the first enabled action whose name matches the submitted name is
                        // created and run, then the loop stops. If nothing matches, or the match
                        // is disabled, no action runs and the request still ends successfully.
                        if (ca.getName().equals(action.getName()) && ca.isEnabled()) {
                            CardAction newAction;
                            try {
                                // The game rejects a malformed action manifest with
                                // IllegalArgumentException, which is mapped to 400.
                                newAction = game.createAction(player, action);
                            }
                            catch (IllegalArgumentException ex) {
                                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).build());
                            }
                            // If the game refuses the action with OperationRejectedException, the
                            // outer catch turns it into 409 Conflict.
                            game.execute(player.getId(), newAction);
                            break;
                        }
                    }
                }
                catch (OperationRejectedException e)
                {
                    throw new WebApplicationException(Response.Status.CONFLICT);
                }
            }
        });
    }

    /**
     * Performs an action on the specified game.
     *
     * @param request the request, from which the actor is derived.
     * @param formParamsMap the action details.
     */
    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Path("actions")
    public Response submitAction(
            final @Context HttpServletRequest request,
            final MultivaluedMap<String, String> formParamsMap
    ) {
        // The request URI is captured before the callback because it is the base for the message
        // redirect below.
        final Principal principal = getPrincipal(request);
        final URI requestURI = URI.create(request.getRequestURI());
        return getHostedGame().execute(new Callable<Response>() {
            @Override
            public Response call()
            {
                HostedGame hostedGame = getHostedGame();
                Player player;
                try {
                    player = hostedGame.getEffectivePlayer(principal);
                }
                catch (NoSuchElementException ex) {
                    // An unknown principal returns a 401 response here, where the XML variant
                    // throws one. Both produce the same status.
                    return Response.status(Response.Status.UNAUTHORIZED).build();
                }
                if (player == null || player.isAIPlayer())
                {
                    throw new WebApplicationException(Response.Status.UNAUTHORIZED);
                }
                if (!Player.isActive.apply(player))
                {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                Game game = hostedGame.getGame();
                Response response;
                // getFirst returns null when the form has no "name" field. The lookup below then
                // receives a null name.
                String actionName = formParamsMap.getFirst("name");
                Optional<? extends CardActionInfo> action = Iterables.tryFind(
                        game.getActions(player),
                        Names.withName(actionName)
                );
                // Unlike the XML variant, an unknown or disabled action name is reported as 400
                // Bad Request rather than ignored.
                if (!action.isPresent() || !action.get().isEnabled()) {
                    response = Response.status(Response.Status.BAD_REQUEST).build();
                }
                else
                {
                    try
                    {
                        // The whole form map is handed to the game, which picks out the action's
                        // parameters. The same name check has already passed.
                        CardAction cardAction = game.createAction(player, formParamsMap);
                        UUID messageId = game.execute(player.getId(), cardAction).messageId;
                        // An action that produced no message answers 204 No Content. One that
                        // produced a message redirects the client to read it.
                        if (messageId == null) {
                            response = Response.status(Response.Status.NO_CONTENT).build();
                        }
                        else
                        {
                            // Resolution replaces the last path segment. For example,
                            // "/cards/rest/games/G/actions" resolved with "messages/M" gives
                            // "/cards/rest/games/G/messages/M", which getHtmlMessage and
                            // getMessage serve. It is returned as 303 See Other.
                            URI redirect = requestURI.resolve("messages/" + messageId);
                            response = Response.status(Response.Status.SEE_OTHER).header("Location", redirect).build();
                        }
                    }
                    catch (IllegalArgumentException ex)
                    {
                        response = Response.status(Response.Status.BAD_REQUEST).build();
                    }
                    catch (OperationRejectedException e)
                    {
                        response = Response.status(Response.Status.CONFLICT).build();
                    }
                }
                return response;
            }
        });
    }

    /**
     * Adds an AI player to the game.
     *
     * @param request the request.
     * @return              {@link javax.ws.rs.core.Response.Status#OK} on success, some other appropriate status on failure such as
     *                      {@link javax.ws.rs.core.Response.Status#FORBIDDEN}, {@link javax.ws.rs.core.Response.Status#NOT_IMPLEMENTED} or {@link javax.ws.rs.core.Response.Status#BAD_REQUEST}.
     */
    @POST
    @Path("addAIPlayer")
    public Response addAIPlayer(
            final @Context HttpServletRequest request,
            final @Context ServletContext context
    )
    {
        final Principal principal = getPrincipal(request);
        // The provider is fetched before the callback. It supplies the player limit and the
        // feature bits checked below.
        final GameProvider provider = getProvider();
        return getHostedGame().execute(new Callable<Response>() {
            @Override
            public Response call() throws Exception
            {
                HostedGame hostedGame = getHostedGame();
                // Only the game owner, and only while logged in, may add AI players. Anyone else
                // gets 403.
                PlayerPrincipal player = hostedGame.getPlayer(principal, Player.isLoggedIn);
                Response response;
                if (player != null && hostedGame.getOwnerId().equals(player.getId())) {
                    // The game counts as full only when the player count equals the provider's
                    // maximum. For example, with a maximum of 4, four players give 400 and three
                    // allow the add to continue.
                    if (provider.getMaxPlayers() == hostedGame.getPlayers().size()) {
                        response = Response.status(Response.Status.BAD_REQUEST).build();
                    } else {
                        // feature bit 4: the provider supports AI players
                        if ((provider.getSupportedFeatures() & 4) == 0) {
                            response = Response.status(Response.Status.NOT_IMPLEMENTED).build();
                        } else {
                            hostedGame.addAIPlayer();
                            response = Response.ok().build();
                        }
                    }
                } else {
                    response = Response.status(Response.Status.FORBIDDEN).build();
                }
                return response;
            }
        });
    }

    // Non-legacy form. The computed takeable range is written to the min/maxAllowedSourceIndex
    // fields, and the requested range is clamped into it rather than rejected.
    @POST
    @Consumes("application/xml")
    @Path("allowedGestures2")
    public AllowedGesturesDTO allowedGestures2(
            final @Context HttpServletRequest request,
            final CardExpressionDTO source
    )
    {
        return allowedGestures(request, source, false);
    }

    // Legacy form. The takeable range goes straight into the min/maxSourceIndex fields, and a
    // request that reaches outside it returns no gesture targets.
    @POST
    @Consumes("application/xml")
    @Path("allowedGestures")
    public AllowedGesturesDTO allowedGestures(
            final @Context HttpServletRequest request,
            final CardExpressionDTO source
    )
    {
        return allowedGestures(request, source, true);
    }

    // Works out which cards of a source pile the caller may pick up and where they could be
    // dropped. It checks the requested range and the pile's sequence number, grows the takeable
    // run down from the top of the pile, then asks every table pile and hand whether it would
    // accept the cards.
    private AllowedGesturesDTO allowedGestures(final @Context HttpServletRequest request, final CardExpressionDTO source,
                                               final boolean legacy)
    {
        final Principal principal = getPrincipal(request);
        return getHostedGame().execute(new Callable<AllowedGesturesDTO>() {
            @Override
            public AllowedGesturesDTO call() throws Exception
            {
                TableView table = getHostedGame().getGame().getTable();
                // The id may name either a table pile or a hand. The client's start and end
                // indices are converted by PileService.toRealIndex, and all checks below apply to
                // the converted values.
                Pile sourcePile = getHostedGame().getGame().getPileOrHand(source.getSourcePileId());
                int sourceStartIndex = PileService.toRealIndex(sourcePile, source.getSourceCardStartIndex());
                int sourceEndIndex = PileService.toRealIndex(sourcePile, source.getSourceCardEndIndex());
                if (sourcePile == null) {
                    throw new WebApplicationException(
                            MessageFormat.format(
                                    "400 BAD REQUEST, allowedGestures pileId {0} sourcePile was null",
                                    source.getSourcePileId()
                            ),
                            Response.Status.BAD_REQUEST
                    );
                }
                // The client must echo the pile's current sequence number. A mismatch means its
                // view is stale and answers 409 Conflict, with both numbers in the message.
                if (!sourcePile.getSeqNo().equals(StateNo.fromString(source.getSourceSeqNo()))) {
                    throw new WebApplicationException(
                            MessageFormat.format(
                                    "409 CONFLICT allowedGestures pileId {0}, expected seqNo {1} but was {2}",
                                    source.getSourcePileId(),
                                    sourcePile.getSeqNo(),
                                    source.getSourceSeqNo()
                            ),
                            Response.Status.CONFLICT
                    );
                }
                // A valid range is non-empty and inside the pile: 0 <= start < size and start <
                // end <= size. For example, with 5 cards, [2,5) passes, while [3,3) is empty and
                // [0,6) overruns, so both answer 400.
                if (sourceStartIndex < 0 || sourceStartIndex >= sourcePile.size() ||
                        sourceEndIndex <= sourceStartIndex || sourceEndIndex > sourcePile.size()) {
                    throw new WebApplicationException(
                            MessageFormat.format(
                                    "400 BAD REQUEST allowedGestures, sourcePile {0}, sourceStartIndex {1}, sourceEndIndex {2}, actual size {3}",
                                    source.getSourcePileId(),
                                    source.getSourceCardStartIndex(),
                                    source.getSourceCardEndIndex(),
                                    sourcePile.size()
                            ),
                            Response.Status.BAD_REQUEST
                    );
                }
                // Both bounds start at the pile size, an empty range at the top. The loop below
                // moves the lower bound down while the player could still take every card from
                // there to the top.
                int minSourceStartIndex = sourcePile.size();
                int maxSourceEndIndex = sourcePile.size();

                Player player = getHostedGame().getEffectivePlayer(principal);
                // The effective player must be active. Otherwise the caller gets 403 Forbidden.
                if (!Player.isActive.apply(player)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                AllowedGesturesDTO allowedGestures = new AllowedGesturesDTO();
                if (player != null) {
                    // The loop always runs at least once, because the range check ensures the pile
                    // holds a card. So canTake is filled before its reason is read.
                    Pair<Boolean, String> canTake = Pair.of(null, null);
                    // Each step tries to take the run from min-1 to the top and stops at the first
                    // refusal. For example, with 5 cards, if [4,5) and [3,5) are allowed but [2,5)
                    // is refused, min ends at 3. If the top card alone is refused, min stays at 5.
                    for (; minSourceStartIndex > 0; --minSourceStartIndex) {
                        canTake = sourcePile.tryTakeWithReason(player, minSourceStartIndex - 1, maxSourceEndIndex);
                        if (!canTake.first) {
                            break;
                        }
                    }
                    if (!legacy) {
                        allowedGestures.setMinAllowedSourceIndex(minSourceStartIndex);
                        allowedGestures.setMaxAllowedSourceIndex(maxSourceEndIndex);
                    } else {
                        allowedGestures.setMinSourceIndex(minSourceStartIndex);
                        allowedGestures.setMaxSourceIndex(maxSourceEndIndex);
                    }
                    // When nothing at all can be taken, the refusal reason from the last attempt,
                    // for the top card, is returned as the source hint.
                    if (minSourceStartIndex == maxSourceEndIndex) {
                        allowedGestures.setSourceHint(canTake.second);
                    }
                }
                // No target search is done when nothing is takeable, or when in legacy mode the
                // requested range reaches below or above the takeable run. Only the source-index
                // fields are filled, from the allowed-index fields, and gesture targets are left
                // unset.
                if (minSourceStartIndex == maxSourceEndIndex ||
                        (legacy && sourceStartIndex < minSourceStartIndex) ||
                        (legacy && sourceEndIndex > maxSourceEndIndex)) {
                    allowedGestures.setMinSourceIndex(allowedGestures.getMinAllowedSourceIndex());
                           allowedGestures.setMaxSourceIndex(allowedGestures.getMaxAllowedSourceIndex());
                } else {
                    List<GestureTargetDTO> allowedTargets = Lists.newArrayList();
                    // only allow peeking at portion of pile that is allowed
                    sourceStartIndex = Math.max(sourceStartIndex, minSourceStartIndex);
                    sourceEndIndex = Math.min(sourceEndIndex, maxSourceEndIndex);
                    allowedGestures.setMinSourceIndex(sourceStartIndex);
                    allowedGestures.setMaxSourceIndex(sourceEndIndex);
                    if (sourcePile.getSeqNo().equals(StateNo.fromString(source.getSourceSeqNo())))
                    {
                        // The cards offered are the clamped slice of the pile's view. Every table
                        // pile and every hand is tried, the source pile included, with placement
                        // on top at its current size.
                        List<Card> cards = sourcePile.getView().subList(sourceStartIndex, sourceEndIndex);
                        for (Pile pile : Iterables.concat(table.getAllPiles(), getHostedGame().getGame().getHands()))
                        {
                            // An accepting pile becomes a gesture target, with its id, its top
                            // index and its sequence number for the client to send back. A
                            // refusing pile contributes a hint only when it gives a non-empty
                            // reason.
                            Pair<Boolean, String> offer = pile.offerWithReason(cards, sourcePile, sourceStartIndex, pile.size());
                            if (offer.first) {
                                GestureTargetDTO gestureTarget = new GestureTargetDTO();
                                gestureTarget.setTargetId(pile.getId());
                                gestureTarget.setTargetIndex(pile.size());
                                gestureTarget.setTargetSeqNo(pile.getSeqNo().toString());
                                allowedTargets.add(gestureTarget);
                            } else if (!Strings.isNullOrEmpty(offer.second)) {
                                TargetHintDTO hint = new TargetHintDTO();
                                hint.setTargetId(pile.getId());
                                hint.setTargetHint(offer.second);
                                allowedGestures.getTargetHints().add(hint);
                            }
                        }
                    }
                    // The list is set even when empty, so the client can tell "no legal drop" from
                    // the no-search branch above.
                    allowedGestures.setGestureTargets(allowedTargets);
                }
                return allowedGestures;
            }
        });
    }

    /**
     * Fetch all permitted actions from the game.
     *
     * @param request servlet request.
     * @return a list of permissible actions.
     */
    @GET
    @Path("playerActions")
    public List<ActionInfoDTO> getPlayerActions(final @Context HttpServletRequest request)
    {
        final Principal principal = getPrincipal(request);
        // Built from the servlet context path plus the servlet path. For example, "/cards" and
        // "/rest" give "/cards/rest", which the action DTO converter uses as its base path.
        final String contextPath = request.getServletContext().getContextPath() + request.getServletPath();
        return getHostedGame().execute(new Callable<List<ActionInfoDTO>>() {
            @Override
            public List<ActionInfoDTO> call() throws Exception
            {
                Player player;
                try {
                    // An unknown principal is a 401, as is a null player returned without an
                    // exception.
                    player = getHostedGame().getPlayer(principal);
                } catch (NoSuchElementException ex) {
                    // An unknown principal, which getPlayer reports by throwing, and a null player
                    // returned without an exception both become 401.
                    throw new WebApplicationException(Response.Status.UNAUTHORIZED);
                }
                if (player == null) {
                    throw new WebApplicationException(Response.Status.UNAUTHORIZED);
                }
                // The list comes from the hosted game's actions for the player id, not from
                // Game.getActions as used when submitting actions.
                List<ActionInfoDTO> actions = MoreCollections.eagerlyTransform(
                        getHostedGame().getActions(player.getId()),
                        DTOUtils.toActionInfoDTO(contextPath)
                );
                return actions;
            }
        });
    }

    @PUT
    @Path("players/items/{index}")
    public Response setPlayerIndex(
            final @Context HttpServletRequest request,
            final @PathParam("index") int index,
            final @QueryParam("playerId") UUID playerId
    )
    {
        // Reorders seats. Only a caller whose principal equals the owner's gets past the first
        // check, and the target index must lie within the current player list.
        final Principal principal = getPrincipal(request);
        return getHostedGame().execute(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                HostedGame hostedGame = getHostedGame();
                PlayerPrincipal hostingPlayer = hostedGame.getPlayer(hostedGame.getOwnerId());
                Response response;
                if (!Objects.equal(hostingPlayer.getPrincipal(), principal)) {
                    response = Response.status(Response.Status.UNAUTHORIZED).build();
                } else if (playerId == null || index < 0 || index >= hostedGame.getPlayers().size()) {
                    response = Response.status(Response.Status.BAD_REQUEST).build();
                } else {
                    PlayerPrincipal player = hostedGame.getPlayer(playerId);
                    if (player == null) {
                        response = Response.status(Response.Status.BAD_REQUEST).build();
                    } else {
                        // The hosted game decides whether the move is possible and returns the
                        // HTTP status to send as is.
                        Response.Status status = hostedGame.movePlayer(player, index);
                        response = Response.status(status).build();
                    }
                }
                return response;
            }
        });
    }

    /**
     * Returns the table layout.
     *
     * @return the layout coordinates of the table piles.
     */
    @GET
    @Path("tableLayout")
    public LayoutDTO getTableLayout() {
        return getHostedGame().execute(new Callable<LayoutDTO>() {
            @Override
            public LayoutDTO call() throws Exception
            {
                List<LayoutInfoDTO> coords = MoreCollections.eagerlyTransform(
                        getHostedGame().getTable().getPiles(),
                        TablePiles.toLayoutInfoDTO);
                LayoutDTO dto = new LayoutDTO();
                dto.setPileCoords(coords);
                return dto;
            }
        });
    }

    /**
     * This player quits the game.
     *
     * @param request the request.
     * @return        The success/failure of this operation.
     */
    @DELETE
    public Response quit(final @Context HttpServletRequest request)
    {
        // The three outcomes are a helper-built 401 when there is no session principal, 403 when
        // the principal is not a logged-in player, and otherwise the status that HostedGame.quit
        // returns.
        final Principal principal = getPrincipal(request);
        return getHostedGame().execute(new Callable<Response>() {
            @Override
            public Response call()
            {
                Response response;
                if (principal == null) {
                    response = HeaderUtils.unauthorizedNeedsAuthentication();
                } else {
                    Player player = getHostedGame().getPlayer(principal, Player.isLoggedIn);
                    if (player == null) {
                        response = Response.status(Response.Status.FORBIDDEN).build();
                    }
                    else
                    {
                        response = Response.status(getHostedGame().quit(player)).build();
                    }
                }
                return response;
            }
        });
    }

    @PUT
    @Consumes("text/plain")
    @Path("join")
    public Response join(final @Context HttpServletRequest request)
    {
        // The plain-text join reuses the XML join with null avatar settings and discards the
        // returned player. A WebApplicationException is turned back into its response, while any
        // other exception still propagates.
        Response response;
        try
        {
            join(request, null);
            response = Response.noContent().build();
        }
        catch (WebApplicationException ex)
        {
            response = ex.getResponse();
        }
        return response;
    }

    @PUT
    @Consumes("text/plain")
    @Path("pause")
    public Response pause(final @Context HttpServletRequest request)
    {
        // Pausing has two phases. The callback checks ownership and game state and asks the hosted
        // game to pause, and a successful 204 then leads to a save outside the callback.
        final Principal principal = getPrincipal(request);
        Response response;
        if (principal == null)
        {
            response = HeaderUtils.unauthorizedNeedsAuthentication();
        }
        else
        {
            final HostedGame hostedGame = getHostedGame();
            Response.Status pauseState = hostedGame.execute(new Callable<Response.Status>() {
                @Override
                public Response.Status call()
                {
                    Player player = hostedGame.getPlayer(principal);
                    Response.Status status;
                    if (player == null) {
                        status = Response.Status.UNAUTHORIZED;
                    } else {
                        // Only the owner may pause. Any other known player gets 403 and an unknown
                        // one gets 401.
                        if (hostedGame.getOwnerId().equals(player.getId())) {
                            for (Player p: hostedGame.getParticipants()) {
                                if (!p.isAIPlayer()) {
                                    // Any human participant who has won, drawn, lost or ended the
                                    // game, or is still waiting to start, blocks the pause with
                                    // 409. Other states, and all AI players, are skipped because
                                    // the switch has no default.
                                    switch (p.getState()) {
                                        // if anyone's won it's too late, or the game is already over, or it hasn't started yet...
                                        case WON:
                                        case DRAWN:
                                        case ENDED:
                                        case LOST:
                                        case WAITING_TO_START:
                                            return Response.Status.CONFLICT;
                                    }
                                }
                            }
                            status = hostedGame.pause();
                            return status;
                        } else {
                            status = Response.Status.FORBIDDEN;
                        }
                    }
                    return status;
                }
            });
            switch (pauseState) {
                case NO_CONTENT:
                    try
                    {
                        // Saving happens only after the pause reports NO_CONTENT. If the save
                        // fails, the client gets 500, although the pause itself has already taken
                        // effect.
                        CardServer.get().saveGame(hostedGame);
                        response = Response.status(Response.Status.NO_CONTENT).build();
                    }
                    catch (IOException | InterruptedException e)
                    {
                        Logger.getLogger(GameService.class.getName()).log(Level.WARNING, "Unable to save game", e);
                        response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
                    }
                    break;
                case UNAUTHORIZED:
                    // 401 is rebuilt through the helper instead of passing the bare status through
                    // like the other outcomes.
                    response = HeaderUtils.unauthorizedNeedsAuthentication();
                    break;
                default:
                    response = Response.status(pauseState).build();
            }
        }
        return response;
    }

    /**
     * Joins the game.
     *
     * @param request    the request.
     * @param dto        the avatar settings of the joining player.
     * @return the joined player.
     */
    @PUT
    @Consumes("application/xml")
    @Path("join")
    public PlayerDTO join(final @Context HttpServletRequest request, final AvatarSettingsDTO dto)
    {
        final Principal principal = getPrincipal(request);
        final HostedGame game = getHostedGame();
        return game.execute(new Callable<PlayerDTO>() {
            @Override
            public PlayerDTO call() throws Exception
            {
                // The principal may be null when there is no session. Whatever HostedGame.join
                // does with it, a successful join announces the change through fireGamesChanged,
                // and an exception from join skips that.
                PlayerPrincipal player = game.join((CardsPrincipal) principal, dto);
                CardServer.get().fireGamesChanged();
                // The returned DTO is built with the joining player's own id as the viewer.
                return DTOUtils.toPlayerDTO(player.getId()).apply(player);
            }
        });
    }

    /**
     * Obtains information about the type of this game.
     *
     * @return the game type information.
     */
    @GET
    @Path("gameTypeInfo")
    public GameTypeDTO getGameTypeInfo(final @Context ServletContext context, final @Context HttpServletRequest request)
    {
        GameProvider provider = getProvider();
        // No licence id is looked up for this endpoint, so the converter always receives null.
        String licenseId = null;
        return DTOUtils.gameProviderToDto(licenseId).apply(provider);
    }

    @GET
    @Path("settings")
    public List<GameSettingDTO> getSettings(final @Context HttpServletRequest request) {
        final HostedGame hostedGame = getHostedGame();
        final Principal principal = getPrincipal(request);
        // The player is resolved before the callback and may be null. Each setting DTO is built
        // for that player and then filled with the game's current value for its name.
        final PlayerPrincipal player = getHostedGame().getPlayer(principal);
        return hostedGame.execute(new Callable<List<GameSettingDTO>>() {
            @Override
            public List<GameSettingDTO> call() throws Exception
            {
                List<GameSettingDTO> dtos = MoreCollections.eagerlyTransform(
                        hostedGame.getGame().getSettingInfos(),
                        SettingInfo.toGameSettingDTO(player)
                );
                Game game = hostedGame.getGame();
                for (GameSettingDTO dto: dtos) {
                    Serializable value = game.getSetting(dto.getName());
                    dto.populateSetting(value);
                }
                return dtos;
            }
        });
    }

    @GET
    @Path("messages/{messageId}")
    @Produces("text/html")
    public void getHtmlMessage(
            final @Context HttpServletRequest request,
            final @Context HttpServletResponse response,
            final @PathParam("messageId") UUID messageId
    ) throws ServletException, IOException
    {
        final CardsPrincipal principal = getPrincipal(request);
        // The message must carry either HTML text or a page to forward to. A null message, or one
        // with neither, is 404, and a game that throws UnsupportedOperationException for HTML
        // messages yields 406 Not Acceptable.
        final GameMessageDTO message = getHostedGame().execute(new Callable<GameMessageDTO>() {
            @Override
            public GameMessageDTO call() throws Exception {
                HostedGame hostedGame = getHostedGame();
                PlayerPrincipal player = hostedGame.getPlayer(principal);
                try {
                    // The third argument is true here and false in the XML variant below. It is
                    // the only difference between the two lookups.
                    GameMessageDTO message = hostedGame.getGame().getMessage(messageId, player, true);
                    if (message == null || (Strings.isNullOrEmpty(message.getHtmlMessage()) && message.jspRedirect() == null)) {
                        throw new WebApplicationException(Response.Status.NOT_FOUND);
                    }
                    return message;
                } catch (UnsupportedOperationException e) {
                    throw new WebApplicationException(
                            "HTML messages not implemented yet",
                            e,
                            Response.Status.NOT_ACCEPTABLE
                    );
                }
            }
        });
        URI redirect = message.jspRedirect();
        // A forward target takes precedence over inline HTML. Its attributes are copied onto the
        // request before dispatching.
        if (redirect != null) {
            for (Map.Entry<String, Object> attribute : message.jspAttributes().entrySet()) {
                request.setAttribute(attribute.getKey(), attribute.getValue());
            }
            request.getServletContext()
                .getRequestDispatcher(redirect.toString())
                .forward(request, response);
        } else {
            // The status is set before getWriter is called. The finally block flushes the text out
            // even if println throws, and the writer is left for the container to close.
            response.setStatus(Response.Status.OK.getStatusCode());
            PrintWriter writer = response.getWriter();
            try
            {
                writer.println(message.getHtmlMessage());
            }
            finally {
                writer.flush();
            }
        }
    }

    @GET
    @Path("messages/{messageId}")
    @Produces("application/xml")
    public GameMessageDTO getMessage(
            final @Context HttpServletRequest request,
            final @PathParam("messageId") UUID messageId
    )
    {
        final CardsPrincipal principal = getPrincipal(request);
        final HostedGame hostedGame = getHostedGame();
        return hostedGame.execute(new Callable<GameMessageDTO>() {
            @Override
            public GameMessageDTO call() throws Exception
            {
                // Unlike the HTML variant, this looks the message up with false and maps only a
                // null result to 404. An unsupported-operation exception is not translated here.
                PlayerPrincipal player = hostedGame.getPlayer(principal);
                GameMessageDTO message = hostedGame.getGame().getMessage(messageId, player, false);
                if (message == null)
                {
                    throw new WebApplicationException(Response.Status.NOT_FOUND);
                }
                return message;
            }
        });
    }

    @POST
    @Consumes("application/x-www-form-urlencoded")
    @Path("messages/{messageId}/submitAction")
    public Response submitMessageAction(
            final @Context HttpServletRequest request,
            final @PathParam("messageId") UUID messageId,
            final MultivaluedMap<String, String> formParamsMap
    )
    {
        final HostedGame hostedGame = getHostedGame();
        final CardsPrincipal principal = getPrincipal(request);
        // Turns the JAX-RS form map into the String[]-valued shape of a servlet parameter map,
        // keeping every value of each key in order.
        final Map<String,String[]> parameterMap = Maps.newHashMap();
        for (Map.Entry<String, List<String>> entry : formParamsMap.entrySet()) {
            parameterMap.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
        }
        // All submitted names and values are logged at INFO level on each call.
        logger.log(Level.INFO, "Got parameters: {0}", stringify(parameterMap));
        return hostedGame.execute(new Callable<Response>() {
            @Override
            public Response call() throws Exception
            {
                Response response;
                if (principal == null) {
                    response = Response.status(Response.Status.UNAUTHORIZED).build();
                } else {
                    // The victory message is also open to players who have finished, through
                    // playerIsWLD. Every other message requires an active player, and a caller
                    // failing the chosen test gets 403.
                    PlayerPrincipal player = hostedGame.getPlayer(
                            principal,
                            GameMessageDTO.VICTORY_MESSAGE_ID.equals(messageId) ?
                                    playerIsWLD :
                                    Player.isActive
                    );
                    if (player == null) {
                        response = Response.status(Response.Status.FORBIDDEN).build();
                    } else {
                        // The message action runs inside execute and its outcome is not inspected.
                        // Unless it throws, the client receives 204.
                        hostedGame.getGame().performMessageAction(player.getId(), messageId, parameterMap);
                        response = Response.noContent().build();
                    }
                }
                return response;
            }
        });
    }

    @GET
    @Path("settings/{name}")
    public GameSettingDTO getSetting(final @Context HttpServletRequest request, final @PathParam("name") String name) {
        final HostedGame hostedGame = getHostedGame();
        final Principal principal = getPrincipal(request);
        return hostedGame.execute(new Callable<GameSettingDTO>() {
            @Override
            public GameSettingDTO call() throws Exception
            {
                Player player = getHostedGame().getPlayer(principal);
                Optional<SettingInfo<? extends Serializable>> info = Iterables.tryFind(
                        hostedGame.getGame().getSettingInfos(),
                        Names.withName(name)
                );
                // A name that matches no setting info is 404. A match is converted for the
                // caller's permissions and filled with the current value.
                if (!info.isPresent()) {
                    throw new WebApplicationException(Response.Status.NOT_FOUND);
                }
                Game game = hostedGame.getGame();
                GameSettingDTO dto = SettingInfo.toGameSettingDTO(player).apply(info.get());
                dto.populateSetting(game.getSetting(dto.getName()));
                return dto;
            }
        });
    }

    @PUT
    @Consumes("text/plain")
    @Path("settings/{name}")
    public Response setSetting(
            final @Context HttpServletRequest request,
            final @PathParam("name") String name,
            final @QueryParam("default") boolean isDefault,
            final String value
    )
    {
        // Applies the setting changes below in a fixed order. The name must exist (404), settings
        // not modifiable in game may only change while the hosted game is WAITING (400), and the
        // caller must be a logged-in player allowed to write it (403).
        final HostedGame hostedGame = getHostedGame();
        final CardsPrincipal principal = getPrincipal(request);
        return hostedGame.execute(new Callable<Response>() {
            @Override
            public Response call() throws Exception
            {
                Response response;
                Optional<SettingInfo<? extends Serializable>> maybeInfo =
                        Iterables.tryFind(hostedGame.getGame().getSettingInfos(), Names.withName(name));
                if (!maybeInfo.isPresent()) {
                    response = Response.status(Response.Status.NOT_FOUND).build();
                } else {
                    SettingInfo info = maybeInfo.get();
                    if (!info.modifiableInGame && hostedGame.getState() != HostedGameDTO.State.WAITING) {
                        response = Response.status(Response.Status.BAD_REQUEST).build();
                    } else {
                        PlayerPrincipal player = hostedGame.getPlayer(principal, Player.isLoggedIn);
                        if (player == null || !info.canWrite(player)) {
                            response = Response.status(Response.Status.FORBIDDEN).build();
                        } else {
                            try
                            {
                                // The text value is parsed according to the setting's declared
                                // type. Integer parsing failures are NumberFormatException, a
                                // subclass of IllegalArgumentException, so the catch below handles
                                // them.
                                if (Integer.class.equals(info.type)) {
                                    hostedGame.getGame().putSetting(name, Integer.valueOf(value));
                                } else if (Boolean.class.equals(info.type)) {
                                    // Boolean.valueOf never throws. Only "true", in any letter
                                    // case, gives true, so "yes" or "1" store false.
                                    hostedGame.getGame().putSetting(name, Boolean.valueOf(value));
                                } else if (Enum.class.isAssignableFrom(info.type)) {
                                    // Enum.valueOf needs the exact constant name. A wrong case or
                                    // an unknown name throws IllegalArgumentException and becomes
                                    // 400.
                                    hostedGame.getGame().putSetting(name, Enum.valueOf(info.type, value));
                                } else if (String.class.equals(info.type)) {
                                    hostedGame.getGame().putSetting(name, value);
                                }
                            }
                            catch (IllegalArgumentException ex)
                            {
                                // The exception message, when present, is returned as a text/plain
                                // body with the 400 so the client can show why the value was
                                // refused.
                                Response.ResponseBuilder response1 = Response.status(Response.Status.BAD_REQUEST);
                                if (!Strings.isNullOrEmpty(ex.getMessage())) {
                                    response1 = response1.type("text/plain").entity(ex.getMessage());
                                }
                                return response1.build();
                            }
                            response = Response.ok().build();
                        }
                    }
                }
                return response;
            }
        });
    }

    @PUT
    @Consumes("text/plain")
    @Path("dealerId")
    public Response setDealer(
            final @Context HttpServletRequest request,
            final String dealerIdString,
            final @QueryParam("dryRun") boolean dryRun
    ) {
        // Changes the dealer. The text body must parse as a UUID (400), the caller must be active
        // (403), and the caller must be the current dealer (403).
        final CardsPrincipal principal = getPrincipal(request);
        return getHostedGame().execute(new Callable<Response>() {
            @Override
            public Response call() throws WebApplicationException
            {
                UUID dealerId;
                try
                {
                    dealerId = UUID.fromString(dealerIdString);
                }
                catch (IllegalArgumentException ex)
                {
                    return Response.status(Response.Status.BAD_REQUEST).build();
                }
                HostedGame hostedGame = getHostedGame();
                PlayerPrincipal requestingPlayer = hostedGame.getEffectivePlayer(principal);
                Response response;
                if (!Player.isActive.apply(requestingPlayer))
                {
                    response = Response.status(Response.Status.FORBIDDEN).build();
                }
                else if (!Objects.equal(hostedGame.getGame().getDealerId(), requestingPlayer.getId()))
                {
                    response = Response.status(Response.Status.FORBIDDEN).build();
                }
                else
                {
                    // The new dealer must be among the game's active players, matched by id.
                    // Otherwise the answer is 400.
                    if (!Iterables.tryFind(hostedGame.getGame().getActivePlayers(), Uuids.withId(dealerId)).isPresent())
                    {
                        response = Response.status(Response.Status.BAD_REQUEST).build();
                    }
                    else
                    {
                        try
                        {
                            // dryRun is passed straight to the game. A true result gives 204 and
                            // false gives 403, while an OperationException is logged and reported
                            // as 409.
                            response = hostedGame.getGame().setDealerId(dealerId, dryRun) ?
                                    Response.noContent().build() :
                                    Response.status(Response.Status.FORBIDDEN).build();
                        }
                        catch (OperationException e)
                        {
                            logger.log(Level.WARNING, "Unable to change dealer id", e);
                            response = Response.status(Response.Status.CONFLICT).build();
                        }
                    }
                }
                return response;
            }
        });
    }

    /**
     * Returns a 302 Found redirection response if the player is logged in.
     *
     * @param request the request.
     * @param redirect the redirection target.
     * @return 302 Found and view redirection response if the player is logged in, or a plain 401 response if you aren't.
     */
    @GET
    @Path("login")
    public Response getLogin(
            final @Context HttpServletRequest request,
            final @QueryParam("redirect") String redirect
    ) {
        CardsPrincipal principal = getPrincipal(request);
        Response response;
        // Only a caller with a session principal that maps to a player in this game gets the
        // redirect. Everyone else gets 401.
        if (principal != null && getHostedGame().getPlayer(principal) != null) {
            // A redirect to another scheme or host is refused with 400 before any Location header
            // is built.
            if (redirect != null && !isSameOrigin(request, redirect)) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            response = Response.status(Response.Status.FOUND).header("Location", redirect).build();
        } else {
            response = Response.status(Response.Status.UNAUTHORIZED).build();
        }
        return response;
    }

    /**
     * Returns all known active game objects within the game.
     *
     * @param request the request.
     * @return a list of all known active game objects within the game.
     */
    @GET
    @Path("gameObjects")
    public List<GameObjectDTO> getGameObjects(final @Context HttpServletRequest request)
    {
        final CardsPrincipal principal = getPrincipal(request);
        // A request without a session principal is rejected with 401 before any lookup. The player
        // found for the principal, possibly null, is passed to the table's DTO builder.
        if (principal == null) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        final PlayerPrincipal player = getHostedGame().getPlayer(principal);
        return getHostedGame().execute(new Callable<List<GameObjectDTO>>() {
            @Override
            public List<GameObjectDTO> call() throws Exception
            {
                return Lists.newArrayList(getHostedGame().getGame().getTable().getGameObjectDTOs(player));
            }
        });
    }

    // Resolves the redirect against the full request URL, so relative targets such as "view" or
    // "/view" inherit its scheme and authority and pass. For example, "//otherhost/page" changes
    // the authority and fails, and the raw authority comparison also treats "host:8080" and "host"
    // as different. Input that cannot be parsed gives false.
    private static boolean isSameOrigin(HttpServletRequest request, String redirect)
    {
        try {
            URI base = URI.create(request.getRequestURL().toString());
            URI target = base.resolve(redirect);
            return Objects.equal(base.getScheme(), target.getScheme())
                    && Objects.equal(base.getRawAuthority(), target.getRawAuthority());
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private GameProvider getProvider()
    {
        // Reached through getGame, so a game that is no longer hosted produces 404 here too.
        return getGame().getProvider();
    }

    private HostedGame getHostedGame()
    {
        // Every call repeats the lookup by gameId. A game removed partway through a request turns
        // the next lookup into 404 Not Found.
        HostedGame hostedGame = CardServer.get().getHostedGame(gameId);
        if (hostedGame == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return hostedGame;
    }

    public static CardsPrincipal getPrincipal(HttpServletRequest request)
    {
        // getSession(false) never creates a session. A request without one yields a null
        // principal, as does a session lacking the "Principal" attribute.
        HttpSession session = request.getSession(false);
        return session == null ? null : (CardsPrincipal) session.getAttribute("Principal");
    }

    private String stringify(Map<String, String[]> parameterMap)
    {
        // Builds "Map:" followed by each key and its comma-joined values, with nothing between
        // entries. For example, {a:[1,2], b:[3]} could give "Map:a: 1,2b: 3", in the map's
        // iteration order.
        String s = "Map:";
        for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
            s += entry.getKey() + ": " + Joiner.on(",").join(entry.getValue());
        }
        return s;
    }

    /**
     * Sets whether the table is in the "table" model, where the user can drag and drop anything anywhere, or
     * the "game" mode, where the user can only drag and drop according to the rules of the game.
     *
     * @param request   the request (this is needed for the authentication lookup).
     * @param tableMode true to put the user into table mode, false to put the user into game mode.
     * @return {@link javax.ws.rs.core.Response.Status#OK} on success, {@link javax.ws.rs.core.Response.Status#UNAUTHORIZED} if
     * you are not a player in this game, {@link javax.ws.rs.core.Response.Status#BAD_REQUEST} if you are an AI player
     * trying to set the mode, and {@link javax.ws.rs.core.Response.Status#CONFLICT} if the mode can't be changed due to
     * gameplay considerations.
     */
    @PUT
    @Consumes("text/plain")
    @Path("tableMode")
    public Response setTableMode(final @Context HttpServletRequest request, final boolean tableMode)
    {
        final CardsPrincipal principal = getPrincipal(request);
        final PlayerPrincipal player;
        PlayerPrincipal tmpPlayer = null;
        final HostedGame hostedGame = getHostedGame();
        Response response;
        // Table mode can only change while the hosted game is WAITING. Any other state answers 409
        // before the caller is even checked.
        if (hostedGame.getState() != HostedGameDTO.State.WAITING) {
            response = Response.status(Response.Status.CONFLICT).build();
        } else {
            if (principal != null) {
                try {
                    // The player is looked up before the callback. An unknown principal throws
                    // NoSuchElementException, and it is treated like a null player so the caller
                    // gets 401.
                    tmpPlayer = hostedGame.getPlayer(principal);
                } catch (NoSuchElementException ex) {
                    // treated as an unknown player below
                }
            }
            if (tmpPlayer == null) {
                response = Response.status(Response.Status.UNAUTHORIZED).build();
            } else {
                // The lookup result is copied into a final variable because the anonymous callback
                // can only capture final or effectively final locals.
                player = tmpPlayer;
                response = hostedGame.execute(new Callable<Response>() {
                    @Override
                    public Response call() throws Exception {
                        Response response;
                        // AI players may not switch modes (400). A human player's change refused
                        // with OperationException is logged and answered with 409.
                        if (player.isAIPlayer()) {
                            response = Response.status(Response.Status.BAD_REQUEST).build();
                        } else {
                            try {
                                hostedGame.setTableMode(player, tableMode);
                            } catch (OperationException e) {
                                logger.log(Level.WARNING, "Unable to set table mode", e);
                                return Response.status(Response.Status.CONFLICT).build();
                            }
                            response = Response.ok().build();
                        }
                        return response;
                    }
                });
            }
        }
        return response;
    }

    /**
     * Gets the names of the {@link Deck} instances that may be used in the context of this game owner and game type.
     *
     * @param request the request, from which the current {@link CardsPrincipal} is obtained.
     * @return the deck names, filtered according to the game's deck specification and the game owner's activation.
     */
    @GET
    @Path("availableDecks")
    public StringListDTO getAvailableDecks(final @Context HttpServletRequest request)
    {
        CardsPrincipal principal = getPrincipal(request);
        if (principal == null) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        // Either service may be absent from the registry. A missing ActivationStore leaves the
        // owner without a licence id rather than failing the request.
        UserStore userStore = serviceRegistry.getService(UserStore.class);
        ActivationStore activationStore = serviceRegistry.getService(ActivationStore.class);

        String ownerLicenseeId;
        UUID ownerId = getHostedGame().getOwnerId();
        try
        {
            // The owner's licence comes from the owner's current session id, which is parsed as a
            // UUID and passed to the activation store. An owner with no session, or with no
            // licence, leaves the id null.
            Optional<String> ownerSessionId = userStore.sessionId(ownerId);
            if (activationStore == null || !ownerSessionId.isPresent())
            {
                ownerLicenseeId = null;
            }
            else
            {
                ownerLicenseeId = activationStore.licenseId(UUID.fromString(ownerSessionId.get())).orNull();
            }
        }
        catch (UserStoreException | ActivationException e)
        {
            Logger.getLogger(GameService.class.getName()).log(Level.WARNING, "Unable to fetch session id", e);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
        final Game game = getGame();

        // The licence id is copied into a final local so the callback below can capture it.
        final String ownerLicenseeId1 = ownerLicenseeId;
        return getHostedGame().execute(new Callable<StringListDTO>() {
            @Override
            public StringListDTO call() throws Exception
            {
                // A deck is listed only if its specification satisfies both the provider's deck
                // specification and the game's current one, and the owner's licence has the
                // required SKU feature. The owner's licence is used, not the caller's.
                DeckProvider deckProvider = ServiceRegistry.get().getService(DeckProvider.class);
                Iterable<Deck<Card>> availableDecks = Iterables.filter(
                        deckProvider.getAvailableDecks(AbstractDeckProvider.VERSION_CURRENT),
                        Predicates.and(Predicates.compose(
                                Predicates.and(
                                        DeckSpecification.satisfies(game.getProvider().getDeckSpecification()),
                                        DeckSpecification.satisfies(game.currentDeckSpecification())
                                        ),
                                Deck.getSpecification
                                ),
                                CardServer.userHasSkuFeature(ownerLicenseeId1)
                        )
                );
                // The matching deck names are copied into an immutable list, so the DTO does not
                // depend on the lazy filtered view.
                return new StringListDTO(ImmutableList.copyOf(Iterables.transform(availableDecks, Names.getName)));
            }
        });
    }

    /**
     * Executes a lua console command.
     *
     * @param request servlet request.
     * @param command the command.
     * @return the console output.
     */
    @POST
    @Consumes("text/plain")
    @Path("executeCommand")
    @Produces("text/plain")
    public String executeCommand(final @Context HttpServletRequest request, final String command)
    {
        CardsPrincipal principal = getPrincipal(request);
        if (principal == null) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        final Game game = getGame();

        // Boolean.valueOf treats a missing property as false and accepts only "true", in any
        // letter case. So the console is off unless the configuration enables it explicitly.
        String enabledProp = ServiceRegistry.get().getService(Configuration.class).getProperties().getProperty("consoleEnabled");
        Boolean consoleEnabled = Boolean.valueOf(enabledProp);
        if (!consoleEnabled) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        final CardsPrincipal principal1 = principal;
        return getHostedGame().execute(new Callable<String>() {
            @Override
            public String call() throws Exception
            {
                // Only an active player who is the game's owner, as recorded in the game context,
                // may run commands. Otherwise the answer is 403.
                PlayerPrincipal player = getHostedGame().getPlayer(principal1, Player.isActive);
                if (player == null || !game.getContext().getOwnerId().equals(player.getId()))
                {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                // Console commands exist only for LuaJGame instances. Any other game type answers
                // 400.
                if (!(game instanceof LuaJGame)) {
                    throw new WebApplicationException(Response.Status.BAD_REQUEST);
                }
                String result = ((LuaJGame)game).executeConsoleCommand(command);
                return result;
            }
        });
    }

    @GET
    @Path("console")
    @Produces("text/plain")
    public String getConsole(final @Context HttpServletRequest request)
    {
        CardsPrincipal principal = getPrincipal(request);
        if (principal == null) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }

        final CardsPrincipal principal1 = principal;
        // The player is looked up before the callback. Inside it, only the game owner may read the
        // console buffer, and no active-state or console-enabled check is made here.
        final PlayerPrincipal player = getHostedGame().getPlayer(principal1);
        return getHostedGame().execute(new Callable<String>() {
            @Override
            public String call() throws Exception
            {
                if (player == null || !getHostedGame().getOwnerId().equals(player.getId()))
                {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                return getHostedGame().getConsoleBuffer();
            }
        });
    }
}
