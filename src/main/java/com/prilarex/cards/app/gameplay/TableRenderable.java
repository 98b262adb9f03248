/*
 * Lays out the table area of the game view and maps it to the screen. It works in three coordinate
 * spaces: nominal units (pile layout info and game objects), table pixels (pile renderables) and
 * view pixels. validateLayout places each table pile from the server layout, fits the union of
 * pile and game-object bounds into the view, and may re-centre the pan. The committed pan and
 * zoom, plus transient deltas that animations drive, are folded by recalculateCombinedMatrix into
 * one table-to-view matrix. Drawing, hit-testing, deferred draws and the new-pile gesture target
 * all read that matrix. setPanAndZoom animates the transient values, and applyPanZoom commits
 * them.
 */
package com.prilarex.cards.app.gameplay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.view.MotionEvent;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawable;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawables;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.rendering.RenderableContainer;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.app.gameplay.touch.states.BackgroundTouchState;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.FaceDownCardDTO;
import com.prilarex.cards.rest.api.LayoutInfoDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.util.android.Rects;
import com.prilarex.util.android.animation.CompatFloatArrayEvaluator;
import com.prilarex.util.android.graphics.Matrices;
import com.prilarex.util.android.graphics.TempCache;
import com.prilarex.util.android.graphics.Transformable;
import com.prilarex.util.android.graphics.Transformer;
import com.prilarex.util.android.graphics.Transformers;
import com.prilarex.utils.Collector;
import com.prilarex.utils.SyncedMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Acts as the root renderable for the table: it is the container that draws piles, the transformer
 * that maps table pixels to the view, and the controller for pan/zoom and new-pile gestures.
 */
public class TableRenderable implements GameController.NewPileController, GameController.PanZoomController, Renderable, RenderableContainer, Transformer {
    private static final Logger log = Logger.getLogger(TableRenderable.class.getName());
    private static final int MARGIN_DP = 4;
    /**
     * Stored squared, so snapCoordsToPile compares squared distances without a square root; the
     * radius is 600 table pixels.
     */
    private static final float MAX_SNAP_DIST_TABLE_COORDS_SQ = 600f * 600f;


    /**
     * View-pixel bounds supplied through setBounds; validateLayout fits the table into them and
     * hit-testing checks them for touches on this renderable.
     */
    private final Rect tableRenderableBounds = new Rect();
    private final GameController controller;
    private final NewPileGestureTargetRenderable newPileGestureTarget;

    /**
     * Both matrices are pure scales built in the constructor, each the reciprocal of the other.
     */
    private final Matrix tablePxToNominal = new Matrix();
    private final Matrix nominalToTablePx = new Matrix();

    /**
     * One fifth of a card's intrinsic width, e.g. 20 px for a 100 px card; validateLayout pads the
     * preferred bounds by it on every side.
     */
    private final int TABLE_MARGIN_TABLE_PX;
    /**
     * Kept in step with controller.getTablePiles() through the supplier, and each pile DTO is
     * turned into a renderable by the pileToRenderable function.
     */
    private final SyncedMap<PileDTO, PileRenderable> tablePiles;
    private final boolean debugRenderingEnabled;
    /**
     * Created lazily by the card-size getters and then reused.
     */
    private CardDrawable dummyCard;
    /**
     * Its base matrix maps nominal units to the view; recalculateCombinedMatrix rebuilds it
     * whenever pan or zoom changes.
     */
    private final Transformers.MatrixTransformer gameObjectTransformer;


