/*
 * Exposes one pile of a hosted game as a REST resource: reading it, creating it, rotating cards,
 * moving card ranges into it, checking whether a card may be taken, running named pile actions and
 * listing extra actions. The constructor resolves the game and the pile once per request, and each
 * handler then hands its work to game.execute as a Callable. Most mutating handlers follow the
 * same order: compare the client's seqNo with the pile's current one (409 on mismatch), require an
 * active effective player (403), ask the pile whether the move is permitted, and only then submit
 * an operation to the game's operation processor.
 */
package com.prilarex.cards.server;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.Card;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.CardExpression;
import com.prilarex.cards.api.games.CardRotateOperation;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.OperationPermissionsException;
import com.prilarex.cards.api.games.PileAddOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.TableView;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.ErrorDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.cards.rest.api.actions.ActionInfoDTO;
import com.prilarex.cards.security.CardsPrincipal;
import com.prilarex.utils.MoreCollections;
import com.prilarex.utils.Pair;
import com.prilarex.utils.geometry.Points;
import com.prilarex.utils.state.OperationRejectedException;
import com.prilarex.utils.state.StateNo;

import java.security.Principal;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Produces(MediaType.APPLICATION_XML)
public class PileService {
    private final HostedGame game;
    private final UUID pileId;
    /**
     * Null when the id matches neither a table pile nor any player's hand; putPile requires it to
     * be null, and the other handlers reach it through getPile(), which turns null into a 404.
     */
    private Pile pile;

    /**
     * Unknown game ids fail with 404 straight away, but an unknown pile id does not, so that a PUT
     * can still create a pile under that id.
     */
    public PileService(UUID gameId, UUID pileId) {
        game = CardServer.get().getHostedGame(gameId);
        if (game == null) {
            throw new WebApplicationException("No such game ID", Response.Status.NOT_FOUND);
        }
        TableView table = game.getGame().getTable();
        this.pileId = pileId;
        pile = table.getPile(pileId);
        if (pile == null) {
            // Hands are not table piles, so they are searched separately; the first player whose
            // hand id matches is used.
            for (PlayerPrincipal player : game.getPlayers()) {
                if (pileId.equals(player.getHand().getId())) {
                    pile = player.getHand();
                    break;
                }
            }
        }
    }

    private Pile getPile() throws WebApplicationException {
        if (pile == null) {
            throw new WebApplicationException("No such pile ID", Response.Status.NOT_FOUND);
        }
        return pile;
    }

