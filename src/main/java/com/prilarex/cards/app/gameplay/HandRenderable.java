/*
 * Lays out one player's hand as a fan of cards along a circular arc and keeps one card renderable
 * per card in the controller's hand pile. updateLayout derives radius, startAngle and fanAngle
 * from the bounds and the effective hand size, then angleForCard and ptForCard place each card,
 * while indexFor maps a touch point back to a slot. The selection is a half-open index range into
 * cardRenderables that sync, addCards, removeCard and validateLayout keep adjusted, and selected
 * cards get a transformer that leaves out the hand's matrix so they can be dragged freely. A
 * gesture target index opens a gap in the fan with a placeholder draw, and setHidden animates
 * currentMatrix between identity and hideMatrix through the kept setCurrentMatrix setter.
 */
package com.prilarex.cards.app.gameplay;

import android.animation.ObjectAnimator;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.view.MotionEvent;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.prilarex.cards.R;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawables;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.DeferredDraw;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.rendering.RenderableContainer;
import com.prilarex.cards.app.gameplay.touch.TouchHandler;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.app.gameplay.touch.states.HandCardDraggingTouchState;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.FaceDownCardDTO;
import com.prilarex.cards.rest.api.LayoutInfoDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.util.android.Rects;
import com.prilarex.util.android.animation.AnimationManager;
import com.prilarex.util.android.animation.MatrixEvaluator;
import com.prilarex.util.android.graphics.Matrices;
import com.prilarex.util.android.graphics.TempCache;
import com.prilarex.util.android.graphics.Transformable;
import com.prilarex.util.android.graphics.Transformer;
import com.prilarex.utils.Collector;
import com.prilarex.utils.MoreCollections;
import com.prilarex.utils.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

public class HandRenderable implements AbstractPileRenderable, RenderableContainer {
    public final static int PREFERRED_HEIGHT_DP = 70;
    public final static float MARGIN_LEFT_DP = 4;
    public final static float HAND_HIDE_DP = 40;
    public final static float HAND_UNHIDE_DP = 24;
    /**
     * Height in dp of the hand that stays on screen when hidden; setBounds turns it into the
     * downward translation in hideMatrix.
     */
    private static final int HIDDEN_HEIGHT_DP = 16;
    private final Rect bounds = new Rect();
    private final List<SimpleCardRenderable> cardRenderables = Lists.newArrayList();
    private final GameController controller;
    private final UUID playerId;
    /**
     * Fan geometry recomputed by updateLayout; angles are radians in screen space with y pointing
     * down, so 1.5π points straight up from the circle centre.
     */
    private double radius;
    private double startAngle;
    private double fanAngle;
    /**
     * Face-down card used only for its intrinsic size in layout and placeholder sizing; it is
     * never added to cardRenderables and has no touch factory.
     */
    private final Renderable dummyCard;
    /**
     * Maps hand space to its parent; setCurrentMatrix keeps inverseCurrentMatrix in step.
     */
    private final Matrix currentMatrix = new Matrix();
    private final Matrix inverseCurrentMatrix = new Matrix();
    private final Matrix hideMatrix = new Matrix();
    /**
     * Selection is the half-open range [selectionStart, selectionAfterEnd); equal values mean
     * nothing is selected.
     */
    private int selectionStart = 0;
    private int selectionAfterEnd = 0;
    private boolean hidden = false;
    /**
     * -1 means no drop gap; otherwise a slot from 0 to cardRenderables.size(), where size means
     * after the last card.
     */
    private int gestureTargetIndex = -1;
    private final boolean debugRendering;
    /**
     * Starts a hand-card drag only for pointer-down events and returns null otherwise; the drag
     * state receives a fresh inverse of the hand's current transform taken at touch time.
     */
    private final Function<Pair<MotionEvent,SimpleCardRenderable>, TouchState> cardTouchFactory =
            new Function<Pair<MotionEvent, SimpleCardRenderable>, TouchState>() {
                @Override
                public TouchState apply(final Pair<MotionEvent, SimpleCardRenderable> input) {
                    return TouchHandler.isPointerDown(input.first)
                            ? new HandCardDraggingTouchState(controller, input.first, HandRenderable.this, input.second,
                            Matrices.inverse(getChildToRoot(), new Matrix()))
                            : null;
                }
            };
    /**
     * Wraps a card DTO in a renderable wired to this hand's per-card transformer and to the
     * highlight predicate, so selected cards render highlighted.
     */
    private final Function<CardDTO, SimpleCardRenderable> toCardRenderable = new Function<CardDTO, SimpleCardRenderable>() {
        @Override
        public SimpleCardRenderable apply(CardDTO dto) {
            final SimpleCardRenderable card = new SimpleCardRenderable(HandRenderable.this, controller, dto,
                    CardDrawables.drawableFor(dto, controller),
                    cardTouchFactory);
            card.setParentTransformer(transformerFor(card), false);
            card.setHighlighted(isCardHighlighted);
            return card;
        }
    };
    private final Predicate<SimpleCardRenderable> isCardHighlighted = new Predicate<SimpleCardRenderable>() {
        @Override
        public boolean apply(SimpleCardRenderable input) {
            return getSelection().contains(input);
        }
    };
    /**
     * Draws the rounded placeholder at the gesture slot in hand space. pxPerDp combines the x
     * scale of the inverse view transform with display density so the 3dp outline is expressed in
     * local units; the fill switches when the controller highlights this hand.
     */
    private final DeferredDraw gestureTargetDraw = new DeferredDraw() {
        RectF cardBounds = new RectF();
        @Override
        public void onDrawImpl(CanvasWrapper canvas) {
            Matrix fromView = Matrices.inverseTransform(HandRenderable.this, TempCache.tempMatrices.alloc());
            float pxPerDp = Matrices.getXScale(fromView) * controller.getContext().getResources().getDisplayMetrics().density;
            TempCache.tempMatrices.release(fromView);
            rectForCard(gestureTargetIndex, cardBounds);
            Paint fillPaint = Paints.HAND_TARGET_FILL;
            if (controller.getHighlighted() == HandRenderable.this) {
                fillPaint = Paints.HAND_TARGET_HIGHLIGHT_FILL;
            }
            canvas.drawRoundRect(cardBounds, Paints.CARD_CORNER_RADIUS_PX, Paints.CARD_CORNER_RADIUS_PX, fillPaint);
            Paint outlinePaint = Paints.PILE_TARGET_HIGHLIGHT;
            outlinePaint.setStrokeWidth(3 * pxPerDp);
            canvas.drawRoundRect(cardBounds, Paints.CARD_CORNER_RADIUS_PX, Paints.CARD_CORNER_RADIUS_PX, outlinePaint);
        }

    };
    /**
     * Pixel width reserved on each side of the score rectangle; with HAND_SCORE_RECT_WIDTH_PX it
     * narrows the fan and shifts its centre.
     */
    private final int SCORE_SPACING_PX;