    TableRenderable(GameController controller) {
        this.controller = controller;
        TABLE_MARGIN_TABLE_PX = (int) (controller.getView().getDummyCard().getIntrinsicWidth() * 0.2f);

        Function<PileDTO, PileRenderable> tablePileToRenderable = PileRenderable.pileToRenderable(controller, true, this, 0);

        this.tablePiles = new SyncedMap<PileDTO, PileRenderable>(new Supplier<Collection<PileDTO>>() {
            @Override
            public Collection<PileDTO> get() {
                return controller.getTablePiles();
            }
        }, tablePileToRenderable);

        debugRenderingEnabled = Prefs.isDebugRenderingEnabled(PreferenceManager.getDefaultSharedPreferences(controller.getActivity()));
        newPileGestureTarget = new NewPileGestureTargetRenderable(controller, this, Math.round(getCardIntrinsicWidth()), Math.round(getCardIntrinsicHeight()));
        // Starts with an identity matrix until the first recalculateCombinedMatrix; its listener
        // asks for a redraw whenever the parent transform changes.
        gameObjectTransformer = new Transformers.MatrixTransformer(new Matrix(), controller);
        gameObjectTransformer.setListener(new Transformers.TransformerListener() {
            @Override
            public void onParentTransformChanged() {
                controller.invalidate(0);
            }
        });
        // The card's intrinsic size in pixels is divided by 500 and 726 to get the scale. For a
        // 250 x 363 px card both scales are 0.5, so the nominal point (1000, 726) lands at table
        // pixel (500, 363).
        float scaleXNominalToPx = getCardIntrinsicWidth()/500;
        float scaleYNominalToPx = getCardIntrinsicHeight()/726;
        nominalToTablePx.setScale(scaleXNominalToPx, scaleYNominalToPx);
        tablePxToNominal.setScale(1/scaleXNominalToPx, 1/scaleYNominalToPx);

    }

