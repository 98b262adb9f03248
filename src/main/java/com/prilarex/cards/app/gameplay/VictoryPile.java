/*
 * Holds card renderables as a pile that has no layout, no bounds of its own and no touch or
 * selection behaviour. Cards enter through addCards, which numbers their z-orders upward from 100
 * plus the current card count, and they leave only through clear. onDraw paints nothing;
 * postDeferredDraws instead hands every card to the controller with this pile as its owner, and
 * the controller draws them. Moving, single-card removal and setBounds throw
 * UnsupportedOperationException, and every gesture, selection and layout hook does nothing or
 * returns an empty or fixed value.
 */
package com.prilarex.cards.app.gameplay;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.google.common.collect.Lists;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawables;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.LayoutInfoDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.util.android.graphics.Transformable;
import com.prilarex.utils.Collector;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A pile with no layout of its own and no gesture handling; its cards are drawn through the controller's
 * deferred draws.
 */
public class VictoryPile implements AbstractPileRenderable {
    /**
     * setBounds throws and nothing else in this class writes this field, so it stays the empty
     * rectangle it was created as; getBounds hands out this same instance.
     */
    private final Rect bounds = new Rect();
    private final List<SimpleCardRenderable> cards = Lists.newArrayList();
    private final PileDTO pile = new PileDTO();
    /**
     * First z-order given to cards; addCards adds the current card count to it.
     */
    private static final int BASE_ZORDER = 100;
    /**
     * A new Matrix is the identity and the offset starts at zero; transform is a no-op and this
     * class never updates either, so they place cards in root coordinates without moving them.
     */
    private final Matrix childToRoot;
    private final float[] offset;
    private final GameController controller;

    public VictoryPile(GameController controller) {
        pile.setName("Dummy Victory Pile");
        pile.setId(UUID.randomUUID());
        childToRoot = new Matrix();
        offset = new float[] {0f, 0f};
        this.controller = controller;
    }

    @Override
    public void moveCards(List<CardDTO> cardDTOS, int sourceStartIndex, int insertIndex, boolean reversed) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float getCardRotation() {
        return 0;
    }

    @Override
    public float getCardRotationOffset() {
        return 0;
    }

    @Override
    public SimpleCardRenderable removeCard(int index) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void clear() {
        cards.clear();
    }

    @Override
    public int getBaseZOrder() {
        return BASE_ZORDER;
    }

    @Override
    public List<? extends SimpleCardRenderable> addCards(int index, List<CardDTO> cards) {
        List<SimpleCardRenderable> newCards = Lists.newArrayList();
        // Z-orders follow the card count, not the insert index: with 3 cards already held, adding
        // two gives them 103 and 104 wherever they are inserted.
        int zOrder = this.cards.size() + BASE_ZORDER;
        for (CardDTO card : cards) {
            SimpleCardRenderable r = new SimpleCardRenderable(this, controller, card, CardDrawables.drawableFor(card, controller), null);
            newCards.add(r);
            r.setZOrder(zOrder++);

        }
        // index must lie between 0 and the current size, or List.addAll throws
        // IndexOutOfBoundsException; the same new renderables are returned to the caller.
        this.cards.addAll(index, newCards);
        return newCards;
    }

    @Override
    public PileDTO getPile() {
        return pile;
    }

    @Override
    public Renderable getDropTargetRenderable() {
        return null;
    }

    @Override
    public void updateGestureTarget(float x, float y) {
    }

    @Override
    public void setGestureTarget(int cardRenderableIndex) {
    }

    @Override
    public int getGestureTarget() {
        return -1;
    }

    @Override
    public Renderable getGestureTargetRenderable() {
        return null;
    }

    @Override
    public void clearGestureTarget() {
    }

    @Override
    public void setSelectionStart(int n) {
    }

    /**
     * Start and end both equal the card count, an empty range after the last card, which matches
     * the empty list from getSelection.
     */
    @Override
    public int getSelectionStart() {
        return cards.size();
    }

    @Override
    public int getSelectionEnd() {
        return cards.size();
    }

    @Override
    public List<? extends SimpleCardRenderable> getSelection() {
        return Collections.emptyList();
    }

    @Override
    public void translateSelection(Matrix pointerToParent) {
    }

    @Override
    public List<? extends SimpleCardRenderable> getCards() {
        // Returns the backing list itself, so later addCards and clear calls show through it.
        return cards;
    }

    @Override
    public void setLayoutInfo(LayoutInfoDTO layoutInfo) {
    }

    @Override
    public void validateLayout() {
    }

    @Override
    public int getIntrinsicHeight() {
        return 0;
    }

    @Override
    public int getIntrinsicWidth() {
        return 0;
    }

    @Override
    public void setBounds(Rect bounds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }

    @Override
    public void transform(Transformable xformable) {
    }

    @Override
    public Matrix getChildToRoot() {
        return childToRoot;
    }

    @Override
    public float[] getOffsetXY() {
        return offset;
    }

    /**
     * This is the only path by which these cards get drawn: each is queued with the controller in
     * list order.
     */
    @Override
    public void postDeferredDraws() {
        for (SimpleCardRenderable r : cards) {
            controller.addDeferredDraw(r, this);
        }
    }

    @Override
    public void onDraw(CanvasWrapper canvas) {
    }

    /**
     * A negative touch z-order, together with the empty hit-test methods and the null first-touch
     * state, means the pile offers no touch target.
     */
    @Override
    public int getTouchZOrder() {
        return -1000;
    }

    @Override
    public void getRenderablesAt(MotionEvent.PointerCoords pointerCoords, List<? super Renderable> renderablesOut) {
    }

    @Override
    public void getRenderablesIn(Rect r, Collector<? super Renderable> renderablesOut) {
    }

    @Override
    public TouchState onFirstTouchEvent(GameController gameController, MotionEvent m) {
        return null;
    }

    /**
     * Leaves rectOut unchanged and returns it.
     */
    @Override
    public RectF getViewClipRect(RectF rectOut) {
        return rectOut;
    }

    @Override
    public void invalidate() {

    }
}
