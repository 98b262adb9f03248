/*
 * Draws one opponent's seat on the game table: the avatar, an optional dealer button, a score box
 * with one or two text lines, the opponent's hand pile turned to face its side of the screen, and
 * thought bubbles that drift out of the avatar while it is that player's turn. setBounds stores
 * the area and calls validateLayout, which places the avatar, the dealer button's home, the score
 * box and the hand slot, and rebuilds the pileToView matrix. onDraw and postDeferredDraws then
 * read that layout. The hand pile is built lazily from the controller and cached until refreshHand
 * drops it. Live thought bubbles sit in a list held by BubbleDrawer, and each is removed by its
 * own animator when it finishes.
 */
package com.prilarex.cards.app.gameplay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.R;
import com.prilarex.cards.app.avatar.PlayerAvatar;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.DeferredDraw;
import com.prilarex.cards.app.gameplay.rendering.RenderableContainer;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.client.GameClient;
import com.prilarex.cards.rest.api.GameTypeDTO;
import com.prilarex.cards.rest.api.HostedGameDTO;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.cards.rest.api.PartnershipDTO;
import com.prilarex.cards.rest.api.PileDTO;
import com.prilarex.cards.rest.api.PlayerDTO;
import com.prilarex.cards.rest.api.StatDTO;
import com.prilarex.util.android.animation.AnimationManager;
import com.prilarex.util.android.animation.MatrixEvaluator;
import com.prilarex.util.android.graphics.TempCache;
import com.prilarex.util.android.graphics.Transformable;
import com.prilarex.util.android.graphics.Transformers;
import com.prilarex.utils.name.Names;

import java.net.URI;
import java.util.List;
import java.util.UUID;

/**
 * Acts both as a drawable area and as the container of its hand pile, exposing pileToView as the
 * child-to-root transform for that pile.
 */
public class OpponentAreaRenderable extends AbstractRenderable implements ButtonRenderer, RenderableContainer {
    private final GameController controller;
    private final PlayerDTO player;
    private final GameController.OpponentBarType barType;
    private final PlayerAvatar playerAvatar;
    /**
     * Fetched once, and only when validateLayout first needs the height of a two-line score box.
     */
    private Paint.FontMetrics scoreMetrics;
    /**
     * Maps hand-pile coordinates into view coordinates by scale, then rotate, then translate;
     * rebuilt by every validateLayout that finds a hand.
     */
    private final Matrix pileToView = new Matrix();
    private Drawable dealerButton;
    /**
     * Translation at which the dealer button's centre is drawn; written directly or frame by frame
     * by the position animator.
     */
    private final Matrix dealerButtonPos = new Matrix();
    /**
     * Cached hand pile; null means getHandRenderable asks the controller again on its next call.
     */
    private PileRenderable hand;
    private final LayoutInfo layout = new LayoutInfo();
    private final BubbleDrawer bubbleDrawer;
    /**
     * Rebuilt on every postDeferredDraws and handed to bubbleTransformer as its base matrix for
     * the deferred bubble draw.
     */
    private final Matrix bubbleMatrix;
    private final Transformers.MatrixTransformer bubbleTransformer;
    /**
     * Read from resources once in the constructor and used for every score box.
     */
    private final float CORNER_RADIUS_PX;
    private final float PADDING_SIDES_PX;

    /**
     * Each bubble's offset runs from 0 to 40 units over this time, so it moves about 5.7 units per
     * second.
     */
    private static final int BUBBLE_DURATION_MS = 7000;
    /**
     * The bubble's height follows a sine of an angle swept from THETA_MIN to THETA_MAX as x goes 0
     * to 40; at x = 20 the angle is 0.575π, sin ≈ 0.972, so y ≈ -18 × 0.972 ≈ -17.5.
     */
    private final static double THETA_MIN = Math.PI / 4;
    private final static double THETA_MAX = Math.PI * 0.9;
    /**
     * Vertical radius is 0.8 of the horizontal one, so at x = 20 (rx = 4) ry = 3.2.
     */
    private final static float AXIS_RATIO = 0.8f;
    private final static float RMAX_DP = 8.0f;
    /* Distance over which a bubble fades in/out */
    private static final int FADE_IN_DP = 4;
    /**
     * Fade-out starts once x passes 40 - 4 = 36.
     */
    private static final int FADE_OUT_DP = 4;
    /**
     * Room needed to the right of the avatar; if it does not fit, postDeferredDraws mirrors the
     * bubbles to the left.
     */
    private static final int BUBBLE_TOTAL_WIDTH_DP = 48;
    private static final int BUBBLE_TOTAL_HEIGHT_DP = 36;
    /**
     * A bubble spawns the next one once its x passes 12, which at the linear speed is about 2.1 s
     * into its 7 s life.
     */
    private static final int MIN_BUBBLE_SPACING_DP = 12;