    /**
     * Does nothing until the pile state is valid, the layout map is non-empty, and there is at
     * least one table pile or game object. It then positions every pile, collects preferred
     * bounds, and computes the zoomed-out fit.
     */
    @Override
    public void validateLayout() {
        log.finer("CHECK pile state is valid");
        if (controller.isPileStateValid()) {
            log.finer("pile state is valid");
            Map<UUID, LayoutInfoDTO> tableLayout = controller.getTableLayout();
            if (!tableLayout.isEmpty() && (!tablePiles.isEmpty() || !Iterables.isEmpty(controller.getGameObjectRenderables()))) {
                RectF itemBounds = new RectF();
                RectF preferredBoundsTablePx = Rects.minBoundRectF();
                for (Map.Entry<PileDTO, PileRenderable> entry : tablePiles.entrySet()) {
                    LayoutInfoDTO info = tableLayout.get(entry.getKey().getId());
                    PileRenderable renderable = entry.getValue();
                    // Piles with no layout entry stay at the table origin and keep their current
                    // preferred card count.
                    float[] coord = {0,0};
                    if (info != null) {
                        coord[0] = info.getPileX();
                        coord[1] = info.getPileY();
                        renderable.setPreferredCardCount(info.getPreferredSize());
                    }
                    nominalToTablePx.mapPoints(coord);
                    renderable.setXY(coord[0], coord[1]);
                    // Layout runs after setXY so that the preferred bounds added next reflect the
                    // new position.
                    renderable.validateLayout();
                    preferredBoundsTablePx.union(renderable.getPreferredBounds(itemBounds));
                }
                // Game-object bounds are in nominal units, so they are mapped into table pixels
                // before the union.
                for (GameObjectRenderable gor : controller.getGameObjectRenderables()) {
                    itemBounds.set(gor.getBounds());
                    nominalToTablePx.mapRect(itemBounds);
                    preferredBoundsTablePx.union(itemBounds);
                }
                log.log(Level.FINER, "tableRendererable = {0} x {1}, preferredBounds = {2} x {3}",
                        new Object[]{tableRenderableBounds.width(), tableRenderableBounds.height(), preferredBoundsTablePx.width(), preferredBoundsTablePx.height()});
                // A negative inset grows the rectangle by the margin on all four sides.
                preferredBoundsTablePx.inset(-TABLE_MARGIN_TABLE_PX, -TABLE_MARGIN_TABLE_PX);

                Rect boundsNoMargin = new Rect(tableRenderableBounds);
                float density = controller.getActivity().getResources().getDisplayMetrics().density;
                // The 4 dp view margin is converted to pixels; at density 2 that is 8 px per side.
                boundsNoMargin.inset((int) (MARGIN_DP * density), (int) (MARGIN_DP * density));
                float maxScaleXPreferredPxToDp = boundsNoMargin.width() / preferredBoundsTablePx.width();
                float maxScaleYPreferredPxToDp = boundsNoMargin.height() / preferredBoundsTablePx.height();
                float scaleXNominalToPx = Matrices.getXScale(nominalToTablePx);
                // The fit scale is capped at the inverse nominal scale. Example: inner bounds
                // 800x600 and preferred 1600x900 give 0.5 and 0.667; with a nominal scale of 0.5
                // the cap is 2, so scale = 0.5.
                float scale = Math.min(Math.min(maxScaleXPreferredPxToDp, maxScaleYPreferredPxToDp), 1/scaleXNominalToPx);

                // Read before the zoomed-out matrix is overwritten, so the check below compares
                // the current zoom with the previous zoomed-out level.
                float oldNormFactor = 1 / Matrices.getScale(tablePxToZoomedOutViewDp);

                tablePxToZoomedOutViewDp.setScale(scale, scale);
                // The combined matrix subtracts the pan before this step, so the pan point ends up
                // at the centre of the inner view bounds.
                tablePxToZoomedOutViewDp.postTranslate(boundsNoMargin.centerX(), boundsNoMargin.centerY());
                recalculateCombinedMatrix();

                Logger.getLogger(TableRenderable.class.getName()).log(Level.FINER, "preferred = {0}, scale = {1}",
                        new Object[]{preferredBoundsTablePx, scale});
                // Remembered so resetZoomToZoomedOut can return to the centre of the content.
                panCentre[0] = preferredBoundsTablePx.centerX();
                panCentre[1] = preferredBoundsTablePx.centerY();

                // The view is re-fitted only when the current zoom is within 1% of the old
                // zoomed-out zoom. On the first pass the zoomed-out matrix is identity and
                // zoomFactor is 1, so this holds. If the user has zoomed in, layout changes leave
                // the view where it is.
                if (zoomFactor * oldNormFactor > 0.99f && zoomFactor * oldNormFactor < 1.01f) {
                    float zoom = Matrices.getScale(tablePxToZoomedOutViewDp);
                    float panX = panCentre[0];
                    float panY = panCentre[1];
                    // When the game type's feature mask has bit 0x40 set, the current pan is
                    // clamped so the view stays over the content, instead of jumping to the
                    // content centre. The view size is first converted to table pixels.
                    if (controller.getGameType() != null && (controller.getGameType().getSupportedFeatures() & 0x40)!=0) {
                        float nominalViewWidth = boundsNoMargin.width() / zoom;
                        float nominalViewHeight = boundsNoMargin.height() / zoom;
                        float maxPanCentreX = preferredBoundsTablePx.left + nominalViewWidth / 2;
                        float minPanCentreX = preferredBoundsTablePx.right - nominalViewWidth / 2;
                        float maxPanCentreY = preferredBoundsTablePx.top + nominalViewHeight / 2;
                        float minPanCentreY = preferredBoundsTablePx.bottom - nominalViewHeight / 2;

                        // the max could be smaller than the min in either dimension. In that case the min wins.
                        panX = Math.max(minPanCentreX, Math.min(maxPanCentreX,panTableXY[0]));
                        panY = Math.max(minPanCentreY, Math.min(maxPanCentreY,panTableXY[1]));
                    }
                    float oldZoom = getZoom();
                    zoomFactor = zoom;
                    // The zoom scale changes here, so transientZoom is set to oldZoom/zoom to keep
                    // getZoom unchanged. The animation then starts from the zoom that is currently
                    // visible.
                    transientZoom = oldZoom / zoom;
                    boolean animated = true;
                    if (!panAndZoomInitialised) {
                        // The first time, the view jumps straight to the fitted pan and zoom.
                        animated = false; // don't do a slow zoom, zoom instantly the first time.
                        panAndZoomInitialised = true;
                    }
                    setPanAndZoom(panX, panY, zoom, animated);
                }
            }
        }
    }

