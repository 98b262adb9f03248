/*
 * Draws a card table and routes touch input to it: the local player's piles, partnership piles,
 * opponents' piles, the table area, the hand and hand area, messages, a pie menu and a victory
 * animation. Pile renderables live in SyncedMaps built from a supplier of keys that calls back
 * into the GameController, so refresh() has to run after game state changes before layout, drawing
 * or hit testing can see new piles. validateLayout places every pile around the controller's
 * opponent bar layout and is cached behind isLayoutValid; validateDrawList then gathers every
 * renderable's deferred draws into three z-order bands, of which onDraw paints the lowest and
 * getters expose the other two. A touch is offered to the renderables under the first pointer in
 * touch z-order until one returns a TouchState, and that state then receives every later event
 * until it is replaced. Pile-change messages edit both the pile DTO card lists and their
 * renderables and start the matching card animations.
 */
package com.prilarex.cards.app.gameplay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.prilarex.android.util.resources.ResourceUtils;
import com.prilarex.cards.R;
import com.prilarex.cards.api.Cards;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawable;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawables;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.Canvases;
import com.prilarex.cards.app.gameplay.rendering.DeferredDraw;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.touch.TouchHandler;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.FaceDownCardDTO;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.GestureTargetDTO;
import com.prilarex.cards.rest.api.LayoutInfoDTO;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.rest.api.actions.ActionInfoDTO;
import com.prilarex.cards.websocket.api.PileChangeType;
import com.prilarex.cards.websocket.api.PileChangedMessage;
import com.prilarex.util.android.Rects;
import com.prilarex.util.android.graphics.Matrices;
import com.prilarex.util.android.graphics.TempCache;
import com.prilarex.util.android.graphics.Transformer;
import com.prilarex.util.android.graphics.Transformers;
import com.prilarex.utils.Collector;
import com.prilarex.utils.Collectors;
import com.prilarex.utils.MoreMaps;
import com.prilarex.utils.Pair;
import com.prilarex.utils.SyncedMap;
import com.prilarex.utils.name.Names;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A rectangular area that can display a player's hand, piles, table piles and opponent areas.
 *
 * Handles touch input and dispatches the events to the appropriate renderable.
 */

@SuppressLint("ClickableViewAccessibility")
public class CardTableView extends View implements GameController.PieMenuController {
    private static final Logger log = Logger.getLogger(CardTableView.class.getName());
    /**
     * The incremental Z-Order for overlapping rows of piles.
     */
    public static final int OVERLAPPING_ROW_ZORDER_INCREMENT = 300;

    /**
     * Fraction of a row's card height by which each following row of piles is shifted in
     * layoutRows, layoutPiles and layoutBottomPiles, so consecutive rows overlap by the remaining
     * 60 percent.
     */
    public static final float OVERLAP_RATIO = 0.4f;

    public static final int CARD_ANIMATION_DURATION_MS = 400;

    public static final int SCORE_ZORDER = 11000;

    /**
     * Pixel sizes read from dimension resources once in the constructor; the first two set the
     * threshold used by isInPlayerArea when not in side-by-side mode.
     */
    private final int PLAYER_PILE_AREA_MIN_HEIGHT_PX;
    private final int PLAYER_PILE_AREA_MARGIN_PX;
    private final int DEBUG_LAYER_DOT_PX;
    /**
     * Spacing and margin in density-independent pixels; validateLayout converts them to pixels
     * with the current density and truncates, so 8 dp at density 2.625 becomes 21 px.
     */
    private static final int PILE_X_SPACING_DP = 8;
    private static final int PILE_Y_SPACING_DP = 8;
    private static final int MARGIN_DP = 4;

    /**
     * Scale applied to opponents' piles and, outside side-by-side mode, to partnership piles;
     * zoomForPos also reports it for points outside the player area, table and side-by-side rect.
     */
    private final float SMALL_PILE_SCALE;
    private final Paint DEBUG_LAYER_PAINT;
    /**
     * Read once from shared preferences; when set, onDraw paints a small red square at the
     * bottom-left of the view.
     */
    private final boolean debugRendering;
    /**
     * A tablet never gets the immersive system UI flags; see isFullScreenImmersive.
     */
    private final boolean isTablet;
    private GameController controller;
    /**
     * Keyed by opponent player ID; each value is a SyncedMap of that opponent's piles made by
     * opponentPileMap, so refresh has to sync both the outer map and every inner map.
     */
    private SyncedMap<UUID, SyncedMap<PileDTO, PileRenderable>> opponentPiles;
    private SyncedMap<PileDTO, PileRenderable> playerPiles;
    /**
     * Keyed by partnership name; inner maps are made by partnershipPileMap and synced alongside
     * the outer map in refresh.
     */
    private SyncedMap<String, SyncedMap<PileDTO, PileRenderable>> partnershipPiles;
    /**
     * Absent until refresh finds a hand for the local player, and reset to absent by refresh when
     * that hand is gone.
     */
    private Optional<HandRenderable> handRenderable;
    private Optional<HandAreaRenderable> handAreaRenderable;
    private TableRenderable tableRenderable;
    /**
     * Current gesture handler; while non-null it receives every touch event in onTouchEvent.
     * Replace it through setTouchState so the old state's onFinish always runs before the new
     * state's onStart.
     */
    private TouchState touchState;

    /**
     * Cleared by invalidateLayout; validateLayout recomputes pile positions only while this is
     * false.
     */
    private boolean isLayoutValid;
    /**
     * While true a ScoreRenderer and its identity transformer exist and validateLayout anchors the
     * score at the bottom-left corner.
     */
    private boolean tableMode;
    private ScoreRenderer tableScoreRenderer;
    private Transformer tableScoreTransformer;
    /**
     * Insertion-ordered set, so adding the same message twice keeps one entry; validateLayout
     * positions each message and validateDrawList posts their draws.
     */
    private Set<MessageRenderable> messages = new LinkedHashSet<>();
    /**
     * Deferred draws split by addDeferredDraw on z-order: -1 and below are painted by this view's
     * onDraw, 0 to 6999 go to the split-screen list, 7000 and above to the overlay list.
     * validateDrawList clears and re-sorts all three.
     */
    private final List<DeferredDraw> cardTableViewDeferredDraws = Lists.newArrayList();
    private final List<DeferredDraw> splitScreenDeferredDraws = Lists.newArrayList();
    private final List<DeferredDraw> overlayDeferredDraws = Lists.newArrayList();
    /**
     * In side-by-side mode the table renderable's clip rect reaches this far past the view's
     * horizontal midpoint.
     */
    private final float TABLE_RENDERABLE_SPLIT_SPILLOVER_PX;
    /**
     * Right half of the view in side-by-side mode and empty otherwise; zoomForPos reports zoom 1
     * for points inside it.
     */
    private Rect sideBySideRect = new Rect();

    /**
     * Created lazily from the display density on first use; viewToDp is the inverse of dpToView.
     */
    private Matrix dpToView;
    private Matrix viewToDp;
    /**
     * Dealer ID seen on the last getDealerViewRect call; the rotated transformer for a left or
     * right bar dealer is built only on a call where the dealer differs from this.
     */
    private UUID dummyDealerId;
    /**
     * Face-down card drawable created on first use; only its intrinsic size is used, to size the
     * dealer rectangle.
     */
    private CardDrawable dummyDealerCard;
    /**
     * Non-null only while a pie menu is shown; it lifts cardTableViewRenderable's touch z-order
     * and is hit-tested in its own coordinates.
     */
    private PieMenu pieMenu;
    private VictoryPile victoryPile;
    private VictoryDance victoryDance;
    /**
     * Cleared by invalidateDrawList; while set validateDrawList returns null without doing
     * anything.
     */
    private boolean drawListValid;

    /**
     * A function to get the pile map for the partnership
     */
    private final Function<String, SyncedMap<PileDTO, PileRenderable>> partnershipPileMap = new Function<String, SyncedMap<PileDTO, PileRenderable>>() {
        // Builds the pile map for one partnership: its key supplier asks the controller for that
        // partnership's piles at each sync, and each pile gets a renderable from
        // playerPileToRenderable.
        @Override
        public SyncedMap<PileDTO, PileRenderable> apply(final String partnership) {
            return new SyncedMap<>(new Supplier<Collection<PileDTO>>() {
                @Override
                public Collection<PileDTO> get() {
                    return controller.getPartnershipPiles(partnership);
                }
            }, playerPileToRenderable());
        }
    };
    /**
     * Handed back to Canvases.wrap together with each new Canvas in onDraw.
     */
    private CanvasWrapper canvas;

    private final Function<UUID, SyncedMap<PileDTO, PileRenderable>> opponentPileMap = new Function<UUID, SyncedMap<PileDTO, PileRenderable>>() {
        // Builds the pile map for one opponent the same way, with the controller supplying that
        // player's piles.
        @Override
        public SyncedMap<PileDTO, PileRenderable> apply(final UUID playerID) {
            return new SyncedMap<>(new Supplier<Collection<PileDTO>>() {
                @Override
                public Collection<PileDTO> get() {
                    return controller.getPlayerPiles(playerID);
                }
            }, playerPileToRenderable());
        }
    };

    /**
     * Stands for the whole view in hit testing and is always added last by getRenderableAt. Its
     * touch z-order is 1000 while a pie menu is open and -1000 otherwise; drawing and deferred
     * draws do nothing.
     */
    private final Renderable cardTableViewRenderable = new AbstractRenderable() {
        @Override
        public Rect getBounds() {
            // Bounds in the parent's coordinates, because getLeft and getTop are offsets within
            // the parent.
            return new Rect(getLeft(), getTop(), getRight(), getBottom());
        }

        @Override
        public float[] getOffsetXY() {
            // The offset is the exact centre of those bounds, so fractional centres are kept.
            Rect bounds = getBounds();
            return new float[]{bounds.exactCenterX(), bounds.exactCenterY()};
        }

        @Override
        public int getIntrinsicHeight() {
            return getHeight();
        }

        @Override
        public int getIntrinsicWidth() {
            return getWidth();
        }

        @Override
        public void postDeferredDraws() {
        }

        @Override
        public void onDraw(CanvasWrapper canvas) {

        }

        @Override
        public int getTouchZOrder() {
            return pieMenu == null ? -1000 : 1000;
        }

        @Override
        public TouchState onFirstTouchEvent(GameController controller, MotionEvent event) {
            // Only a down event can start a gesture here. With a pie menu open the gesture ends on
            // release and hides the menu when it finishes; otherwise the table renderable decides
            // whether the touch starts a pan, zoom or similar state.
            return event.getAction() != MotionEvent.ACTION_DOWN ? null :
                    pieMenu != null ? new TouchHandler(controller, event, new Matrix()) {
                        @Override
                        protected void onRelease(MotionEvent event, MotionEvent.PointerCoords coords) {
                            endTouch();
                        }

                        @Override
                        protected void onFinishImpl() {
                            hidePieMenu();
                        }
                    } : tableRenderable.onFirstTouchEvent(controller, event);
        }

        @Override
        public void invalidate() {
            // Redraw requests from this renderable go straight to the view.
            CardTableView.this.invalidate();
        }
    };
    private final ServerMessageScroller messageScroller = new ServerMessageScroller(this);

