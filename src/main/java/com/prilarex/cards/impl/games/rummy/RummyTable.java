/*
 * Lays out the Rummy table: a shared stock and discard pile created up front, plus meld piles
 * owned by each player and recognised by a name that starts with Meld. Meld piles are numbered by
 * index, placed one unit to the right of the rightmost existing meld, and added or removed only
 * through the game's operation processor. reset trims each player back to one meld pile.
 */
package com.prilarex.cards.impl.games.rummy;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.games.PileAddOperation;
import com.prilarex.cards.api.games.PileRemoveOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.TableView;
import com.prilarex.utils.empty.Emptyables;
import com.prilarex.utils.geometry.Points;
import com.prilarex.utils.name.HasName;
import com.prilarex.utils.name.Names;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.List;
import java.util.Map;

/**
 * Rummy table.
 *
 * <p>Contains a single stock and discard pile, and a list of meld piles per player</p>
 */
class RummyTable extends TableView {
    private static final String PILE_PREFIX_MELD = "Meld";

    private static final long serialVersionUID = 1L;

    /**
     * Matches any named pile whose name begins with Meld, so Meld1 and Meld10 both count.
     */
    private static final Predicate<HasName> isMeld = Predicates.compose(new Predicate<String>() {
        @Override
        public boolean apply(String input) {
            return input.startsWith(PILE_PREFIX_MELD);
        }
    }, Names.getName);

    private final RummyGame game;

    /**
     * Construct a new table
     *
     * @param game game to use for reference
     */
    public RummyTable(RummyGame game) {
        super(game.getEventBus());

        this.game = game;
        // Both shared piles have a null owner; other classes look them up by these names.
        TablePileView stockPile = new StockPile(game, new SimpleTablePile(game.getEventBus(), "Stock", null));
        addPile(stockPile);
        TablePileView discardPile = new DiscardPile(game, new SimpleTablePile(game.getEventBus(), "Discard", null));
        addPile(discardPile);
    }

    public TablePileView getMeldPile(Player player, int idx) {
        Map<String, TablePileView> pileMap = getPileMapForPlayer(player);
        // Returns null when the player has no pile map; index 2 looks up the pile named Meld2.
        return pileMap != null ? pileMap.get(PILE_PREFIX_MELD + idx) : null;
    }

    TablePileView createMeldPile(Player owner, int index) throws OperationRejectedException {
        // Create a new meld pile
        TablePileView meldPile = new MeldPile(game, new SimpleTablePile(game.getEventBus(), PILE_PREFIX_MELD + index, owner));

        // Set meld pile position
        float x = 0;
        // The new pile is not added yet, so only existing melds count: with melds at x 1 and 2 it
        // goes to x 3, and a player's first meld goes to x 1.
        for (TablePileView pv : getMeldPiles(owner)) {
            x = Math.max(x, pv.getPos().getX());
        }
        meldPile.setPos(Points.newPoint2D(1 + x, 0f));

        // Add it to player
        game.getOperationProcessor().performOperation(null, game, new PileAddOperation(this, meldPile, owner.getId(), true));

        return meldPile;
    }

    Iterable<? extends TablePileView> getMeldPiles(Player player) {
        // A lazy filtered view of the player's piles, so it reflects later additions and removals.
        return Iterables.filter(getPileMapForPlayer(player).values(), isMeld);
    }

    PileView getEmptyMeldPile(Player player) {
        // Filters every pile mapped to the player by emptiness, not only melds; Guava's
        // getOnlyElement throws when there is none or more than one.
        return Iterables.getOnlyElement(Iterables.filter(getPileMapForPlayer(player).values(), Emptyables.isEmpty));
    }

    void reset() throws OperationRejectedException {
        for (Player p : game.getContext().getPlayers()) {
            // Remove all but the first meld pile from each player
            List<? extends PileView> meldPilesToRemove = Lists.newArrayList(Iterables.skip(getMeldPiles(p), 1));
            for (PileView pv : meldPilesToRemove) {
                game.getOperationProcessor().performOperation(null, game, new PileRemoveOperation(this, pv, p.getId()));
            }
        }
    }
}