    @Override
    public void setBounds(Rect bounds) {
        tableRenderableBounds.set(bounds);
    }

    @Override
    public Rect getBounds() {
        return tableRenderableBounds;
    }

    /**
     * Set by the owner in view pixels and copied into the float rectangle that callers pass in.
     */
    private Rect viewClipRect = new Rect();

    @Override
    public RectF getViewClipRect(RectF rectOut) {
        rectOut.set(viewClipRect);
        return rectOut;
    }

    public void setViewClipRect(int l, int t, int r, int b) {
        viewClipRect.set(l,t,r,b);
    }


    /**
     * A new array each call, holding the exact centre of the view bounds.
     */
    @Override
    public float[] getOffsetXY() {
        return new float[] {
                tableRenderableBounds.exactCenterX(), tableRenderableBounds.exactCenterY()
        };
    }

    @Override
    public int getIntrinsicHeight() {
        return tableRenderableBounds.height();
    }

    @Override
    public int getIntrinsicWidth() {
        return tableRenderableBounds.width();
    }

    /**
     * Checks the candidate against every table pile that has a renderable; Rect.intersects does
     * not count rectangles that only share an edge.
     */
    private boolean isTooCloseToExistingPile(Rect bounds) {
        boolean result = false;
        for (PileDTO dto : controller.getTablePiles()) {
            AbstractPileRenderable pr = controller.getPileRenderable(dto);
            if (pr != null && Rect.intersects(pr.getBounds(), bounds)) {
                result = true;
                break;
            }
        }
        return result;
    }

    SyncedMap<PileDTO, PileRenderable> getTablePiles() {
        return tablePiles;
    }


    /**
     * Piles post their own deferred draws. Game objects go through gameObjectTransformer (nominal
     * to view), and temporary cards use this table-to-view transform.
     */
    @Override
    public void postDeferredDraws() {
        newPileGestureTarget.postDeferredDraws();
        for (Renderable r : tablePiles.values()) {
            r.postDeferredDraws();
        }
        for (GameObjectRenderable r : controller.getGameObjectRenderables()) {
            controller.addDeferredDraw(r, gameObjectTransformer);
        }
        for (SimpleCardRenderable cr : tempCards) {
            controller.addDeferredDraw(cr, this);
        }
    }

    /**
     * Maps table pixels to view pixels at the fully zoomed-out fit; rebuilt by validateLayout.
     */
    private final Matrix tablePxToZoomedOutViewDp = new Matrix();
    /**
     * Committed pan, the table-pixel point shown at the view centre.
     */
    private final float[] panTableXY = {0,0};
    /**
     * Committed zoom. recalculateCombinedMatrix divides out the zoomed-out scale, so the overall
     * table-to-view scale equals zoomFactor times transientZoom.
     */
    private float zoomFactor = 1.0f;

    /**
     * Animation offsets, added to the pan and multiplied into the zoom until applyPanZoom commits
     * them.
     */
    private final float [] transientPan = {0,0};
    private float transientZoom = 1f;
    private final Matrix combinedTableToViewMatrix = new Matrix();

    /**
     * The debug outline is drawn before concat, so it stays in view pixels. The gesture target is
     * drawn before the piles so the piles paint over it. restore runs in finally so the canvas
     * state is balanced even if a draw throws.
     */
    @Override
    public void onDraw(CanvasWrapper canvas) {
        canvas.save();
        try {
            float density = controller.getActivity().getResources().getDisplayMetrics().density;
            if (debugRenderingEnabled) {
                canvas.drawRect(tableRenderableBounds, DEBUG_PAINT);
            }
            canvas.concat(combinedTableToViewMatrix);
            newPileGestureTarget.onDraw(canvas);
            for (Renderable r : tablePiles.values()) {
                r.onDraw(canvas);
            }
        } finally {
            canvas.restore();
        }
    }

    @Override
    public void transform(Transformable xformable) {
        xformable.transform(combinedTableToViewMatrix);
    }