    /**
     * Layout is not known yet; sizes and positions come later through setBounds and
     * validateLayout.
     */
    public OpponentAreaRenderable(GameController context, final PlayerDTO player, GameController.OpponentBarType barType) {
        this.player = player;
        this.controller = context;
        this.barType = barType;
        bubbleDrawer = new BubbleDrawer();
        bubbleDrawer.setZOrder(22000);
        bubbleMatrix = new Matrix();
        bubbleTransformer = new Transformers.MatrixTransformer(new Matrix(), context);
        Resources resources = context.getActivity().getResources();
        CORNER_RADIUS_PX = resources.getDimension(R.dimen.opponent_score_corner_radius);
        PADDING_SIDES_PX = resources.getDimension(R.dimen.opponent_score_padding_sides);
        PartnerDTO partner = null;
        if (context.getHostedGame() != null) {
            // Takes the first partner entry whose player id matches this player, or null when the
            // game lists none.
            partner = Iterables.find(context.getHostedGame().getPartners(), new Predicate<PartnerDTO>() {
                @Override
                public boolean apply(PartnerDTO input) {
                    return input.getPlayerId().equals(player.getId());
                }
            }, null);
        }
        // The avatar is usable right away; a downloaded image, if any, replaces its bitmap later.
        playerAvatar = new PlayerAvatar(context.getContext(), player, partner, 1.0f);
        if (player.getAvatarUri() != null) {
            fetchPlayerAvatarImage(player.getId(), player.getAvatarUri());
        }
        // Objects.equal lets a null dealer id simply fail the test.
        if (context.getHostedGame() != null && Objects.equal(context.getHostedGame().getDealerId(), player.getId())) {
            // Avatar bounds are still unset here, so validateLayout later puts the button at its
            // real home position.
            setDealerButton(VectorDrawableCompat.create(resources, R.drawable.dealer2, context.getActivity().getTheme()), null);
        }
    }

    /**
     * Lets a list of players be mapped to areas that share one controller and bar type.
     */
    public static Function<PlayerDTO, OpponentAreaRenderable> toOpponentAreaRenderable(final GameController context, final GameController.OpponentBarType barType) {
        return new Function<PlayerDTO, OpponentAreaRenderable>() {
            @Override
            public OpponentAreaRenderable apply(PlayerDTO input) {
                return new OpponentAreaRenderable(context, input, barType);
            }
        };
    }

    @Override
    public Drawable getDealerButton() {
        return dealerButton;
    }

    @Override
    public final void setDealerButton(Drawable dealerButton, Matrix startPos) {
        this.dealerButton = dealerButton;
        if (dealerButton != null) {
            int w = dealerButton.getIntrinsicWidth();
            int h = dealerButton.getIntrinsicHeight();
            // Centres the drawable on the origin so the position matrix places its middle; a 40×40
            // drawable gets (-20, -20, 20, 20), and odd sizes lose one pixel to integer division.
            this.dealerButton.setBounds(-w / 2, -h / 2, w / 2, h / 2);
            // With a start position the button first jumps there, then animates to its home from
            // that point.
            if (startPos != null) {
                setDealerButtonPos(startPos, false);
            }
            setDealerButtonPos(getDealerButtonHomePos(), true);
        }
        controller.invalidate(20000);
    }

    @Override
    public Matrix getDealerButtonPos() {
        return dealerButtonPos;
    }

    @Keep
    public void setDealerButtonPos(Matrix m) {
        dealerButtonPos.set(m);
        controller.invalidate(20000);
    }