    public CardTableView(Context context, AttributeSet attrs) {
        // Reads every pixel size and preference once. setGameController must be called before
        // layout, drawing or touch handling, as all of them dereference the controller and the
        // maps it creates.
        super(context, attrs);
        Resources resources = context.getResources();
        PLAYER_PILE_AREA_MIN_HEIGHT_PX = resources.getDimensionPixelSize(R.dimen.player_pile_area_min_height);
        PLAYER_PILE_AREA_MARGIN_PX = resources.getDimensionPixelSize(R.dimen.player_pile_area_margin);
        TABLE_RENDERABLE_SPLIT_SPILLOVER_PX = resources.getDimension(R.dimen.table_renderable_split_spillover);
        DEBUG_LAYER_DOT_PX = resources.getDimensionPixelSize(R.dimen.debug_rendering_layer_dot_size);
        SMALL_PILE_SCALE = ResourceUtils.getFloat(resources, R.dimen.opponent_pile_scale_ratio);
        DEBUG_LAYER_PAINT = new Paint();
        DEBUG_LAYER_PAINT.setStyle(Paint.Style.FILL);
        DEBUG_LAYER_PAINT.setColor(Color.RED);
        debugRendering = Prefs.isDebugRenderingEnabled(PreferenceManager.getDefaultSharedPreferences(context));
        isTablet = HudUtils.isTablet(context);
    }