    public HandRenderable(GameController controller, UUID playerId) {
        SCORE_SPACING_PX = controller.getActivity().getResources().getDimensionPixelOffset(R.dimen.score_spacing);
        this.controller = controller;
        this.playerId = playerId;
        FaceDownCardDTO dummyDTO = new FaceDownCardDTO();
        dummyCard = new SimpleCardRenderable(this, controller, dummyDTO,
                CardDrawables.drawableFor(dummyDTO, controller),
                null);
        debugRendering = Prefs.isDebugRenderingEnabled(PreferenceManager.getDefaultSharedPreferences(controller.getContext()));
    }

    /**
     * Snaps every selected card back to its slot, unhides the hand, and relies on validateLayout
     * to empty the selection when a hand exists.
     */
    public void clearSelection() {
        for (SimpleCardRenderable scr : getSelection()) {
            controller.animateCardSnapBack(scr);
        }
        setHidden(false);
        validateLayout();
    }

    /**
     * Selects the inclusive index range between the anchor card and the card found at (x, y) after
     * sorting hits with TOUCH_ZORDER_COMPARATOR; an anchor missing from the hand counts as index
     * 0, and a hit that is not a hand card falls back to the anchor. For anchor 5 and target 2 the
     * range becomes [2, 6). No hit leaves the selection unchanged.
     */
    public void setSelection(SimpleCardRenderable card, float x, float y) {
        int anchorIndex = Math.max(0, indexOf(card));
        List<Renderable> renderables = Lists.newArrayList();
        getRenderablesAt(x, y, renderables);
        Collections.sort(renderables, TOUCH_ZORDER_COMPARATOR);
        if (!renderables.isEmpty()) {
            int targetIndex = cardRenderables.indexOf(renderables.get(0));
            if (targetIndex == -1) {
                targetIndex = anchorIndex;
            }
            // Copied because getSelection is a subList view that is no longer usable once the
            // indices change.
            List<SimpleCardRenderable> oldSelection = Lists.newArrayList(getSelection());
            int oldSelectionStart = selectionStart;
            int oldSelectionAfterEnd = selectionAfterEnd;
            selectionStart = Math.min(anchorIndex, targetIndex);
            selectionAfterEnd = Math.min(cardRenderables.size(), Math.max(anchorIndex, targetIndex) + 1);
            // Only cards that left the selection snap back; the cards at both ends of the old and
            // new ranges combined are invalidated to trigger a redraw.
            if (oldSelectionStart != selectionStart || oldSelectionAfterEnd != selectionAfterEnd) {
                oldSelection.removeAll(getSelection());
                for (SimpleCardRenderable scr : oldSelection) {
                    controller.animateCardSnapBack(scr);
                }
                if (!cardRenderables.isEmpty()) {
                    int minIdx = Math.max(0, Math.min(selectionStart, oldSelectionStart));
                    int maxIdx = Math.min(cardRenderables.size(), Math.max(selectionAfterEnd, oldSelectionAfterEnd)) - 1;
                    cardRenderables.get(minIdx).invalidate();
                    cardRenderables.get(maxIdx).invalidate();
                }
            }
        }
    }

