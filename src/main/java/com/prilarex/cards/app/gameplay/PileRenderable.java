/*
 * Lays out, draws and hit-tests a pile of card renderables backed by a pile data object, and
 * drives selection, drag extension, card moves and orientation animations. The renderable list
 * `cards` runs parallel to `pile.getCards()`, index 0 at the bottom: validateLayout reads the data
 * card at each renderable's index, and moveCards edits both lists together. `pos` holds the bottom
 * card's centre, and every other card is placed by stepping from it with getDx/getDy. The
 * selection is always the top `selectionSize` cards. Transforms go through a parent Transformer;
 * when none is supplied, a MatrixTransformer is created and this pile becomes its listener, so
 * onParentTransformChanged fires.
 */
package com.prilarex.cards.app.gameplay;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawable;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawables;
import com.prilarex.cards.app.gameplay.displaysettings.CardBackInfo;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.touch.TouchHandler;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.app.gameplay.touch.states.PileTouchState;
import com.prilarex.cards.app.util.ScreenUtils;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.LayoutInfoDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.util.android.Rects;
import com.prilarex.util.android.animation.AnimationManager;
import com.prilarex.util.android.graphics.Matrices;
import com.prilarex.util.android.graphics.TempCache;
import com.prilarex.util.android.graphics.Transformable;
import com.prilarex.util.android.graphics.Transformer;
import com.prilarex.util.android.graphics.Transformers;
import com.prilarex.utils.Collector;
import com.prilarex.utils.MoreCollections;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible for rendering piles of cards, both tabled and held.  Also controls their layout.
 *
 * This pile expects to be given its bottom-most-card position, and creates an offset for cards
 * above that according to its pile type (ie: card separation in the right direction).
 */
public class PileRenderable implements AbstractPileRenderable, Renderable, Transformers.TransformerListener
{
    /**
     * Dp spacings, converted to pixels once in the constructor by multiplying by density and
     * truncating; at density 2 these give 30 px and 50 px.
     */
    public static final int CARD_SEPARATION_DP = 15;
    public static final int CARD_EXTENDED_SEPARATION_DP = 25;

    /**
     * Centre of the bottom-most card as x, y; recalcBounds zeroes it and setXY then fills it in.
     */
    private final float[] pos = new float[2];
    /**
     * Index 0 is the bottom card and the last index is the top card, matching the order of the
     * pile's data cards.
     */
    private final List<CardRenderable> cards;
    private final PileDTO pile;
    private final GameController controller;
    private final DisplayMetrics displayMetrics;
    private final int cardSeparationPx;
    private final int cardExtendedSeparationPx;
    private final float formFactorScaling;
    private final Transformer parent;
    private final int zOrder;
    /**
     * Recomputed from the default card back at construction and on every validateLayout.
     */
    private int singleCardWidth;
    private int singleCardHeight;
    /**
     * Lowest index extendPileTo may select; minSelectionStartTween is its animated float copy,
     * used to limit how far each card may extend.
     */
    private int minSelectionStart = 0;
    private float minSelectionStartTween = 0F;
    /**
     * -1 means no target, 0 means the pile itself, and n > 0 means the card at index n-1, as
     * decoded by getGestureTargetRenderable.
     */
    private int gestureTarget = -1;
    /**
     * Only read by getPreferredBounds, which sizes the pile as if it held this many cards.
     */
    private int preferredCardCount = 20;
    /**
     * Number of top cards selected; the selection covers indices [size - selectionSize, size).
     */
    private int selectionSize = 0;
    private int baseZOrder = 0;
    /**
     * Extra rotation added in onDraw; setCardRotation animates it back to 0 after an orientation
     * change.
     */
    private float cardRotationOffset = 0f;
    private ObjectAnimator rotationOffsetAnim;
    private final boolean debugRendering;
    private final Rect bounds = new Rect();
    /**
     * Cleared by removeCard and setSelectionStart once the selection becomes empty.
     */
    private boolean cutMode = false;

