/*
 * Serves REST operations on one player of a hosted game: removing the player, reading their hand,
 * reading and changing their colour, and fetching their image. Each handler reads the caller's
 * principal from the servlet request first. It then passes a Callable to the shared WebExecutor
 * and returns whatever that Callable yields, so every access to the hosted game happens inside
 * execute. The player addressed is fixed at construction, while the caller's identity decides what
 * is allowed or shown.
 */
package com.prilarex.cards.server;

import com.google.common.base.Objects;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.games.Hand;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.MoreCollections;
import com.prilarex.utils.graphics.Colour;

import java.security.Principal;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Produces("application/xml")
public class PlayerService
{
    private final WebExecutor executor;
    private final HostedGameContext hostedGame;
    /**
     * The player this resource acts on; permission checks compare it with the owner's or the
     * caller's own player.
     */
    private final UUID playerId;

    PlayerService(WebExecutor executor, HostedGameContext gameContext, UUID playerId)
    {
        this.executor = executor;
        this.hostedGame = gameContext;
        this.playerId = playerId;
    }
    
    @DELETE
    public Response deletePlayer(@Context HttpServletRequest request)
    {
        // Resolved before the Callable is built and captured as final so the anonymous class can
        // read it.
        final Principal principal = GameService.getPrincipal(request);
        return executor.execute(new Callable<Response>() {
            @Override
            public Response call() throws Exception
            {
                PlayerPrincipal hostingPlayer = hostedGame.getPlayer(hostedGame.getOwnerId());
                // Only a caller whose principal equals the game owner's may remove players; anyone
                // else gets 401.
                if (!Objects.equal(hostingPlayer.getPrincipal(), principal))
                {
                    return Response.status(Response.Status.UNAUTHORIZED).build();
                }
                else
                {
                    // The owner cannot remove themselves (403), a false result from kickPlayer
                    // gives 404, and success gives 204 with no body.
                    if (hostingPlayer.getId().equals(playerId))
                        return Response.status(Response.Status.FORBIDDEN).build();
                    if (!hostedGame.kickPlayer(playerId))
                        return Response.status(Response.Status.NOT_FOUND).build();
                    return Response.noContent().build();
                }
            }      
        });
    }
    
    @GET
    @Path("hand")
    public PileDTO getHand(@Context HttpServletRequest request)
    {
        final Principal principal = GameService.getPrincipal(request);
        return executor.execute(new Callable<PileDTO>() 
        {            
            @Override
            public PileDTO call() throws Exception
            {
                PileDTO dto = new PileDTO();
                // Any caller may fetch any player's hand; the card faces are hidden below when the
                // hand is private and the caller is not its owner.
                PlayerPrincipal handOwner = hostedGame.getPlayer(playerId);
                Hand hand = handOwner.getHand();
                dto.setId(hand.getId());
                dto.setName(hand.getName());
                // The sequence number goes out in its toString form.
                dto.setSeqNo(hand.getSeqNo().toString());
                dto.setCardOrientation(CardOrientation.VERTICAL);
                dto.setPileOrientation(PileOrientation.EAST);
                // A private hand is sent to other callers as one face-down entry per card, while
                // its owner or anyone viewing a public hand gets full card DTOs.
                if (hand.isPrivate() && !Objects.equal(handOwner.getPrincipal(), principal))
                {
                    dto.setCards(MoreCollections.eagerlyTransform(hand.getView(), Cards.toFaceDownDTO));
                }
                else
                {
                    dto.setCards(MoreCollections.eagerlyTransform(hand.getView(), Cards.toCardDTO()));
                }
                return dto;
            }
        });
    }

    @GET
    @Path("colour")
    @Produces("text/plain")
    public int getColour()
    {
        // Returns the colour as a packed ARGB int served as plain text; no principal check is made
        // here.
        return executor.execute(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return hostedGame.getPlayer(playerId).getColour().getARGB();            
            }
        }).intValue();
    }

    @Consumes("text/plain")
    @PUT
    @Path("colour")
    public Response setColour(@Context HttpServletRequest request, final int colourARGB)
    {
        final Principal principal = GameService.getPrincipal(request);
        return executor.execute(new Callable<Response>() {

            @Override
            public Response call() throws Exception {
                Response response;
                // Looks up the caller's own logged-in player; only if that is the player this
                // resource addresses is the colour changed, otherwise, including when no logged-in
                // player matches, the answer is 403.
                Player player = hostedGame.getPlayer(principal, Player.isLoggedIn);
                if (player != null && playerId.equals(player.getId())) {
                    // Colour.fromARGB builds the colour from the int request body, and the game is
                    // passed along with it.
                    player.setColour(hostedGame.getGame(), Colour.fromARGB(colourARGB));
                    response = Response.ok().build();
                } else {
                    response = Response.status(Response.Status.FORBIDDEN).build();
                }
                return response;
            }
        });
    }

    @GET
    @Path("image")
    @Produces("image/png")
    public byte[] getImage()
    {
        return executor.execute(new Callable<byte []>() {
            @Override
            public byte[] call() throws Exception
            {
                byte[] image = hostedGame.getPlayer(playerId).getImage();
                // A player without an image yields 404 rather than an empty body.
                if (image == null)
                    throw new WebApplicationException(Response.Status.NOT_FOUND);
                return image;
            }
        });
    }
}