    @Override
    public void setDealerButtonPos(final Matrix m, boolean animated) {
        if (!animated) {
            setDealerButtonPos(m);
        } else {
            // The start value is a snapshot because dealerButtonPos itself changes on every frame;
            // MatrixEvaluator blends the two matrices over 400 ms.
            ObjectAnimator anim = ObjectAnimator.ofObject(this, "dealerButtonPos", new MatrixEvaluator(), new Matrix(dealerButtonPos), m).setDuration(400);
            // Registered against the drawable, so the animation is tracked per button.
            AnimationManager.get().registerAnimation(dealerButton, anim);
            anim.start();
        }
    }

    @Override
    public void setBounds(Rect bounds) {
        // Copied into the layout's own Rect, then everything inside is laid out again.
        layout.boundsPx.set(bounds);
        validateLayout();
    }

    @Override
    public Rect getBounds() {
        return layout.boundsPx;
    }

    @Override
    public float[] getOffsetXY() {
        // A new array on each call holding the exact (fractional) centre of the bounds.
        return new float[] {layout.boundsPx.exactCenterX(), layout.boundsPx.exactCenterY()};
    }

    @Override
    public int getIntrinsicHeight() {
        return layout.boundsPx.height();
    }

    @Override
    public int getIntrinsicWidth() {
        return layout.boundsPx.width();
    }

    private String getLine1(PlayerDTO player) {
        // When bit 0x200 of the game type's features is set, HudUtils decides the text. Otherwise
        // a partnered player on a LEFT or BOTTOM bar shows the partnership's "_HAND" stat, or "0"
        // if it is missing. Other partnered bars get null, and an unpartnered player shows its own
        // "MATCH_TOTAL", or "" if absent.
        String line1;
        if (controller.getGameType() != null && (controller.getGameType().getSupportedFeatures() & 0x200) != 0) {
            line1 = HudUtils.getLine1(controller, player, barType);
        } else {
            PartnershipDTO partnership = controller.getPartnership(player.getId());
            if (partnership != null) {
                if (barType == GameController.OpponentBarType.LEFT || barType == GameController.OpponentBarType.BOTTOM) {
                    Optional<StatDTO> stat = Iterables.tryFind(partnership.getStats(), Names.<StatDTO>withName("_HAND"));
                    line1 = String.valueOf(stat.isPresent() ? stat.get().getValue() : 0);
                } else {
                    line1 = null;
                }
            } else {
                Optional<StatDTO> stat = Iterables.tryFind(player.getStats(), Names.<StatDTO>withName("MATCH_TOTAL"));
                line1 = stat.isPresent() ? String.valueOf(stat.get().getValue()) : "";
            }
        }
        return line1;
    }

    private String getLine2(PlayerDTO player) {
        // Same feature test as getLine1. Without it, only a partnered LEFT or BOTTOM bar gets a
        // second line, the partnership's "MATCH_TOTAL" or "". Every other case is null, so an
        // unpartnered player shows at most one line.
        String line2;
        if (controller.getGameType() != null && (controller.getGameType().getSupportedFeatures() & 0x200) != 0) {
            line2 = HudUtils.getLine2(controller, player, barType == GameController.OpponentBarType.LEFT || barType == GameController.OpponentBarType.BOTTOM);
        } else {
            PartnershipDTO partnership = controller.getPartnership(player.getId());
            if (partnership != null) {
                line2 = null;
                if (barType == GameController.OpponentBarType.LEFT || barType == GameController.OpponentBarType.BOTTOM) {
                    Optional<StatDTO> stat = Iterables.tryFind(partnership.getStats(), Names.<StatDTO>withName("MATCH_TOTAL"));
                    line2 = stat.isPresent() ? String.valueOf(stat.get().getValue()) : "";
                }
            } else {
                line2 = null;
            }
        }
        return line2;
    }

