/*
 * Builds the Freecell layout: four free cells in a column on the left, eight tableaus in a row,
 * and four foundations in a column on the right. Each pile is created with a name from the lists
 * below. The game and its actions use these names to look piles up through the table.
 */
package com.prilarex.cards.impl.games.freecell;

import com.google.common.eventbus.EventBus;
import com.prilarex.cards.api.DeserializationContext;
import com.prilarex.cards.api.PostDeserializationException;
import com.prilarex.cards.api.TablePile;
import com.prilarex.cards.api.games.Game;
import com.prilarex.cards.api.games.SimpleTablePile;
import com.prilarex.cards.impl.TablePileView;
import com.prilarex.cards.impl.TableView;

import java.util.Arrays;
import java.util.List;

public class FreecellTable extends TableView {
    private static final long serialVersionUID = 1L;

    static final List<String> PILE_FREE_CELLS = Arrays.asList(
            "Free Cell 1", "Free Cell 2", "Free Cell 3", "Free Cell 4");
    static final List<String> PILE_FOUNDATIONS = Arrays.asList(
            "Foundation 1", "Foundation 2", "Foundation 3", "Foundation 4");
    static final List<String> PILE_TABLEAUS = Arrays.asList(
            "Tableau 1", "Tableau 2", "Tableau 3", "Tableau 4", "Tableau 5", "Tableau 6", "Tableau 7", "Tableau 8");

    /**
     * Transient, so it is reset from the deserialization context before the base class restore
     * runs.
     */
    private transient EventBus eventBus;

    public FreecellTable(Game game) {
        super(game.getEventBus());
        // Must be set before the loops below, because createPile reads it.
        eventBus = game.getEventBus();
        float x = 0;
        float y = 0;
        for (int i = 0; i < PILE_FREE_CELLS.size(); i++) {
            TablePileView pile = new FreecellPile(createPile(PILE_FREE_CELLS.get(i)), x, y);
            addPile(pile);
            // Free cells sit at y 0, 826, 1652 and 2478; the foundations use the same spacing.
            y += 826;
        }
        // Tableaus start at x 700 and step by 600, so Tableau 8 sits at 4900. x ends at 5500, and
        // the extra 100 places the foundations at 5600.
        x += 700;
        y = 0;
        for (int i = 0; i < PILE_TABLEAUS.size(); i++) {
            TablePileView pile = new TableauPile(game, createPile(PILE_TABLEAUS.get(i)), x, y);
            addPile(pile);
            x += 600;
        }
        x += 100;
        y = 0;
        for (int i = 0; i < PILE_FOUNDATIONS.size(); i++) {
            TablePileView pile = new FoundationPile(createPile(PILE_FOUNDATIONS.get(i)), x, y);
            addPile(pile);
            y += 826;
        }
    }

    @Override
    public void postDeserialize(DeserializationContext context) throws PostDeserializationException {
        eventBus = context.getEventBus();
        super.postDeserialize(context);
    }

    private TablePile createPile(String name) {
        return new SimpleTablePile(eventBus, name, null);
    }

}
