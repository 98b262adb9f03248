/*
 * Lays out the Snap table: each player gets a face-down pile and a face-up snap pile, kept in the
 * per-player pile map under their names, and an unowned pool pile sits at the origin. createPiles
 * builds all of these through the game's operation processor and must run before cards are dealt
 * or any pile is looked up by player.
 */
package com.prilarex.cards.impl.games.snap;

import com.prilarex.cards.api.OperationTarget;
import com.prilarex.cards.api.Pile;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.PileAddOperation;
import com.prilarex.cards.api.games.Player;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.TableView;
import com.prilarex.utils.geometry.Points;
import com.prilarex.utils.state.OperationProcessor;
import com.prilarex.utils.state.OperationRejectedException;

import java.util.logging.Logger;

public class SnapTable extends TableView {

    private static final Logger log = Logger.getLogger(SnapTable.class.getName());
    private final SnapGame game;

    public SnapTable(SnapGame game) {
        super(game.getEventBus());
        this.game = game;
    }

    Pile getPlayerPile(Player player) {
        // Returns null if createPiles has not yet run for this player.
        return getPileMapForPlayer(player).get(SnapGame.PILE_PILE);
    }

    PileView getPoolPile()
    {
        return getPile(SnapGame.POOL_PILE);
    }

    /**
     * Builds the per-player pile views and adds them to the player's pile map; the pool and
     * unknown names throw, because the pool has no owner and is built by createPile(String).
     */
    private TablePileView createPile(Player p, String name) {
        TablePileView pile;
        switch (name) {
            case SnapGame.PILE_PILE:
                pile = new PilePile(game, new SimpleTablePile(game.getEventBus(), name, p));
                addPile(p, pile);
                break;
            case SnapGame.SNAP_PILE:
                pile = new SnapPile(getGame(), new SimpleTablePile(game.getEventBus(), name, p));
                addPile(p, pile);
                break;
            case SnapGame.POOL_PILE:
            default:
                throw new IllegalArgumentException();
        }
        return pile;
    }

    /**
     * The pool pile has a null owner, so it never shows up in any player's pile map and is found
     * by name through getPoolPile.
     */
    private TablePile createPile(String name) throws OperationRejectedException {
        TablePileView pile = new TablePileView(new SimpleTablePile(game.getEventBus(), name, null), PileView.Policy.FACE_UP);
        pile.setPos(Points.newPoint2D(0f,0f));
        // The add goes through the operation processor, so a rejection reaches createPiles as an
        // OperationRejectedException.
        game.getOperationProcessor().performOperation(null, game, new PileAddOperation(this, pile, true));
        return pile;
    }

    PileView getSnapPile(Player p) {
        return (PileView) getPileMapForPlayer(p).get(SnapGame.SNAP_PILE);
    }

    SnapGame getGame() {
        return game;
    }

    void createPiles(Iterable<? extends Player> players)
    {
        try {
            OperationProcessor<OperationTarget, Game> operationProcessor =
            game.getOperationProcessor();

                // For each player the face-down pile is added before the snap pile, and the pool
                // is added after all players.
                for (Player p : players) {
                    operationProcessor.performOperation(null, game,
                            new PileAddOperation(this, createPile(p, SnapGame.PILE_PILE), p.getId(), true));
                    operationProcessor.performOperation(null, game,
                            new PileAddOperation(this, createPile(p, SnapGame.SNAP_PILE), p.getId(), true));
                }
                createPile(SnapGame.POOL_PILE);
        } catch (OperationRejectedException e) {
            // A rejected pile add during setup leaves the table incomplete, so it is rethrown
            // unchecked.
            throw new RuntimeException("Unexpected OperationException", e);
        }
    }

}