    @Override
    public void postDeferredDraws() {
        PileRenderable handRenderable = getHandRenderable();
        float density = controller.getContext().getResources().getDisplayMetrics().density;
        if (handRenderable != null) {
            // The hand posts its own deferred draws before the bubbles are added.
            handRenderable.postDeferredDraws();
        }
        // Seeds the first bubble when the turn begins; later bubbles are spawned by
        // drawThinkBubbles while the turn lasts.
        if (player.isMyTurn() && bubbleDrawer.thoughtBubbles.isEmpty()) {
            bubbleDrawer.thoughtBubbles.add(new ThoughtBubble());
        }
        if (!bubbleDrawer.thoughtBubbles.isEmpty()) {
            int indicatorWidth = (int) (BUBBLE_TOTAL_WIDTH_DP * density);
            Rect avatarBounds = playerAvatar.getBounds();
            // Mirrors the bubbles when the avatar's right edge plus the bubble strip would pass
            // the view's right edge.
            boolean needToFlip = avatarBounds.centerX() + playerAvatar.getIntrinsicWidth()/2 + indicatorWidth > controller.getView().getWidth();
            // The shift is in dp because the scale that follows multiplies by density. For a 96 px
            // avatar at density 2 it is 24 dp, which becomes 48 px, half the avatar, so the path
            // starts at the avatar's edge. The last step moves the origin to the avatar's centre.
            bubbleMatrix.setTranslate(playerAvatar.getIntrinsicWidth() / (2 * density), 0);
            bubbleMatrix.postScale((needToFlip ? -1 : 1) * density, 1 * density);
            bubbleMatrix.postTranslate(avatarBounds.centerX(), avatarBounds.centerY());
            bubbleTransformer.setBaseMatrix(bubbleMatrix);
            controller.addDeferredDraw(bubbleDrawer, bubbleTransformer);
        }
    }

    @Override
    @SuppressLint("DrawAllocation")
    public void onDraw(CanvasWrapper canvas) {
        // The avatar is drawn first so that the button, score box and hand lie on top of it.
        playerAvatar.draw(canvas.unwrapped());
        // The button is shown only while bit 1 of the hosted game's flags is set.
        if (dealerButton != null && controller.getHostedGame() != null && (controller.getHostedGame().getFlags() & 1) != 0) {
            canvas.save();
            try {
                // The drawable's bounds are centred on the origin, so concatenating the position
                // matrix puts its centre at that spot; finally restores the canvas even if draw
                // throws.
                canvas.concat(getDealerButtonPos());
                dealerButton.draw(canvas.unwrapped());
            } finally {
                canvas.restore();
            }
        }
        PileRenderable handRenderable = getHandRenderable();

        float density = controller.getContext().getResources().getDisplayMetrics().density;

        if (shouldTryToShowScore(controller.getHostedGame(), controller.getGameType())) {
            Matrix matrix = TempCache.tempMatrices.allocDirty();
            String text = getLine1(player);
            String text2 = getLine2(player);
            boolean canDrawLine1 = !Strings.isNullOrEmpty(text);
            boolean canDrawLine2 = !Strings.isNullOrEmpty(text2);
            // The box is drawn only when at least one line has text.
            if (canDrawLine1 || canDrawLine2) {
                float boxMeasuredWidth1 = 0;
                if (canDrawLine1) {
                    boxMeasuredWidth1 = Paints.OPPONENT_SCORE_PAINT.measureText(text);
                }
                // The box is as wide as the laid-out score area or the widest text, plus 8 px; a
                // 60 px area with 72 px of text gives 80 px.
                int handWidth = (int) Math.max(layout.scoreBoundsPx.width(), boxMeasuredWidth1);
                float boxMeasuredWidth2 = 0;
                if (canDrawLine2) {
                    boxMeasuredWidth2 = Paints.OPPONENT_SCORE_PAINT.measureText(text2);
                    handWidth = (int) Math.max(handWidth, boxMeasuredWidth2);
                }
                handWidth += 8;
                RectF tmpRect = TempCache.tempRectFs.allocDirty();
                tmpRect.set(layout.scoreBoundsPx);
                // TOP keeps the left edge and grows right, BOTTOM keeps the right edge and grows
                // left, which matches validateLayout placing those boxes right and left of the
                // avatar. LEFT and RIGHT grow evenly about the centre.
                if (barType == GameController.OpponentBarType.TOP) {
                    tmpRect.right = tmpRect.left + handWidth;
                } else if (barType == GameController.OpponentBarType.BOTTOM) {
                    tmpRect.left = tmpRect.right - handWidth;
                } else {
                    float centre = tmpRect.centerX();
                    tmpRect.left = centre - handWidth / 2.0f;
                    tmpRect.right = centre + handWidth / 2.0f;
                }
                // Fill first, then the stroke, so the outline stays visible over the fill.
                canvas.drawRoundRect(tmpRect, CORNER_RADIUS_PX, CORNER_RADIUS_PX, Paints.OPPONENT_SCORE_RECT_FILL);
                canvas.drawRoundRect(tmpRect, CORNER_RADIUS_PX, CORNER_RADIUS_PX, Paints.OPPONENT_SCORE_RECT_PAINT);
                if (canDrawLine1) {
                    // Right-aligned at PADDING_SIDES_PX from the right edge, with its baseline
                    // inset from the bottom by the padding and half the stroke.
                    canvas.drawText(text, tmpRect.right - PADDING_SIDES_PX - boxMeasuredWidth1, tmpRect.bottom - Paints.HAND_SCORE_RECT_PADDING_PX - Paints.OPPONENT_SCORE_RECT_PAINT.getStrokeWidth() / 2.0f, Paints.OPPONENT_SCORE_PAINT);
                }
                if (canDrawLine2) {
                    if (canDrawLine1) {
                        canvas.drawLine(tmpRect.left, tmpRect.centerY(), tmpRect.right, tmpRect.centerY(), Paints.OPPONENT_SCORE_RECT_PAINT);
                    }
                    canvas.drawText(text2, tmpRect.right - PADDING_SIDES_PX - boxMeasuredWidth2, tmpRect.centerY() - Paints.HAND_SCORE_RECT_PADDING_PX - Paints.OPPONENT_SCORE_RECT_PAINT.getStrokeWidth() / 2.0f, Paints.OPPONENT_SCORE_PAINT);
                }
                TempCache.tempRectFs.release(tmpRect);
            }
        }

        // The hand goes on last, drawn through pileToView in the canvas's current space.
        if (handRenderable != null) {
            canvas.save();
            try {
                canvas.concat(pileToView);
                handRenderable.onDraw(canvas);
            } finally {
                canvas.restore();
            }
        }
    }

