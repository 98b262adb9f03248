/*
 * Draws the layer over the card table, all taken from the controller's CardTableView: a rounded
 * mask behind the player's piles, then the victory pile, hand, opponent areas, new-pile highlight,
 * deferred draws, pie menu and messages. Items are painted in that order, so each later one covers
 * the earlier ones. setController must come before the first draw, because onDraw uses the
 * controller without a null check. Dimensions and the debug-rendering preference are read once at
 * construction.
 */
package com.prilarex.cards.app.gameplay;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.google.common.base.Optional;
import com.prilarex.cards.R;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.Canvases;
import com.prilarex.cards.app.gameplay.rendering.DeferredDraw;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.util.android.graphics.TempCache;

import java.util.Map;

public class OverlayView extends View
{
    private GameController controller;
    private boolean newPlayerPileHighlight;
    private final RectF newPlayerPileHighlightRect = new RectF();
    /**
     * The wrapper is kept across draws; Canvases.wrap receives the previous one along with each
     * new Canvas.
     */
    private CanvasWrapper canvas;

    /**
     * Pixel sizes read from dimension resources in init, which every constructor calls.
     */
    private int PLAYER_PILE_MASK_MARGIN_PX;
    private int PLAYER_PILE_MASK_CORNER_RADIUS_PX;
    private int DEBUG_LAYER_DOT_PX;
    private Paint DEBUG_LAYER_PAINT;
    private boolean debugRendering;

    public OverlayView(Context context)
    {
        super(context);
        init(context);
    }

    public OverlayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context)
    {
        Resources resources = context.getResources();
        PLAYER_PILE_MASK_MARGIN_PX = resources.getDimensionPixelSize(R.dimen.player_pile_mask_margin);
        PLAYER_PILE_MASK_CORNER_RADIUS_PX = resources.getDimensionPixelSize(R.dimen.player_pile_mask_corner_radius);
        DEBUG_LAYER_DOT_PX = resources.getDimensionPixelSize(R.dimen.debug_rendering_layer_dot_size);
        DEBUG_LAYER_PAINT = new Paint();
        DEBUG_LAYER_PAINT.setStyle(Paint.Style.FILL);
        DEBUG_LAYER_PAINT.setColor(Color.BLUE);
        // The preference is read only here, so a change takes effect only in a newly created view.
        debugRendering = Prefs.isDebugRenderingEnabled(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public void setController(GameController controller)
    {
        this.controller = controller;
    }

    boolean isNewPlayerPileHighlight()
    {
        return newPlayerPileHighlight;
    }

    void setNewPlayerPileHighlight(boolean newPlayerPileHighlight)
    {
        if (newPlayerPileHighlight != this.newPlayerPileHighlight) {
            this.newPlayerPileHighlight = newPlayerPileHighlight;
            invalidate();
        }
    }

    void setNewPlayerPileHighlightRect(RectF newRect)
    {
        // Copies the rect without invalidating, so a new position shows at the next draw.
        this.newPlayerPileHighlightRect.set(newRect);
    }

    @Override
    public void onDraw(Canvas unwrapped)
    {
        canvas = Canvases.wrap(canvas, unwrapped);
        controller.getView().validateDrawList(false);
        // player piles
        RectF playerPileMask = TempCache.tempRectFs.alloc();
        RectF tmpPilePrefBounds = TempCache.tempRectFs.alloc();
        CardTableView cardTableView = controller.getView();
        Map<PileDTO, PileRenderable> playerPiles = cardTableView.getPlayerPiles();
        for (PileRenderable r: playerPiles.values())
        {
            r.getIntrinsicBounds(tmpPilePrefBounds);
            r.getChildToRoot().mapRect(tmpPilePrefBounds);
            playerPileMask.union(tmpPilePrefBounds);
        }
        if (!playerPileMask.isEmpty()) {
            // A negative inset grows the rect by the margin on every side, e.g. 100..300 with a
            // margin of 10 becomes 90..310.
            playerPileMask.inset(-PLAYER_PILE_MASK_MARGIN_PX, -PLAYER_PILE_MASK_MARGIN_PX);
            canvas.drawRoundRect(playerPileMask, PLAYER_PILE_MASK_CORNER_RADIUS_PX, PLAYER_PILE_MASK_CORNER_RADIUS_PX, Paints.PLAYER_PILE_MASK);
        }
        TempCache.tempRectFs.release(playerPileMask);
        TempCache.tempRectFs.release(tmpPilePrefBounds);

        cardTableView.getVictoryPile().onDraw(canvas);

        Optional<HandRenderable> handRenderable = cardTableView.getHandRenderable();
        if (handRenderable.isPresent())
            handRenderable.get().onDraw(canvas);

        Optional<HandAreaRenderable> handAreaRenderable = cardTableView.getHandAreaRenderable();
        if (handAreaRenderable.isPresent())
            handAreaRenderable.get().onDraw(canvas);

        // Opponent areas are drawn bar by bar, each bar in its map's insertion order.
        TableLayout layout = cardTableView.validateLayout(true);
        for (OpponentBarInfo bar: layout.opponentBars) {
            for (OpponentAreaRenderable r: bar.renderables.values()) {
                r.onDraw(canvas);
            }
        }

        // The highlight fills the default card back outline at the highlight rect's centre, with
        // the same fill as the table's new-pile target.
        if (newPlayerPileHighlight)
        {
            canvas.save();
            canvas.translate(newPlayerPileHighlightRect.centerX(), newPlayerPileHighlightRect.centerY());
            canvas.drawPath(controller.getCardBackStore().getDefaultCardBack().getOutline(),
                    Paints.NEW_PILE_GESTURE_TARGET_FILL);
            canvas.restore();
        }

        // Deferred draws, the pie menu and messages come last, so they paint over piles, hand and
        // opponent areas.
        for (DeferredDraw drawable: controller.getView().getOverlayDeferredDraws())
        {
            drawable.onDraw(canvas);
        }

        PieMenu pieMenu = cardTableView.getPieMenu();
        if (pieMenu != null)
            pieMenu.onDraw(canvas);

        for (Renderable message: cardTableView.getMessages()) {
            message.onDraw(canvas);
        }
        // Draws a marker rect sized from the debug dot dimension near the bottom of the view.
        if (debugRendering) {
            canvas.drawRect(getLeft(), getBottom()-DEBUG_LAYER_DOT_PX * 3,
                    DEBUG_LAYER_DOT_PX,getBottom()-DEBUG_LAYER_DOT_PX * 2,
                    DEBUG_LAYER_PAINT);
        }
        // Called last, after all overlay drawing for this frame.
        controller.maybeDoFrameEnd();
    }
}