    PileRenderable(PileDTO pile, GameController context, boolean isTable, Transformer parent, int zOrder) {
        this.controller = context;
        this.pile = pile;
        this.parent = parent;
        this.zOrder = zOrder;
        formFactorScaling = ScreenUtils.getFormFactorCardScaling(context.getActivity());
        // Lists.transform returns a lazy view, so it is copied into an ArrayList to get a mutable
        // list whose renderables are built once.
        cards = new ArrayList<>(Lists.transform(pile.getCards(), CardRenderable.cardToRenderable(context, this)));
        displayMetrics = context.getContext().getResources().getDisplayMetrics();
        // The cast truncates, so 15 dp at density 1.5 gives 22 px rather than 23.
        cardSeparationPx = (int) (CARD_SEPARATION_DP * displayMetrics.density);
        cardExtendedSeparationPx = (int) (CARD_EXTENDED_SEPARATION_DP * displayMetrics.density);
        computeSingleCardSize();
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getActivity());
        // The debug-rendering preference is read only once, so changing it affects piles created
        // afterwards.
        debugRendering = Prefs.isDebugRenderingEnabled(defaultSharedPreferences);

    }
    static Function<PileDTO, PileRenderable> pileToRenderable(final GameController context, final boolean isTable, final Transformer parent, final int zOrder) {
        // Builds one pile per data object. When no parent is given, it makes a MatrixTransformer
        // over a fresh Matrix and registers the new pile as its listener; a supplied parent gets
        // no listener from here.
        return new Function<PileDTO, PileRenderable>()
        {
            @Override
            public PileRenderable apply(PileDTO input) {
                Transformers.MatrixTransformer mxformer;
                Transformer xformer = parent;
                mxformer = null;
                if (xformer == null) {
                    mxformer = Transformers.of(context, new Matrix());
                    xformer = mxformer;
                }
                PileRenderable pileRenderable = new PileRenderable(input, context, isTable, xformer, zOrder);
                if (mxformer != null) {
                    mxformer.setListener(pileRenderable);
                }
                return pileRenderable;
            }
        };
    }

    PileRenderable(PileDTO pile, GameController context, boolean isTable, int zOrder) {
        // `this` cannot be referenced inside the this(...) call, so the listener is attached
        // afterwards on the transformer just stored in `parent`.
        this(pile, context, isTable, new Transformers.MatrixTransformer(new Matrix(), context), zOrder);
        ((Transformers.MatrixTransformer) parent).setListener(this);
    }

    // add some renderables to the pile.
    private void addRenderables(int index, List<CardRenderable> renderables) {
        // Inserts renderables only; the pile's data card list is left unchanged here. The layout
        // invalidation makes the view place the new cards.
        cards.addAll(index, renderables);
        controller.getView().invalidateLayout();
    }

    /**
     * Remove card at the given index from this pile.  If index == 0 then the lowest card (at the very
     * bottom, visually) is removed.
     *
     * @param index the index to remove
     * @return the removed card.
     */
    @Override
    public CardRenderable removeCard(int index) {
        // The target is checked against the count before removal. The selection is then clamped to
        // at most size-1, so with 3 cards all selected, selectionSize becomes 2.
        if (gestureTarget >= cards.size()) {
            clearGestureTarget();
        }
        selectionSize = Math.min(selectionSize, cards.size() - 1);
        cutMode = cutMode && selectionSize > 0;
        // it's not in the view any more
        CardRenderable removed = cards.remove(index);
        if (removed != null) {
            // The animation manager is told the card is gone so it can drop any animation still
            // aimed at it.
            AnimationManager.get().onTargetDisposed(removed);
        }
        return removed;
    }

    List<CardRenderable> removeAllCards() {
        // The returned list is a copy taken before clearing; the pile's data cards are not
        // touched.
        ArrayList<CardRenderable> retList = Lists.newArrayList(cards);
        for (CardRenderable c : cards) {
            AnimationManager.get().onTargetDisposed(c);
        }
        cards.clear();
        selectionSize = 0;
        clearGestureTarget();
        return retList;
    }

    public void validateLayout(int cardIndex) {
        // Stacks every card on the single-card bounds centre with the same z order, base +
        // cardIndex, instead of fanning them out.
        float x = getBounds().centerX();
        float y = getBounds().centerY();
        for (CardRenderable r : cards) {
            r.setXY(x, y);
            r.setZOrder(getBaseZOrder() + cardIndex);
        }

    }

    private void computeSingleCardSize() {
        CardBackInfo defaultCardBack = controller.getCardBackStore().getDefaultCardBack();
        // Card pixel size comes from the default back's nominal size, scaled by the form factor
        // and the display metrics.
        singleCardWidth = CardDrawables.cardDisplayPx(formFactorScaling, displayMetrics, defaultCardBack
                .getNominalWidth());
        singleCardHeight = CardDrawables.cardDisplayPx(formFactorScaling, displayMetrics, defaultCardBack
                .getNominalHeight());
    }

    @Override
    public void validateLayout() {
        // The card size is refreshed first because getBounds, used next, depends on it.
        computeSingleCardSize();
        float x = getBounds().centerX();
        float y = getBounds().centerY();
        if (!cards.isEmpty()) {
            int dx = getDx();
            int dy = getDy();
            int i=0;
            // Each card gets its rotation from the data card at the same index, so the data list
            // must be at least as long as the renderable list. Example: EAST, 30 px separation,
            // centre (100, 200), three cards go to x = 100, 130 and 160, with z orders base+0,
            // base+1 and base+2, so the top card draws last.
            List<CardDTO> cardDtos = pile.getCards();
            for (CardRenderable r : cards) {
                r.setXY(x, y);
                x += dx;
                y += dy;
                r.setRotation(cardDtos.get(i).getRotation());
                r.setZOrder(getBaseZOrder() + i++);
            }
        }
    }

    private int getDy() {
        PileOrientation pileOrientation = pile.getPileOrientation();
        // SOUTH fans downward, NORTH upward, and every other orientation has no vertical step.
        return (pileOrientation == PileOrientation.SOUTH) ?
                cardSeparationPx : (pileOrientation == PileOrientation.NORTH) ? -cardSeparationPx : 0;
    }

    private int getDx() {
        PileOrientation pileOrientation = pile.getPileOrientation();
        // STACK shifts each card 1 px left of the one below; EAST and WEST use the full
        // separation; SINGLE_CARD and any other orientation do not move horizontally.
        return (pileOrientation == PileOrientation.STACK) ? -1 :
                (pileOrientation == PileOrientation.SINGLE_CARD) ? 0:
                        (pileOrientation == PileOrientation.EAST) ? cardSeparationPx  :
                                (pileOrientation == PileOrientation.WEST) ? -cardSeparationPx : 0;
    }

    @Override
    public void postDeferredDraws() {
        for (CardRenderable r : cards) {
            // Each card is queued with the controller, with this pile passed alongside, so it is
            // drawn in a later pass.
            controller.addDeferredDraw(r, this);
        }
    }

    private void drawCardRect(RectF rect, Paint paint) {
    }

    @Override
    public void onDraw(CanvasWrapper canvas) {
        // The save is paired with the restore in finally, so the rotation and translation never
        // leak into later drawing, even if a draw throws.
        canvas.save();
        try {
            // Rotates about the bottom card centre by the orientation angle plus the animated
            // offset.
            canvas.rotate(getCardRotation() + cardRotationOffset, pos[0], pos[1]);
            if (debugRendering) {
                canvas.drawRect(getPreferredBounds(null), Paints.DEBUG_OUTLINE_CYAN);
            }
            // Example: at density 2 with the view zoomed 2x, getScaleToDp returns 1, so the stroke
            // is 3 canvas units, 6 screen px, which is 3 dp.
            final float outlineWidthPx = 3 * getScaleToDp();
            canvas.translate(pos[0], pos[1]);
            // Empty pile outline drawing
            final Path outline = controller.getCardBackStore().getDefaultCardBack().getOutline();
            if (controller.getHighlighted() == this) {
                canvas.drawPath(outline, Paints.PILE_FILL);
            } else {
                // The Paints objects are shared statics, so the stroke width is set just before
                // each use.
                Paints.PILE_OUTLINE.setStrokeWidth(outlineWidthPx);
                canvas.drawPath(outline, Paints.PILE_OUTLINE);
            }
            if (getGestureTargetRenderable() == this) {

                Paints.PILE_TARGET_HIGHLIGHT.setStrokeWidth(outlineWidthPx);
                canvas.drawPath(outline, Paints.PILE_TARGET_HIGHLIGHT);
            }
            // An empty pile that has a default action gets an extra outline to show it can be
            // acted on.
            if (cards.isEmpty() && getPile().getDefaultAction() != null) {
                Paints.ACTION_HIGHLIGHT.setStrokeWidth(outlineWidthPx);
                canvas.drawPath(outline, Paints.ACTION_HIGHLIGHT);
            }
        } finally {
            canvas.restore();
        }
    }

    private float getScaleToDp() {
        // Density times the scale of the inverse child-to-root transform. Screen dp values
        // converted this way stay constant however far the view is zoomed.
        Matrix fromView = Matrices.inverseTransform(this, null);
        return controller.getActivity().getResources().getDisplayMetrics().density * Matrices.getScale(fromView);
    }

    @Override
    public TouchState onFirstTouchEvent(GameController controller, MotionEvent event) {
        String defaultAction = pile.getDefaultAction();
        // Only a pointer-down starts a PileTouchState; it gets the inverse of child-to-root,
        // mapping root coordinates into the pile's space. Any other event gets the view's dead
        // touch state.
        return TouchHandler.isPointerDown(event) ? new PileTouchState(controller, this, event, defaultAction,
                Matrices.inverse(getChildToRoot(), new Matrix()))
                : controller.getView().deadTouch();
    }

    private RectF getBottomCardBounds(final RectF cardBounds)
    {
        // Reuses the caller's rect when one is given. The half sizes use integer division, so a
        // 101 px wide card spans -50 to 50.
        RectF bounds = (cardBounds == null) ? new RectF() : cardBounds;
        bounds.set(-getSingleCardWidth() / 2, -getSingleCardHeight() / 2, getSingleCardWidth() / 2,
                getSingleCardHeight() / 2);
        bounds.offset(pos[0], pos[1]);
        return bounds;
    }

    public void recalcBounds()
    {
        // setXY relies on this reset so that its += acts as a plain assignment.
        pos[0] = 0f;
        pos[1] = 0f;
    }

    public float getX() {
        return pos[0];
    }

    public float getY() {
        return pos[1];
    }

    @Override
    public float[] getOffsetXY() {
        return new float[] { pos[0], pos[1] };
    }


    /**
     * Update the position of the bottom-most card in the pile.  All other cards will be updated according
     * to their offset from that one.
     * @param x new x position
     * @param y new y position
     */
    public void setXY(float x, float y) {
        recalcBounds();
        pos[0] += x;
        pos[1] += y;
    }

    @Override
    @Deprecated
    public void setBounds(Rect bounds) {
        recalcBounds();
    }

    @Override
    public Rect getBounds() {
        // One card's rect is rotated by the orientation angle, which swaps width and height when
        // horizontal, so 100x140 becomes 140x100. It is then centred on pos and rounded.
        Matrix m = TempCache.tempMatrices.allocDirty();
        m.setRotate(getCardRotation());
        RectF r = TempCache.tempRectFs.allocDirty();
        r.set(-getSingleCardWidth() / 2, -getSingleCardHeight() / 2, getSingleCardWidth() / 2,
                getSingleCardHeight() / 2);
        m.mapRect(r);
        r.offset(pos[0], pos[1]);
        // The result is written into the shared `bounds` field, so every call returns the same
        // Rect, overwritten by the next call.
        r.round(bounds);
        TempCache.tempMatrices.release(m);
        return bounds;
    }

    CardRenderable getTopCard() {
        return cards.isEmpty() ? null : cards.get(cards.size() - 1);
    }

    @Override
    public int getIntrinsicHeight() {
        // The card dimension along the vertical axis depends on card orientation, plus one step
        // per extra card. Example: SOUTH, 5 cards, 30 px step, 140 px card gives 140 + 4*30 = 260.
        int height = (pile.getCardOrientation() == CardOrientation.VERTICAL)
                ? getSingleCardHeight() : getSingleCardWidth();
        if (!cards.isEmpty()) {
            height += (cards.size() - 1) * Math.abs(getDy());
        }
        return height;
    }

    int getSingleCardHeight() {
        return singleCardHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        int width = (pile.getCardOrientation() == CardOrientation.VERTICAL)
                ? getSingleCardWidth() : getSingleCardHeight();
        if (!cards.isEmpty()) {
            // For STACK the step is 1 px, so 5 cards add only 4 px.
            width += (cards.size() - 1) * Math.abs(getDx());
        }
        return width;
    }

    public RectF getIntrinsicBounds(RectF boundsOut)
    {
        if (boundsOut == null) {
            boundsOut = new RectF();
        }
        int h = getSingleCardHeight();
        int w = getSingleCardWidth();
        // Spans the centres of the bottom and top cards. Unlike getIntrinsicWidth, the half
        // margins use the unrotated card size.
        boundsOut.set(pos[0], pos[1],
                pos[0] + getDx() * Math.max(0, cards.size()-1),
                pos[1] + getDy() * Math.max(0, cards.size()-1));
        // sort() reorders the edges for WEST or NORTH piles. Example: WEST, pos x 200, 3 cards, 30
        // px step gives centres 200 to 140, sorted to left 140 and right 200, before the half-card
        // inset.
        boundsOut.sort();
        boundsOut.inset(-w/2f,-h/2f);
        return boundsOut;
    }

    void setPreferredCardCount(int preferredSize) {
        this.preferredCardCount = preferredSize;
    }

    RectF getPreferredBounds(RectF rectin) {
        if (rectin == null) {
            rectin = new RectF();
        }
        // Uses preferredCardCount full steps, not count-1, and adjusts by half the rotated card
        // size; the debug outline in onDraw draws this rect.
        rectin.set(pos[0], pos[1],
                pos[0] + preferredCardCount * getDx(),
                pos[1] + preferredCardCount * getDy());
        rectin.sort();
        Matrix m = TempCache.tempMatrices.allocDirty();
        m.setRotate(getCardRotation());
        RectF r = TempCache.tempRectFs.allocDirty();
        r.set(-getSingleCardWidth() / 2, -getSingleCardHeight() / 2, getSingleCardWidth() / 2,
                getSingleCardHeight() / 2);
        m.mapRect(r);
        TempCache.tempMatrices.release(m);

        Rects.shrink(rectin, -r.width() *0.5f, -r.height()*0.5f);
        TempCache.tempRectFs.release(r);
        return rectin;
    }

    int getSingleCardWidth() { return singleCardWidth; }

    @Override
    public PileDTO getPile() {
        return pile;
    }

    @Override
    public Renderable getDropTargetRenderable() {
        // An empty pile returns itself so drops onto it still have a target.
        return !cards.isEmpty() ? cards.get(cards.size() - 1) : this;
    }

    private PointF getBottomCardPosition(PointF p) {
        if (p == null) {
            p = new PointF();
        }
        p.set(pos[0], pos[1]);
        return p;
    }

    public int extendPileTo(float centreX, float centreY) {
        // Converts a point into the distance along the pile's fan direction from the bottom card,
        // plus the perpendicular offset. Example: EAST, bottom card (100, 200), point (190, 210)
        // gives distance 90 and perpDeltaY 10. STACK is measured like WEST; SINGLE_CARD has no
        // case, so both values stay 0.
        float bottomToTopDistance = 0;
        float perpDeltaX = 0;
        float perpDeltaY = 0;
        PointF bottomCardPos = getBottomCardPosition(null);
        switch (pile.getPileOrientation()) {
            case EAST:
                bottomToTopDistance = centreX - bottomCardPos.x;
                perpDeltaY = centreY - bottomCardPos.y;
                break;
            case WEST:
                bottomToTopDistance = bottomCardPos.x - centreX;
                perpDeltaY = centreY - bottomCardPos.y;
                break;
            case NORTH:
                bottomToTopDistance = bottomCardPos.y - centreY;
                perpDeltaX = centreX - bottomCardPos.x;
                break;
            case SOUTH:
                bottomToTopDistance = centreY - bottomCardPos.y;
                perpDeltaX = centreX - bottomCardPos.x;
                break;
            case STACK:
                bottomToTopDistance = bottomCardPos.x - centreX;
                perpDeltaY = centreY - bottomCardPos.y;
                break;
        }

        return extendPileTo(bottomToTopDistance, perpDeltaX, perpDeltaY, true);
    }

    /**
     *
     * @param bottomToTopDistance distance between centre of top and bottom card
     * @param perpDeltaX offset perpendicular to the pile direction, x component
     * @param perpDeltaY offset perpendicular to the pile direction, y component
     * @param setOffset whether to apply the drag offset to the selected cards
     * @return index of first selected card in pile.
     */
    int extendPileTo(float bottomToTopDistance, float perpDeltaX, float perpDeltaY, boolean setOffset) {
        // Unit vector of the fan direction; any orientation without a case gets (0, 0), so cards
        // never shift along an axis.
        float extX;
        float extY;
        final Matrix m = new Matrix();
        switch (pile.getPileOrientation()) {
            case EAST:
                extX = 1f;
                extY = 0f;
                break;
            case WEST:
                extX = -1f;
                extY = 0f;
                break;
            case NORTH:
                extX = 0f;
                extY = -1f;
                break;
            case SOUTH:
                extX = 0f;
                extY = 1f;
                break;
            case STACK:
                extX = -1f;
                extY = 0f;
                break;
            default:
                extX = 0f;
                extY = 0f;
        }
        // Counts down from the card count once per selected card, so the return value is the count
        // minus the number selected.
        int selectionStart = cards.size();
        final boolean isStack = pile.getPileOrientation() == PileOrientation.STACK;
        // A stack uses 1 dp resting and 2 dp extended spacing instead of the separation constants.
        float separationPx = isStack ? displayMetrics.density :  cardSeparationPx;
        float extendedSeparationPx = isStack ? 2 * displayMetrics.density :  cardExtendedSeparationPx;
        float extendRange = extendedSeparationPx- separationPx;
        // Walks from the top card down. distUnextended is the card's resting distance from the
        // bottom card, maxExtended caps how far it may stretch above the tweened minimum, and
        // calcExtended is where it sits if the top card is at bottomToTopDistance and each card
        // below trails by the extended spacing. Example: 30/50 px, range 20, 4 cards, tween 0,
        // distance 120: card 3 moves 30 and card 2 moves 10, both selected; card 1 stays put and
        // is not selected, so the result is 2.
        for (int i=cards.size()-1; i >= 0; i--) {
            float distUnextended = separationPx *i;
            float maxExtended = distUnextended + extendRange * Math.max(0, i - minSelectionStartTween);
            float calcExtended = bottomToTopDistance - (cards.size()-i-1)*extendedSeparationPx;
            float actualExtended = Math.min(Math.max(distUnextended,calcExtended),maxExtended);
            m.setTranslate((actualExtended-distUnextended)* extX, (actualExtended-distUnextended)* extY);
            cards.get(i).setZOrder(getBaseZOrder() + i);
            // the top card is always selected; others once pulled past their unextended position
            if (i >= minSelectionStart && (calcExtended >= distUnextended || i == cards.size()-1)) {
                selectionStart--;
                m.postTranslate(perpDeltaX, perpDeltaY);
            }
            // selectionStart was already decremented for this card, so selected cards get their
            // offset and unselected ones keep their existing offset.
            if (setOffset && i >= selectionStart) {
                cards.get(i).setDragOffsetMatrix(m);
            }
        }
        return selectionStart;
    }

    public Matrix getDraggedPileCardOffset(Matrix mOut) {
        float density = controller.getActivity().getResources().getDisplayMetrics().density;
        // Per-card spacing within a dragged group: 10 dp downward, or none for a stack.
        if (pile.getPileOrientation() == PileOrientation.STACK) {
            mOut.reset();
        } else {
            mOut.setTranslate(0f, 10 * density);
        }
        return mOut;
    }

    @Override
    public void getRenderablesAt(MotionEvent.PointerCoords coords, List<? super Renderable> renderablesOut) {
        // Cards are collected before the pile. The pile matches by its single-card bounds, with
        // coordinates truncated to int.
        for (CardRenderable card : cards) {
            card.getRenderablesAt(coords, renderablesOut);
        }
        if (getBounds().contains((int) coords.x, (int) coords.y)) {
            renderablesOut.add(this);
        }
    }

    @Override
    public void getRenderablesIn(final Rect rect, final Collector<? super Renderable> hitsOut) {
        for (CardRenderable card : cards) {
            card.getRenderablesIn(rect, hitsOut);
        }
        if (Rect.intersects(rect, getBounds())) {
            hitsOut.add(this);
        }
    }

    @Override
    public int getTouchZOrder() {
        return -2;
    }

    CardRenderable topCard() {
        return cards.isEmpty() ? null : cards.get(cards.size() - 1);
    }

    public int indexOf(CardRenderable card) {
        return cards.indexOf(card);
    }

    @Override
    public List<CardRenderable> getCards() {
        // Returns the internal list itself, so callers' changes alter the pile.
        return cards;
    }

    @Override
    public void setGestureTarget(final int targetIndex) {
        if (targetIndex == gestureTarget) {
            return;
        }
        // Invalidate the old and new targets.
        Renderable oldGestureTarget = getGestureTargetRenderable();
        if (oldGestureTarget != null) {
            oldGestureTarget.invalidate();
        } else {
            invalidate();
        }
        // Clamped to [-1, size], so with 3 cards a request for 7 becomes 3, the top card. The old
        // target, or the pile when there was none, and the new target are both invalidated so each
        // redraws.
        gestureTarget = Math.max(-1, Math.min(targetIndex, cards.size()));
        Renderable newGestureTarget = getGestureTargetRenderable();
        if (newGestureTarget != null) {
            newGestureTarget.invalidate();
        }
    }

    @Override
    public int getGestureTarget() {
        return gestureTarget;
    }

    @Override
    public void updateGestureTarget(final float dx, final float dy) {
    }

    @Override
    public void clearGestureTarget() {
        if (gestureTarget != -1) {
            // The pile is always invalidated after the reset.
            if (gestureTarget >= 0  && gestureTarget < cards.size()) {
                cards.get(gestureTarget).invalidate();
            }
            gestureTarget = -1;
            invalidate();
        }
    }

    @Override
    public Renderable getGestureTargetRenderable() {
        // Index 0 maps to the pile, n to card n-1, and negative values to null.
        return gestureTarget >= 0 ? gestureTarget == 0 ? this : cards.get(gestureTarget-1) : null;
    }

    @Keep
    public void setMinSelectionStartTween(float minSelectionStart) {
        this.minSelectionStartTween = minSelectionStart;
        controller.invalidate(getBaseZOrder());
        controller.invalidate(100000);
    }

    public int getMinSelectionStart() {
        return minSelectionStart;
    }

    public void setMinSelectionStart(final int newMinSelectionStart, final boolean animated) {
        final int oldMinSelectionStart = minSelectionStart;
        if (newMinSelectionStart != oldMinSelectionStart) {
            // The integer takes effect at once; only the tween animates, over 400 ms.
            this.minSelectionStart = newMinSelectionStart;
            if (animated) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(this, "minSelectionStartTween",
                        oldMinSelectionStart, newMinSelectionStart);
                animator.setDuration(400);
                animator.start();
                // Only raising the minimum snaps cards back. Going from 0 to 2 snaps cards 0 and
                // 1; lowering it snaps none.
                for (int i = oldMinSelectionStart; i < newMinSelectionStart; i++) {
                    controller.animateCardSnapBack(((SimpleCardRenderable)getCards().get(i)));
                }
            } else {
                // Without animation the tween jumps straight to the new value.
                minSelectionStartTween = newMinSelectionStart;
            }
        }
    }

    @Override
    public void transform(Transformable xformable) {
        if (parent != null) {
            parent.transform(xformable);
        }
    }

    @Override
    public Matrix getChildToRoot() {
        // With no parent, returns a matrix allocated from the shared temp cache.
        return parent != null ? parent.getChildToRoot() : TempCache.tempMatrices.alloc();
    }

    public Transformer getParent() {
        return parent;
    }

    @Override
    public List<CardRenderable> addCards(int index, List<CardDTO> cards) {
        // The eager transform builds the renderables now rather than through a lazy view. Only the
        // renderable list changes; the data list is not updated here.
        final List<CardRenderable> newCards = MoreCollections.eagerlyTransform(cards,
                CardRenderable.cardToRenderable(controller, this));
        addRenderables(index, newCards);
        return newCards;
    }

    @Override
    public void moveCards(final List<CardDTO> cards, int sourceStartIndex, int destIndex, boolean reversed) {
        // The `cards` parameter shadows the field: it holds the data cards being moved, and
        // `this.cards` holds the renderables.
        ArrayList<CardRenderable> cardsToMove =
                new ArrayList<>(this.cards.subList(sourceStartIndex, cards.size() + sourceStartIndex));
        // keep the old cards for comparison purposes.
        ArrayList<CardDTO> oldCards = Lists.newArrayList(pile.getCards().subList(sourceStartIndex, cards.size()+sourceStartIndex));
        ArrayList<Matrix> oldCombinedScaleXlate = Lists.newArrayList();
        ArrayList<Float> rotations = Lists.newArrayList();
        // Removes at the same index each pass because the lists shift down. For each card it
        // records its on-screen combined scale and translation and its absolute rotation, so the
        // card can start where it was drawn.
        for (int i = sourceStartIndex; i < cards.size()+sourceStartIndex; i++) {
            pile.getCards().remove(sourceStartIndex);
            SimpleCardRenderable removed = this.cards.remove(sourceStartIndex);
            oldCombinedScaleXlate.add(removed.getScaleXlateCombinedMatrix(new Matrix()));
            rotations.add(removed.getRotation() + removed.getRotationOffset());
            AnimationManager.get().onTargetDisposed(removed);
        }
        // destIndex refers to the lists after removal. With `reversed`, renderables are inserted
        // in reverse order.
        pile.getCards().addAll(destIndex, cards);
        this.cards.addAll(destIndex, reversed ? Lists.reverse(cardsToMove) : cardsToMove);
        validateLayout();
        Matrix newScaleXlateBaseMatrix = new Matrix();
        Matrix newScaleXlateOffsetMatrix = new Matrix();
        for (int i = 0; i < cardsToMove.size(); i++) {
            // j is the renderable's position in the inserted block. Example: 3 cards reversed, i=0
            // is placed at destIndex+2.
            int j = reversed ? cardsToMove.size()-1-i : i;
            SimpleCardRenderable scr = cardsToMove.get(i);
            // Note: must update drawable before querying for new scale/xlate
            CardDTO cardDto = pile.getCards().get(destIndex + j);
            CardDrawable oldCardDrawable;
            if (scr.isReversed()) {
                oldCardDrawable = scr.getReverse();
            } else {
                oldCardDrawable = scr.getDrawable();
            }
            // A renderable whose card name changed gets a new drawable; otherwise it keeps its
            // drawable with the new data card.
            if (!Objects.equal(cardDto.getName(), scr.getCard().getName())) {
                scr.setDrawable(cardDto, CardDrawables.drawableFor(cardDto, controller));
            } else {
                scr.setDrawable(cardDto, scr.getDrawable());
            }

            scr.getScaleXlateBaseMatrix(newScaleXlateBaseMatrix);
            CardDrawable reverse = null;
            boolean flipped = false;
            CardDTO oldCard = oldCards.get(i);
            // A change in face-down state passes the old drawable as the reverse side, so the
            // animation can show a flip.
            if (Cards.isFaceDown(oldCard) != Cards.isFaceDown(cardDto)) {
                flipped = true;
                reverse = oldCardDrawable;
            }
            // Offset from the new base position back to the card's old combined scale/translation:
            // invert the new base matrix, then post-concat the old combined matrix.
            Matrix newScaleXlateInverseBase = new Matrix();
            newScaleXlateBaseMatrix.invert(newScaleXlateInverseBase);
            newScaleXlateOffsetMatrix.set(newScaleXlateInverseBase);
            newScaleXlateOffsetMatrix.postConcat(oldCombinedScaleXlate.get(i));
            scr.setDragOffsetMatrix(newScaleXlateOffsetMatrix);
            // The offset keeps the old rotation at first. Example: old absolute 0 and new rotation
            // -90 give an offset of 90.
            scr.setRotationOffset(rotations.get(i)-scr.getRotation());
            // Cards landing inside the current selection range are not animated and keep the
            // offset just set.
            if (getSelectionStart() > destIndex + j || getSelectionEnd() <= destIndex + j) {
                if (flipped) {
                    scr.animateCard(newScaleXlateOffsetMatrix, scr.getRotationOffset(), scr.getZoom(), true, reverse);
                } else {
                    scr.animateCard(newScaleXlateOffsetMatrix, scr.getRotationOffset(), scr.getZoom(), true, null);
                }
            }
        }
    }

    @Override
    public List<? extends SimpleCardRenderable> getSelection() {
        // A live view of the top cards. Example: 5 cards with selectionSize 2 gives indices 3 and
        // 4.
        return cards.subList(cards.size()-selectionSize, cards.size());
    }

    @Override
    public int getSelectionStart() {
        return cards.size()-selectionSize;
    }

    @Override
    public int getSelectionEnd() {
        return cards.size();
    }

    @Override
    public void setSelectionStart(int newSelectionStart) {
        // Clamped to [0, size]. Cards that leave the selection snap back; with 5 cards, moving the
        // start from 2 to 4 snaps cards 2 and 3.
        newSelectionStart = Math.max(0,Math.min(cards.size(), newSelectionStart));
        int oldSelectionStart = getSelectionStart();
        cutMode = cutMode && newSelectionStart < cards.size();
        selectionSize = cards.size() - newSelectionStart;
        if (oldSelectionStart < newSelectionStart) {
            for (int i = oldSelectionStart; i < newSelectionStart; i++) {
                ((CardRenderable)getCards().get(i)).snapBack();
            }
        }
    }

    @Override
    public void translateSelection(final Matrix pointerOffset) {
        List<CardRenderable> cards = getCards();
        // The inverse of the per-card drag spacing, 10 dp upward except for a stack.
        Matrix offset = getDraggedPileCardOffset(TempCache.tempMatrices.allocDirty());
        offset = Matrices.inverse(offset, TempCache.tempMatrices.allocDirty());
        // Works from the top card down, giving each selected card the current pointerOffset and
        // then appending one more inverse step. The caller's pointerOffset matrix is changed.
        // Example: at density 2, card n-2 gets the pointer offset followed by a 20 px upward
        // shift.
        for (int i = cards.size() - 1; i >= getSelectionStart(); i--) {
            final CardRenderable cardRenderable = cards.get(i);
            cardRenderable.setZOrder(getBaseZOrder() + i);
            cardRenderable.setDragOffsetMatrix(pointerOffset);
            pointerOffset.postConcat(offset);
            cardRenderable.invalidate();
        }
        TempCache.tempMatrices.release(offset);
    }

    public int getSelectionSize() {
        return selectionSize;
    }

    @Override
    public int getBaseZOrder() {
        return baseZOrder;
    }

    public void setBaseZOrder(final int baseZOrder) {
        this.baseZOrder = baseZOrder;
    }

    public void setCardRotation(CardOrientation newOrientation) {
        final CardOrientation oldOrientation = pile.getCardOrientation();
        float oldCardRotation = getCardRotation();
        if (newOrientation != oldOrientation) {
            // A running rotation animation is cancelled so two animators do not both write
            // cardRotationOffset.
            if (rotationOffsetAnim != null && rotationOffsetAnim.isRunning()) {
                rotationOffsetAnim.cancel();
            }
            pile.setCardOrientation(newOrientation);
            float newCardRotation = getCardRotation();
            // The offset starts at old minus new and animates to 0 over 400 ms, so the drawn angle
            // moves smoothly. Example: VERTICAL to HORIZONTAL is 0 to -90, so the offset runs from
            // 90 to 0.
            final ObjectAnimator anim = ObjectAnimator.ofFloat(this, "cardRotationOffset",
                    oldCardRotation - newCardRotation, 0f).setDuration(400);
            rotationOffsetAnim = anim;
            anim.start();
        }
    }

    @Override
    public float getCardRotation() {
        // VERTICAL is upright; any other orientation is a quarter turn counter-clockwise.
        return pile.getCardOrientation() == CardOrientation.VERTICAL ? 0f : -90f;
    }

    /**
     * Called reflectively by the "cardRotationOffset" ObjectAnimator. Every card is invalidated
     * because onDraw applies the offset.
     */
    @Keep
    public void setCardRotationOffset(float cardRotationOffset) {
        this.cardRotationOffset = cardRotationOffset;
        for (CardRenderable card : cards) {
            card.invalidate();
        }
    }

    @Override
    public float getCardRotationOffset() {
        return cardRotationOffset;
    }

    @Override
    public void setLayoutInfo(LayoutInfoDTO newLayout) {
        LayoutInfoDTO oldLayout = getPile().getLayoutInfo();
        // The layout is stored only when none exists or x or y moves by at least 1e-4, so 0.5 to
        // 0.50005 is ignored along with any other fields in newLayout.
        if (oldLayout == null || Math.abs(oldLayout.getPileX() - newLayout.getPileX()) >= 1E-4 || Math.abs(oldLayout.getPileY() - newLayout.getPileY()) >= 1E-4) {
            getPile().setLayoutInfo(newLayout);
            controller.getView().invalidateLayout();
        }
    }

    @Override
    public String toString() {
        return "PileRenderable: " + getPile().getName();
    }

    public void setCutMode(boolean cutMode) {
        this.cutMode = cutMode;
    }

    public boolean isCutMode() {
        return cutMode;
    }

    @Override
    public RectF getViewClipRect(RectF rectOut) {
        // Without a parent, rectOut is returned unchanged.
        return parent != null ? parent.getViewClipRect(rectOut) : rectOut;
    }

    @Override
    public void invalidate() {
        // Uses the fixed zOrder from construction, which is separate from the base z order given
        // to the cards.
        controller.invalidate(zOrder);
    }

    @Override
    public void onParentTransformChanged() {
        // The pile's layer and the cards' base layer are both invalidated, since both are drawn
        // through the parent transform.
        invalidate();
        controller.invalidate(getBaseZOrder());
    }
}
