/*
 * Shows where a new pile would be placed while a gesture drags it over the table, and snaps that
 * spot to a nearby pile. A caller passes raw table coordinates to setUnsnappedTableCoords and
 * picks the pile to align with through setSnappedPile. Each of these, and setCardOrientation,
 * reruns calculateSnap from the stored raw coordinates, which rewrites bounds and the snap bit
 * mask. onDraw then fills a card outline at bounds and, when a pile is set, draws guide lines
 * chosen by the bits in snap. Nothing is drawn until setVisible(true), and the target returns no
 * touch state.
 */
package com.prilarex.cards.app.gameplay;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.RenderableContainer;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.rest.api.CardOrientation;
import com.prilarex.cards.rest.api.PileOrientation;
import com.prilarex.util.android.graphics.TempCache;

public class NewPileGestureTargetRenderable extends AbstractRenderable
{
    private final Rect bounds = new Rect();
    /**
     * Card-sized dimensions for a vertical card; the intrinsic getters swap them for any other
     * CardOrientation, so a sideways card reports its width as its height.
     */
    private final int intrinsicWidth, intrinsicHeight;
    private CardOrientation cardOrientation = CardOrientation.VERTICAL;
    private PileOrientation pileOrientation = PileOrientation.STACK;
    /**
     * All three snap constants are in table coordinates: a spot within 30 of a snap position jumps
     * to it, snapped edges keep a 50 gap from the pile's preferred bounds, and guide lines reach
     * 75 past both shapes.
     */
    private static final float SNAP_THRESH_TABLE_COORDS = 30f;
    private static final float SNAP_SPACING_TABLE_COORDS = 50f;
    private static final float SNAP_LINE_OVERDRAW_TABLE_COORDS = 75f;
    private final GameController controller;
    private final RenderableContainer parent;
    /**
     * Pile to align with; when null, calculateSnap centres bounds directly on the raw coordinates
     * and snap stays zero.
     */
    private PileRenderable snappedPile;
    /**
     * Raw position last given to setUnsnappedTableCoords, kept so a change of pile or orientation
     * resnaps from it rather than from the already snapped bounds.
     */
    private float unsnappedXTable, unsnappedYTable;
    private boolean visible;
    /**
     * Bit mask of the SNAPPED_TO_* flags; calculateSnap sets at most one of top or bottom, one of
     * left or right, and one of the two axis flags.
     */
    private int snap;

    /**
     * TOP_EDGE puts the target at a smaller y than the pile and LEFT_EDGE at a smaller x; X_AXIS
     * gives it the pile's centre y, Y_AXIS the pile's centre x.
     */
    private static final int SNAPPED_TO_TOP_EDGE = 1,
            SNAPPED_TO_BOTTOM_EDGE = 2,
            SNAPPED_TO_LEFT_EDGE = 4,
            SNAPPED_TO_RIGHT_EDGE = 8,
            SNAPPED_TO_X_AXIS = 16,
            SNAPPED_TO_Y_AXIS = 32;

    public NewPileGestureTargetRenderable(GameController controller, RenderableContainer parent, int intrinsicWidth, int intrinsicHeight)
    {
        this.controller = controller;
        this.parent = parent;
        this.intrinsicWidth = intrinsicWidth;
        this.intrinsicHeight = intrinsicHeight;
    }

    public PileRenderable getSnappedPile()
    {
        return snappedPile;
    }

    public void setSnappedPile(PileRenderable snappedPile)
    {
        this.snappedPile = snappedPile;
        calculateSnap(snappedPile, unsnappedXTable, unsnappedYTable);
        invalidate();
    }

    /**
     * Bounds set here are replaced by the next calculateSnap run.
     */
    public void setBounds(Rect bounds)
    {
        this.bounds.set(bounds);
    }

    @Override
    public float[] getOffsetXY()
    {
        return new float[] { bounds.exactCenterX(), bounds.exactCenterY() };
    }

