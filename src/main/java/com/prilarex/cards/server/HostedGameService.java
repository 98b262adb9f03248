/*
 * Serves REST operations on one hosted game: reading it, deleting it, setting its match type and
 * threshold, and starting it. The class has no @Path of its own, and both constructors take the
 * game it serves. Ownership is decided by comparing the request principal's id with the game's
 * owner id. Delete and start hand a Callable to hostedGame.execute and return that call's
 * Response, so their checks and changes run inside one execute call.
 */
package com.prilarex.cards.server;

import com.google.common.base.Objects;
import com.google.common.collect.Iterables;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.security.CardsPrincipal;
import com.prilarex.utils.serviceregistry.ServiceRegistry;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Produces({MediaType.APPLICATION_XML})
public class HostedGameService {
    private final HostedGame hostedGame;
    private final ServiceRegistry serviceRegistry;

    // Uses the process-wide ServiceRegistry; the other constructor takes the registry that delete
    // uses to find a SaveGameProvider.
    HostedGameService(HostedGame hostedGame) {
        this(hostedGame, ServiceRegistry.get());
    }

    HostedGameService(HostedGame hostedGame, ServiceRegistry serviceRegistry) {
        this.hostedGame = hostedGame;
        this.serviceRegistry = serviceRegistry;
    }

    @GET
    public HostedGameDTO get(@Context HttpServletRequest request) {
        CardsPrincipal principal = GameService.getPrincipal(request);
        // An anonymous caller, or a principal that is not a player in this game, yields a null
        // player, so the DTO is built with a null player id.
        Player requestingPlayer = principal == null ? null : hostedGame.getPlayer(principal);
        return DTOUtils.toHostedGameDTO(requestingPlayer != null ? requestingPlayer.getId() : null).apply(hostedGame);
    }

    @DELETE
    public Response delete(@Context HttpServletRequest request) {
        final CardsPrincipal principal = GameService.getPrincipal(request);
        // The owner check, the state check, the save deletion and the removal all run inside this
        // one execute call.
        return hostedGame.execute(new Callable<Response>() {
            public Response call() throws Exception {
                Response response;
                // Anonymous callers, and principals whose id differs from the owner id, get 403
                // before the state is looked at.
                if (principal == null || !com.google.common.base.Objects.equal(principal.getId(), hostedGame.getOwnerId())) {
                    response = Response.status(Response.Status.FORBIDDEN).build();
                } else if (hostedGame.getState() != HostedGameDTO.State.PAUSED || !Iterables.isEmpty(Iterables.filter(hostedGame.getParticipants(), Player.isLoggedIn))) {
                    // Only a paused game without logged-in participants may be deleted
                    response = Response.status(Response.Status.CONFLICT).build();
                } else {
                    UUID gameId = hostedGame.getGameId();
                    try {
                        // The saved game, if a save provider is registered, is deleted before the
                        // hosted game is removed; if deletion fails the game stays hosted and the
                        // caller gets 500.
                        SaveGameProvider saveGameProvider = serviceRegistry.getService(SaveGameProvider.class);
                        if (saveGameProvider != null)
                            saveGameProvider.deleteGame(gameId);
                        if (hostedGame != null) {
                            hostedGame.remove();
                        }
                        // 204 No Content is returned once the save (if any) is deleted and the
                        // game is removed.
                        response = Response.noContent().build();
                    } catch (SaveGameProvider.SaveGameException ex) {
                        Logger.getLogger(HostedGameService.class.getName()).log(Level.WARNING, "Unable to delete game " + gameId, ex);
                        response = Response.serverError().build();
                    }
                }
                return response;
            }
        });
    }

    @PUT
    @Path("matchType")
    @Consumes({MediaType.TEXT_PLAIN})
    public Response setMatchType(@Context HttpServletRequest request, final MatchType matchType) {
        Response response;
        if (isOwner(request)) {
            // The match type must be one the game supports; otherwise the answer is 400 and the
            // game is left unchanged.
            if (!hostedGame.getSupportedMatchTypes().contains(matchType)) {
                response = Response.status(Response.Status.BAD_REQUEST).build();
            } else {
                hostedGame.setMatchType(matchType);
                response = Response.noContent().build();
            }
        } else {
            response = Response.status(Response.Status.FORBIDDEN).build();
        }
        return response;
    }

    @PUT
    @Path("matchThreshold")
    @Consumes({MediaType.TEXT_PLAIN})
    public Response setMatchThreshold(@Context HttpServletRequest request, final int matchThreshold) {
        Response response;
        if (isOwner(request)) {
            // The value from the request body is passed to the game as given; no range check
            // happens here.
            hostedGame.setMatchThreshold(matchThreshold);
            response = Response.noContent().build();
        } else {
            response = Response.status(Response.Status.FORBIDDEN).build();
        }
        return response;
    }

    // True only for an authenticated principal whose id equals the game's owner id; a missing
    // principal gives false.
    private boolean isOwner(HttpServletRequest request) {
        CardsPrincipal cp = GameService.getPrincipal(request);
        return cp != null && hostedGame.getOwnerId().equals(cp.getId());
    }

    @PUT
    @Path("start")
    public Response start(@Context HttpServletRequest request, @PathParam("gameId") UUID gameId) {
        if (isOwner(request)) {
            return hostedGame.execute(new Callable<Response>() {
                @Override
                public Response call() {
                    Response response;
                    try {
                        // start itself picks the HTTP status. Only a 2xx status fires the
                        // games-changed event, and the status is sent to the client either way,
                        // e.g. a 409 from start is returned as 409.
                        Response.Status result = hostedGame.start();
                        if (Response.Status.Family.SUCCESSFUL == result.getFamily()) {
                            CardServer.get().fireGamesChanged();
                        }
                        response = Response.status(result).build();
                    } catch (OperationRejectedException ex) {
                        Logger.getLogger(HostedGameService.class.getName()).log(Level.WARNING, "Unable to start game.", ex);
                        response = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
                    }
                    return response;
                }
            });
        } else {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
    }
}