    private static boolean shouldTryToShowScore(HostedGameDTO hostedGame, GameTypeDTO gameTypeDTO) {
        // && binds tighter than ||: the score is tried for any hosted game that is not a
        // single-hand match, or whenever the feature bit 0x200 is set.
        return hostedGame != null && hostedGame.getMatchType() != MatchType.SINGLE_HAND ||
                gameTypeDTO != null && (gameTypeDTO.getSupportedFeatures() & 0x200) != 0;
    }

    /**
     * One bubble moved along its path by its own animator, and also that animator's listener so it
     * can remove itself on end.
     */
    private class ThoughtBubble extends AnimatorListenerAdapter {
        private boolean spawnedNextBubble;
        private float bubbleXOffset = 0.0f;
        private final ValueAnimator bubbleAnimator;

        public ThoughtBubble() {
            // The animator sets bubbleXOffset through the reflective setter, 0 to 40 at a linear
            // rate, and starts as soon as the bubble is created.
            bubbleAnimator = ObjectAnimator.ofFloat(this, "bubbleXOffset", 0, 40.0f);
            bubbleAnimator.setDuration(BUBBLE_DURATION_MS);
            bubbleAnimator.setInterpolator(new LinearInterpolator());
            bubbleAnimator.addListener(this);
            bubbleAnimator.start();
        }

