/*
 * Makes a pile of cards, or a single card, bounce around a rectangle at the end of a game. Each
 * card's position is split into an X translation and a Y translation. Each axis is animated on its
 * own, and a ConcatMatrixOperator joins the two into the card's drag offset matrix. An opening leg
 * moves each axis from the card's current spot to the rectangle's inset top-left corner. When that
 * leg ends, a listener starts an endless back-and-forth between the inset edges. Live animators
 * are kept in a list so stop() can end them, and every card shares the last bounds passed in.
 */
package com.prilarex.cards.app.gameplay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.view.animation.AccelerateInterpolator;

import com.google.common.collect.Lists;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawable;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawables;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.util.android.animation.MatrixEvaluator;
import com.prilarex.util.android.graphics.Matrices;

import java.util.List;

class VictoryDance {
    /**
     * Gap between one card's start and the next. For example, three cards starting at delay 100
     * begin at 100, 140 and 180, and the call returns 220.
     */
    private static final int CARD_DELAY_MS = 40;
    /**
     * Read again when each looping leg begins. A later start call with other bounds therefore
     * changes the loops of cards that have not reached them yet.
     */
    private Rect areaBounds;

    /**
     * Holds the latest X matrix and Y matrix from two independent animators, and pushes their
     * product to one card.
     */
    public static class ConcatMatrixOperator {
        private final Matrix m1 = new Matrix();
        private final Matrix m2 = new Matrix();
        private final Matrix mConcat = new Matrix();
        private final SimpleCardRenderable renderable;

        ConcatMatrixOperator(SimpleCardRenderable card) {
            this.renderable = card;
        }

        /**
         * Reached only by reflection through the "matrix1" property name, so it must keep this
         * exact name.
         */
        @Keep
        public void setMatrix1(Matrix m) {
            m1.set(m);
            this.updateRenderable();
        }

        @Keep
        public void setMatrix2(Matrix m) {
            m2.set(m);
            this.updateRenderable();
        }

        /**
         * Both inputs are pure translations, so the product is just a translation by (x from m1, y
         * from m2).
         */
        private void updateRenderable() {
            mConcat.set(m1);
            mConcat.postConcat(m2);
            this.renderable.setDragOffsetMatrix(mConcat);
        }
    }

    private final List<Animator> animators = Lists.newArrayList();
    /**
     * Holds each operator for as long as the dance runs, until stop() clears it.
     */
    private final List<Object> strongReferences = Lists.newArrayList();

    /**
     * Returns the delay the next card should use, so callers can chain piles in sequence.
     */
    public int startVictoryDance(GameController gameController, int delay, Rect areaBounds, PileRenderable pile) {
        this.areaBounds = new Rect(areaBounds);
        for (CardRenderable card : pile.getCards()) {
            startVictoryDance(gameController, animators, strongReferences, card, delay);
            delay += CARD_DELAY_MS;
        }
        return delay;
    }

    public int startVictoryDance(GameController gameController, int delay, Rect areaBounds, SimpleCardRenderable card) {
        this.areaBounds = new Rect(areaBounds);
        startVictoryDance(gameController, animators, strongReferences, card, delay);
        return delay + CARD_DELAY_MS;
    }

    /**
     * Works on copies because ending an opening leg runs its listener. That listener removes the
     * leg and adds a looping animator to the list. The second pass ends those newly added loops.
     */
    public void stop() {
        List<Animator> tmp = Lists.newArrayList(animators);
        for (Animator a : tmp) {
            a.end();
        }
        for (Animator a : Lists.newArrayList(animators)) {
            a.end();
        }
        animators.clear();
        strongReferences.clear();
    }