    /**
     * Creates a new table pile under this resource's pileId and returns its seqNo as text, or an
     * empty string on a dry run. A template pile, when given and of the right type, overrides the
     * DTO's card and pile orientation and lends its policy. New piles must arrive empty: seqNo,
     * cards and default action are all rejected with 400.
     */
    @PUT
    @Produces(MediaType.TEXT_PLAIN)
    public String putPile(@Context HttpServletRequest request,
                          @QueryParam("owner") UUID ownerId,
                          @QueryParam("dryRun") boolean dryRun,
                          @QueryParam("templatePile") UUID templatePileId,
                          PileDTO pileDTO) {
        if (pile != null) {
            throw new WebApplicationException("Pile already exists", Response.Status.CONFLICT);
        }
        CardsPrincipal principal = GameService.getPrincipal(request);
        return game.execute(new Callable<String>() {
            @Override
            public String call() {
                Player owner = null;
                Player player;
                // Any NoSuchElementException from either lookup below becomes 401, so an unknown
                // owner id is reported the same way as an unknown caller.
                if(principal == null) {
                    throw new WebApplicationException(Response.Status.UNAUTHORIZED);
                }
                try {
                    if (ownerId != null) {
                        owner = game.getPlayer(ownerId);
                    }
                    player = game.getEffectivePlayer(principal);
                } catch (NoSuchElementException e) {
                    throw new WebApplicationException(Response.Status.UNAUTHORIZED);
                }
                if (!Player.isActive.apply(player)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                Pile templatePile = null;
                if (templatePileId != null) {
                    templatePile = game.getGame().getPileOrHand(templatePileId);
                }
                // Automatic placement below only works from an owner's existing piles, so an
                // ownerless pile must come with an explicit position.
                if (owner == null && pileDTO.getLayoutInfo() == null) {
                    throw new WebApplicationException("Must specify layout if no owner.", Response.Status.BAD_REQUEST);
                }
                if (!Strings.isNullOrEmpty(pileDTO.getSeqNo())) {
                    throw new WebApplicationException("Cannot specify seqNo for new pile", Response.Status.BAD_REQUEST);
                }
                if (!pileDTO.getCards().isEmpty()) {
                    throw new WebApplicationException("Cannot specify cards for new pile", Response.Status.BAD_REQUEST);
                }
                if (!Strings.isNullOrEmpty(pileDTO.getDefaultAction())) {
                    throw new WebApplicationException("Cannot specify a default action for new pile", Response.Status.BAD_REQUEST);
                }
                String name = pileDTO.getName();
                // With no name supplied, the pile is named by its UUID string.
                if (Strings.isNullOrEmpty(name)) {
                    name = pileId.toString();
                }
                // This local shadows the HostedGame field, which is why the field is reached
                // through PileService.this.
                Game game =  PileService.this.game.getGame();
                TablePile pile = new SimpleTablePile(game.getEventBus(), name, owner, pileId);
                CardOrientation cardOrientation;
                // Template orientation is only used when the template is a TablePile; otherwise
                // the DTO value is used, and null in either case falls back to VERTICAL here and
                // STACK below.
                if (templatePile instanceof TablePile) {
                    cardOrientation = ((TablePile) templatePile).getCardOrientation();
                } else {
                    cardOrientation = pileDTO.getCardOrientation();
                }
                if (cardOrientation == null) {
                    cardOrientation = CardOrientation.VERTICAL;
                }
                pile.setCardOrientation(cardOrientation);
                PileOrientation pileOrientation;
                if (templatePile instanceof TablePile) {
                    pileOrientation = ((TablePile) templatePile).getOrientation();
                } else {
                    pileOrientation = pileDTO.getPileOrientation();
                }
                if (pileOrientation == null) {
                    pileOrientation = PileOrientation.STACK;
                }
                pile.setOrientation(pileOrientation);
                if (pileDTO.getLayoutInfo() != null) {
                    pile.setPreferredSize(pileDTO.getLayoutInfo().getPreferredSize());
                    pile.setPos(Points.newPoint2D(pileDTO.getLayoutInfo().getPileX(), pileDTO.getLayoutInfo().getPileY()));
                } else {
                    // The new pile is placed one unit right of the owner's rightmost pile, at y 0.
                    // Example: existing piles at x 0 and 2.5 plus one with no position (counted as
                    // 0) give maxX 2.5 and a new pile at (3.5, 0); an owner with no piles keeps
                    // maxX at -1 and gets x 0.
                    if (owner != null) {
                        float maxX = -1.0f;
                        for (TablePile tp : game.getTable().getPilesForPlayer(owner)) {
                            maxX = Math.max(maxX, tp.getPos() != null ? tp.getPos().getX() : 0.0f);
                        }
                        pile.setPos(Points.newPoint2D(maxX + 1.0f, 0.0f));
                    }
                }
                // A null view is treated as the caller not being allowed to create the pile.
                TablePileView pileView = game.getTable().createTablePileView(pile);
                // TODO tryCreate for pile view?  To work out whether they can see, etc.
                if (pileView == null) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }

                if (templatePile instanceof PileView) {
                    pileView.setPolicy(((PileView) templatePile).getPolicy());
                }

                // offer asks the table whether this player may add the view; the same check gates
                // dry runs, so a dry run answers whether the real call would be accepted.
                boolean allowed = game.getTable().offer(pileView, player);
                if (!allowed) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                } else {
                    String s;
                    if (dryRun) {
                        s = "";
                    } else {
                        try {
                            // The two operations differ only in whether the owner's id is
                            // attached.
                            if (owner == null) {
                                game.getOperationProcessor().performOperation(player.getId(), game, new PileAddOperation(game.getTable(), pileView, false));
                            } else {
                                game.getOperationProcessor().performOperation(player.getId(), game, new PileAddOperation(game.getTable(), pileView, owner.getId(), false));
                            }
                            // need to get the pile we just created so we can read the seqno.
                            s = game.getPileOrHand(pileId).getSeqNo().toString();
                        } catch (OperationRejectedException e) {
                            // A rejection by the operation processor is reported as a conflict.
                            throw new WebApplicationException("Unable to perform operation", Response.Status.CONFLICT);
                        }
                    }
                    return s;
                }
            }
        });
    }

    /**
     * Builds a table-pile DTO for table piles and a plain pile DTO otherwise (such as a hand),
     * both for the player found from the request's principal.
     */
    @GET
    public PileDTO getPile(@Context HttpServletRequest request)  {
        Principal principal = GameService.getPrincipal(request);
        return game.execute(new Callable<PileDTO>() {
            @Override
            public PileDTO call() throws Exception {
                //noinspection ConstantConditions
                return getPile() instanceof TablePile ? game.getGame().toTablePileDTO(game.getPlayer(principal)).apply((TablePile) pile) : game.getGame().toPileDTO(game.getPlayer(principal)).apply(getPile());
            }
        });
    }

    /**
     * Runs a pile action by the name sent as plain text. An action name the game cannot build
     * (null) and an operation the game rejects both give 400, a permissions failure gives 403,
     * success gives 204.
     */
    @Consumes(MediaType.TEXT_PLAIN)
    @PUT
    @Path("action")
    public Response submitAction(@Context HttpServletRequest request, String name)  {
        Principal principal = GameService.getPrincipal(request);
        return game.execute(new Callable<Response>() {
            @Override
            public Response call() {
                Response response;
                Player cardPlayer = game.getEffectivePlayer(principal);
                if (!Player.isActive.apply(cardPlayer)) {
                    response = Response.status(Response.Status.FORBIDDEN).build();
                } else {
                    CardAction action = game.getGame().createPileAction(getPile(), cardPlayer, name);
                    if (action != null) {
                        try {
                            action.execute(cardPlayer.getId(), game.getGame());
                        } catch (OperationPermissionsException e) {
                            return Response.status(Response.Status.FORBIDDEN).build();
                        } catch (OperationRejectedException e) {
                            return Response.status(Response.Status.BAD_REQUEST).build();
                        }
                        response = Response.noContent().build();
                    } else {
                        response = Response.status(Response.Status.BAD_REQUEST).build();
                    }
                }
                return response;
            }
        });
    }

    /**
     * Rotates the card at destIndex by a relative amount. The index must lie in [0, size), and the
     * submitted seqNo must equal the pile's current seqNo string exactly, so a missing seqNo
     * always yields 409.
     */
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @POST
    @Path("{cardIndex}/rotate")
    public Response rotateGesture(@Context HttpServletRequest request,
                                  @PathParam("cardIndex") int destIndex,
                                  @FormParam("rotation") int rotation,
                                  @FormParam("seqNo") final String initialSeqNo,
                                  @FormParam("opId") UUID opId)  {
        Principal principal = GameService.getPrincipal(request);
        return game.execute(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                if (destIndex < 0 || destIndex >= getPile().size()) {
                    throw new WebApplicationException(Response.Status.BAD_REQUEST);
                }
                if (!getPile().getSeqNo().toString().equals(initialSeqNo)) {
                    throw new WebApplicationException(Response.Status.CONFLICT);
                }

                Player player = game.getEffectivePlayer(principal);
                if (!Player.isActive.apply(player)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                // verify that we're allowed to rotate this card
                int finalRotation = getPile().get(destIndex).getRotation() + rotation;
                // Only PileView piles can grant rotation; any other pile type refuses with 403.
                if (!(getPile() instanceof PileView) || !((PileView) getPile()).tryRotate(player, destIndex, destIndex + 1, finalRotation)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                // A client-supplied opId is passed through; without one a random id is generated.
                CardRotateOperation op = new CardRotateOperation(opId == null ? UUID.randomUUID() : opId,
                        getPile(), destIndex, rotation, false);
                try {
                    game.getGame().getOperationProcessor().performOperation(player.getId(),
                            game.getGame(), op);
                } catch (OperationRejectedException e) {
                    throw new WebApplicationException(Response.Status.CONFLICT);
                }
                return Response.noContent().build();
            }
        });
    }

    /**
     * Moves the range [start, end) of a source pile into this pile at destIndex, optionally
     * flipped and reversed. Both piles' seqNos must be supplied (400 otherwise) and must match
     * their current values (409 otherwise). A dry run performs only the take and offer checks; a
     * real run also needs a changeId.
     */
    @Consumes(MediaType.APPLICATION_XML)
    @POST
    @Path("{cardIndex}")
    @Produces(MediaType.APPLICATION_XML)
    public Response pileGesture(@Context HttpServletRequest request,
                                final CardExpressionDTO sourceCard,
                                @PathParam("cardIndex") int destIndex,
                                @QueryParam("dryRun") boolean isDryRun,
                                @QueryParam("changeId") final UUID changeId,
                                @QueryParam("seqNo") final String destSeqNo) {

        Principal principal = GameService.getPrincipal(request);
        return game.execute(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                if (sourceCard == null || sourceCard.getSourcePileId() == null) {
                    throw new WebApplicationException(Response.Status.BAD_REQUEST);
                }
                Pile sourcePile = game.getGame().getPileOrHand(sourceCard.getSourcePileId());
                if (sourcePile == null || Strings.isNullOrEmpty(sourceCard.getSourceSeqNo()) || Strings.isNullOrEmpty(destSeqNo)) {
                    throw new WebApplicationException(Response.Status.BAD_REQUEST);
                }
                if (!sourcePile.getSeqNo().equals(StateNo.fromString(sourceCard.getSourceSeqNo())) ||
                        !pile.getSeqNo().equals(StateNo.fromString(destSeqNo))) {
                    throw new WebApplicationException(Response.Status.CONFLICT);
                }
                // Sentinel indices are resolved against each pile's current size. Example: with
                // five source cards, INDEX_TOP and INDEX_AFTER_TOP as start and end become 4 and
                // 5, selecting just the top card.
                int realSourceStartIndex = toRealIndex(sourcePile, sourceCard.getSourceCardStartIndex());
                int realSourceEndIndex = toRealIndex(sourcePile, sourceCard.getSourceCardEndIndex());
                int realDestIndex = toRealIndex(getPile(), destIndex);
                Response response;
                // Rejects an empty or inverted range and one running past the source pile's end; a
                // negative start, such as INDEX_TOP on an empty pile resolving to -1, fails here.
                if (realSourceStartIndex < 0 || realSourceEndIndex <= realSourceStartIndex || realSourceEndIndex > sourcePile.size()) {
                    response = Response.status(Response.Status.BAD_REQUEST).build();
                } else {
                    // subList, Lists.transform and Lists.reverse all give views, so the cards are
                    // read from the source pile when the list is traversed rather than copied
                    // here.
                    List<Card> cards = sourcePile.getView().subList(realSourceStartIndex, realSourceEndIndex);
                    if (sourceCard.isFlip()) {
                        cards = Lists.transform(cards, Cards.toFlipped);
                    }
                    if (sourceCard.isReverse()) {
                        cards = Lists.reverse(cards);
                    }
                    Player player = game.getEffectivePlayer(principal);
                    if (!Player.isActive.apply(player)) {
                        response = Response.status(Response.Status.FORBIDDEN).build();
                    } else {
                        // The source must allow the take before the destination is asked to accept
                        // the cards; whichever check fails supplies the reason string sent back.
                        Pair<Boolean, String> allowed = sourcePile.tryTakeWithReason(player, realSourceStartIndex, realSourceEndIndex);
                        if (allowed.first) {
                            allowed = getPile().offerWithReason(cards, sourcePile, realSourceStartIndex, realDestIndex);
                        }
                        if (allowed.first && !isDryRun) {
                            if (changeId == null || Strings.isNullOrEmpty(destSeqNo)) {
                                return Response.status(Response.Status.BAD_REQUEST).build();
                            }
                            // The expression records the resolved indices and the source seqNo the
                            // client saw, alongside the destination id and seqNo in the operation.
                            CardExpression expr = new CardExpression.Builder()
                                    .withSourceId(sourceCard.getSourcePileId())
                                    .withInitialStateNo(sourceCard.getSourceSeqNo())
                                    .withStartIndex(realSourceStartIndex)
                                    .withAfterEndIndex(realSourceEndIndex)
                                    .withFlip(sourceCard.isFlip())
                                    .withReverse(sourceCard.isReverse())
                                    .build();
                            CardTransferOperation op = new CardTransferOperation(changeId,
                                    expr,
                                    Pair.of(getPile().getId(), destSeqNo),
                                    realDestIndex,
                                    false,
                                    false);
                            try {
                                game.getGame().getOperationProcessor().performOperation(player.getId(),
                                        game.getGame(), op);
                            } catch (OperationRejectedException e) {
                                throw new WebApplicationException(Response.Status.CONFLICT);
                            }
                        }
                        if (allowed.first) {
                            response = Response.noContent().build();
                        } else {
                            // The refusal reason, when there is one, is sent as the user message
                            // of an XML ErrorDTO; otherwise the 403 has no body.
                            Response.ResponseBuilder builder = Response.status(Response.Status.FORBIDDEN);
                            if (!Strings.isNullOrEmpty(allowed.second)) {
                                ErrorDTO error = new ErrorDTO();
                                error.setUserMessage(allowed.second);
                                builder = builder.entity(error).type(MediaType.APPLICATION_XML_TYPE);
                            }
                            response = builder.build();
                        }
                    }
                }
                return response;
            }
        });
    }

    /**
     * Turns the INDEX_TOP and INDEX_AFTER_TOP sentinels into concrete positions for this pile;
     * every other value, including negatives, is returned unchanged. Example: on a pile of three
     * cards, INDEX_TOP gives 2 and INDEX_AFTER_TOP gives 3; on an empty pile INDEX_TOP gives -1.
     */
    static int toRealIndex(Pile pile, int index) {
        if (index == CardExpressionDTO.INDEX_TOP) {
            index = pile.getView().size() - 1;
        } else if (index == CardExpressionDTO.INDEX_AFTER_TOP) {
            index = pile.getView().size();
        }
        return index;
    }

    /**
     * Only asks whether the player could take the single card at cardIndex, answering 204 or 403;
     * no operation is performed. The seqNo is optional: when empty the check is skipped, when
     * given and stale the answer is 409.
     */
    @DELETE @Path("{cardIndex}")
    public Response canTakeCard(@Context HttpServletRequest request,
                                @PathParam("cardIndex") int cardIndex,
                                @QueryParam("seqNo") final String seqNo) {
        Principal principal = GameService.getPrincipal(request);
        return game.execute(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                int realCardIndex = toRealIndex(getPile(), cardIndex);
                // have a look at the seqNo first
                Response response;
                if (!Strings.isNullOrEmpty(seqNo) && !getPile().getSeqNo().equals(StateNo.fromString(seqNo))) {
                    response = Response.status(Response.Status.CONFLICT).build();
                } else {
                    Player player = game.getEffectivePlayer(principal);
                    if (!Player.isActive.apply(player)) {
                        response = Response.status(Response.Status.FORBIDDEN).build();
                    } else {
                        // An empty pile is refused before tryTake is consulted.
                        if (!getPile().isEmpty() && getPile().tryTake(player, realCardIndex, realCardIndex + 1)) {
                            response = Response.noContent().build();
                        } else {
                            response = Response.status(Response.Status.FORBIDDEN).build();
                        }
                    }
                }
                return response;
            }
        });
    }

    @GET
    @Path("extendedActions")
    public List<ActionInfoDTO> getExtendedActions(@Context HttpServletRequest request) {
        Principal principal = GameService.getPrincipal(request);
        // The path prefix is computed before the Callable runs because it needs the request; it is
        // then used to build the URLs in each action DTO.
        final String contextPath = request.getServletContext().getContextPath() + request.getServletPath();
        return game.execute(new Callable<List<ActionInfoDTO>>() {
            @Override
            public List<ActionInfoDTO> call() throws Exception {
                Player player = game.getPlayer(principal);
                // eagerlyTransform converts the actions up front, so the returned list does not
                // depend on the pile after the Callable finishes.
                return MoreCollections.eagerlyTransform(pile.getExtendedActions(player), DTOUtils.toActionInfoDTO(contextPath));
            }
        });
    }



}
