/*
 * Lays out the solitaire piles and gives each one its name, card-facing policy and position.
 * SolitaireGame and StockPile look piles up by these exact names ("Stock", "Discard", the
 * foundation and tableau lists), so renaming one here breaks those lookups. The four foundations
 * form a 2x2 grid at x 0/600 and y 1239/2065. Stock, discard and the seven tableaus share the row
 * y=0, 600 apart, starting at x=0.
 */
package com.prilarex.cards.impl.games.solitaire;

import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.impl.PileView;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.TableView;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.utils.geometry.Points;

import java.util.Arrays;
import java.util.List;

public class SolitaireTable extends TableView {
    private static final long serialVersionUID = 1L;

    /**
     * checkVictory walks these names to decide a win.
     */
    static final List<String> PILE_FOUNDATIONS = Arrays.asList("Foundation 1","Foundation 2","Foundation 3",
            "Foundation 4");
    /**
     * canAutoComplete walks these names to look for face-down cards.
     */
    static final List<String> PILE_TABLEAUS = Arrays.asList("Tableau 1","Tableau 2","Tableau 3","Tableau 4",
            "Tableau 5","Tableau 6","Tableau 7");

    public SolitaireTable(SolitaireGame game) {
        super(game.getEventBus());

        float x = 0;

        float y = 1239;

        int i =0;
        // Every foundation keeps its cards face up and stacked.
        TablePileView pile = new FoundationPile(game, new SimpleTablePile(game.getEventBus(), PILE_FOUNDATIONS.get(i++), null), PileView.Policy.FACE_UP);
        addPile(pile);
        pile.setPos(Points.newPoint2D(x, y));
        pile.setOrientation(PileOrientation.STACK);
        pile = new FoundationPile(game, new SimpleTablePile(game.getEventBus(), PILE_FOUNDATIONS.get(i++), null), PileView.Policy.FACE_UP);
        addPile(pile);
        pile.setPos(Points.newPoint2D(x + 500 + 100, y));
        pile.setOrientation(PileOrientation.STACK);
        pile = new FoundationPile(game, new SimpleTablePile(game.getEventBus(), PILE_FOUNDATIONS.get(i++), null), PileView.Policy.FACE_UP);
        addPile(pile);
        pile.setPos(Points.newPoint2D(x, y + 726 + 100));
        pile.setOrientation(PileOrientation.STACK);
        pile = new FoundationPile(game, new SimpleTablePile(game.getEventBus(), PILE_FOUNDATIONS.get(i++), null), PileView.Policy.FACE_UP);
        addPile(pile);
        pile.setPos(Points.newPoint2D(x + 500 + 100, y + 726 + 100));
        pile.setOrientation(PileOrientation.STACK);


        y = 0;
        // The stock keeps its cards face down. It also subscribes itself to the event bus so it
        // can track its default action.
        pile = new StockPile(game, new SimpleTablePile(game.getEventBus(), "Stock", null), PileView.Policy.FACE_DOWN);
        addPile(pile);
        pile.setPos(Points.newPoint2D(x, y));
        pile.setOrientation(PileOrientation.STACK);

        x += 600;
        pile = new DiscardPile(new SimpleTablePile(game.getEventBus(), "Discard", null), PileView.Policy.FACE_UP);
        addPile(pile);
        pile.setPos(Points.newPoint2D(x, y));
        pile.setOrientation(PileOrientation.STACK);

        x += 600;
        // Tableaus start at x=1200 and step by 600, so Tableau 7 sits at x=4800. They fan downward
        // (SOUTH) and may hold cards either way up.
        for (String pileKey: PILE_TABLEAUS) {
            pile = new TableauPile(game, new SimpleTablePile(game.getEventBus(), pileKey, null), PileView.Policy.EITHER);
            addPile(pile);
            pile.setPos(Points.newPoint2D(x, y));
            pile.setOrientation(PileOrientation.SOUTH);
            x += 600;
        }
    }
}