        /**
         * Returns a newly created bubble at most once in this bubble's life, otherwise null.
         */
        private ThoughtBubble drawThinkBubbles(CanvasWrapper canvas) {
            ThoughtBubble thoughtBubble = null;
            RectF bubbleRect = new RectF();
            float x = bubbleXOffset;
            // The radius grows linearly with x up to RMAX_DP at x = 40; negative y lifts the
            // bubble above the avatar's centre line.
            float rx = (x / 40.0f * RMAX_DP);
            float y = (float) (-BUBBLE_TOTAL_HEIGHT_DP/2.0 * Math.sin(THETA_MIN + (THETA_MAX - THETA_MIN) * x / 40.0));
            float ry = rx * AXIS_RATIO;
            bubbleRect.set(x - rx, y - ry, x + rx, y + ry);
            float alpha = 1.0f;
            // Fades in over the first 4 units and out over the last 4; x = 2 and x = 38 both give
            // alpha 0.5, or 127 of 255.
            if (x < FADE_IN_DP) {
                alpha = x / FADE_IN_DP;
            } else if (x > 40.0f - FADE_OUT_DP) {
                alpha = (40.0f - x) / FADE_OUT_DP;
            }
            // The paints are shared by all bubbles, so each bubble sets its alpha just before
            // drawing its own oval.
            Paints.THINK_BUBBLE_FILL.setAlpha((int) (255 * alpha));
            canvas.drawOval(bubbleRect, Paints.THINK_BUBBLE_FILL);
            Paints.THINK_BUBBLE_STROKE.setAlpha((int) (255 * alpha));
            canvas.drawOval(bubbleRect, Paints.THINK_BUBBLE_STROKE);
            // Once the turn ends no new bubbles spawn; the ones still moving finish and remove
            // themselves, which empties the list.
            if (player.isMyTurn() && !spawnedNextBubble && x > MIN_BUBBLE_SPACING_DP) {
                // add another for next time round
                spawnedNextBubble = true;
                thoughtBubble = new ThoughtBubble();
            }
            return thoughtBubble;
        }

        @Keep
        public void setBubbleXOffset(float offset) {
            bubbleXOffset = offset;
            controller.invalidate(22000);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Ends the bubble's life by taking it out of the drawer's list.
            bubbleDrawer.thoughtBubbles.remove(this);
        }
    }

    /**
     * Static, so it holds no outer reference; the list is its only state and is reached by the
     * outer class directly.
     */
    private static class BubbleDrawer extends DeferredDraw {
        final List<ThoughtBubble> thoughtBubbles = Lists.newArrayList();

        @Override
        public void onDrawImpl(CanvasWrapper canvas) {
            // A new bubble is added only after the loop, because adding to an ArrayList during
            // for-each would throw ConcurrentModificationException. Only the first returned bubble
            // is kept, and later return values are ignored.
            ThoughtBubble newBubble = null;
            for (ThoughtBubble thoughtBubble : thoughtBubbles) {
                if (newBubble != null) {
                    thoughtBubble.drawThinkBubbles(canvas);
                } else {
                    newBubble = thoughtBubble.drawThinkBubbles(canvas);
                }
            }
            if (newBubble != null) {
                thoughtBubbles.add(newBubble);
            }
        }
    }

    @Override
    public TouchState onFirstTouchEvent(GameController controller, MotionEvent event) {
        // Touches are never claimed here.
        return null;
    }

    @Override
    public int getTouchZOrder() {
        return -100;
    }

    public void refreshHand() {
        hand = null;
    }

    @Override
    public Matrix getDealerButtonHomePos() {
        // The home spot is a quarter of the avatar's size right of and below its centre; centre
        // (100, 200) with an 80×80 avatar gives (120, 220).
        int playerWidth = playerAvatar.getIntrinsicWidth();
        int playerHeight = playerAvatar.getIntrinsicHeight();

        // The matrix comes from TempCache and is handed back to the caller without being released
        // here.
        Matrix endPos = TempCache.tempMatrices.allocDirty();
        endPos.setTranslate(playerAvatar.getBounds().centerX() + 0.25f * playerWidth, playerAvatar.getBounds().centerY() + 0.25f * playerHeight);
        return endPos;
    }

