/*
 * Builds and arranges the Canasta table: a shared stock and discard pile made in the constructor,
 * plus bonus and meld piles kept per partnership and created only when first needed. Piles made
 * later are added through the game's operation processor as PileAddOperations. After each add,
 * layoutPiles puts that partnership's piles back in a single row. Meld piles are named Meld1,
 * Meld2 and so on, and any partnership pile whose name contains "Meld" counts as a meld. Pile
 * lookups elsewhere rely on the fixed names "Stock", "Discard" and "Bonus".
 */
package com.prilarex.cards.impl.games.canasta;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.prilarex.cards.api.CardOperation;
import com.prilarex.cards.api.games.PileAddOperation;
import com.prilarex.cards.api.games.PilePosChangeOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.TableView;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.Comparators;
import com.prilarex.utils.Pair;
import com.prilarex.utils.geometry.Points;
import com.prilarex.utils.id.Uuids;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

class CanastaTable extends TableView
{
    private static final String PILE_MELD_PREFIX = "Meld";
    private static final long serialVersionUID = 1L;
    private final CanastaGame game;
    
    public CanastaTable(CanastaGame game, EventBus eventBus)
    {
        // The stock and discard piles are added directly with addPile rather than through an
        // operation, and their names are what getDiscard and the deal and collect actions look
        // them up by.
        super(eventBus);
        this.game = game;
        TablePileView stockPile = new StockPile(game, new SimpleTablePile(game.getEventBus(), "Stock", null));
        stockPile.setPreferredSize(64);
        addPile(stockPile);
        TablePileView discardPile = new DiscardPile(game, new SimpleTablePile(game.getEventBus(), "Discard", null));
        addPile(discardPile);
    }
    
    /**
     * Looks up the partnership's "Bonus" pile. It returns null when there is none and create is
     * false, so callers passing false must handle null. When creating, it builds a face-up pile
     * turned east, adds it with no principal and the flag set to true, then lays out the
     * partnership's piles again. A rejected add is rethrown as an unchecked RuntimeException.
     */
    public TablePileView getBonusPile(String partnership, boolean create)
    {
        TablePileView bonusPile = Iterables.tryFind(getPartnershipPiles(partnership), Names.withName("Bonus")).orNull();
        if (bonusPile == null && create)
        {
            bonusPile = new TablePileView(new SimpleTablePile(game.getEventBus(), "Bonus", null), PileView.Policy.FACE_UP);
            bonusPile.setOrientation(PileOrientation.EAST);
            try
            {
                game.getOperationProcessor().performOperation(null, game, new PileAddOperation(this, bonusPile, partnership, true));
                layoutPiles(null, partnership);
            }
            catch (OperationRejectedException e)
            {
                throw new RuntimeException("Unable to create bonus pile");
            }
        }
        return bonusPile;
    }

    public PileView getOrCreateBonusPile(Player player)
    {
        String partnership = game.getPartnership(player).get();
        return getBonusPile(partnership, true);
    }
    
    /**
     * Tries Meld1, Meld2 and onward until a name is missing, and returns the first existing empty
     * pile with false. Example: Meld1 holds cards and Meld2 is empty, so it returns Meld2 and
     * false. If Meld1 and Meld2 both hold cards, Meld3 is not found, so i is 3 and a new Meld3 is
     * created and returned with true. The scan stops at the first missing number, so that number
     * is reused even if higher-numbered piles exist.
     */
    public Pair<PileView, Boolean> getOrCreateEmptyMeldPile(UUID principalId, String partnership, boolean systemOperation)
    {
        int i = 0;
        TablePileView pile;
        Iterable<? extends TablePileView> piles = getMeldPiles(partnership);
        do
        {
            i++;
            pile = Iterables.tryFind(piles, Names.withName(PILE_MELD_PREFIX + i)).orNull();
            if (pile != null && pile.isEmpty())
                return Pair.of((PileView)pile, false);
        }
        while (pile != null);
        // Need to create the pile
        MeldPile newPile = new MeldPile(game, new SimpleTablePile(game.getEventBus(), PILE_MELD_PREFIX + i, null));
        CardOperation addPileOp = new PileAddOperation(this, newPile, partnership, systemOperation);
        try
        {
            game.getOperationProcessor().performOperation(principalId, game, addPileOp);
            layoutPiles(null, partnership);
            return Pair.of((PileView)newPile, true);
        }
        catch (OperationRejectedException ex)
        {
            throw new RuntimeException("Unable to add meld pile", ex);
        }
    }
    
