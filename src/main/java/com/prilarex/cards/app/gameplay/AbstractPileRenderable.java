/*
 * Interface for a pile that is drawn and also holds other renderables. It exposes its PileDTO, its
 * card renderables, a selection range with start and end indices, a gesture target index with its
 * renderable, and a drop-target renderable. It also declares operations to add, remove and move
 * cards, translate the selection by a Matrix, apply layout info and read card rotation values.
 * Each implementer supplies all of this behaviour, since the interface declares no defaults.
 */
package com.prilarex.cards.app.gameplay;

import android.graphics.Matrix;

import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.rendering.RenderableContainer;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.LayoutInfoDTO;
import com.prilarex.cards.rest.api.PileDTO;

import java.util.List;

public interface AbstractPileRenderable extends Renderable, RenderableContainer {
    List<? extends SimpleCardRenderable> addCards(int index, List<CardDTO> cardDTOS);

    void setLayoutInfo(LayoutInfoDTO layoutInfo);

    void setGestureTarget(int index);

    void clearGestureTarget();

    void updateGestureTarget(float viewX, float viewY);

    float getCardRotation();

    float getCardRotationOffset();

    void setSelectionStart(int index);

    int getSelectionStart();

    int getSelectionEnd();

    int getGestureTarget();

    PileDTO getPile();

    List<? extends SimpleCardRenderable> getSelection();

    Renderable getDropTargetRenderable();

    /**
     * Moves the given cards between positions in this pile; reversed inserts the moved cards in
     * reverse order.
     */
    void moveCards(List<CardDTO> cards, int sourceStartIndex, int destIndex, boolean reversed);

    void translateSelection(Matrix matrix);

    Renderable getGestureTargetRenderable();

    SimpleCardRenderable removeCard(int i);

    int getBaseZOrder();

    List<? extends SimpleCardRenderable> getCards();
}