    @Override
    public void validateLayout() {
        HostedGameDTO hostedGame = controller.getHostedGame();
        RectF scoreBoundsPx = TempCache.tempRectFs.allocDirty();
        // A 2 dp margin expressed in pixels.
        float marginPx = controller.getContext().getResources().getDisplayMetrics().density * 2.0f;
        int playerWidth = playerAvatar.getIntrinsicWidth();
        int playerHeight = playerAvatar.getIntrinsicHeight();

        switch (barType) {
            // LEFT pins the avatar to the top of the bounds, below the margin; the other bars
            // centre it.
            case LEFT:
                playerAvatar.setBounds((int) (layout.boundsPx.centerX() - playerWidth * 0.5f), (int) (layout.boundsPx.top + marginPx), (int) (layout.boundsPx.centerX() + playerWidth * 0.5f), (int) (layout.boundsPx.top + marginPx + playerHeight));
                break;
            case RIGHT:
            case TOP:
            case BOTTOM:
                playerAvatar.setBounds((int) (layout.boundsPx.centerX() - playerWidth * 0.5f), (int) (layout.boundsPx.centerY() - playerHeight * 0.5f), (int) (layout.boundsPx.centerX() + playerWidth * 0.5f), (int) (layout.boundsPx.centerY() + playerHeight * 0.5f));
                break;
        }
        if (dealerButton != null) {
            setDealerButtonPos(getDealerButtonHomePos());
        }

        // One-line box height is text size plus padding on both sides plus the stroke.
        float handHeightPx = Paints.OPPONENT_SCORE_PAINT.getTextSize() + Paints.HAND_SCORE_RECT_PADDING_PX * 2 + Paints.OPPONENT_SCORE_RECT_PAINT.getStrokeWidth();

        if (shouldTryToShowScore(hostedGame, controller.getGameType())) {
            String line2 = getLine2(player);

            boolean doubleLine = !Strings.isNullOrEmpty(line2);
            if (doubleLine) {
                if (scoreMetrics == null) {
                    scoreMetrics = Paints.OPPONENT_SCORE_PAINT.getFontMetrics();
                }
                // Two lines use two full font heights (descent minus ascent) in place of the text
                // size.
                handHeightPx = Paints.OPPONENT_SCORE_RECT_PAINT.getStrokeWidth() + 2 * (scoreMetrics.descent - scoreMetrics.ascent) + Paints.HAND_SCORE_RECT_PADDING_PX * 2;
            }
            // LEFT and RIGHT put a box 70% of the avatar's width below the avatar. TOP puts it
            // right of the avatar, out to 1.2 avatar widths from the centre, and BOTTOM mirrors
            // this on the left. Both are centred on the avatar's height measured from the top.
            // When the score is not shown, the previous score bounds are kept.
            switch (barType) {
                case LEFT:
                    scoreBoundsPx.set(layout.boundsPx.centerX() - 0.7f * 0.5f * playerWidth, layout.boundsPx.top + marginPx + playerHeight, layout.boundsPx.centerX() + 0.7f * 0.5f * playerWidth, layout.boundsPx.top + 2 * marginPx + playerHeight + handHeightPx);
                    break;
                case RIGHT:
                    scoreBoundsPx.set(layout.boundsPx.centerX() - 0.7f * 0.5f * playerWidth, layout.boundsPx.centerY() + playerHeight / 2 + marginPx, layout.boundsPx.centerX() + 0.7f * 0.5f * playerWidth, layout.boundsPx.centerY() + playerWidth / 2 + marginPx + handHeightPx);
                    break;
                case TOP:
                    scoreBoundsPx.set(layout.boundsPx.centerX() + playerWidth / 2, layout.boundsPx.top + (playerHeight - handHeightPx) / 2.0f, layout.boundsPx.centerX() + playerWidth * 1.2f, layout.boundsPx.top + (playerHeight + handHeightPx) / 2.0f);
                    break;
                case BOTTOM:
                    scoreBoundsPx.set(layout.boundsPx.centerX() - playerWidth * 1.2f, layout.boundsPx.top + (playerHeight - handHeightPx) / 2.0f, layout.boundsPx.centerX() - playerWidth / 2, layout.boundsPx.top + (playerHeight + handHeightPx) / 2.0f);
                    break;
            }
            layout.scoreBoundsPx.set(scoreBoundsPx);
        }
        // Returns the scratch rect to the cache after its values are copied into the layout.
        TempCache.tempRectFs.release(scoreBoundsPx);

        PileRenderable handRenderable = getHandRenderable();
        if (handRenderable != null) {
            int h = handRenderable.getSingleCardHeight();
            float scalePileToView;
            int rotateDegrees;
            switch (barType) {
                case LEFT:
                    // Scales a card's height to the bar's thickness: the width for side bars, the
                    // height for top and bottom bars. A 60 px bar with 120 px cards gives 0.5.
                    // Then it rotates the cards to face their side.
                    scalePileToView = (float) layout.boundsPx.width() / h;
                    rotateDegrees = 90;
                    // The LEFT slot starts below the avatar, the score box and three margins, and
                    // is one unscaled card width long.
                    layout.handBoundsPx.set(layout.boundsPx.left, (int) (layout.boundsPx.top + playerHeight + handHeightPx + 3 * marginPx), layout.boundsPx.right, (int) (layout.boundsPx.top + playerHeight + handHeightPx + 3 * marginPx + handRenderable.getSingleCardWidth()));
                    break;
                case RIGHT:
                    scalePileToView = (float) layout.boundsPx.width() / h;
                    rotateDegrees = 270;
                    layout.handBoundsPx.set(layout.boundsPx.left, layout.boundsPx.centerY() - playerHeight / 2 - handRenderable.getSingleCardWidth(), layout.boundsPx.right, layout.boundsPx.centerY() - playerHeight / 2);
                    break;
                case TOP:
                    scalePileToView = (float) layout.boundsPx.height() / h;
                    rotateDegrees = 180;
                    layout.handBoundsPx.set(layout.boundsPx.centerX() - playerWidth / 2 - handRenderable.getSingleCardWidth(), layout.boundsPx.top, layout.boundsPx.centerX() - playerWidth / 2, layout.boundsPx.bottom);
                    break;
                case BOTTOM:
                    scalePileToView = (float) layout.boundsPx.height() / h;
                    rotateDegrees = 0;
                    layout.handBoundsPx.set(layout.boundsPx.centerX() + playerWidth / 2, layout.boundsPx.top, layout.boundsPx.centerX() + playerWidth / 2 + handRenderable.getSingleCardWidth(), layout.boundsPx.bottom);
                    break;
                default:
                    return;
            }
            // The pile lays itself out before pileToView is rebuilt around the slot.
            handRenderable.recalcBounds();
            handRenderable.validateLayout();
            // Scale, then rotate, then move, so the pile's origin lands on the centre of the hand
            // slot.
            pileToView.setScale(scalePileToView, scalePileToView);
            pileToView.postRotate(rotateDegrees);
            pileToView.postTranslate(layout.handBoundsPx.exactCenterX(), layout.handBoundsPx.exactCenterY());
        }
    }