    public Pair<PileView, Boolean> getOrCreateEmptyMeldPile(Player player, boolean systemOperation)
    {
        return getOrCreateEmptyMeldPile(player.getId(), game.getPartnership(player).get(), systemOperation);
    }
    
    public Iterable<? extends TablePileView> getMeldPiles(Player player)
    {
        String partnership = game.getPartnership(player).get();
        return getMeldPiles(partnership);
    }
    
    public Iterable<? extends TablePileView> getMeldPiles(String partnership)
    {
        // containsPattern treats the prefix as a regular expression and matches it anywhere in the
        // name, so any pile whose name contains "Meld" is included.
        return Iterables.filter(getPartnershipPiles(partnership), Predicates.compose(Predicates.containsPattern(PILE_MELD_PREFIX), Names.getName));
    }

    public String getPartnershipForPile(UUID pileId)
    {
        // Checks each partnership's piles for the given id and returns the first partnership name
        // that owns it, or null if no partnership does.
        for (String s: Iterables.transform(game.getPartnerships(), Names.getName))
        {
            if (Iterables.tryFind(game.getTable().getPartnershipPiles(s), Uuids.withId(pileId)).isPresent())
                return s;
        }
        return null;
    }
    
    DiscardPile getDiscard()
    {
        // The cast relies on the constructor having registered a DiscardPile under this name.
        return (DiscardPile)getPile("Discard");
    }
    
    /**
     * Puts one partnership's piles in a row at y 0. The bonus pile goes at x 0. Canastas follow
     * half a unit apart, so they overlap. Non-empty melds and then empty piles follow one unit
     * apart. Both card-holding lists are sorted by CanastaGame.meldRank, and empty piles keep the
     * order the table returns them in. Example: a bonus pile and two canastas put the bonus at 0
     * and the canastas at 1 and 1.5. x then becomes 2, the extra step makes it 3, and the first
     * meld lands at 3.
     */
    void layoutPiles(UUID principalId, String partnership) throws OperationRejectedException
    {
        TablePileView bonusPile = game.getTable().getBonusPile(partnership, false);
        List<TablePileView> canastaPiles = Lists.newArrayList();
        List<TablePileView> meldPiles = Lists.newArrayList();
        List<TablePileView> emptyPiles = Lists.newArrayList();
        for (TablePileView pile: getPartnershipPiles(partnership))
        {
            // The bonus pile is skipped by reference so it is never counted as a canasta, meld or
            // empty slot.
            if (bonusPile != pile)
            {
                if (CanastaGame.isCanasta.apply(pile))
                    canastaPiles.add(pile);
                else if (!pile.isEmpty())
                    meldPiles.add(pile);
                else
                    emptyPiles.add(pile);
            }
        }
        Collections.sort(canastaPiles, Comparators.of(CanastaGame.meldRank));
        Collections.sort(meldPiles, Comparators.of(CanastaGame.meldRank));
        float x = 0;
        if (bonusPile != null)
        {
            // A move is issued only when the x position differs, so piles already in place cause
            // no position-change operation.
            if (x != bonusPile.getPos().getX())
            {
                movePile(principalId, bonusPile, x);
            }
            x++;
        }
        for (TablePileView pile: canastaPiles)
        {
            if (x != pile.getPos().getX())
            {
                movePile(principalId, pile, x);
            }
            x += .5;
        }
        if (!canastaPiles.isEmpty())
            x++;
        for (TablePileView pile: meldPiles)
        {
            if (x != pile.getPos().getX())
            {
                movePile(principalId, pile, x);
            }
            x++;
        }
        for (TablePileView pile: emptyPiles)
        {
            if (x != pile.getPos().getX())
            {
                movePile(principalId, pile, x);
            }
            x++;
        }
    }

    private void movePile(UUID principalId, TablePileView pile, float newX) throws OperationRejectedException
    {
        // Every pile is placed on the y 0 line, and only the x coordinate varies.
        PilePosChangeOperation op = new PilePosChangeOperation(pile, Points.newPoint2D(newX, 0));
        game.getOperationProcessor().performOperation(principalId, game, op);
    }

    boolean isCanastaPresent(Player player)
    {
        // True as soon as any of the player's partnership meld piles passes CanastaGame.isCanasta.
        return Iterables.tryFind(getMeldPiles(player), CanastaGame.isCanasta).isPresent();
    }
}