    /**
     * Gives every selected card the same drag offset, then relays out so angleForCard can open a
     * gap at the drop position read from the first selected card.
     */
    public void applyOffsetToSelection(Matrix offsetMatrix) {
        for (SimpleCardRenderable card : getSelection()) {
            card.setDragOffsetMatrix(offsetMatrix);
        }
        updateLayout(getPile());
    }

    /**
     * Describes the selection as the half-open range plus the hand pile's id and sequence number;
     * getPile must be non-null here.
     */
    public CardExpressionDTO getSelectionExpr() {
        CardExpressionDTO expr = new CardExpressionDTO();
        expr.setSourceCardStartIndex(selectionStart);
        expr.setSourceCardEndIndex(selectionAfterEnd);
        PileDTO pile = getPile();
        expr.setSourcePileId(pile.getId());
        expr.setSourceSeqNo(pile.getSeqNo());
        return expr;
    }

    /**
     * Uses the current drag position of the first selected card and snaps it to the nearest
     * existing card index rather than an insertion point; the start index must be a valid card
     * index.
     */
    public int getDestIndex(CardExpressionDTO sourceExpr) {
        int sourceCardStartIndex = sourceExpr.getSourceCardStartIndex();
        float destX = cardRenderables.get(sourceCardStartIndex).getOffsetX();
        float destY = cardRenderables.get(sourceCardStartIndex).getOffsetY();
        return indexFor(destX, destY, false);
    }

    /**
     * Compares DTOs with renderables position by position: an equal card keeps its renderable, a
     * different one replaces it in place, and leftovers on either side are removed or appended.
     * Alignment is positional, so [A,B] becoming [X,A,B] replaces both A and B and appends a new
     * B.
     */
    public void sync() {
        if (getHand() != null) {

            Iterator<CardDTO> newCardDTOs = getHand().getCards().iterator();
            ListIterator<SimpleCardRenderable> oldRenderables = cardRenderables.listIterator();
            int i = 0;
            while (newCardDTOs.hasNext() || oldRenderables.hasNext()) {
                SimpleCardRenderable oldRenderable = null;
                CardDTO oldCard = null;
                if (oldRenderables.hasNext()) {
                    oldRenderable = oldRenderables.next();
                    oldCard = oldRenderable.getCard();
                }
                CardDTO newCard = null;
                if (newCardDTOs.hasNext()) {
                    newCard = newCardDTOs.next();
                }

                // Removal clamps the selection into the shrunken list before a replacement may be
                // inserted at the same cursor position.
                if (oldRenderable != null && (newCard == null || (newCard != null && !newCard.equals(oldCard)))) {
                    AnimationManager.get().onTargetDisposed(oldRenderable);
                    oldRenderables.remove();
                    selectionAfterEnd = Math.min(selectionAfterEnd, cardRenderables.size());
                    selectionStart = Math.min(selectionStart, selectionAfterEnd);
                }
                // ListIterator.add inserts before the cursor, so the next old renderable is still
                // compared against the next DTO; selection indices past this slot shift up by one.
                if (newCard != null && (oldRenderable == null || !newCard.equals(oldCard))) {
                    SimpleCardRenderable newRenderable = toCardRenderable.apply(newCard);
                    oldRenderables.add(newRenderable);
                    if (selectionAfterEnd > i) {
                        ++selectionAfterEnd;
                    }
                    if (selectionStart > i) {
                        ++selectionStart;
                    }
                }

                i++;
            }
            // Any gesture gap is dropped after a resync because its slot may no longer match the
            // new cards.
            clearGestureTarget();
            updateZOrders();
        }
    }