    @Override
    public Matrix getChildToRoot() {
        return combinedTableToViewMatrix;
    }

    /**
     * Returns a background touch state with an identity matrix only when the game type has feature
     * bit 0x40; otherwise null.
     */
    @Override
    public TouchState onFirstTouchEvent(GameController controller, MotionEvent event) {
        if (controller.getGameType() != null && (controller.getGameType().getSupportedFeatures() & 0x40) != 0 ) {
            return new BackgroundTouchState(controller, event, new Matrix());
        } else {
            return null;
        }
    }

    /**
     * A face-down card drawable, used only as the size reference for the table scale and the
     * gesture target.
     */
    private CardDrawable dummyCard() {
        return CardDrawables.drawableFor(new FaceDownCardDTO(), controller);
    }

    private float getCardIntrinsicWidth() {
        if (dummyCard == null){
            dummyCard = dummyCard();
        }
        return dummyCard.getIntrinsicWidth();
    }

    private float getCardIntrinsicHeight() {
        if (dummyCard == null){
            dummyCard = dummyCard();
        }
        return dummyCard.getIntrinsicHeight();
    }



    /**
     * Inverts a fresh copy of the combined matrix; allocates a new matrix when the caller passes
     * null.
     */
    Matrix getViewToTableMatrix(Matrix m) {
        if (m == null) {
            m = new Matrix();
        }
        getTableToViewMatrix(null).invert(m);
        return m;
    }

    Matrix getTableToViewMatrix(Matrix m) {
        if (m == null) {
            m = new Matrix();
        }
        m.set(combinedTableToViewMatrix);
        return m;
    }


    /**
     * Expects coordinates already in table pixels and hit-tests only the table piles, returning
     * the hits sorted by touch Z order.
     */
    List<Renderable> getRescaledRenderablesAt(float[] rescaledCoords) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x =rescaledCoords[0];
        coords.y =rescaledCoords[1];