    @Override
    public Rect getBounds()
    {
        return bounds;
    }

    @Override
    public int getIntrinsicHeight()
    {
        return cardOrientation == CardOrientation.VERTICAL ? intrinsicHeight : intrinsicWidth;
    }

    @Override
    public int getIntrinsicWidth()
    {
        return cardOrientation == CardOrientation.VERTICAL ? intrinsicWidth : intrinsicHeight;
    }

    @Override
    public void postDeferredDraws()
    {

    }

    @Override
    public void onDraw(CanvasWrapper canvas)
    {
        if (visible)
        {
            // The temporary RectF only supplies the float centre of bounds and goes back to
            // TempCache right after.
            RectF boundsF = TempCache.tempRectFs.allocDirty();
            boundsF.set(bounds);

            canvas.save();
            // fill the pile dropzone
            Path outline = controller.getCardBackStore().getDefaultCardBack().getOutline();
            // The outline path is drawn with its origin moved to the centre of bounds.
            canvas.translate(boundsF.centerX(), boundsF.centerY());
            canvas.drawPath(outline, Paints.NEW_PILE_GESTURE_TARGET_FILL);
            canvas.restore();

            TempCache.tempRectFs.release(boundsF);

            // draw snap lines if we're snapped to a pile
            if (snappedPile != null)
            {
                // Points are mapped from table to dp with this matrix while the canvas takes its
                // inverse, so the lines land at the same table positions but the paint's stroke
                // width is read in dp units.
                Matrix tableToDp = tableToDp(TempCache.tempMatrices.allocDirty());
                Matrix dpToTable = TempCache.tempMatrices.allocDirty();
                tableToDp.invert(dpToTable);

                float[] edgePts = null, axisPoints = null;
                // Each edge line runs along the target's side facing the pile and spans both
                // shapes plus the overdraw. For example, snapped left with target top 100 and
                // bottom 240 and pile top 300 and bottom 400, the line at bounds.right runs from y
                // 25 to y 475. When a top/bottom flag and a left/right flag are both set, the
                // later top/bottom assignment replaces edgePts, so only that line is drawn.
                if ((snap & SNAPPED_TO_LEFT_EDGE) != 0)
                {
                    edgePts = new float[] {
                            bounds.right, Math.min(bounds.top, snappedPile.getBounds().top) - SNAP_LINE_OVERDRAW_TABLE_COORDS,
                            bounds.right, Math.max(bounds.bottom, snappedPile.getBounds().bottom) + SNAP_LINE_OVERDRAW_TABLE_COORDS} ;
                }
                if ((snap & SNAPPED_TO_RIGHT_EDGE) != 0)
                {
                    edgePts = new float[] {
                            bounds.left, Math.min(bounds.top, snappedPile.getBounds().top) - SNAP_LINE_OVERDRAW_TABLE_COORDS,
                            bounds.left, Math.max(bounds.bottom, snappedPile.getBounds().bottom) + SNAP_LINE_OVERDRAW_TABLE_COORDS} ;
                }
                if ((snap & SNAPPED_TO_TOP_EDGE) != 0)
                {
                    edgePts = new float[] {
                            Math.min(bounds.left, snappedPile.getBounds().left) - SNAP_LINE_OVERDRAW_TABLE_COORDS, bounds.bottom,
                            Math.max(bounds.right, snappedPile.getBounds().right) + SNAP_LINE_OVERDRAW_TABLE_COORDS, bounds.bottom} ;
                }
                if ((snap & SNAPPED_TO_BOTTOM_EDGE) != 0)
                {
                    edgePts = new float[] {
                            Math.min(bounds.left, snappedPile.getBounds().left) - SNAP_LINE_OVERDRAW_TABLE_COORDS, bounds.top,
                            Math.max(bounds.right, snappedPile.getBounds().right) + SNAP_LINE_OVERDRAW_TABLE_COORDS, bounds.top} ;
                }
                // The axis line joins the two centres along the pile's centre line, ordered by min
                // and max.
                if ((snap & SNAPPED_TO_X_AXIS) != 0)
                {
                    axisPoints = new float[] {
                            Math.min(snappedPile.getBounds().centerX(), bounds.centerX()), snappedPile.getBounds().centerY(),
                            Math.max(snappedPile.getBounds().centerX(), bounds.centerX()), snappedPile.getBounds().centerY()
                    };
                }
                if ((snap & SNAPPED_TO_Y_AXIS) != 0)
                {
                    axisPoints = new float[] {
                            snappedPile.getBounds().centerX(), Math.min(snappedPile.getBounds().centerY(), bounds.centerY()),
                            snappedPile.getBounds().centerX(), Math.max(snappedPile.getBounds().centerY(), bounds.centerY())
                    };
                }
                canvas.save();
                try
                {
                    canvas.concat(dpToTable);
                    if (edgePts != null)
                    {
                        tableToDp.mapPoints(edgePts);
                        canvas.drawLines(edgePts, Paints.NEW_PILE_GESTURE_SNAP_LINE_STROKE);
                    }
                    if (axisPoints != null)
                    {
                        tableToDp.mapPoints(axisPoints);
                        canvas.drawLines(axisPoints, Paints.NEW_PILE_GESTURE_SNAP_LINE_STROKE);
                    }
                }
                finally
                {
                    canvas.restore();
                }
                TempCache.tempMatrices.release(tableToDp);
                TempCache.tempMatrices.release(dpToTable);
            }
        }
    }