    private void startVictoryDance(final GameController gc, final List<? super ObjectAnimator> collector, final List<Object> strongReferences, final SimpleCardRenderable card, final int delayMs) {
        // Splits the current offset so each axis starts exactly where the card now sits.
        float xXlate = Matrices.getXTranslate(card.getDragOffsetMatrix());
        float yXlate = Matrices.getYTranslate(card.getDragOffsetMatrix());
        final Matrix initialXMatrix = new Matrix();
        final Matrix initialYMatrix = new Matrix();
        initialXMatrix.setTranslate(xXlate, 0);
        initialYMatrix.setTranslate(0, yXlate);
        // The targets are the area's top-left corner moved in by half the card's size, which is
        // also the minimum of each loop.
        final Matrix finalXMatrix = getStartXMatrix(card);
        final Matrix finalYMatrix = getStartYMatrix(card);
        CardDrawable cardBackDrawable = CardDrawables.getCardBack(gc.getDrawableCache(), gc.getContext(), gc.getCardBackStore());
        // A face-up card is redrawn with the back, using a new DTO that keeps only its offsets and
        // rotation. If its flip is positive, the flip is negated and the old face is set as the
        // reverse drawable.
        if (!CardDrawables.isFaceDown(card.getCard())) {
            CardDTO reverseDTO = card.getCard();
            CardDrawable reverseDrawable = card.getDrawable();
            CardDTO frontDTO = new CardDTO();
            frontDTO.setOffsetX(reverseDTO.getOffsetX());
            frontDTO.setOffsetY(reverseDTO.getOffsetY());
            frontDTO.setRotation(reverseDTO.getRotation());
            card.setDrawable(frontDTO, cardBackDrawable);
            float oldFlip = card.getFlip();
            if (oldFlip > 0) {
                card.setFlip(-oldFlip);
                card.setReverse(reverseDrawable, 1.0f, true);
            }
        }
        final ConcatMatrixOperator concatMatrixOperator = new ConcatMatrixOperator(card);
        final ObjectAnimator xAnimator = getXAnimator(concatMatrixOperator, initialXMatrix, finalXMatrix);
        collector.add(xAnimator);
        strongReferences.add(concatMatrixOperator);
        // Removes the finished leg before starting the loop, so the list holds only animators that
        // are still live.
        xAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                collector.remove(xAnimator);
                doXVictoryDance(collector, card, concatMatrixOperator);
            }
        });
        xAnimator.setStartDelay(delayMs);
        xAnimator.start();
        // When Y hits the bottom, rebound to the top.
        final ObjectAnimator yAnimator = getYAnimator(concatMatrixOperator, initialYMatrix, finalYMatrix);
        collector.add(yAnimator);
        yAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                collector.remove(yAnimator);
                doYVictoryDance(collector, card, concatMatrixOperator);
            }
        });
        yAnimator.setStartDelay(delayMs);
        yAnimator.start();
        // With a single value, the zoom and rotationOffset animators start from the card's current
        // property value. They are not added to the list.
        final ObjectAnimator zoomAnimator = ObjectAnimator.ofFloat(card, "zoom", 1.0f);
        zoomAnimator.setDuration(1200);
        zoomAnimator.setStartDelay(delayMs);
        zoomAnimator.start();
        final ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(card, "rotationOffset", 0.0f);
        rotateAnimator.setDuration(1200);
        rotateAnimator.setStartDelay(delayMs);
        rotateAnimator.start();
    }

    private void doXVictoryDance(List<? super ObjectAnimator> collector, SimpleCardRenderable card, ConcatMatrixOperator concatMatrixOperator) {
        float width = card.getDrawable().getIntrinsicWidth();
        // For bounds with left 0 and right 1000 and a card 200 wide, X swings between 100 and 900.
        float maxDx = areaBounds.right - width/2;
        final Matrix maxXOffset = new Matrix();
        maxXOffset.setTranslate(maxDx, 0);
        final Matrix minXOffset = getStartXMatrix(card);
        final ObjectAnimator xAnimator = getXAnimator(concatMatrixOperator, minXOffset, maxXOffset);
        collector.add(xAnimator);
        // REVERSE together with INFINITE makes the animator ping-pong forever until stop() ends
        // it.
        xAnimator.setRepeatMode(ValueAnimator.REVERSE);
        xAnimator.setRepeatCount(ValueAnimator.INFINITE);
        xAnimator.start();
    }

    private void doYVictoryDance(List<? super ObjectAnimator> collector, SimpleCardRenderable card, ConcatMatrixOperator concatMatrixOperator) {
        float height = card.getDrawable().getIntrinsicHeight();
        // The Y loop runs in 350 ms with an accelerating interpolator. In reverse the curve plays
        // backward, so the card slows on the way up.
        float maxDy = areaBounds.bottom - height/2;
        final Matrix maxYOffset = new Matrix();
        maxYOffset.setTranslate(0, maxDy);
        final Matrix minYOffset = getStartYMatrix(card);
        final ObjectAnimator yAnimator = getYAnimator(concatMatrixOperator, minYOffset, maxYOffset);
        collector.add(yAnimator);
        yAnimator.setRepeatMode(ValueAnimator.REVERSE);
        yAnimator.setRepeatCount(ValueAnimator.INFINITE);
        yAnimator.start();
    }

    private Matrix getStartXMatrix(SimpleCardRenderable card) {
        float width = card.getDrawable().getIntrinsicWidth();
        float minDx = areaBounds.left + width/2;
        Matrix minXOffset = new Matrix();
        minXOffset.setTranslate(minDx, 0);
        return minXOffset;
    }

    private Matrix getStartYMatrix(SimpleCardRenderable card) {
        float height = card.getDrawable().getIntrinsicHeight();
        float minDy = areaBounds.top + height/2;
        Matrix minYOffset = new Matrix();
        minYOffset.setTranslate(0, minDy);
        return minYOffset;
    }

    private ObjectAnimator getXAnimator(ConcatMatrixOperator matrixOperator, Matrix initialMatrix, Matrix finalMatrix) {
        // "matrix1" maps to setMatrix1, and MatrixEvaluator blends the two matrices on each frame.
        final ObjectAnimator xAxisAnimator = ObjectAnimator.ofObject(matrixOperator, "matrix1", new MatrixEvaluator(), initialMatrix, finalMatrix);
        xAxisAnimator.setDuration(1200);
        return xAxisAnimator;
    }

    private ObjectAnimator getYAnimator(ConcatMatrixOperator matrixOperator, Matrix initialMatrix, Matrix finalMatrix) {
        final ObjectAnimator yAxisAnimator = ObjectAnimator.ofObject(matrixOperator, "matrix2", new MatrixEvaluator(), initialMatrix, finalMatrix);
        yAxisAnimator.setDuration(350);
        yAxisAnimator.setInterpolator(new AccelerateInterpolator());
        return yAxisAnimator;
    }
}
