/*
 * Sends a new-pile drag to one of two targets: the player's own area, highlighted on the overlay,
 * or the shared table. setNewPileGestureTarget chooses by point and table mode, setting the
 * overlay's highlight flag. createNewPile later reads that flag: a set flag stores a player pile
 * via the game client, otherwise the table creates it. So targeting must come before creation, and
 * clearing resets both.
 */
package com.prilarex.cards.app.gameplay;

import android.graphics.Matrix;

import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.rest.api.PileDTO;

import java.util.UUID;

public class NewPileControllerImpl implements GameController.NewPileController {

    private final GameController controller;
    private final CardTableView cardTableView;
    private final OverlayView overlayView;
    private TableRenderable tableRenderable;
    /**
     * A static shared translation that shifts table targets by 50 in x and y, so (100, 30) becomes
     * (150, 80).
     */
    private static final Matrix NEW_PILE_OFFSET_UNITS = new Matrix();

    static {
        NEW_PILE_OFFSET_UNITS.setTranslate(50, 50);
    }

    public NewPileControllerImpl(GameController controller, OverlayView overlayView) {
        this.controller = controller;
        cardTableView = controller.getView();
        this.overlayView = overlayView;
        // Captured once; setTableRenderable must be called if the view's table renderable is
        // replaced.
        tableRenderable = cardTableView.getTableRenderable();
    }

    public void setTableRenderable(TableRenderable tableRenderable) {
        this.tableRenderable = tableRenderable;
    }

    @Override
    public void setNewPileGestureTarget(float pileViewX, float pileViewY) {
        float[] xy = {pileViewX, pileViewY};
        // Table mode always sends the gesture to the table, even over the player area.
        if (cardTableView.isInPlayerArea(xy) && !controller.isTableMode()) {
            overlayView.setNewPlayerPileHighlight(true);
            tableRenderable.clearNewPileGestureTarget();
        } else {
            // Shifts the point in place before handing it to the table.
            NEW_PILE_OFFSET_UNITS.mapPoints(xy);
            tableRenderable.setNewPileGestureTarget(xy[0], xy[1]);
            overlayView.setNewPlayerPileHighlight(false);
        }
    }

    @Override
    public void createNewPile(PileDTO pile, UUID templatePileId, SimpleMainThreadCallback<String> callback) {
        if (overlayView.isNewPlayerPileHighlight()) {
            // The pile is stored under this player's id from the given template, and the callback
            // receives the result.
            controller.getGameClient().getPileClient(pile).putPile(pile, controller.getPlayerId(), templatePileId, false)
                    .submit(callback);
        } else {
            tableRenderable.createNewPile(pile, templatePileId, callback);
        }
    }

    @Override
    public void clearNewPileGestureTarget() {
        tableRenderable.clearNewPileGestureTarget();
        overlayView.setNewPlayerPileHighlight(false);
    }

    @Override
    public void setNewPileSelection(Iterable<? extends SimpleCardRenderable> cards) {
        tableRenderable.setNewPileSelection(cards);
    }
}