    /**
     * Composes the parent's child-to-root matrix with the view's view-to-dp matrix into mOut and
     * returns it, so a TempCache matrix is filled in one call.
     */
    private Matrix tableToDp(Matrix mOut)
    {
        mOut.set(parent.getChildToRoot());
        mOut.postConcat(controller.getView().getViewToDp());
        return mOut;
    }

    @Override
    public int getTouchZOrder()
    {
        return -1;
    }

    @Override
    public TouchState onFirstTouchEvent(GameController controller, MotionEvent event)
    {
        return null;
    }

    @Override
    public void invalidate()
    {
        controller.invalidate(0);
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        // Only a real change triggers a redraw.
        if (this.visible != visible)
        {
            this.visible = visible;
            invalidate();
        }
    }

    /**
     * Calculates the snap points to the edges of the nearest pile, and to its vertical or horizontal axis.
     */
    private void calculateSnap(PileRenderable nearestPile, float pileTableX, float pileTableY)
    {
        // Flags are rebuilt on every call, and the sizes come from the orientation-aware getters.
        snap = 0;
        final int intrinsicHeight = getIntrinsicHeight();
        final int intrinsicWidth = getIntrinsicWidth();
        if (nearestPile != null)
        {
            RectF prefBoundsTable = nearestPile.getPreferredBounds(TempCache.tempRectFs.allocDirty());
            Rect pileBounds = nearestPile.getBounds();
            // This is the centre-to-centre distance that leaves a 50 gap. For a preferred height
            // 100, target height 140 and centre y 500, it is 0.5 * 240 + 50 = 170, so the top spot
            // is y 330, and a raw y of 345 (15 away, under 30) snaps there.
            float snapMinYDist = 0.5f * (prefBoundsTable.height() + intrinsicHeight) + SNAP_SPACING_TABLE_COORDS;
            // snap to top of the pile if we're close to it
            if (Math.abs(pileTableY - (prefBoundsTable.centerY() - snapMinYDist)) < SNAP_THRESH_TABLE_COORDS
                    || (pileTableY < prefBoundsTable.centerY()
                            && (pileTableX + 0.5f * getIntrinsicWidth()) > prefBoundsTable.left
                            && (pileTableX - 0.5f * getIntrinsicWidth()) < prefBoundsTable.right))
            {
                // Whenever the target's horizontal span overlaps the pile's preferred bounds,
                // either the top test or the bottom test passes, so the target is pushed above or
                // below the pile depending on which half it is in.
                pileTableY = prefBoundsTable.centerY() - snapMinYDist;
                snap |= SNAPPED_TO_TOP_EDGE;
            }
            // snap to the bottom of the pile if we're closer
            else if (Math.abs(pileTableY - (prefBoundsTable.centerY() + snapMinYDist)) < SNAP_THRESH_TABLE_COORDS
                    || (pileTableY >= prefBoundsTable.centerY()
                            && (pileTableX + 0.5f * getIntrinsicWidth()) > prefBoundsTable.left
                            && (pileTableX - 0.5f * getIntrinsicWidth()) < prefBoundsTable.right))
            {
                pileTableY = prefBoundsTable.centerY() + snapMinYDist;
                snap |= SNAPPED_TO_BOTTOM_EDGE;
            }
            // snap to left edge of the pile
            float snapMinXDist = 0.5f * (prefBoundsTable.width() + intrinsicWidth) + SNAP_SPACING_TABLE_COORDS;
            // Left and right use the same gap rule on widths, but only the 30-unit distance test,
            // with no overlap clause.
            if (Math.abs(pileTableX - (prefBoundsTable.centerX() - snapMinXDist)) < SNAP_THRESH_TABLE_COORDS)
            {
                pileTableX = prefBoundsTable.centerX() - snapMinXDist;
                snap |= SNAPPED_TO_LEFT_EDGE;
            }
            // otherwise snap to right edge of the pile
            else if (Math.abs(pileTableX - (prefBoundsTable.centerX() + snapMinXDist)) < SNAP_THRESH_TABLE_COORDS)
            {
                pileTableX = prefBoundsTable.centerX() + snapMinXDist;
                snap |= SNAPPED_TO_RIGHT_EDGE;
            }
            // snap to the vertical axis of the pile if we're close enough (snap to x or y axis, not both)
            if (Math.abs(pileTableX - pileBounds.centerX()) < SNAP_THRESH_TABLE_COORDS)
            {
                // The axis tests use the pile's actual Rect centre, not its preferred bounds, and
                // run on the already snapped coordinates, so top edge plus vertical axis places
                // the target straight above the pile.
                pileTableX = pileBounds.centerX();
                snap |= SNAPPED_TO_Y_AXIS;
            }
            // or snap to the horizontal axis of the pile if we're close enough
            else if (Math.abs(pileTableY - pileBounds.centerY()) < SNAP_THRESH_TABLE_COORDS)
            {
                pileTableY = pileBounds.centerY();
                snap |= SNAPPED_TO_X_AXIS;
            }
            TempCache.tempRectFs.release(prefBoundsTable);
        }
        // The half sizes use integer division, so a size of 71 gives 35 on each side; a centre x
        // of 100.4 then yields left 65 and right 135.
        bounds.set(Math.round(pileTableX - intrinsicWidth / 2),
                Math.round(pileTableY - intrinsicHeight / 2),
                Math.round(pileTableX + intrinsicWidth / 2),
                Math.round(pileTableY + intrinsicHeight / 2));
    }

    /**
     * The raw position is stored first so later resnaps start from it.
     */
    void setUnsnappedTableCoords(float pileTableX, float pileTableY)
    {
        unsnappedXTable = pileTableX;
        unsnappedYTable = pileTableY;
        calculateSnap(snappedPile, pileTableX, pileTableY);
        invalidate();
    }

    /**
     * A new orientation swaps the intrinsic width and height, so the snap is recomputed from the
     * raw position.
     */
    void setCardOrientation(CardOrientation orientation)
    {
        this.cardOrientation = orientation;
        calculateSnap(snappedPile, unsnappedXTable, unsnappedYTable);
        invalidate();
    }

    CardOrientation getCardOrientation()
    {
        return cardOrientation;
    }
}