        List<Renderable> hits = Lists.newArrayList();
        for (Renderable r : tablePiles.values()) {
            r.getRenderablesAt(coords, hits);
        }
        // sort by touch Z order
        Collections.sort(hits, Renderable.TOUCH_ZORDER_COMPARATOR);
        return hits;
    }

    /**
     * Passes the rectangle unchanged to every table pile, so it must already be in table pixels.
     */
    void getRescaleRenderablesIn(Collector<Renderable> collector, Rect r) {
        for (Renderable renderable : tablePiles.values()) {
            renderable.getRenderablesIn(r, collector);
        }
    }

    /**
     * The view point is mapped to table pixels with a pooled matrix, which is released straight
     * away. Piles are tested in table pixels and game objects in nominal units. This renderable is
     * added last if the raw view point lies inside its view bounds.
     */
    @Override
    public void getRenderablesAt(MotionEvent.PointerCoords coords, List<? super Renderable> renderablesOut) {
        float[] rescaledCoords = {coords.x, coords.y};
        Matrix viewToTable = TempCache.tempMatrices.allocDirty();
        getViewToTableMatrix(viewToTable);
        viewToTable.mapPoints(rescaledCoords);
        TempCache.tempMatrices.release(viewToTable);
        renderablesOut.addAll(getRescaledRenderablesAt(rescaledCoords));
        MotionEvent.PointerCoords  nominalCoords = new MotionEvent.PointerCoords();
        // Game objects are hit-tested in nominal units from the table-mapped point.
        MotionEvent.PointerCoords tableCoords = new MotionEvent.PointerCoords(coords);
        tableCoords.x = rescaledCoords[0];
        tableCoords.y = rescaledCoords[1];
        Matrices.apply(tablePxToNominal, tableCoords, nominalCoords);
        for (Renderable r : controller.getGameObjectRenderables()) {
                r.getRenderablesAt(nominalCoords, renderablesOut);
        }
        if (getBounds().contains((int) coords.x, (int) coords.y)) {
            renderablesOut.add(this);
        }
    }

    /**
     * Queries only game objects, after mapping the rectangle from table pixels into nominal units.
     */
    @Override
    public void getRenderablesIn(Rect r, Collector<? super Renderable> hitsOut) {
        Rect bounds = getBounds();
        Rect nominalRect = Matrices.apply(tablePxToNominal, r, null);
        for (Renderable renderable : controller.getGameObjectRenderables()) {
            renderable.getRenderablesIn(nominalRect, hitsOut);
        }
    }

    /**
     * Fixed value that TOUCH_ZORDER_COMPARATOR uses to rank the table background against piles and
     * cards.
     */
    @Override
    public int getTouchZOrder() {
        return -100;
    }

    /**
     * Red outline used by onDraw only when debug rendering is enabled in preferences.
     */
    public static final Paint DEBUG_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    static {
        DEBUG_PAINT.setStyle(Paint.Style.STROKE);
        DEBUG_PAINT.setColor(Color.rgb(255,0,0));
    }

    /**
     * Cards drawn with the table transform through postDeferredDraws; adding one twice has no
     * effect because this is a set.
     */
    private final Set<SimpleCardRenderable> tempCards = Sets.newHashSet();

    /**
     * For each table pile, hands the view the pile's card DTOs together with the renderables that
     * pile gives up.
     */
    void showVictory() {
        for (PileRenderable pile : tablePiles.values()) {
            controller.getView().addVictoryCards(pile.getPile().getCards(),
                    pile.removeAllCards());
        }
    }

    void addTempCard(SimpleCardRenderable renderable) {
        tempCards.add(renderable);
    }

    void removeTempCard(SimpleCardRenderable renderable) {
        tempCards.remove(renderable);
    }

    NewPileGestureTargetRenderable getNewPileGestureTargetRenderable() {
        return newPileGestureTarget;
    }

    /**
     * Picks the target orientation by majority: each card's own rotation, its offset and its
     * parent pile's rotation are summed and reduced modulo 180. Cards in (45, 135] count as
     * landscape; e.g. 90 + 0 + 180 = 270, which becomes 90, so it counts.
     */
    @Override
    public void setNewPileSelection(Iterable<? extends SimpleCardRenderable> cards) {
        int nLandscape=0, nCards=0;
        for (SimpleCardRenderable card : cards) {
            float rotation = card.getRotation() + card.getRotationOffset();
            if (card.getParentPile() != null) {
                rotation += card.getParentPile().getCardRotation();
            }
            rotation %= 180f;
            if (rotation > 45f && rotation <= 135f) {
                nLandscape++;
            }
            nCards++;
        }
        CardOrientation orientation = CardOrientation.VERTICAL;
        // A strict majority is needed: 2 of 4 gives 0.5, which stays VERTICAL. An empty selection
        // gives NaN, which also stays VERTICAL.
        if (nLandscape * 1.0/nCards > 0.5) {
            orientation = CardOrientation.HORIZONTAL;
        }
        newPileGestureTarget.setCardOrientation(orientation);
    }

    /**
     * Maps the finger from view to table pixels, stores the raw point, and snaps to the nearest
     * pile in range. The target is hidden while it overlaps a pile. When it reappears, every
     * pile's gesture target is cleared so only one target shows.
     */
    @Override
    public void setNewPileGestureTarget(float pileViewX, float pileViewY) {
        float[] tablePts = {pileViewX, pileViewY};
        Matrix viewToTableMatrix = getViewToTableMatrix(TempCache.tempMatrices.allocDirty());
        viewToTableMatrix.mapPoints(tablePts);
        newPileGestureTarget.setUnsnappedTableCoords(tablePts[0], tablePts[1]);
        newPileGestureTarget.setSnappedPile(snapCoordsToPile(tablePts[0], tablePts[1]));
        TempCache.tempMatrices.release(viewToTableMatrix);
        if (isTooCloseToExistingPile(newPileGestureTarget.getBounds())) {
            newPileGestureTarget.setVisible(false);
        } else if (!newPileGestureTarget.isVisible()) {
            newPileGestureTarget.setVisible(true);
            for (AbstractPileRenderable pile : controller.getView().getAllPiles()) {
                pile.clearGestureTarget();
            }
        }
    }

    @Override
    public void clearNewPileGestureTarget() {
        newPileGestureTarget.setVisible(false);
    }

    /**
     * Linear scan of pile centres in table pixels. With no piles, or none within 600 px, minDistSq
     * stays at or above the limit and null is returned.
     */
    private PileRenderable snapCoordsToPile(float x, float y) {
        float minDistSq = Float.MAX_VALUE;
        PileRenderable nearestPile = null;
        for (PileRenderable pr : getTablePiles().values()) {
            Rect bounds = pr.getBounds();
            float distSq = (bounds.centerX() - x) * (bounds.centerX() - x) + (bounds.centerY() - y) * (bounds.centerY() - y);
            if (minDistSq > distSq) {
                minDistSq = distSq;
                nearestPile = pr;
            }
        }
        if (!(minDistSq < MAX_SNAP_DIST_TABLE_COORDS_SQ)) {
            nearestPile = null;
        }
        return nearestPile;
    }

    /**
     * Only a visible target creates a pile. Its centre is converted from table pixels back to
     * nominal units for the layout, with automatic size and the target's orientation, and then
     * sent with putPile. Otherwise a non-null callback is failed with NO_CONTENT.
     */
    @Override
    public void createNewPile(PileDTO pile, UUID templatePileId, SimpleMainThreadCallback<String> callback) {
        if (newPileGestureTarget.isVisible()) {
            LayoutInfoDTO layout = new LayoutInfoDTO();
            float[] pt = {newPileGestureTarget.getBounds().centerX(), newPileGestureTarget.getBounds().centerY()};
            tablePxToNominal.mapPoints(pt);
            layout.setPileX(pt[0]);
            layout.setPileY(pt[1]);
            layout.setPreferredSize(LayoutInfoDTO.PREFERRED_SIZE_AUTO);
            pile.setLayoutInfo(layout);
            pile.setCardOrientation(newPileGestureTarget.getCardOrientation());
            controller.getGameClient().getPileClient(pile).putPile(pile, null, templatePileId, false).submit(callback);
        } else if (callback != null) {
            // notify the callback that no pile was created
            callback.failed(new WebApplicationException(Response.Status.NO_CONTENT));
        }
    }

    @Keep
    public void setTransientPan(float[] xy) {
        transientPan[0] = xy[0];
        transientPan[1] = xy[1];
        recalculateCombinedMatrix();
        controller.invalidate(0);
    }

    /**
     * Setter for the "transientZoom" animator property; same per-frame rebuild and redraw as the
     * pan setter.
     */
    @Keep
    public void setTransientZoom(float zoom) {
        transientZoom = zoom;
        recalculateCombinedMatrix();
        controller.invalidate(0);
    }

    /**
     * Folds the transient offsets into the committed values and resets them. The sum and product
     * are unchanged, so the visible view does not jump.
     */
    @Override
    public void applyPanZoom() {
        panTableXY[0] += transientPan[0];
        panTableXY[1] += transientPan[1];
        zoomFactor *= transientZoom;
        transientPan[0] = 0;
        transientPan[1] = 0;
        transientZoom = 1 ;
        recalculateCombinedMatrix();
        controller.invalidate(0);
    }

    /**
     * Animates back to the zoomed-out scale, centred on the content centre recorded by the last
     * validateLayout.
     */
    @Override
    public void resetZoomToZoomedOut() {
        float targetZoom = Matrices.getScale(tablePxToZoomedOutViewDp);
        setPanAndZoom(panCentre[0], panCentre[1], targetZoom, true);
    }

    /**
     * Includes the transient offset, so during an animation it reports the pan that is currently
     * visible.
     */
    @Override
    public float[] getPan(float[] panOut) {
        panOut[0] = panTableXY[0] + transientPan[0];
        panOut[1] = panTableXY[1] + transientPan[1];
        return panOut;
    }

    @Override
    public float getZoom() {
        return zoomFactor * transientZoom;
    }

    /**
     * Kept so a new request can cancel animations still running.
     */
    private Animator panAnimator, zoomAnimator;

    private final float[] panCentre = {0,0};
    private boolean panAndZoomInitialised = false;

    /**
     * Running animators are cancelled first, and the cancel flag stops the old pan animator from
     * committing. Without animation the values are set directly. With animation, the pan delta and
     * zoom ratio are animated over 500 ms and committed when the pan animation ends. Example: pan
     * (100, 50) to (300, 50) animates transientPan to (200, 0); zoomFactor 2 to 1 animates
     * transientZoom to 0.5.
     */
    @Override
    public void setPanAndZoom(float targetX, float targetY, float targetZoom, boolean animated) {
        if (panAnimator != null && panAnimator.isRunning()) {
            panAnimator.cancel();
            panAnimator = null;
        }
        if (zoomAnimator != null && zoomAnimator.isRunning()) {
            zoomAnimator.cancel();
            zoomAnimator = null;
        }
        if (!animated) {
            panTableXY[0] = targetX;
            panTableXY[1] = targetY;
            zoomFactor = targetZoom;
            transientPan[0] = 0;
            transientPan[1] = 0;
            transientZoom = 1;
            recalculateCombinedMatrix();
            controller.invalidate(0);
        } else {
            float deltaX = targetX - panTableXY[0];
            float deltaY = targetY - panTableXY[1];
            float zoomRatio = targetZoom / zoomFactor;
            panAnimator = ObjectAnimator.ofObject(this, "transientPan", new CompatFloatArrayEvaluator(),
                    new float[]{transientPan[0], transientPan[1]}, new float[]{deltaX, deltaY});
            // TODO would be good to cancel the pan/zoom if anything else touches the screen
            panAnimator.addListener(new AnimatorListenerAdapter() {
                                        boolean cancelled;
                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            cancelled = true;
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            if (!cancelled) {
                                                applyPanZoom();
                                            }
                                        }
                                    }
                    );
            panAnimator.setDuration(500);
            panAnimator.start();
            zoomAnimator = ObjectAnimator.ofFloat(this, "transientZoom", transientZoom, zoomRatio);
            zoomAnimator.setDuration(500);
            zoomAnimator.start();
        }
    }

    /**
     * Builds the matrix in order: translate so the pan point sits at the origin, then scale by
     * zoom, then apply the zoomed-out fit. The normalisation cancels the fit's scale; e.g. fit 0.5
     * and zoomFactor 0.5 give 0.5 × 2 × 0.5 = 0.5 overall.
     */
    private void recalculateCombinedMatrix() {
        Matrix nominalToViewMatrix = new Matrix();
        // Inverting table-to-nominal gives nominal-to-table; appending the combined matrix gives
        // nominal-to-view for game objects.
        tablePxToNominal.invert(nominalToViewMatrix);
        combinedTableToViewMatrix.setTranslate(-panTableXY[0] - transientPan[0], -panTableXY[1] - transientPan[1]);
        float normalisationFactor = 1/ Matrices.getScale(tablePxToZoomedOutViewDp);
        combinedTableToViewMatrix.postScale(zoomFactor * normalisationFactor * transientZoom, zoomFactor * normalisationFactor * transientZoom);
        combinedTableToViewMatrix.postConcat(tablePxToZoomedOutViewDp);

        nominalToViewMatrix.postConcat(combinedTableToViewMatrix);
        gameObjectTransformer.setBaseMatrix(nominalToViewMatrix);
    }

    /**
     * Exposed so callers can draw or map game objects in nominal units.
     */
    public Transformer getGameObjectTransformer() {
        return gameObjectTransformer;
    }

    @Override
    public void invalidate() {
        controller.invalidate(0);
    }

    /**
     * Returns the live matrix; changes made by a caller affect this table's own mapping.
     */
    Matrix getTablePxToNominal() {
        return tablePxToNominal;
    }

}