    private static Predicate<GestureTargetDTO> withPileId(final UUID id) {
        // Matches gesture targets whose target ID equals the given pile ID;
        // setCandidateGestureTargets uses it to find a pile's target. A null input fails the
        // assertion when assertions are enabled.
        return new Predicate<GestureTargetDTO>() {
            @Override
            public boolean apply(GestureTargetDTO input) {
                assert input != null;
                return input.getTargetId().equals(id);
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Positions are refreshed first so hit testing sees the current layout.
        validateLayout(false);
        // No gesture in progress: look for a renderable that accepts this event as the start of
        // one.
        if (touchState == null) {
            if (event.getPointerCount() > 0) {
                // Any new touch on the table deselects help buttons and sends the button bar back
                // to its root.
                controller.getHelpButtons().deselectAll();
                controller.getButtonBarController().navigateToRoot();

                // A fresh down event reapplies the system UI flags with the navigation bar hidden,
                // in case it was shown by the system.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    applySystemUiFlags(false);
                }

                // Only the first pointer is hit-tested.
                MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                event.getPointerCoords(0, coords);
                final List<? extends Renderable> hits = getRenderableAt(coords);
                // Candidates are offered the event in touch z-order; each is removed from the list
                // once tried, and if none returns a TouchState the event is consumed without
                // starting a gesture.
                Collections.sort(hits, Renderable.TOUCH_ZORDER_COMPARATOR);
                do {
                    if (hits.isEmpty()) {
                        return true;
                    }
                    Renderable hit = hits.remove(0);
                    log.log(Level.FINER, "Checking hit {0}", hit);
                    Transformer xformer = null;
                    // A card takes coordinates in its pile's parent transformer space and any
                    // other transformer renderable in its own space, while the table renderable
                    // and the rest receive the raw view event. The event is mapped by inverting
                    // the child-to-root matrix.
                    if (hit instanceof CardRenderable) {
                        PileRenderable pr = ((CardRenderable) hit).getParentPile();
                        xformer = pr.getParent();
                    } else if (hit != tableRenderable && hit instanceof Transformer) {
                        xformer = (Transformer) hit;
                    }
                    if (xformer != null) {
                        Matrix rootToChild = new Matrix();
                        xformer.getChildToRoot().invert(rootToChild);
                        // The copy is transformed so the original event stays in view coordinates
                        // for the next candidate.
                        MotionEvent transformedEvent = MotionEvent.obtain(event);
                        transformedEvent.transform(rootToChild);
                        touchState = hit.onFirstTouchEvent(controller, transformedEvent);
                    } else {
                        touchState = hit.onFirstTouchEvent(controller, event);
                    }
                } while (touchState == null);
                log.log(Level.FINE, "Entering TouchState {0}", touchState);
                // Started directly because the previous state was null, so there is nothing to
                // finish.
                touchState.onStart();
            }
        } else {
            // During a gesture every event goes to the current state, which returns itself, a
            // successor or null; setTouchState handles the finish and start calls.
            setTouchState(touchState.onTouchEvent(event));
        }
        return true;
    }

    TableLayout validateDrawList(boolean wantLayout) {
        // Rebuilds the deferred-draw lists only after invalidateDrawList. It returns the freshly
        // computed layout, or null when the list was already valid, so callers must get a layout
        // themselves in that case, as onDraw does.
        if (drawListValid) {
            return null;
        }

        // Passing true always returns a TableLayout, and also repositions everything if the layout
        // was stale, before any renderable posts draws.
        TableLayout opponentBarLayout = validateLayout(true);
        cardTableViewDeferredDraws.clear();
        splitScreenDeferredDraws.clear();
        overlayDeferredDraws.clear();
        // Posting order does not decide painting order, because each list is sorted after all
        // renderables have posted.
        tableRenderable.postDeferredDraws();
        for (AbstractPileRenderable r : playerPiles.values()) {
            r.postDeferredDraws();
        }
        for (String partnership : controller.getPartnerships()) {
            for (AbstractPileRenderable r : partnershipPiles.get(partnership).values()) {
                r.postDeferredDraws();
            }
        }
        for (Map<PileDTO, PileRenderable> piles : opponentPiles.values()) {
            for (PileRenderable r : piles.values()) {
                r.postDeferredDraws();
            }
        }
        victoryPile.postDeferredDraws();
        if (handRenderable.isPresent()) {
            handRenderable.get().postDeferredDraws();
        }
        if (handAreaRenderable.isPresent()) {
            handAreaRenderable.get().postDeferredDraws();
        }
        // Opponent area renderables come from this layout's bars, so they are only reachable
        // through the layout returned above.
        for (OpponentBarInfo bar : opponentBarLayout.opponentBars) {
            for (OpponentAreaRenderable r : bar.renderables.values()) {
                r.postDeferredDraws();
            }
        }

        if (tableScoreRenderer != null) {
            controller.addDeferredDraw(tableScoreRenderer, tableScoreTransformer);
        }

        if (pieMenu != null) {
            pieMenu.postDeferredDraws();
        }

        for (Renderable r : messages) {
            r.postDeferredDraws();
        }

        // Each band is sorted by DeferredDraw's natural ordering before it is painted or handed
        // out.
        Collections.sort(cardTableViewDeferredDraws);
        Collections.sort(splitScreenDeferredDraws);
        Collections.sort(overlayDeferredDraws);
        drawListValid = true;
        return opponentBarLayout;
    }

    Iterable<DeferredDraw> getSplitScreenDeferredDraws() {
        return splitScreenDeferredDraws;
    }

    Iterable<DeferredDraw> getOverlayDeferredDraws() {
        return overlayDeferredDraws;
    }

    @Override
    protected void onDraw(Canvas unwrapped) {
        super.onDraw(unwrapped);
        // Draws the player, partnership and opponent piles, each under its own child-to-root
        // matrix, then the lowest deferred-draw band.
        TableLayout layout = validateDrawList(true);
        if (layout == null) {
            layout = controller.calculateOpponentBarLayout();
        }

        float density = getResources().getDisplayMetrics().density;
        boolean sideBySide = controller.isSideBySideMode();

        canvas = Canvases.wrap(canvas, unwrapped);
        if (sideBySide) {
            // In side-by-side mode a divider 3 dp wide is drawn along the layout's right edge; the
            // width is set on the shared PILE_OUTLINE paint.
            Paints.PILE_OUTLINE.setStrokeWidth(3f * density);
            canvas.drawLine(layout.inclusiveBounds.right, layout.inclusiveBounds.top, layout.inclusiveBounds.right, layout.inclusiveBounds.bottom,
                    Paints.PILE_OUTLINE);
        }

        for (AbstractPileRenderable r : playerPiles.values()) {
            // Save and restore around each pile keep one pile's matrix from leaking into the next.
            canvas.save();
            canvas.concat(r.getChildToRoot());
            r.onDraw(canvas);
            canvas.restore();
        }
        for (String partnership : controller.getPartnerships()) {
            for (AbstractPileRenderable r : getPartnershipPiles().get(partnership).values()) {
                canvas.save();
                canvas.concat(r.getChildToRoot());
                r.onDraw(canvas);
                canvas.restore();
            }
        }
        for (Map<PileDTO, PileRenderable> piles : getOpponentPiles().values()) {
            for (PileRenderable r : piles.values()) {
                canvas.save();
                canvas.concat(r.getChildToRoot());
                r.onDraw(canvas);
                canvas.restore();
            }
        }

        // Only draws with z-order -1 or below are painted here; the split-screen and overlay bands
        // are read through their getters.
        for (DeferredDraw dd : cardTableViewDeferredDraws) {
            dd.onDraw(canvas);
        }

        if (debugRendering) {
            canvas.drawRect(getLeft(), getBottom() - DEBUG_LAYER_DOT_PX,
                    DEBUG_LAYER_DOT_PX, getBottom(), DEBUG_LAYER_PAINT);
        }

        // Runs after everything in this view has been drawn.
        controller.maybeDoFrameEnd();
    }

    void setTouchState(TouchState newState) {
        // Passing the current state again does nothing. Passing null ends the gesture: it clears
        // the gesture-target highlights on every pile and requests a redraw.
        if (touchState != newState) {
            if (touchState != null) {
                touchState.onFinish();
            }

            log.log(Level.FINE, "Setting new TouchState {0}", newState);
            if (newState == null) {
                setCandidateGestureTargets(Collections.<GestureTargetDTO>emptyList());
                invalidate();
            }

            touchState = newState;

            if (touchState != null) {
                touchState.onStart();
            }
        }
    }

    TouchState getTouchState() {
        return touchState;
    }

    void setTableMode(boolean tableMode) {
        // Acts only on a change. Entering table mode creates a score renderer for the local
        // player, with 20000 as its third argument and an identity transformer, while leaving
        // drops both. Either way layout is invalidated so validateLayout sets the score origin,
        // and controller.invalidate(20000) is called, the same value invalidateTableScore uses.
        if (this.tableMode != tableMode) {
            this.tableMode = tableMode;
            if (tableMode) {
                UUID playerId = controller.getPlayerId();
                tableScoreRenderer = new ScoreRenderer(controller, playerId, 20000);
                tableScoreTransformer = Transformers.of(controller, new Matrix());
            } else {
                tableScoreRenderer = null;
                tableScoreTransformer = null;
            }
            invalidateLayout();
            controller.invalidate(20000);
        }
    }

    /**
     * Get the renderable for the given pile
     *
     * @param pile The pile
     * @return The associated renderable
     */
    public AbstractPileRenderable getPileRenderable(PileDTO pile) {
        // Search order is table piles, own piles, each opponent's piles, the local hand, then
        // partnership piles; the first match wins and null means no renderable shows this pile.
        AbstractPileRenderable pr = tableRenderable.getTablePiles().get(pile);
        if (pr == null) {
            pr = playerPiles.get(pile);
            if (pr == null) {
                for (SyncedMap<PileDTO, PileRenderable> map : opponentPiles.values()) {
                    pr = map.get(pile);
                    if (pr != null) {
                        break;
                    }
                }
            }
        }
        if (pr == null) {
            PileDTO hand = controller.getHand(controller.getPlayerId());
            // The hand is matched by pile ID rather than by DTO equality.
            if (hand != null && hand.getId().equals(pile.getId())) {
                pr = handRenderable.orNull();
            }
        }
        if (pr == null) {
            for (Map<PileDTO, PileRenderable> pileMap : Iterables.concat(partnershipPiles.values())) {
                pr = pileMap.get(pile);
                if (pr != null) {
                    break;
                }
            }
        }
        return pr;
    }

    public Optional<HandRenderable> getHandRenderable() {
        return handRenderable;
    }

    public Optional<HandAreaRenderable> getHandAreaRenderable() {
        return handAreaRenderable;
    }

    TableRenderable getTableRenderable() {
        return tableRenderable;
    }

    Function<PileDTO, PileRenderable> playerPileToRenderable() {
        // Returns a new function on each call; it wraps a pile DTO in a new PileRenderable, and
        // the same constructor arguments serve own, opponent and partnership piles.
        return new Function<PileDTO, PileRenderable>() {
            @Override
            public PileRenderable apply(PileDTO input) {
                return new PileRenderable(input, controller, false, -1);
            }
        };
    }

    void setGameController(final GameController controller) {
        // Replaces every pile map, the table renderable and the victory pile; the suppliers keep a
        // reference to this controller and query it on each sync. Hand and hand area start absent
        // until refresh or setHandAreaRenderable creates them.
        this.controller = controller;
        playerPiles = new SyncedMap<>(new Supplier<Collection<PileDTO>>() {
            @Override
            public Collection<PileDTO> get() {
                return controller.getPlayerPiles(controller.getPlayerId());
            }
        }, playerPileToRenderable());

        // Opponent IDs come from GameController.Mixin.opponents, and each opponent's map is made
        // by opponentPileMap.
        opponentPiles = new SyncedMap<>(GameController.Mixin.opponents(controller), opponentPileMap);
        partnershipPiles = new SyncedMap<>(new Supplier<Collection<String>>() {
            @Override
            public Collection<String> get() {
                return controller.getPartnerships();
            }
        }, partnershipPileMap);
        tableRenderable = new TableRenderable(controller);
        handRenderable = Optional.absent();
        handAreaRenderable = Optional.absent();
        victoryPile = new VictoryPile(controller);
    }

    void setHandAreaRenderable(UUID playerId) {
        // A non-null player ID creates the hand area only if none exists, and invalidates layout;
        // null removes an existing one without invalidating layout. A different non-null ID while
        // one exists is ignored.
        if (playerId != null && !handAreaRenderable.isPresent()) {
            handAreaRenderable = Optional.of(new HandAreaRenderable(controller, playerId));
            invalidateLayout();
        } else if (playerId == null && handAreaRenderable.isPresent()) {
            handAreaRenderable = Optional.absent();
        }
    }

    void cancelTouch() {
        // Goes through setTouchState so the current state finishes and gesture-target highlights
        // are cleared.
        setTouchState(null);
    }

    Iterable<Renderable> getRenderablesInViewRect(RectF viewRectF, Function<Renderable, Renderable> substitution,
                                                  Predicate<? super Renderable> filter, Comparator<? super Renderable> sortOrder) {
        // Collects renderables inside a view-space rectangle, passed through the substitution and
        // filter into a TreeSet ordered by sortOrder; renderables that compare equal under
        // sortOrder are kept once. A null filter accepts everything.
        if (filter == null) {
            filter = Predicates.alwaysTrue();
        }
        // Table renderables are queried with the rectangle mapped into table coordinates.
        Matrix viewToTable = tableRenderable.getViewToTableMatrix(null);
        RectF tableRectF = new RectF();
        viewToTable.mapRect(tableRectF, viewRectF);
        // TempCache buffers are borrowed and must be released; tmpRect first holds the table-space
        // rectangle for both table queries, then is overwritten with the view rectangle for the
        // hand and hand area.
        Rect tmpRect = TempCache.tempRects.alloc();
        Set<Renderable> hits = Sets.newTreeSet(sortOrder);
        Collector<Renderable> collector = Collectors.of(hits).transform(substitution).filter(filter);
        tableRenderable.getRescaleRenderablesIn(collector, Rects.toRect(tableRectF, tmpRect));
        tableRenderable.getRenderablesIn(tmpRect, collector);
        Rect viewRect = Rects.toRect(viewRectF, tmpRect);
        for (Renderable renderable : getUnscaledRenderables()) {
            renderable.getRenderablesIn(viewRect, collector);
        }
        TempCache.tempRects.release(tmpRect);
        Matrix viewToPile = TempCache.tempMatrices.allocDirty();
        RectF pileRectF = TempCache.tempRectFs.allocDirty();
        Rect pileRect = TempCache.tempRects.allocDirty();
        // Each pile is queried with the view rectangle mapped into its own space through its
        // inverted child-to-root matrix, rounded to whole pixels.
        for (AbstractPileRenderable r : getPileRenderables()) {
            r.getChildToRoot().invert(viewToPile);
            viewToPile.mapRect(pileRectF, viewRectF);
            pileRectF.round(pileRect);
            r.getRenderablesIn(pileRect, collector);
        }
        TempCache.tempMatrices.release(viewToPile);
        TempCache.tempRects.release(pileRect);
        TempCache.tempRectFs.release(pileRectF);
        log.log(Level.FINER, "Retrieved hit {0}", hits.isEmpty() ? "null" : hits.iterator().next());
        return hits;
    }

    List<? extends Renderable> getRenderableAt(MotionEvent.PointerCoords coords) {
        // Hit test at one view point. Hand and hand area get the raw coordinates, each pile and
        // the pie menu get the point mapped into their own space, then the table and the
        // whole-view renderable are added, and the result is sorted by touch z-order.
        List<Renderable> hits = Lists.newArrayList();
        validateLayout(false);
        for (Renderable r : getUnscaledRenderables()) {
            r.getRenderablesAt(coords, hits);
        }

        // One scratch matrix and one coordinate object are reused for every pile and the pie menu,
        // then released before the table query.
        Matrix viewToRenderable = TempCache.tempMatrices.allocDirty();
        MotionEvent.PointerCoords coordsInRenderable = new MotionEvent.PointerCoords();
        for (AbstractPileRenderable r : getPileRenderables()) {
            r.getChildToRoot().invert(viewToRenderable);
            Matrices.apply(viewToRenderable, coords, coordsInRenderable);
            r.getRenderablesAt(coordsInRenderable, hits);
        }
        if (pieMenu != null) {
            pieMenu.getChildToRoot().invert(viewToRenderable);
            Matrices.apply(viewToRenderable, coords, coordsInRenderable);
            pieMenu.getRenderablesAt(coordsInRenderable, hits);
        }
        TempCache.tempMatrices.release(viewToRenderable);
        tableRenderable.getRenderablesAt(coords, hits);
        cardTableViewRenderable.getRenderablesAt(coords, hits);
        Collections.sort(hits, Renderable.TOUCH_ZORDER_COMPARATOR);
        return hits;
    }

    GameController.PanZoomController getPanZoomController() {
        return tableRenderable;
    }

    void refresh() {
        // Re-syncs every pile map against controller state, then invalidates layout so new or
        // removed piles get positions.
        playerPiles.sync();
        tableRenderable.getTablePiles().sync();
        opponentPiles.sync();
        PileDTO hand = controller.getHand(controller.getPlayerId());
        if (hand != null) {
            // The hand renderable is created when the local player first has a hand, synced and
            // laid out while it exists, and dropped when the hand is gone.
            if (!handRenderable.isPresent()) {
                handRenderable = Optional.of(new HandRenderable(controller, controller.getPlayerId()));
            }
            handRenderable.get().sync();
            handRenderable.get().validateLayout();
        } else {
            handRenderable = Optional.absent();
        }
        if (handAreaRenderable.isPresent()) {
            handAreaRenderable.get().validateLayout();
        }
        // Outer maps are synced before their inner maps are walked, so the walk covers the current
        // partnerships and opponents.
        partnershipPiles.sync();
        for (SyncedMap<PileDTO, PileRenderable> map : partnershipPiles.values()) {
            map.sync();
        }
        for (SyncedMap<?, ?> map : opponentPiles.values()) {
            map.sync();
        }
        invalidateLayout();
    }

    void invalidateLayout() {
        // Marks positions stale and asks the controller to invalidate everything; the next
        // validateLayout call recomputes.
        isLayoutValid = false;
        controller.invalidateAll();
    }

    /**
     * Validate the layout. This method will update the positions of the renderables if the layout
     * is out of date, otherwise it will be a no-op.
     *
     * @param needLayout true if the caller needs the table layout to be returned.
     */
    TableLayout validateLayout(boolean needLayout) {
        // A TableLayout is computed whenever the caller asks for one or the layout is stale, but
        // pile positions are recomputed only when stale; the method returns null when neither
        // holds.
        if (needLayout || !isLayoutValid) {
            TableLayout tableLayout = controller.calculateOpponentBarLayout();
            float density = getResources().getDisplayMetrics().density;
            int PILE_Y_SPACING_PX = (int) (PILE_Y_SPACING_DP * density);
            int PILE_X_SPACING_PX = (int) (PILE_X_SPACING_DP * density);
            int MARGIN_PX = (int) (MARGIN_DP * density);
            // The flag is set first, so everything below runs once per invalidation.
            if (!isLayoutValid) {
                isLayoutValid = true;
                boolean sideBySide = controller.isSideBySideMode();
                List<OpponentBarInfo> infos = tableLayout.opponentBars;
                // Each opponent bar is laid out before its area renderables' bounds are used to
                // position piles.
                for (OpponentBarInfo info : infos) {
                    info.validateLayout();
                }
                // Starts as the table bounds and shrinks as piles are placed around it: left by
                // left-bar piles, right by right-bar piles, top by top-bar piles and bottom by own
                // or bottom-bar piles.
                Rect tablePileBounds = new Rect(tableLayout.tableBounds);
                OpponentBarInfo leftBar = tableLayout.getOpponentBar(GameController.OpponentBarType.LEFT);
                // Every left-bar opponent's piles start at the bar's right edge; this x is not
                // advanced between opponents.
                int px = leftBar.bounds.right;
                Matrix pileToView = TempCache.tempMatrices.allocDirty();
                Set<String> leftPartnerships = Sets.newHashSet();
                List<PartnerDTO> partnerships = controller.getHostedGame() == null ? Collections.<PartnerDTO>emptyList() :
                        controller.getHostedGame().getPartners();
                // Each left opponent's piles are rotated 90 degrees at small scale and centred on
                // that opponent's area; the partnership of each such player is remembered for the
                // next loop.
                for (UUID playerId : leftBar.renderables.keySet()) {
                    Rect barRenderableBounds = leftBar.renderables.get(playerId).getBounds();
                    tablePileBounds.left = layoutLeftPiles(opponentPiles.get(playerId).values(),
                            PILE_Y_SPACING_PX, px, barRenderableBounds.centerY(), barRenderableBounds.height(), MARGIN_PX);
                    Optional<PartnerDTO> partnership = Iterables.tryFind(partnerships,
                            Predicates.compose(Predicates.equalTo(playerId), PartnerDTO.getPlayerId));
                    if (partnership.isPresent()) {
                        leftPartnerships.add(partnership.get().getName());
                    }
                }
                for (String partnership : leftPartnerships) {
                    // Partnerships with a left-bar member: in side-by-side mode their piles sit at
                    // the top of the right half at full scale, mirrored; otherwise they are
                    // stacked to the right of what is already placed, pushing the table's left
                    // edge further right.
                    if (sideBySide) {
                        layoutPiles(partnershipPiles.get(partnership).values(),
                                PILE_X_SPACING_PX, 0, getWidth() / 2, (int) (getLeft() + getWidth() * 0.75f), getTop() + MARGIN_PX, 1f, true, MARGIN_PX);
                    } else {
                        tablePileBounds.left = layoutLeftPiles(partnershipPiles.get(partnership).values(),
                                PILE_Y_SPACING_PX, tablePileBounds.left + MARGIN_PX, tablePileBounds.centerY(),
                                tablePileBounds.height(), MARGIN_PX);
                    }
                }

                OpponentBarInfo rightBar = tableLayout.getOpponentBar(GameController.OpponentBarType.RIGHT);
                // Right opponents' piles are rotated 270 degrees at small scale and end at the
                // bar's left edge; each iteration overwrites the table's right edge, so the last
                // right opponent's layout height decides it.
                for (Map.Entry<UUID, OpponentAreaRenderable> entry : rightBar.renderables.entrySet()) {
                    UUID playerId = entry.getKey();
                    tablePileBounds.right = rightBar.bounds.left -
                            layoutPiles(opponentPiles.get(playerId).values(),
                                    PILE_X_SPACING_PX, 270, entry.getValue().getIntrinsicHeight(),
                                    rightBar.bounds.left, entry.getValue().getBounds().centerY(), SMALL_PILE_SCALE, false, MARGIN_PX);
                }
                OpponentBarInfo topBar = tableLayout.getOpponentBar(GameController.OpponentBarType.TOP);
                // Top opponents' piles normally hang below the bar rotated 180 degrees at small
                // scale, and the table top drops by their height; in side-by-side mode they sit
                // unrotated, mirrored and full-size at the top of the right half and the table top
                // is 0.
                for (Map.Entry<UUID, OpponentAreaRenderable> entry : topBar.renderables.entrySet()) {
                    UUID playerId = entry.getKey();
                    int availableWidth = sideBySide ? getWidth() / 2 : entry.getValue().getBounds().width();
                    int centreX = sideBySide ? (int) (getLeft() + getWidth() * 0.75f) : (int) entry.getValue().getBounds().exactCenterX();
                    int baseY = sideBySide ? getTop() : topBar.bounds.bottom;
                    float pileScale = sideBySide ? 1f : SMALL_PILE_SCALE;
                    int layoutHeight = layoutPiles(opponentPiles.get(playerId).values(),
                            PILE_X_SPACING_PX, sideBySide ? 0 : 180,
                            availableWidth, centreX, baseY, pileScale, sideBySide, MARGIN_PX);
                    tablePileBounds.top = sideBySide ? 0 : topBar.bounds.bottom + layoutHeight;
                }
                OpponentBarInfo bottomBar = tableLayout.getOpponentBar(GameController.OpponentBarType.BOTTOM);
                // With no bottom bar the local player's own piles run along the table bottom;
                // layoutBottomPiles also reports where a new pile would go, which is passed to the
                // overlay view as its highlight rect.
                if (bottomBar == null) {
                    int centreX = sideBySide ? (int) (getLeft() + 0.75f * getWidth()) : tablePileBounds.centerX();
                    int availableWidth = sideBySide ? getWidth() / 2 : tablePileBounds.width();
                    int baseY = tableLayout.tableBounds.bottom - MARGIN_PX;
                    RectF tmpRect = TempCache.tempRectFs.allocDirty();
                    int tableBottom = layoutBottomPiles(playerPiles.values(),
                            PILE_X_SPACING_PX, centreX, baseY, availableWidth, tmpRect);
                    if (!sideBySide) {
                        tablePileBounds.bottom = tableBottom;
                    }
                    controller.getOverlayView().setNewPlayerPileHighlightRect(tmpRect);
                    TempCache.tempRectFs.release(tmpRect);
                } else {
                    // Bottom opponents' piles sit above the bar at small scale, or full-size in
                    // side-by-side mode, and the table bottom moves up by their height unless in
                    // side-by-side mode.
                    for (Map.Entry<UUID, OpponentAreaRenderable> entry : bottomBar.renderables.entrySet()) {
                        UUID playerId = entry.getKey();
                        int availableWidth = sideBySide ? getWidth() / 2 : entry.getValue().getBounds().width();
                        int centreX = sideBySide ? (int) (getLeft() + getWidth() * 0.75f) : (int) entry.getValue().getBounds().exactCenterX();
                        int baseY = sideBySide ? getBottom() : bottomBar.bounds.top;
                        float pileScale = sideBySide? 1f : SMALL_PILE_SCALE;
                        int layoutHeight = layoutPiles(opponentPiles.get(playerId).values(),
                                PILE_X_SPACING_PX, 0,
                                availableWidth, centreX, baseY, pileScale, false, MARGIN_PX);
                        tablePileBounds.bottom = sideBySide? bottomBar.bounds.top : (bottomBar.bounds.top - layoutHeight);
                    }
                }
                // Anchor shared by the partnership layouts below: the right half's centre in
                // side-by-side mode, otherwise the centre of the remaining table area, one margin
                // above its bottom.
                int centreX = sideBySide ? (int) (getLeft() + 0.75f * getWidth()) : tablePileBounds.centerX();
                int availableWidth = sideBySide ? getWidth() / 2 : tablePileBounds.width();
                int bottomY = (sideBySide ? getBottom() : tablePileBounds.bottom) - MARGIN_PX;

                // With a bottom bar and at least one left partnership, the first partnership whose
                // name differs from one left partnership is placed at the bottom, shrinking the
                // table. Otherwise the local player's own partnership goes through
                // layoutBottomPiles, which also resets the table bottom.
                if (bottomBar != null && !leftPartnerships.isEmpty()) {
                    Optional<PartnerDTO> bottomPartnership = Iterables.tryFind(partnerships,
                            Predicates.not(Names.withName(leftPartnerships.iterator().next())));
                    if (bottomPartnership.isPresent()) {
                        SyncedMap<PileDTO, PileRenderable> myPartnershipPileMap = partnershipPiles.get(bottomPartnership.get().getName());
                        float partnershipScale = sideBySide ? 1f : SMALL_PILE_SCALE;
                        int layoutHeight = layoutPiles(myPartnershipPileMap.values(),
                                PILE_X_SPACING_PX, 0,
                                availableWidth, centreX, bottomY, partnershipScale, false, MARGIN_PX);
                        if (!sideBySide) {
                            tablePileBounds.bottom -= layoutHeight;
                        }
                    }
                } else {
                    Optional<PartnerDTO> bottomPartnership = Iterables.tryFind(partnerships, Predicates.compose(Predicates.equalTo(controller.getPlayerId()), PartnerDTO.getPlayerId));
                    if (bottomPartnership.isPresent()) {
                        int newTableBottom = layoutBottomPiles(partnershipPiles.get(bottomPartnership.get().getName()).values(),
                                PILE_X_SPACING_PX, centreX, bottomY, availableWidth, null);
                        if (!sideBySide) {
                            tablePileBounds.bottom = newTableBottom;
                        }
                    }
                }
                // Side-by-side mode keeps the full table height for the left half and records the
                // right half for zoomForPos.
                if (sideBySide) {
                    sideBySideRect.set((getLeft() + getRight()) / 2, getTop(), getRight(), getBottom());
                    tablePileBounds.top = tableLayout.tableBounds.top;
                } else {
                    sideBySideRect.setEmpty();
                }
                // Messages with a bar type are placed beside their source player's area: right of
                // a left area and vertically centred; left of a right area with the message's
                // bottom on the area's centre line; below a top area; above a bottom area, centred
                // horizontally. For a right area centred at y 400, a 60 by 40 message gets top
                // 360. Messages without a bar type keep their bounds.
                for (MessageRenderable message : messages) {
                    Rect messageRect = new Rect();
                    if (message.getBarType() != null) {
                        OpponentBarInfo opponentBar = tableLayout.getOpponentBar(message.getBarType());
                        Rect areaBounds = opponentBar.renderables.get(message.getSourcePlayer().getId()).getBounds();
                        switch (message.getBarType()) {
                            case LEFT:
                                messageRect.left = areaBounds.right;
                                messageRect.top = areaBounds.centerY() - message.getIntrinsicHeight() / 2;
                                break;
                            case RIGHT:
                                messageRect.left = areaBounds.left - message.getIntrinsicWidth();
                                messageRect.top = areaBounds.centerY() - message.getIntrinsicHeight();
                                break;
                            case TOP:
                                messageRect.left = areaBounds.centerX() - message.getIntrinsicWidth() / 2;
                                messageRect.top = areaBounds.bottom;
                                break;
                            case BOTTOM:
                                messageRect.left = areaBounds.centerX() - message.getIntrinsicWidth() / 2;
                                messageRect.top = areaBounds.top - message.getIntrinsicHeight();
                                break;
                        }
                        messageRect.right = messageRect.left + message.getIntrinsicWidth();
                        messageRect.bottom = messageRect.top + message.getIntrinsicHeight();
                        message.setBounds(messageRect);
                    }
                }
                TempCache.tempMatrices.release(pileToView);
                // layoutBottomPiles with no rows returns its bottomY unchanged, which is the table
                // bottom minus the margin, so an exact match means the bottom edge was never
                // moved.
                if (tablePileBounds.bottom == tableLayout.tableBounds.bottom - MARGIN_PX) {
                    // no players at the bottom
                    tablePileBounds.bottom = tableLayout.tableBounds.bottom;
                }
                // The hand gets a strip 70 dp tall along the view's bottom, 140 px at density 2,
                // from the larger of the margin and the table's left edge to the view's right edge
                // less the gap between the inclusive bounds and the table's right edge.
                Rect handBounds = new Rect((int) Math.max(MARGIN_DP * density, tablePileBounds.left), (int) (getBottom() - 70 * density),
                        (getRight() - (tableLayout.inclusiveBounds.right - tablePileBounds.right)), getBottom());
                // In side-by-side mode the table is clipped to the left half plus the spillover;
                // otherwise to the whole view.
                if (sideBySide) {
                    tableRenderable.setViewClipRect(getLeft(), getTop(),
                            (int) ((getRight() + getLeft()) / 2 + TABLE_RENDERABLE_SPLIT_SPILLOVER_PX), getBottom());
                } else {
                    tableRenderable.setViewClipRect(getLeft(), getTop(), getRight(), getBottom());
                }
                // Bounds are set before the table's own layout runs, which depends on them.
                tableRenderable.setBounds(tablePileBounds);
                tableRenderable.validateLayout();
                if (handRenderable.isPresent()) {
                    handRenderable.get().setBounds(handBounds);
                }
                if (handAreaRenderable.isPresent()) {
                    handAreaRenderable.get().setBounds(handBounds);
                }
                // The score's origin is one margin in from the bottom-left corner.
                if (tableScoreRenderer != null) {
                    tableScoreRenderer.setOrigin(getLeft() + MARGIN_PX, getBottom() - MARGIN_PX);
                }
            }
            return tableLayout;
        }
        return null;
    }

    void showVictory() {
        // Strips every card renderable from opponent, partnership, own and opponent hand piles
        // while copying their card DTOs, moves them into the victory pile through addVictoryCards,
        // which pairs the two lists by index, then starts a dance for each victory card.
        tableRenderable.showVictory();
        List<CardDTO> cards = Lists.newArrayList();
        List<SimpleCardRenderable> cardRenderables = Lists.newArrayList();
        for (SyncedMap<PileDTO, PileRenderable> pileMap : opponentPiles.values()) {
            for (PileRenderable pile : pileMap.values()) {
                cards.addAll(pile.getPile().getCards());
                cardRenderables.addAll(pile.removeAllCards());
            }
        }
        for (SyncedMap<PileDTO, PileRenderable> pileMap : partnershipPiles.values()) {
            for (PileRenderable pile : pileMap.values()) {
                cards.addAll(pile.getPile().getCards());
                cardRenderables.addAll(pile.removeAllCards());
            }
        }
        for (PileRenderable pile : playerPiles.values()) {
            cards.addAll(pile.getPile().getCards());
            cardRenderables.addAll(pile.removeAllCards());
        }
        for (OpponentBarInfo info : controller.getOpponentBarLayout().opponentBars) {
            for (Renderable r : info.renderables.values()) {
                if (r instanceof OpponentAreaRenderable) {
                    PileRenderable hand = ((OpponentAreaRenderable) r).getHandRenderable();
                    if (hand != null) {
                        cards.addAll(hand.getPile().getCards());
                        cardRenderables.addAll(hand.removeAllCards());
                    }
                }
            }
        }
        addVictoryCards(cards, cardRenderables);
        this.victoryDance = new VictoryDance();
        Rect viewBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
        int delay = 0;
        for (SimpleCardRenderable card : victoryPile.getCards()) {
            // Each dance start returns the delay used for the next card, staggering the cards.
            delay = victoryDance.startVictoryDance(controller, delay, viewBounds, card);
        }
    }

    void stopVictory() {
        // Does nothing if no victory was shown.
        if (victoryDance != null) {
            victoryDance.stop();
            victoryPile.clear();
        }
    }

    void showMessage(MessageRenderable messageRenderable) {
        // Layout is invalidated so validateLayout gives the message its bounds.
        messages.add(messageRenderable);
        invalidateLayout();
    }

    void removeMessage(MessageRenderable message) {
        // The message is invalidated before it is dropped from the set.
        message.invalidate();
        messages.remove(message);
    }

    void changeCards(PileChangedMessage message, PileDTO pile) {
        // Replaces cards in place in one pile, as when cards change face. For a pile A B C D with
        // start index 1 and two cards, the loop removes at index 1 twice, taking B then C, because
        // the list shifts left after each removal.
        List<CardDTO> removed = Lists.newArrayList();
        List<SimpleCardRenderable> oldCards = Lists.newArrayList();
        AbstractPileRenderable pileRenderable = controller.getPileRenderable(pile);
        int i;
        for (i = 0; i < message.getCards().size(); i++) {
            removed.add(pile.getCards().remove(message.getSourceStartIndex()));
            SimpleCardRenderable card = pileRenderable.removeCard(message.getSourceStartIndex());
            oldCards.add(card);
        }
        // The DTO list takes the new cards at the destination index, while the renderable gets
        // them at the source start index.
        pile.getCards().addAll(message.getDestIndex(), message.getCards());
        List<? extends SimpleCardRenderable> newRenderables = pileRenderable.addCards(message.getSourceStartIndex(), message.getCards());
        pileRenderable.validateLayout();
        // Each old renderable is paired by position with its replacement for the flip animation,
        // and the message is posted once per changed card.
        for (i = 0; i < message.getCards().size(); i++) {
            SimpleCardRenderable card = newRenderables.get(i);
            animateCardFlip(oldCards.get(i), card);
            controller.getDeferredEventBus().post(message);
        }
        pile.setSeqNo(message.getNewSourceSeqNo());
    }

    void transferCard(final PileChangedMessage msg, final PileDTO sourcePile, PileDTO destPile) {
        // Applies a transfer, add or remove message. The destination, if any, is updated first;
        // with no destination, unparented renderables anchored to the dealer rectangle stand in
        // for the departing cards. The change type then decides how the source is updated and
        // animated.
        List<SimpleCardRenderable> cardRenderables = null;
        if (destPile != null) {
            log.log(Level.FINE, "Mark pile ID {0} with seqNo {1}", new Object[]{destPile.getId(), msg.getNewDestSeqNo()});
            destPile.setSeqNo(msg.getNewDestSeqNo());
            AbstractPileRenderable destRenderable = controller.getPileRenderable(destPile);
            // When source and destination are the same pile nothing is added here, and the reorder
            // happens below through moveCards; cardRenderables stays null in that case and when
            // the destination has no renderable.
            if (destPile != sourcePile) {
                destPile.getCards().addAll(msg.getDestIndex(), msg.getCards());
                if (destRenderable != null) {
                    List<? extends SimpleCardRenderable> newRenderables =
                            destRenderable.addCards(msg.getDestIndex(), msg.getCards());
                    destRenderable.validateLayout();
                    cardRenderables = (List<SimpleCardRenderable>) newRenderables;
                }
            }
        } else {
            cardRenderables = Lists.newArrayList();
            for (CardDTO card : msg.getCards()) {
                SimpleCardRenderable cardRenderable = new SimpleCardRenderable(null, controller, card,
                        CardDrawables.drawableFor(card, controller), null);
                cardRenderable.setParentTransformer(getDealerViewRect(null).second, false);
                cardRenderables.add(cardRenderable);
            }
        }
        // Transfers update the source pile's sequence number and remove the moved cards from it.
        if (msg.getChangeType() == PileChangeType.CARD_TRANSFERRED) {
            AbstractPileRenderable sourcePileRenderable = controller.getPileRenderable(sourcePile);
            log.log(Level.FINE, "Mark pile ID {0} with seqNo {1} transfer {2} cards from {3} to {4}", new Object[]{sourcePile.getId(), msg.getNewSourceSeqNo(), msg.getCards().size(), sourcePile.getName(), destPile != null ? destPile.getName() : "null"});
            sourcePile.setSeqNo(msg.getNewSourceSeqNo());
            if (sourcePile == destPile) {
                // re-order within the pile
                sourcePileRenderable.moveCards(msg.getCards(), msg.getSourceStartIndex(), msg.getDestIndex(), msg.isReversed());
            } else {
                // Every iteration removes at the start index because the list shifts left;
                // sourceIndex only selects the matching new renderable and card. With start 3 and
                // two cards, index 3 is removed twice and paired with new renderables 0 and 1.
                for (int sourceIndex = msg.getSourceStartIndex(); sourceIndex < msg.getSourceStartIndex() + msg.getCards().size(); sourceIndex++) {
                    CardDTO oldCard = sourcePile.getCards().remove(msg.getSourceStartIndex());
                    if (sourcePileRenderable != null && cardRenderables != null) {
                        // Position and size are read before the old renderable is removed.
                        SimpleCardRenderable srcCard = sourcePileRenderable.getCards().get(msg.getSourceStartIndex());
                        float srcCardWidth = srcCard.getIntrinsicWidth();
                        float srcCardHeight = srcCard.getIntrinsicHeight();
                        float[] srcCardPos = new float[]{srcCard.getOffsetX(), srcCard.getOffsetY()};
                        SimpleCardRenderable oldRenderable = sourcePileRenderable.removeCard(msg.getSourceStartIndex());
                        SimpleCardRenderable cardRenderable = cardRenderables.get(sourceIndex - msg.getSourceStartIndex());
                        CardDTO newCard = msg.getCards().get(sourceIndex - msg.getSourceStartIndex());
                        // A change of face-up state animates as a flip; otherwise the new card
                        // flies from the old card's place, with the immediate flag false only for
                        // the first card.
                        if (Cards.isFaceDown(oldCard) != Cards.isFaceDown(newCard)) {
                            animateCardFlip(oldRenderable, cardRenderable);
                        } else {
                            float srcRotation = oldRenderable.getRotation() + oldRenderable.getRotationOffset() +
                                    oldRenderable.getParentPile().getCardRotation();
                            animateCardFrom(cardRenderable, srcRotation, oldRenderable.getZoom(), srcCardPos, srcCardWidth, srcCardHeight, sourcePileRenderable,
                                    (sourceIndex != msg.getSourceStartIndex()), null);
                        }
                    }
                }
                if (sourcePileRenderable != null) {
                    sourcePileRenderable.validateLayout();
                }
            }
            // For a transfer the message is posted once, after every card is moved.
            controller.getDeferredEventBus().post(msg);
        } else if (msg.getChangeType() == PileChangeType.CARD_ADDED) {
            // Only cards coming from the dealer pile are animated, each flying from the dealer
            // rectangle, and the message is posted as each animation starts; cards from other
            // sources get no animation here.
            UUID sourceId = msg.getSourcePileId();
            if (PileDTO.PILE_DEALER.equals(sourceId)) {
                Pair<Rect, Transformer> dealerRect = getDealerViewRect(null);
                if (cardRenderables != null) {
                    for (SimpleCardRenderable cardRenderable : cardRenderables) {
                        float[] dealerPos = new float[]{0.5f * (dealerRect.first.left + dealerRect.first.right),
                                0.5f * (dealerRect.first.top + dealerRect.first.bottom)};
                        float dealerWidth = dealerRect.first.right - dealerRect.first.left;
                        float dealerHeight = dealerRect.first.bottom - dealerRect.first.top;
                        animateCardFrom(cardRenderable, 0f, 1f, dealerPos,
                                dealerWidth, dealerHeight, dealerRect.second, false, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        controller.getDeferredEventBus().post(msg);
                                    }
                                });
                    }
                }
            }
        } else if (msg.getChangeType() == PileChangeType.CARD_REMOVED) {
            AbstractPileRenderable sourcePileRenderable = controller.getPileRenderable(sourcePile);
            log.log(Level.FINE, "Mark pile ID {0} with seqNo {1}", new Object[]{sourcePile.getId(), msg.getNewSourceSeqNo()});
            sourcePile.setSeqNo(msg.getNewSourceSeqNo());
            // Cards are removed from the highest index down, so lower indices stay valid. Each
            // removed card is replaced by a temporary renderable on the table that flies from the
            // removed card's bounds towards the dealer and is removed from the table when its
            // animation ends.
            for (int i = msg.getCards().size() - 1; i >= 0; i--) {
                sourcePile.getCards().remove(msg.getSourceStartIndex() + i);
                if (sourcePileRenderable != null) {
                    final SimpleCardRenderable sourceCardRenderable = sourcePileRenderable.removeCard(msg.getSourceStartIndex() + i);
                    assert cardRenderables != null;
                    final SimpleCardRenderable destCardRenderable = cardRenderables.get(i);
                    Rect sourceBounds = sourceCardRenderable.getBounds();
                    float[] srcPos = new float[]{0.5f * (sourceBounds.left + sourceBounds.right),
                            0.5f * (sourceBounds.top + sourceBounds.bottom)};
                    float srcWidth = sourceBounds.right - sourceBounds.left;
                    float srcHeight = sourceBounds.bottom - sourceBounds.top;
                    Rect destBounds = getDealerViewRect(null).first;
                    destCardRenderable.setXY(destBounds.centerX(), destBounds.centerY());
                    destCardRenderable.setZOrder(sourceCardRenderable.getZOrder());
                    float sourceCardRotation = sourceCardRenderable.getRotation() + sourceCardRenderable.getRotationOffset() +
                            sourceCardRenderable.getParentPile().getCardRotation();
                    tableRenderable.addTempCard(destCardRenderable);
                    animateCardFrom(destCardRenderable, sourceCardRotation, sourceCardRenderable.getZoom(), srcPos, srcWidth, srcHeight, sourcePileRenderable, false,
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    controller.getDeferredEventBus().post(msg);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    tableRenderable.removeTempCard(destCardRenderable);
                                }
                            });
                }
            }
        }
        invalidate();
    }

    void addDeferredDraw(DeferredDraw draw, Transformer transformer) {
        // Clips the draw to the transformer's clip of the view rectangle, applies the transform,
        // then bands it by z-order: 6999 goes to the split-screen list, 7000 to the overlay list
        // and -1 to this view's own list.
        RectF tmp = TempCache.tempRectFs.alloc();
        tmp.set(getLeft(), getTop(), getRight(), getBottom());
        draw.setViewClip(transformer.getViewClipRect(tmp));
        TempCache.tempRectFs.release(tmp);
        transformer.transform(draw);
        int zOrder = draw.getZOrder();
        if (zOrder <= -1) {
            cardTableViewDeferredDraws.add(draw);
        } else if (zOrder <= 6999) {
            splitScreenDeferredDraws.add(draw);
        } else {
            overlayDeferredDraws.add(draw);
        }
    }

    Iterable<AbstractPileRenderable> getAllPiles() {
        // The list of maps is fixed when this is called, while Iterables.concat reads their
        // contents lazily during iteration; the hand area is not included.
        List<Iterable<? extends AbstractPileRenderable>> iterables = Lists.newArrayList();
        iterables.add(playerPiles.values());
        iterables.add(tableRenderable.getTablePiles().values());
        Iterables.addAll(iterables, Iterables.transform(opponentPiles.values(), MoreMaps.toValues()));
        Iterables.addAll(iterables, Iterables.transform(partnershipPiles.values(), MoreMaps.toValues()));
        if (handRenderable.isPresent()) {
            iterables.add(Collections.singletonList(handRenderable.get()));
        }
        return Iterables.concat(iterables);
    }

    void setCandidateGestureTargets(List<GestureTargetDTO> targets) {
        // The new-pile gesture target is hidden and every pile either gets the index of the target
        // whose ID matches it or is cleared; null clears all of them.
        tableRenderable.getNewPileGestureTargetRenderable().setVisible(false);
        for (AbstractPileRenderable pile : getAllPiles()) {
            Optional<GestureTargetDTO> found;
            if (targets == null) {
                found = Optional.absent();
            } else {
                found = Iterables.tryFind(targets, withPileId(pile.getPile().getId()));
            }
            if (found.isPresent()) {
                pile.setGestureTarget(found.get().getTargetIndex());
            } else {
                pile.clearGestureTarget();
            }
        }
    }

    void updateGestureTargets(float x, float y) {
        // Every pile gets the same point to update its own gesture-target highlight.
        for (AbstractPileRenderable pile : getAllPiles()) {
            pile.updateGestureTarget(x, y);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    void applySystemUiFlags(boolean navigationBarVisible) {
        // Layout-stable and full-screen flags are always set; immersive sticky is added only when
        // isFullScreenImmersive holds, and then the navigation bar is hidden unless the caller
        // asks for it.
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (isFullScreenImmersive()) {
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if (!navigationBarVisible) {
                uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
        }
        // Flags are applied only when they differ from the current ones.
        if (uiFlags != getSystemUiVisibility()) {
            setSystemUiVisibility(uiFlags);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every position depends on the view size, so layout is recomputed.
        super.onSizeChanged(w, h, oldw, oldh);
        invalidateLayout();
    }

    void pushServerMessage(final MessageRenderable messageRenderable) {
        // Unlike showMessage, layout is not invalidated; the scroller animates the message and it
        // leaves the set when the animation ends.
        messages.add(messageRenderable);
        messageScroller.pushMessage(messageRenderable, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                messages.remove(messageRenderable);
            }
        });
    }


    Matrix getViewToDp() {
        // Cached after the first call as the inverse of getDpToView.
        if (viewToDp == null) {
            viewToDp = new Matrix();
            getDpToView().invert(viewToDp);
        }
        return viewToDp;
    }

    Matrix getDpToView() {
        // Scales by the display density, so at density 2 a point at 10 dp maps to 20 px; the
        // matrix is created once.
        if (dpToView == null) {
            float density = getResources().getDisplayMetrics().density;
            dpToView = new Matrix();
            dpToView.setScale(density, density);
        }
        return dpToView;
    }

    @Override
    public void hidePieMenu() {
        // Does nothing when no menu is shown; otherwise the hand is unhidden and the menu dropped,
        // which returns cardTableViewRenderable to its low touch z-order.
        if (pieMenu != null) {
            if (handRenderable.isPresent()) {
                handRenderable.get().setHidden(false);
            }
            pieMenu.hide();
            pieMenu = null;
        }
    }

    @Override
    public void showPieMenu(PointF menuCentreView, List<ActionInfoDTO> actions, UUID pileId) {
        // An existing menu is reused, the hand is hidden while it is open, and the current gesture
        // is cancelled so its state finishes.
        if (pieMenu == null) {
            pieMenu = new PieMenu(controller);
        }
        pieMenu.show(menuCentreView, actions, pileId);
        if (handRenderable.isPresent()) {
            handRenderable.get().setHidden(true);
        }
        cancelTouch();

    }

    /**
     * Returns the live map, not a copy.
     */
    Map<PileDTO, PileRenderable> getPlayerPiles() {
        return playerPiles;
    }

    Map<String, ? extends Map<PileDTO, PileRenderable>> getPartnershipPiles() {
        return partnershipPiles;
    }

    Map<UUID, ? extends Map<PileDTO, PileRenderable>> getOpponentPiles() {
        return opponentPiles;
    }

    Renderable getVictoryPile() {
        return victoryPile;
    }

    PieMenu getPieMenu() {
        return pieMenu;
    }

    Iterable<? extends Renderable> getMessages() {
        return messages;
    }

    /**
     * One row produced by layoutRows: its width in scaled pixels including spacing, its piles, and
     * whether the new-pile placeholder landed in it.
     */
    private static class RowLayout {
        public boolean newPileHighlight;
        public int width;
        public final List<PileRenderable> piles = Lists.newArrayList();
    }

    private Iterable<? extends AbstractPileRenderable> getPileRenderables() {
        // Opponent, own and partnership piles, which are hit-tested in their own coordinates;
        // table piles and the hand are handled separately.
        List<Iterable<? extends AbstractPileRenderable>> iterables = Lists.newArrayList();
        Iterables.addAll(iterables, Iterables.transform(opponentPiles.values(), MoreMaps.toValues()));
        iterables.add(playerPiles.values());
        Iterables.addAll(iterables, Iterables.transform(partnershipPiles.values(), MoreMaps.toValues()));
        return Iterables.concat(iterables);
    }

    private Iterable<? extends Renderable> getUnscaledRenderables() {
        // Hand and hand area, which are hit-tested in view coordinates without any mapping.
        ImmutableList.Builder<Renderable> builder = ImmutableList.builder();
        if (handRenderable.isPresent()) {
            builder = builder.add(handRenderable.get());
        }
        if (handAreaRenderable.isPresent()) {
            builder = builder.add(handAreaRenderable.get());
        }
        return builder.build();
    }

    void animateCardFlip(SimpleCardRenderable oldCard, final SimpleCardRenderable newCard) {
        // Starts newCard's animation from where oldCard sits. The old centre is mapped from the
        // old parent's space into the new parent's, its size is scaled by that mapping's scale and
        // the old zoom, and the start matrix maps the new bounds onto that rectangle.
        final SimpleCardRenderable finalNewCard = newCard;
        float[] oldCoords = new float[]{oldCard.getOffsetX(), oldCard.getOffsetY()};
        Rect newBounds = newCard.getBounds();
        Matrix sourceCoordsToDest = Matrices.inverseTransform(newCard.getParentTransformer(), Matrices.transform(oldCard.getParentTransformer(), null));
        sourceCoordsToDest.mapPoints(oldCoords);
        float scale = Math.abs(Matrices.getScale(sourceCoordsToDest));
        float oldZoom = oldCard.getZoom();
        float oldWidth = oldCard.getIntrinsicWidth() * scale * oldZoom;
        float oldHeight = oldCard.getIntrinsicHeight() * scale * oldZoom;
        float oldX = oldCoords[0];
        float oldY = oldCoords[1];
        Matrix startMatrix = new Matrix();

        // scale to the requested bounds
        startMatrix.setTranslate(-newBounds.centerX(), -newBounds.centerY());
        // An old card 50 wide against new bounds 100 wide gives an x scale of 0.5.
        startMatrix.postScale(oldWidth / newBounds.width(), oldHeight / newBounds.height());

        // translate to the origin point.
        startMatrix.postTranslate(oldX, oldY);

        CardDrawable scaleDrawable = oldCard.getDrawable();
        // The start rotation is the old card's full rotation minus the new card's, plus the
        // difference of the two parents' rotations converted to degrees with 180 over pi.
        float startRotation = (float) (oldCard.getRotation() + oldCard.getRotationOffset() +
                oldCard.getParentPile().getCardRotation() - newCard.getRotation() - newCard.getParentPile().getCardRotation() +
                (180.0 * (Matrices.getRotate(oldCard.getParentTransformer().getChildToRoot())
                        - Matrices.getRotate(newCard.getParentTransformer().getChildToRoot())) / Math.PI));
        // The old card's drawable is passed to animateCard, and the drag offset is reset whether
        // the animation ends or is cancelled.
        newCard.animateCard(startMatrix, startRotation, 1.0f, true, scaleDrawable,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finalNewCard.resetDragOffsetMatrix();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        finalNewCard.resetDragOffsetMatrix();
                    }
                });
    }

    private void animateCardFrom(SimpleCardRenderable card, float srcRotation, float srcZoom,
                                 float[] srcPos, float srcWidth, float srcHeight,
                                 Transformer sourceCoordTransformer, boolean immediate, Animator.AnimatorListener listener) {
        animateCardFrom(card, srcRotation, srcZoom, srcPos, srcWidth, srcHeight, sourceCoordTransformer, immediate, listener, true);
    }

    void animateCardFrom(SimpleCardRenderable card, float srcRotation, float srcZoom,
                                 float[] srcPos, float srcWidth, float srcHeight,
                                 Transformer sourceCoordTransformer, boolean immediate, Animator.AnimatorListener listener, boolean startAnimate) {
        Matrix sourceCoordsToDest = new Matrix();
        float[] srcPosInDest = Arrays.copyOf(srcPos, 2);
        // Combines the source transformer's mapping with the inverse of the card parent's, mapping
        // source coordinates into the card's parent space.
        Matrices.transform(sourceCoordTransformer, sourceCoordsToDest);
        Matrices.inverseTransform(card.getParentTransformer(), sourceCoordsToDest);
        float srcToDestScale = Math.abs(Matrices.getScale(sourceCoordsToDest));
        float srcWidthInDest = srcToDestScale * srcWidth * srcZoom;
        float srcHeightInDest = srcToDestScale * srcHeight * srcZoom;
        sourceCoordsToDest.mapPoints(srcPosInDest);
        float srcXInDest = srcPosInDest[0];
        float srcYInDest = srcPosInDest[1];
        Matrix srcOffsetInDest = new Matrix();

        // scale to the requested bounds
        srcOffsetInDest.setTranslate(-card.getBounds().centerX(), -card.getBounds().centerY());
        // Without startAnimate the scale is left out of the matrix and applied instead through
        // setZoom with the source-to-destination scale.
        if (startAnimate) {
            float scaleX = srcWidthInDest / (1f * card.getBounds().width());
            float scaleY = srcHeightInDest / (1f * card.getBounds().height());
            log.log(Level.FINER, "scaleX = {0}", new Object[]{scaleX});
            srcOffsetInDest.postScale(scaleX, scaleY);
        }

        // translate to the origin point.
        srcOffsetInDest.postTranslate(srcXInDest, srcYInDest);

        // A card without a parent pile counts as having no pile rotation.
        float startRotation = (float) (srcRotation - card.getRotation() -
                (card.getParentPile() == null ? 0.0f : card.getParentPile().getCardRotation()) +
                (180.0 * (Matrices.getRotate(card.getParentTransformer().getChildToRoot())
                        - Matrices.getRotate(sourceCoordTransformer.getChildToRoot())) / Math.PI));
        if (startAnimate) {
            card.animateCard(srcOffsetInDest, startRotation, 1.0f, immediate, null, listener);
        } else {
            card.setDragOffsetMatrix(srcOffsetInDest);
            card.setRotationOffset(startRotation);
            log.log(Level.FINE, "Setting srcZoom = {0}, srcToDestScale={1}, srcWidth = {2},newWidth = {3}",
                    new Object[]{srcZoom, srcToDestScale, srcWidth, card.getBounds().width()});
            card.setZoom(srcToDestScale);
        }
    }

    CardDrawable getDummyCard() {
        if (dummyDealerCard == null) {
            dummyDealerCard = CardDrawables.drawableFor(new FaceDownCardDTO(), controller);
        }
        return dummyDealerCard;
    }

    private Pair<Rect, Transformer> getDealerViewRect(Rect r) {
        // Returns a card-sized rectangle outside the view that dealt cards come from or go to, in
        // table coordinates, with the table renderable as transformer. If the caller passes a
        // rectangle it is filled and returned, otherwise a new one is made.
        if (r == null) {
            r = new Rect();
        }
        CardDrawable dummyDealerCard = getDummyCard();
        float w = dummyDealerCard.getIntrinsicWidth();
        float h = dummyDealerCard.getIntrinsicHeight();
        float yOffset = getResources().getDisplayMetrics().density * 8;

        // With no hosted game or no bar layout the rectangle is centred horizontally, 8 dp below
        // the view bottom.
        if (controller.getHostedGame() == null || controller.getOpponentBarLayout() == null) {
            Rect viewBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
            r.set(Math.round(viewBounds.exactCenterX() - w / 2), viewBounds.bottom + (int) yOffset,
                    Math.round(viewBounds.exactCenterX() + w / 2), viewBounds.bottom + Math.round(h) + (int) yOffset);
            Matrix m = TempCache.tempMatrices.allocDirty();
            r = Matrices.apply(tableRenderable.getViewToTableMatrix(m), r, r);
            TempCache.tempMatrices.release(m);
            return Pair.of(r, (Transformer) tableRenderable);
        }

        UUID dealerId = controller.getHostedGame().getDealerId();
        boolean isDealer = Objects.equal(dealerId, controller.getPlayerId());

        Transformer xformer = Transformer.IDENTITY_TRANSFORMER;
        // The rotated transformer is built only when the dealer changed since the last call; on
        // later calls with the same dealer it stays the identity.
        if (!Objects.equal(dummyDealerId, dealerId)) {
            dummyDealerId = dealerId;
            if (!isDealer) {
                OpponentBarInfo opponentBar = controller.getOpponentBarLayout().getOpponentBar(dealerId);
                if (opponentBar != null && (opponentBar.type == GameController.OpponentBarType.LEFT
                        || opponentBar.type == GameController.OpponentBarType.RIGHT)) {
                    Matrix m = TempCache.tempMatrices.alloc();
                    // Half size and rotated 90 degrees about the dealer bar's centre.
                    m.setScale(0.5f, 0.5f);
                    m.postRotate(90.0f, opponentBar.bounds.exactCenterX(), opponentBar.bounds.exactCenterY());
                    xformer = Transformers.of(controller, m);
                }
            }
        }

        if (!isDealer) {
            TableLayout opponentBarLayout = controller.getOpponentBarLayout();
            OpponentBarInfo opponentBar = opponentBarLayout.getOpponentBar(dealerId);
            if (opponentBar != null) {
                RectF rf = TempCache.tempRectFs.allocDirty();
                // The rectangle sits just outside the view edge next to the dealer's bar: left of
                // the view, above it, right of it, or at the view bottom for any other bar type.
                switch (opponentBar.type) {
                    case LEFT:
                        rf.set(getLeft() - w, opponentBar.bounds.exactCenterY() - h / 2,
                                getLeft(), opponentBar.bounds.exactCenterY() + h / 2);
                        break;
                    default:
                        rf.set(opponentBar.bounds.exactCenterX() - w / 2, getBottom() + h,
                                opponentBar.bounds.exactCenterX() + w / 2, getBottom());
                        break;
                    case TOP:
                        rf.set(opponentBar.bounds.exactCenterX() - w / 2, getTop() - h,
                                opponentBar.bounds.exactCenterX() + w / 2, getTop());
                        break;
                    case RIGHT:
                        rf.set(getRight(), opponentBar.bounds.exactCenterY() - h / 2,
                                getRight() + w, opponentBar.bounds.exactCenterY() + h / 2);
                }
                Matrix m = tableRenderable.getViewToTableMatrix(TempCache.tempMatrices.allocDirty());
                // Mapped through the dealer transformer first and then from view into table
                // coordinates.
                xformer.getChildToRoot().mapRect(rf);
                m.mapRect(rf);
                TempCache.tempMatrices.release(m);
                rf.round(r);
                return Pair.of(r, (Transformer) tableRenderable);
            }
        }

        // The local player dealing, or a dealer without a bar, falls back to the rectangle below
        // the view bottom.
        Rect viewBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
        r.set(Math.round(viewBounds.exactCenterX() - w / 2), viewBounds.bottom + (int) yOffset,
                Math.round(viewBounds.exactCenterX() + w / 2), viewBounds.bottom + Math.round(h) + (int) yOffset);
        Matrix m = TempCache.tempMatrices.allocDirty();
        r = Matrices.apply(tableRenderable.getViewToTableMatrix(m), r, r);
        TempCache.tempMatrices.release(m);
        return Pair.of(r, (Transformer) tableRenderable);
    }

    private boolean isFullScreenImmersive() {
        // Immersive mode is used only on API 19 or later and never on tablets.
        return Build.VERSION.SDK_INT >= 19 && !isTablet;
    }

    private int layoutBottomPiles(Iterable<PileRenderable> pileRenderables,
                                  int pileXSpacingPx, int centreX, int bottomY, int maxWidth, RectF newPileRectOut) {
        PointF newPilePos;
        if (newPileRectOut != null) {
            newPilePos = new PointF();
        } else {
            newPilePos = null;
        }
        List<RowLayout> rows = layoutRows(pileRenderables, maxWidth, pileXSpacingPx, 1.0f, false,
                newPilePos);
        int yMax = bottomY;
        int topEdge = yMax;
        // The first row starts at z-order 9000 and each later row is 300 lower; within a row each
        // pile is 30 above the one before.
        int zOrder = 9000;
        int baseX = centreX;
        int baseY = yMax;
        float density = controller.getActivity().getResources().getDisplayMetrics().density;
        for (RowLayout row : rows) {
            int zOffset = 0;
            Matrix pileToView = TempCache.tempMatrices.allocDirty();
            RectF lastPileBounds = TempCache.tempRectFs.allocDirty();
            for (final PileRenderable r : row.piles) {
                pileToView.setTranslate(baseX, baseY);
                Transformers.MatrixTransformer xformer = (Transformers.MatrixTransformer) r.getParent();
                xformer.setBaseMatrix(pileToView);
                r.setBaseZOrder(zOrder + zOffset);
                r.validateLayout();
                topEdge = yMax - r.getIntrinsicHeight();
                zOffset += OVERLAPPING_ROW_ZORDER_INCREMENT / 10;
                r.getIntrinsicBounds(lastPileBounds);
                float[] parentOffset = new float[2];
                ((Transformers.MatrixTransformer) r.getParent()).getXYOffset().mapPoints(parentOffset);
                lastPileBounds.offset(parentOffset[0], parentOffset[1]);
            }
            TempCache.tempMatrices.release(pileToView);
            // The placeholder rectangle is one card back wide and high, centred at the x
            // layoutRows chose, with its bottom on this row's bottom.
            if (row.newPileHighlight && newPileRectOut != null) {
                CardDrawable dummyCard = CardDrawables.getCardBack(controller.getDrawableCache(),
                        controller.getContext(), controller.getCardBackStore());
                assert dummyCard != null;
                float newPileLeftX = centreX + newPilePos.x - dummyCard.getIntrinsicWidth() / 2;
                newPileRectOut.set(newPileLeftX, yMax - dummyCard.getIntrinsicHeight(),
                        newPileLeftX + dummyCard.getIntrinsicWidth(), yMax);
            }
            TempCache.tempRectFs.release(lastPileBounds);
            // The next row's bottom rises by 40 percent of this row's height: from 1000 with piles
            // 200 high, topEdge is 800 and the next bottom is 920, giving topEdge 720 for a second
            // row.
            yMax = (int) (yMax - ((yMax - topEdge) * OVERLAP_RATIO));
            zOrder -= OVERLAPPING_ROW_ZORDER_INCREMENT;
        }
        return topEdge;
    }

    private int layoutPiles(Iterable<PileRenderable> pileRenderables, int pileSpacingPx,
                            int layoutRotation, int maxRowLength, int baseX, int baseY, float scaleFactor, boolean mirror, int margin) {
        List<RowLayout> rows = layoutRows(pileRenderables, maxRowLength, pileSpacingPx, scaleFactor, mirror,
                null);
        int zOrder = 9000;
        float rowHeight = 0;
        float totalLayoutHeight = 0;
        Matrix pileToView = TempCache.tempMatrices.allocDirty();
        for (RowLayout row : rows) {
            for (PileRenderable pileRenderable : row.piles) {
                // The row height is the scaled card height of the row's last pile; two rows of
                // cards 100 high at scale 0.5 give 0.4 times 50 twice plus 0.6 times 50, which is
                // 70.
                rowHeight = pileRenderable.getSingleCardHeight() * scaleFactor;
            }
            totalLayoutHeight += OVERLAP_RATIO * rowHeight;
        }
        totalLayoutHeight += (1.0f - OVERLAP_RATIO) * rowHeight;
        for (RowLayout row : rows) {
            int zOffset = 0;
            for (PileRenderable pileRenderable : row.piles) {
                pileRenderable.recalcBounds();
                pileRenderable.setBaseZOrder(zOrder + zOffset);
                pileRenderable.validateLayout();
                Transformers.MatrixTransformer xformer =
                        (Transformers.MatrixTransformer) pileRenderable.getParent();
                pileToView.setRotate(layoutRotation);
                pileToView.postScale(scaleFactor, scaleFactor);
                pileToView.postTranslate(baseX, baseY);
                xformer.setBaseMatrix(pileToView);
                zOffset += OVERLAPPING_ROW_ZORDER_INCREMENT / 10;
            }
            // Rows step 300 lower in z-order, or 300 higher when mirrored.
            zOrder += mirror ? OVERLAPPING_ROW_ZORDER_INCREMENT : -OVERLAPPING_ROW_ZORDER_INCREMENT;
        }
        TempCache.tempMatrices.release(pileToView);
        return (int) totalLayoutHeight + (totalLayoutHeight > 0 ? margin : 0);
    }

    private int layoutLeftPiles(Iterable<PileRenderable> pileRenderables,
                                int pileYSpacingPx, int leftX, int centreY, int maxHeight, int margin) {
        int dx = layoutPiles(pileRenderables, pileYSpacingPx, 90, maxHeight,
                leftX, centreY, SMALL_PILE_SCALE, false, margin);
        return leftX + dx;
    }

    private List<RowLayout> layoutRows(Iterable<? extends PileRenderable> pileRenderables,
                                       int maxRowWidth, int pileSpacingPx, float scaleFactor,
                                       boolean mirror, PointF newPileHighlightPos) {
        List<RowLayout> rows = Lists.newArrayList();
        RowLayout currentRow = null;
        List<PileRenderable> sortedRenderables = Lists.newArrayList(pileRenderables);
        Collections.sort(sortedRenderables, new Comparator<PileRenderable>() {
            @Override
            public int compare(PileRenderable lhs, PileRenderable rhs) {
                LayoutInfoDTO lLayoutInfo = lhs.getPile().getLayoutInfo();
                float pileLX = lLayoutInfo == null ? 0.0f : lLayoutInfo.getPileX();
                LayoutInfoDTO rLayoutInfo = rhs.getPile().getLayoutInfo();
                float pileRX = rLayoutInfo == null ? 0.0f : rLayoutInfo.getPileX();
                //noinspection NumericCastThatLosesPrecision
                return (int) Math.signum(pileLX - pileRX);
            }
        });
        if (newPileHighlightPos != null) {
            sortedRenderables.add(null);
        }
        for (PileRenderable r : sortedRenderables) {
            int intrinsicWidth;
            if (r != null) {
                intrinsicWidth = r.getIntrinsicWidth();
            } else {
                intrinsicWidth = CardDrawables.getCardBack(controller.getDrawableCache(), controller.getContext(), controller.getCardBackStore()).getIntrinsicWidth();
            }
            // A new row starts when spacing plus the next scaled width would exceed maxRowWidth:
            // with maxRowWidth 300, spacing 20 and widths 100 at scale 1 the row reaches 100, then
            // 220, and a third pile at 340 starts a new row.
            if (currentRow == null || currentRow.width + pileSpacingPx + intrinsicWidth * scaleFactor > maxRowWidth) {
                currentRow = new RowLayout();
                currentRow.width = (int) (intrinsicWidth * scaleFactor);
                if (r != null) {
                    currentRow.piles.add(r);
                } else {
                    currentRow.newPileHighlight = true;
                }
                rows.add(currentRow);
            } else {
                if (r != null) {
                    currentRow.width += pileSpacingPx + intrinsicWidth * scaleFactor;
                    currentRow.piles.add(r);
                } else {
                    currentRow.newPileHighlight = true;
                }
            }
        }
        // now do the actual layout for each row
        float y = 0;
        for (RowLayout row : rows) {
            PileRenderable lastPile = null;
            float lastPileX = -1.0f;
            float x = 0;
            // Positions are in unscaled pile units, because the base matrix applies the scale
            // afterwards, so the scaled row width is divided by the scale.
            float startX = -row.width / (2 * scaleFactor);
            float nextY = y;
            List<PileRenderable> piles = row.piles;
            if (row.newPileHighlight) {
                piles = Lists.newArrayList(piles);
                piles.add(null);
            }
            for (PileRenderable pile : piles) {
                Transformer parent;
                if (pile != null) {
                    parent = pile.getParent();
                } else {
                    parent = null;
                }
                LayoutInfoDTO layoutInfo;
                if (pile != null) {
                    layoutInfo = pile.getPile().getLayoutInfo();
                } else {
                    layoutInfo = null;
                }
                float pileX = layoutInfo == null ? 0.0f : layoutInfo.getPileX();
                int singleCardWidth;
                int singleCardHeight;
                if (pile == null) {
                    CardDrawable cardBack = CardDrawables.getCardBack(controller.getDrawableCache(),
                            controller.getContext(), controller.getCardBackStore());
                    singleCardWidth = cardBack.getIntrinsicWidth();
                    singleCardHeight = cardBack.getIntrinsicHeight();
                } else {
                    singleCardWidth = pile.getSingleCardWidth();
                    singleCardHeight = pile.getSingleCardHeight();
                }
                if (lastPile != null) {
                    // Piles whose x values differ by less than 1 but are not equal overlap the
                    // previous pile by half a card with no spacing; equal x values, gaps of 1 or
                    // more, or a missing layout get full spacing. For example 2.0 then 2.5
                    // overlap, while 2.0 then 3.0 do not.
                    float offsetToLastPileRightEdge = lastPile.getIntrinsicWidth() - 0.5f * singleCardWidth / scaleFactor;
                    if (layoutInfo == null || pileX == lastPileX || pileX - lastPileX >= 1.0f) {
                        x += pileSpacingPx / scaleFactor + offsetToLastPileRightEdge;
                    } else {
                        x += offsetToLastPileRightEdge - 0.5f * singleCardWidth / scaleFactor;
                    }
                }
                x += singleCardWidth / (2 * scaleFactor);
                float flip = mirror ? -1.0f : 1f;
                // Real piles set their transformer position; the placeholder has no parent, so its
                // position is written to newPileHighlightPos instead.
                if (parent instanceof Transformers.MatrixTransformer) {
                    ((Transformers.MatrixTransformer) parent).setXY(startX + x, y - pile.getSingleCardHeight() * flip / 2, true);
                } else {
                    if (pile == null) {
                        newPileHighlightPos.set(startX + x, y - singleCardHeight * flip / 2);
                    }
                }
                // The next row starts 40 percent of the tallest card below this row when mirrored,
                // or above it otherwise.
                if (mirror) {
                    nextY = Math.max(nextY, y + singleCardHeight * OVERLAP_RATIO);

                } else {
                    nextY = Math.min(nextY, y - singleCardHeight * OVERLAP_RATIO);
                }
                lastPile = pile;
                lastPileX = pileX;
            }
            y = nextY;
        }
        return rows;
    }

    public float zoomForPos(float[] xy) {
        // Zoom for a view point: 1 in the player area, or below the hand's top when the game type
        // lacks feature bit 0x2000 and a hand exists; the table's zoom inside the table bounds; 1
        // inside the side-by-side rect; otherwise the small pile scale.
        log.log(Level.FINER, "zoomForPos {0},{1}", new Object[]{xy[0], xy[1]});
        GameTypeDTO gameType = controller.getGameType();
        boolean hasHandArea = gameType != null
                && (gameType.getSupportedFeatures() & 0x2000) == 0;
        return isInPlayerArea(xy) || (hasHandArea && handRenderable.isPresent() &&
                xy[1] > handRenderable.get().getBounds().top) ? 1.0f :
                tableRenderable.getBounds().contains(Math.round(xy[0]), Math.round(xy[1])) ?
                        tableRenderable.getZoom() :
                        sideBySideRect.contains((int) xy[0], (int) xy[1]) ? 1.0f :
                                SMALL_PILE_SCALE;
    }

    public boolean isInPlayerArea(float[] xy) {
        // In side-by-side mode the player area is the right half. Otherwise it lies below the
        // higher of the table bottom and the view bottom minus the minimum height, less the
        // margin: a table bottom of 900, view bottom 1200, minimum 250 and margin 16 give a
        // threshold of 884.
        boolean inPlayerArea;
        if (controller.isSideBySideMode()) {
            inPlayerArea = xy[0] > (getRight() + getLeft()) / 2;
        } else {
            float playerAreaHeightPx = PLAYER_PILE_AREA_MIN_HEIGHT_PX;
            inPlayerArea = xy[1] > Math.min(tableRenderable.getBounds().bottom,
                    getBottom() - playerAreaHeightPx) -
                    PLAYER_PILE_AREA_MARGIN_PX;
        }
        return inPlayerArea;
    }

    void addVictoryCards(List<CardDTO> cards, List<? extends SimpleCardRenderable> oldRenderables) {
        // Appends the cards to the victory pile and places each new renderable at its old
        // renderable's position, zoom and rotation, including the pile's rotation offset, without
        // starting an animation. oldRenderables must be at least as long as cards.
        List<? extends SimpleCardRenderable> newRenderables = victoryPile.addCards(victoryPile.getCards().size(), cards);
        for (int i = 0; i < cards.size(); i++) {
            SimpleCardRenderable oldRenderable = oldRenderables.get(i);
            SimpleCardRenderable newRenderable = newRenderables.get(i);
            float srcRotation = oldRenderable.getRotation() + oldRenderable.getRotationOffset() +
                    oldRenderable.getParentPile().getCardRotation() +
                    oldRenderable.getParentPile().getCardRotationOffset();
            float srcZoom = oldRenderable.getZoom();
            float[] srcPos = oldRenderable.getOffsetXY();
            float w = oldRenderable.getIntrinsicWidth();
            float h = oldRenderable.getIntrinsicHeight();
            Transformer oldTransformer = oldRenderable.getParentTransformer();
            controller.getView().animateCardFrom(newRenderable, srcRotation, srcZoom, srcPos, w, h, oldTransformer,
                    true, null, false);
        }
    }

    public TouchState deadTouch() {
        // Returns a new DeadTouchState bound to the controller on each call.
        return new DeadTouchState(controller);
    }

    Transformer getGameObjectTransformer() {
        return tableRenderable.getGameObjectTransformer();
    }

    void invalidateDrawList() {
        // The next validateDrawList call rebuilds and re-sorts all three bands.
        drawListValid = false;
    }

    void invalidateTableScore() {
        // Uses the same value of 20000 as setTableMode.
        controller.invalidate(20000);
    }
}
