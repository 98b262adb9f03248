/*
 * Handles a player's call of Snap! in a snap game. It announces the call, then, unless a snap has
 * already succeeded this turn, groups the top cards of every player's snap pile and the pool pile
 * by rank. Piles whose top rank matches any other pile's are all moved whole onto the caller's
 * player pile; if none match, the caller's own snap pile is moved onto the pool as a penalty. Only
 * a successful snap sets the turn's snapped flag.
 */
package com.prilarex.cards.impl.games.snap;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prilarex.cards.api.CardAction;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.PlayingCard;
import com.prilarex.cards.api.games.ActionResponse;
import com.prilarex.cards.api.games.CardTransferOperation;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.resources.Resources;
import com.prilarex.cards.rest.api.Rank;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class SnapAction implements CardAction {
    public static final String NAME = "Snap!";
    private final Player player;
    public SnapAction(Player player) {
        this.player = player;
    }
    @Override
    public String getName() {
        return NAME;
    }
    /**
     * Empty piles add nothing; the top card is cast to PlayingCard to read its rank.
     */
    private void mapRankToPile(Map<Rank, List<PileView>> pileRanks, PileView snapPile) {
        if (!snapPile.isEmpty()) {
            PlayingCard topCard = (PlayingCard) snapPile.getTopCard();
            List<PileView> piles = pileRanks.get(topCard.getRank());
            if (piles == null) {
                piles = Lists.newArrayList();
                pileRanks.put(topCard.getRank(), piles);
            }
            piles.add(snapPile);
        }
    }
    @Override
    public ActionResponse execute(UUID principalId, Game game) throws OperationRejectedException {
        SnapGame snapGame = (SnapGame)game;
        SnapTable table = snapGame.getTable();
        // Sent before the turn check, so even a late snap is announced.
        snapGame.sendMessage(player, Resources.getString("SnapAction.snapMessage"));
        ActionResponse response;
        if (snapGame.getState().isSnappedThisTurn()) {
            response = ActionResponse.NULL_RESPONSE;
        } else {
            Map<Rank, List<PileView>> pileRanks = Maps.newHashMap();
            for (Player p : snapGame.getContext().getPlayers()) {
                PileView snapPile = table.getSnapPile(p);
                mapRankToPile(pileRanks, snapPile);
            }
            mapRankToPile(pileRanks, table.getPoolPile());
            List<PileView> snappedPiles = Lists.newArrayList();
            for (List<PileView> piles : pileRanks.values()) {
                // A rank needs at least two piles to count. Example: snap piles topped by 7, 7 and
                // 3 with a pool topped by 3 give two matched groups, and all four piles are taken.
                if (piles.size() > 1) {
                    snappedPiles.addAll(piles);
                }
            }
            List<? extends CardOperation> ops;
            if (!snappedPiles.isEmpty()) {
                ops = generateSnapOperations(table, snappedPiles);
                // Set only on success, so a wrong call can be made, and penalised, again in the
                // same turn.
                snapGame.getState().setSnappedThisTurn(true);
            } else {
                ops = generateLosingSnapOperations(table);
            }
            for (CardOperation op : ops) {
                // Operations run in list order with no principal; a rejection stops the rest and
                // propagates.
                game.getOperationProcessor().performOperation(null, game, op);
            }
            response = ActionResponse.NULL_RESPONSE;
        }
        return response;
    }
    private List<? extends CardOperation> generateLosingSnapOperations(SnapTable table) {
        Pile snapPile = table.getSnapPile(player);
        PileView poolPile = table.getPoolPile();
        // Moves the whole snap pile, indices 0 to size, into the pool at its current size, which
        // is the end of the pool.
        CardTransferOperation op = new CardTransferOperation(snapPile.expressionFor(0, snapPile.size()), poolPile, poolPile.size(), false, true);
        return Collections.singletonList(op);
    }
    private List<CardOperation> generateSnapOperations(SnapTable table, List<PileView> snappedPiles) {
        List<CardOperation> operations = Lists.newArrayList();
        PileView playerPile = (PileView) table.getPlayerPile(player);
        for (Pile pile : snappedPiles) {
            // Each matched pile is transferred whole and inserted at index 0 of the caller's
            // player pile.
            operations.add(new CardTransferOperation(pile.expressionFor(0, pile.size()), playerPile, 0, true, true));
        }
        CardOperation.makeFauxConcurrentOpsSequential(operations);
        return operations;
    }
}