    @Override
    public void transform(Transformable xformable) {
        // Applies the same pile-to-view mapping used when drawing the hand.
        xformable.transform(pileToView);
    }

    @Override
    public Matrix getChildToRoot() {
        // Returns the live field, so later layout passes change what callers hold.
        return pileToView;
    }

    public int getAffordanceXHint() {
        // Two avatar widths right of the bounds' centre.
        return layout.boundsPx.centerX() + playerAvatar.getIntrinsicWidth() * 2;
    }

    PileRenderable getHandRenderable() {
        // Without a hand pile from the controller this returns null and tries again on the next
        // call.
        if (hand == null) {
            PileDTO handPile = controller.getHand(player.getId());
            if (handPile != null) {
                // Created with this as its container, so it draws through pileToView.
                hand = new PileRenderable(handPile, controller, true, this, 21000);
                hand.setBaseZOrder(21000);
            }
        }
        return hand;

    }

    private void fetchPlayerAvatarImage(UUID playerId, URI uri) {
        GameClient gameClient = controller.getGameClient();
        // With no game client the avatar keeps its default image.
        if (gameClient != null) {
            gameClient.getPlayerClient(playerId).getImage(uri)
                    .submit(new SimpleMainThreadCallback<byte[]>(controller.getActivity()) {
                @Override
                protected void completedImpl(byte[] data) {
                    Bitmap newBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Bytes that cannot be decoded give no bitmap, and the avatar stays as it is.
                    if (newBitmap == null) {
                        return;
                    }
                    // Marks the bitmap as 480 dpi so drawing scales it relative to the target
                    // density.
                    newBitmap.setDensity(DisplayMetrics.DENSITY_XXHIGH);
                    playerAvatar.setBitmap(newBitmap);
                    controller.invalidate(20000);
                }
            });
        }
    }

    @Override
    public RectF getViewClipRect(RectF rectOut) {
        return rectOut;
    }

    @Override
    public void invalidate() {
        controller.invalidate(20000);
    }

    private static class LayoutInfo {
        /**
         * The fields are final and changed in place, so the Rect returned by getBounds stays
         * current.
         */
        final Rect boundsPx = new Rect();
        final RectF scoreBoundsPx = new RectF();
        final Rect handBoundsPx = new Rect();
    }
}