    @Override
    public void validateLayout() {
        PileDTO hand = getHand();
        if (hand != null) {
            // Every relayout empties the selection, so callers such as setGestureTarget and
            // moveCards also reset it.
            selectionAfterEnd = selectionStart = 0;
            updateLayout(hand);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getIntrinsicWidth() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBounds(Rect bounds) {
        this.bounds.set(bounds);
        float density = controller.getContext().getResources().getDisplayMetrics().density;
        hideMatrix.setTranslate(0, bounds.height() - HIDDEN_HEIGHT_DP * density);
    }

    @Override
    public float[] getOffsetXY() {
        return new float[] { this.bounds.exactCenterX(), this.bounds.exactCenterY() };
    }

    @Override
    public void transform(Transformable xformable) {
        xformable.transform(currentMatrix);
    }

    /**
     * Returns the live matrix, not a copy; cardTouchFactory inverts it into a new Matrix.
     */
    @Override
    public Matrix getChildToRoot() {
        return currentMatrix;
    }

    @Override
    public RectF getViewClipRect(RectF rectOut) {
        return rectOut;
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }

    /**
     * Queues cards in index order with the placeholder before the card at the gesture slot, or
     * after all cards when the slot equals the size. Each card uses its own transformer, so
     * selected cards draw without the hand transform.
     */
    @Override
    public void postDeferredDraws() {
        int maxI = cardRenderables.size();

        for (int i=0; i<maxI; ++i) {
            if (gestureTargetIndex == i) {
                controller.addDeferredDraw(gestureTargetDraw, this);
            }
            SimpleCardRenderable card = cardRenderables.get(i);
            controller.addDeferredDraw(card, card.getParentTransformer());
        }

        if (gestureTargetIndex == maxI) {
            controller.addDeferredDraw(gestureTargetDraw, this);
        }
    }

    @Override
    public void onDraw(CanvasWrapper canvas) {
        if (debugRendering) {
            // Debug ticks 10px high mark the bottom corners of the bounds.
            canvas.drawLine(bounds.left, bounds.bottom, bounds.left, bounds.bottom - 10, Paints.DEBUG_OUTLINE_CYAN);
            canvas.drawLine(bounds.right, bounds.bottom, bounds.right, bounds.bottom - 10, Paints.DEBUG_OUTLINE_CYAN);
        }
    }

    @Override
    public int getTouchZOrder() {
        return 10000;
    }

    /**
     * A hidden hand reports no hits; touch coordinates are mapped into hand space with the inverse
     * of currentMatrix before testing each card.
     */
    @Override
    public void getRenderablesAt(MotionEvent.PointerCoords coords, List<? super Renderable> renderablesOut) {
        if (!hidden) {
            Matrix inverse = new Matrix();
            currentMatrix.invert(inverse);
            MotionEvent.PointerCoords xformed = Matrices.apply(inverse, coords, null);
            for (SimpleCardRenderable cr : cardRenderables) {
                cr.getRenderablesAt(xformed, renderablesOut);
            }
        }
    }

    /**
     * Besides the cards, the hand itself is reported when the rectangle, mapped into hand space,
     * reaches into the fan's circle; the pooled temp rect is returned afterwards.
     */
    @Override
    public void getRenderablesIn(Rect r, Collector<? super Renderable> hitsOut) {
        if (!hidden) {
            Matrix inverse = new Matrix();
            currentMatrix.invert(inverse);
            Rect tmpRect = TempCache.tempRects.alloc();
            Rect xformed = Matrices.apply(inverse, r, tmpRect);
            for (SimpleCardRenderable cr : cardRenderables) {
                cr.getRenderablesIn(xformed, hitsOut);
            }
            if (rectangleOverlapsCircle(xformed)) {
                hitsOut.add(this);
            }
            TempCache.tempRects.release(tmpRect);
        }
    }

    @Override
    public TouchState onFirstTouchEvent(GameController controller, MotionEvent event) {
        return hidden ? null : controller.getView().deadTouch();
    }

    /**
     * Removes only the renderable, not the DTO; selection indices after the removed slot move down
     * and a gesture slot is clamped to the new size.
     */
    @Override
    public SimpleCardRenderable removeCard(int index) {
        SimpleCardRenderable removed = cardRenderables.remove(index);
        if (selectionAfterEnd > index) {
            --selectionAfterEnd;
        }
        if (selectionStart > index) {
            --selectionStart;
        }
        if (removed != null) {
            AnimationManager.get().onTargetDisposed(removed);
        }
        if (gestureTargetIndex != -1) {
            gestureTargetIndex = Math.min(gestureTargetIndex, cardRenderables.size());
        }
        updateZOrders();
        return removed;
    }

    /**
     * Indices strictly after the insertion point shift, so a selection starting exactly at index
     * grows to cover the new cards: selection [2,4) plus three cards at 2 becomes [2,7).
     */
    @Override
    public List<SimpleCardRenderable> addCards(int index, List<CardDTO> cards) {
        List<SimpleCardRenderable> newCards = MoreCollections.eagerlyTransform(cards, toCardRenderable);
        cardRenderables.addAll(index, newCards);
        if (selectionAfterEnd > index) {
            selectionAfterEnd += cards.size();
        }
        if (selectionStart > index) {
            selectionStart += cards.size();
        }
        updateZOrders();
        return newCards;
    }

    /**
     * May return null; callers such as sync, validateLayout and getEffectiveHandSize check for
     * that.
     */
    public PileDTO getHand() {
        return controller.getHand(playerId);
    }

    @Override
    public PileDTO getPile() {
        return getHand();
    }

    @Override
    public Renderable getDropTargetRenderable() {
        return this;
    }

    /**
     * Clamps any value other than -1 into [0, size], then relays out, which also empties the
     * selection, and renumbers z-orders.
     */
    @Override
    public void setGestureTarget(int targetIndex) {
        if (gestureTargetIndex != targetIndex) {
            gestureTargetIndex = targetIndex;
            if (gestureTargetIndex != -1) {
                gestureTargetIndex = Math.max(0, Math.min(gestureTargetIndex, cardRenderables.size()));
            }
            validateLayout();
            updateZOrders();
        }
    }

    @Override
    public int getGestureTarget() {
        return gestureTargetIndex;
    }

    /**
     * Returns the card at the gesture slot, the hand itself when the slot is after the last card,
     * or null when there is no gesture target.
     */
    @Override
    public Renderable getGestureTargetRenderable() {
        return gestureTargetIndex < cardRenderables.size() ? (gestureTargetIndex >= 0 ? cardRenderables.get(gestureTargetIndex) : null) : this;
    }

    /**
     * Moves an existing gap only; uses insertion-point mode so the slot after the last card can be
     * chosen.
     */
    @Override
    public void updateGestureTarget(float x, float y) {
        if (gestureTargetIndex != -1) {
            setGestureTarget(indexFor(x, y, true));
        }
    }

    @Override
    public void clearGestureTarget() {
        if (gestureTargetIndex != -1) {
            gestureTargetIndex = -1;
            validateLayout();
        }
    }

    public int indexOf(SimpleCardRenderable cr) {
        return cardRenderables.indexOf(cr);
    }

    /**
     * Removes the moved DTOs and renderables one at a time at sourceStartIndex, recording each
     * card's on-screen offset before relayout, then inserts the new DTOs and the same renderables
     * at destIndex, which counts positions in the shortened list.
     */
    @Override
    public void moveCards(List<CardDTO> cards, int sourceStartIndex, int destIndex, boolean reversed) {
        ArrayList<SimpleCardRenderable> cardsToMove = Lists.newArrayList(cardRenderables.subList(sourceStartIndex, cards.size() + sourceStartIndex));
        ArrayList<CardDTO> oldCards = Lists.newArrayList();
        ArrayList<SimpleCardRenderable> oldCardRenderables = Lists.newArrayList();
        PileDTO pile = getPile();
        ArrayList<Float> offsetXs = Lists.newArrayList();
        ArrayList<Float> offsetYs = Lists.newArrayList();
        int i;
        for (i = sourceStartIndex; i<cards.size() + sourceStartIndex; ++i) {
            oldCards.add(pile.getCards().remove(sourceStartIndex));
            SimpleCardRenderable removed = removeCard(sourceStartIndex);
            oldCardRenderables.add(removed);
            offsetXs.add(removed.getOffsetX());
            offsetYs.add(removed.getOffsetY());
        }
        pile.getCards().addAll(destIndex, cards);
        cardRenderables.addAll(destIndex, cardsToMove);

        // After relayout each moved card gets a drag offset equal to its old position minus its
        // new slot centre, so it first appears unmoved and then snaps back or flips toward its
        // slot.
        validateLayout();
        Matrix offsetMatrix = new Matrix();
        for (i=0; i<cardsToMove.size(); ++i) {
            SimpleCardRenderable scr = cardsToMove.get(i);
            float currentX = offsetXs.get(i);
            float currentY = offsetYs.get(i);
            Rect cardBounds = scr.getBounds();
            offsetMatrix.setTranslate(currentX - cardBounds.exactCenterX(), currentY - cardBounds.exactCenterY());
            scr.setDragOffsetMatrix(offsetMatrix);
            CardDTO newCard = cards.get(i);
            CardDTO oldCard = oldCards.get(i);
            boolean flip = Cards.isFaceDown(oldCard) != Cards.isFaceDown(newCard);

            // A face-up/face-down change runs a flip animation instead of a snap-back; otherwise a
            // changed name only swaps the drawable.
            if (!flip) {
                if (!oldCard.getName().equals(newCard.getName())) {
                    scr.setDrawable(newCard, CardDrawables.drawableFor(newCard, controller));
                }
                controller.animateCardSnapBack(scr);
            } else {
                controller.animateCardFlip(oldCardRenderables.get(i), scr);
            }
        }
    }

    /**
     * Kept from code shrinking because setHidden's ObjectAnimator finds this setter by reflection
     * through the property name "currentMatrix".
     */
    @Keep
    public void setCurrentMatrix(Matrix m) {
        currentMatrix.set(m);
        currentMatrix.invert(inverseCurrentMatrix);
        invalidate();
    }

    @Override
    public void invalidate() {
        controller.invalidate(10000);
    }

    /**
     * Does nothing when the state is unchanged; otherwise animates currentMatrix over 400ms toward
     * hideMatrix or identity, registered with AnimationManager under this hand.
     */
    public void setHidden(boolean hidden) {
        if (this.hidden != hidden) {
            this.hidden = hidden;
            final Matrix startMatrix = currentMatrix;
            Matrix matrix = hidden ? hideMatrix : new Matrix();
            ObjectAnimator animator = ObjectAnimator.ofObject(this, "currentMatrix", new MatrixEvaluator(), startMatrix, matrix);
            animator.setDuration(400);
            AnimationManager.get().registerAnimation(this, animator);
            animator.start();
        }
    }

    /**
     * Union of the selected cards' offset hit boxes, starting from an empty RectF.
     */
    public RectF getSelectionViewHitRect() {
        RectF hitRect = new RectF();
        Rect tmpRect = TempCache.tempRects.alloc();
        for (SimpleCardRenderable scr : getSelection()) {
            hitRect = Rects.union(hitRect, scr.getOffsetHitBox(tmpRect));
        }
        TempCache.tempRects.release(tmpRect);
        return hitRect;
    }

    @Override
    public List<? extends SimpleCardRenderable> getCards() {
        return cardRenderables;
    }

    @Override
    public List<? extends SimpleCardRenderable> getSelection() {
        // A view backed by cardRenderables, not a copy; structural changes to the list make
        // earlier views unusable.
        return cardRenderables.subList(selectionStart, selectionAfterEnd);
    }

    @Override
    public int getSelectionStart() {
        return getSelectionExpr().getSourceCardStartIndex();
    }

    @Override
    public int getSelectionEnd() {
        return getSelectionExpr().getSourceCardEndIndex();
    }

    @Override
    public void setSelectionStart(int newSelectionStart) {
        throw new UnsupportedOperationException();
    }


    @Override
    public void translateSelection(Matrix pointerOffset) {
        applyOffsetToSelection(pointerOffset);
    }

    @Override
    public float getCardRotation() {
        return 0;
    }

    @Override
    public float getCardRotationOffset() {
        return 0;
    }

    private void getRenderablesAt(float x, float y, List<? super Renderable> renderablesOut) {
        MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();
        pointerCoords.x = x;
        pointerCoords.y = y;
        getRenderablesAt(pointerCoords, renderablesOut);
    }

    /**
     * DTO card count plus one slot for an active gesture gap, never below 1; a null hand counts as
     * 1. Four cards with a gap give 5.
     */
    private int getEffectiveHandSize() {
        PileDTO hand = getHand();
        int handSize = 1;
        if (hand != null) {
            int size = getHand().getCards().size() + (gestureTargetIndex != -1 ? 1 : 0);
            handSize = Math.max(size, 1);
        }
        return handSize;
    }

    private void updateLayout(PileDTO hand) {
        List<CardDTO> cards = hand.getCards();
        final int nCards = getEffectiveHandSize();
        // With a single slot the fan spans π at a radius of 0.3 card widths, so startAngle becomes
        // π and that card sits left of the circle centre.
        if (nCards == 1) {
            fanAngle = Math.PI;
            radius = dummyCard.getIntrinsicWidth() * 0.3f;
        } else {
            // Fan chord width is the smaller of the space left after the score area and one card
            // width, and 0.6 card widths per gap between slots.
            float fanWidth = Math.min(bounds.width() - (2 * SCORE_SPACING_PX + Paints.HAND_SCORE_RECT_WIDTH_PX) - dummyCard.getIntrinsicWidth(), dummyCard.getIntrinsicWidth() * 0.6f * (nCards - 1));
            // tan(fanAngle/4) = (h/4)/(fanWidth/2), so the arc rises a quarter of the bounds
            // height across the chord. Example: h 200, fanWidth 400 gives theta ≈ 0.245, fanAngle
            // ≈ 0.98 and radius ≈ 200/sin(0.49) ≈ 425.
            double theta = Math.atan(0.5 * bounds.height() / fanWidth);
            fanAngle = 4.0 * theta;
            double halfChordLength = fanWidth / 2;
            radius = halfChordLength / Math.sin(fanAngle / 2);
        }

        // Centres the fan on 1.5π, straight up from the circle centre.
        startAngle = Math.PI * 1.5 - fanAngle / 2;
        PointF cardPt = new PointF();
        // Cards at or after the gesture slot move one slot right so the gap stays empty; only
        // indices present in both lists are placed.
        for (int i=0; i< Math.min(cardRenderables.size(), cards.size()); ++i) {
            int index = i;
            if (gestureTargetIndex != -1 && index >= gestureTargetIndex) {
                index++;
            }

            ptForCard(index, cardPt);
            SimpleCardRenderable cardRenderable = cardRenderables.get(i);
            cardRenderable.setXY(cardPt.x, cardPt.y);
        }
        updateZOrders();
    }

    /**
     * Numbers z-orders consecutively from 10001, above the hand's base of 10000, with the
     * placeholder taking its slot's turn. For 3 cards and gap 1: card0 10001, placeholder 10002,
     * card1 10003, card2 10004.
     */
    void updateZOrders() {
        int zOrder = 0;
        for (int i=0; i<cardRenderables.size(); ++i) {
            if (i == gestureTargetIndex) {
                gestureTargetDraw.setZOrder(zOrder++ + 10001);
            }
            SimpleCardRenderable renderable = cardRenderables.get(i);
            renderable.setZOrder(zOrder++ + 10001);
        }
        if (gestureTargetIndex == cardRenderables.size()) {
            gestureTargetDraw.setZOrder(zOrder++ + 10001);
        }
    }

    @Override
    public int getBaseZOrder() {
        return 10000;
    }

    /**
     * Shifted right by half of the width reserved for the score so the fan is centred in the
     * remaining space.
     */
    private float getCircleCentreX() {
        return bounds.exactCenterX() + 0.5f * (2 * SCORE_SPACING_PX + Paints.HAND_SCORE_RECT_WIDTH_PX);
    }

    /**
     * The centre lies radius plus half a card below the top, so a card at the apex has its top
     * edge on bounds.top.
     */
    private float getCircleCentreY() {
        return (float) (bounds.top + radius + (float) dummyCard.getIntrinsicHeight() / 2);
    }

    private void rectForCard(int index, RectF rectOut) {
        double angle = angleForCard(index);
        float x = (float) (getCircleCentreX() + radius * Math.cos(angle));
        float y = (float) (getCircleCentreY() + radius * Math.sin(angle));

        int w = dummyCard.getIntrinsicWidth();
        int h = dummyCard.getIntrinsicHeight();
        rectOut.set(x - w / 2f, y - h / 2f, x + w / 2f, y + h / 2f);
    }

    private void ptForCard(int index, PointF ptOut) {
        double angle = angleForCard(index);
        float x = (float) (getCircleCentreX() + radius * Math.cos(angle));
        float y = (float) (getCircleCentreY() + radius * Math.sin(angle));
        ptOut.set(x, y);
    }

    /**
     * While a selection exists, cards between its original slots and its drop index shift by the
     * selection size. Example: selection [5,7) dropped at 2 moves indices 3 and 4 to slots 5 and
     * 6. Slots are then spread evenly over fanAngle across effective size − 1 gaps.
     */
    private double angleForCard(int index) {
        int adjustedIndex = index;
        if (selectionStart != selectionAfterEnd) {
            CardExpressionDTO selection = getSelectionExpr();
            final int destIndex = getDestIndex(selection);
            int selSize = selection.getSourceCardEndIndex() - selection.getSourceCardStartIndex();
            if (destIndex + selSize - 1 <= index && selection.getSourceCardStartIndex() > index) {
                adjustedIndex += selSize;
            } else if (destIndex + selSize > index && selection.getSourceCardEndIndex() <= index) {
                adjustedIndex -= selSize;
            }
        }
        int divisor = Math.max(1, getEffectiveHandSize() - 1);
        return startAngle + adjustedIndex * fanAngle / divisor;
    }

    /**
     * Inverts angleForCard: normalises atan2 into [0, 2π), measures from startAngle, scales to
     * slots and rounds. With startAngle 4.2, fanAngle 1.0, divisor 4 and a touch at 4.45, it gives
     * 4·0.25/1.0 = 1.
     */
    private int indexFor(float x, float y, boolean isInsertionPoint) {
        double theta = Math.atan2(y - getCircleCentreY(), x - getCircleCentreX());
        if (theta < 0) {
            theta += 2 * Math.PI;
        }
        theta -= startAngle;
        int divisor = Math.max(1, getEffectiveHandSize() - 1);
        double estimate = divisor * theta / fanAngle;
        int idx = (int) Math.round(estimate);
        // An insertion point may equal the card count; a card index is capped at size − 1.
        return isInsertionPoint
                ? Math.min(Math.max(idx, 0), cardRenderables.size())
                : Math.min(Math.max(idx, 0), cardRenderables.size() - 1);
    }

    /**
     * Clamps the circle centre into the rectangle to find its nearest point, then tests that point
     * strictly inside the circle.
     */
    private boolean rectangleOverlapsCircle(Rect r) {
        float centreX = getCircleCentreX();
        float centreY = getCircleCentreY();
        return circleContains(Math.max(r.left, Math.min(r.right, centreX)),
                Math.max(r.top, Math.min(r.bottom, centreY)));
    }

    private boolean circleContains(float x, float y) {
        float centreX = getCircleCentreX();
        float centreY = getCircleCentreY();
        return (x - centreX) * (x - centreX) + (y - centreY) * (y - centreY) < radius * radius;
    }

    /**
     * Selected cards skip the hand's transform and report identity, so their drag offsets are in
     * root coordinates and they ignore the hide animation; other cards follow the hand.
     */
    private Transformer transformerFor(final SimpleCardRenderable card) {
        return new Transformer() {
            @Override
            public void transform(Transformable xformable) {
                if (!getSelection().contains(card)) {
                    HandRenderable.this.transform(xformable);
                }
            }

            @Override
            public Matrix getChildToRoot() {
                Matrix matrix = getSelection().contains(card) ? new Matrix() : HandRenderable.this.getChildToRoot();
                return matrix;
            }

            @Override
            public RectF getViewClipRect(RectF rectOut) {
                return rectOut;
            }
        };
    }

    /**
     * Stores the layout and requests a view relayout only when none existed or the pile moved by
     * at least one unit on either axis; smaller changes are ignored.
     */
    @Override
    public void setLayoutInfo(LayoutInfoDTO newLayout) {
        LayoutInfoDTO oldLayout = getPile().getLayoutInfo();
        if (oldLayout == null || Math.abs(oldLayout.getPileX() - newLayout.getPileX()) >= 1 ||
                Math.abs(oldLayout.getPileY() - newLayout.getPileY()) >= 1) {
            getPile().setLayoutInfo(newLayout);
            controller.getView().invalidateLayout();
        }
    }
}
