/*
 * A deferred draw that paints one player's score box: up to two text lines in a rounded rectangle
 * whose bottom-left corner is the origin set through setOrigin. Each draw picks the stat holder (a
 * non-player first, otherwise a player) and chooses the text. The text comes from HudUtils, or
 * from an ordered list of stat names built from the match type and the scoring settings. The box
 * is then sized to the widest line and drawn. getStat looks a stat up on the holder and falls back
 * to the player's partnership stats.
 */
package com.prilarex.cards.app.gameplay;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.prilarex.cards.R;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.DeferredDraw;
import com.prilarex.cards.rest.api.MatchType;
import com.prilarex.cards.rest.api.NonPlayerDTO;
import com.prilarex.cards.rest.api.PartnershipDTO;
import com.prilarex.cards.rest.api.PlayerDTO;
import com.prilarex.cards.rest.api.StatDTO;
import com.prilarex.cards.rest.api.StatHolder;
import com.prilarex.util.android.graphics.TempCache;
import com.prilarex.utils.name.HasName;
import com.prilarex.utils.name.Names;

import java.util.List;
import java.util.UUID;

class ScoreRenderer extends DeferredDraw {
    /**
     * These pixel sizes are read from dimension resources once, in the constructor.
     */
    private final float CORNER_RADIUS_PX;
    private final int SCORE_SPACING_PX;
    private final float SCORE_PADDING_SIDES;
    private final List<String> statsToRender = Lists.newArrayList();
    /**
     * The bottom-left corner of the score box, in canvas coordinates.
     */
    private final PointF origin = new PointF();
    private final GameController controller;
    private final UUID playerId;

        public ScoreRenderer(GameController controller, UUID playerId, int zOrder) {
            super(zOrder);
            this.controller = controller;
            this.playerId = playerId;
            Resources resourcesFromContext = controller.getActivity().getResources();
            CORNER_RADIUS_PX = resourcesFromContext.getDimension(R.dimen.score_corner_radius);
            SCORE_SPACING_PX = resourcesFromContext.getDimensionPixelOffset(R.dimen.score_spacing);
            SCORE_PADDING_SIDES = resourcesFromContext.getDimension(R.dimen.score_padding_sides);
        }

        @Override
        public void onDrawImpl(CanvasWrapper canvas) {
            // prioritise the non player
            StatHolder player = controller.getNonPlayer(playerId).orNull();
            if (player == null) {
                player = controller.getPlayer(playerId).get();
            }
            String line1 = "";
            String line2 = "";
            if (player != null) {
                // feature flag 0x200: the game type provides its own score lines
                if (player instanceof NonPlayerDTO || (controller.getGameType() != null && (controller.getGameType().getSupportedFeatures() & 0x200) != 0)) {
                    // Non-players, and game types with that feature bit set, take their text
                    // entirely from HudUtils and skip the settings-driven list below.
                    line1 = HudUtils.getLine1(controller, player, GameController.OpponentBarType.BOTTOM);
                    line2 = HudUtils.getLine2(controller, player, true);
                } else {
                    statsToRender.clear();
                    // Order decides which stats show. In a multi-hand match with scoring and move
                    // counting both on, the list is [_HAND, MATCH_TOTAL, _HAND, MOVES_MADE], so
                    // the lines show the hand and match totals. In a single hand with only move
                    // counting on, it is [MOVES_MADE], and that count fills the points_in_hand
                    // string.
                    if (controller.getHostedGame() != null && controller.getHostedGame().getMatchType() != MatchType.SINGLE_HAND) {
                        statsToRender.add("_HAND");
                        statsToRender.add("MATCH_TOTAL");
                    }
                    // A setting that is missing counts as false.
                    Boolean scoringEnabled = MoreObjects.firstNonNull(controller.getSetting("enable_scoring", Boolean.class), false);
                    Boolean countMovesEnabled = MoreObjects.firstNonNull(controller.getSetting("count_moves", Boolean.class), false);
                    if (scoringEnabled) {
                        statsToRender.add("_HAND");
                    }
                    if (countMovesEnabled) {
                        statsToRender.add("MOVES_MADE");
                    }
                    if (!statsToRender.isEmpty()) {
                        StatDTO statDTO = getStat(player, statsToRender.get(0));
                        // A stat that is absent shows as 0 rather than leaving the line blank.
                        line1 = controller.getContext().getResources().getString(R.string.points_in_hand, statDTO == null ? 0 : statDTO.getValue());
                        if (statsToRender.size() >= 2) {
                            statDTO = getStat(player, statsToRender.get(1));
                            line2 = statDTO == null ? "0" : String.valueOf(statDTO.getValue());
                        }
                    }
                }
                if (!Strings.isNullOrEmpty(line1)) {
                    float textWidth = Paints.HAND_SCORE_PAINT.measureText(line1);
                    // The width is the larger of the fixed minimum and the text plus padding on
                    // both sides. For example, a minimum of 60 with 80px of text and 10px padding
                    // gives 100.
                    int rectWidthPx = (int) Math.max(Paints.HAND_SCORE_RECT_WIDTH_PX, textWidth + 2 * SCORE_PADDING_SIDES);
                    float text2Width = 0;
                    if (!Strings.isNullOrEmpty(line2)) {
                        text2Width =Paints.HAND_SCORE_PAINT.measureText(line2);
                        rectWidthPx = (int) Math.max(rectWidthPx, text2Width + 2 * SCORE_PADDING_SIDES);
                    }
                    RectF tmpRect = TempCache.tempRectFs.alloc();
                    // The box's height covers the spacing plus the rect height, and it extends
                    // upward from the origin.
                    tmpRect.set(origin.x,
                            origin.y - SCORE_SPACING_PX - Paints.HAND_SCORE_RECT_HEIGHT_PX,
                            origin.x + rectWidthPx,
                            origin.y);

                    // Fill first, then stroke, so the outline sits on top of the fill.
                    canvas.drawRoundRect(tmpRect, CORNER_RADIUS_PX, CORNER_RADIUS_PX, Paints.HAND_SCORE_RECT_FILL);
                    canvas.drawRoundRect(tmpRect, CORNER_RADIUS_PX, CORNER_RADIUS_PX, Paints.HAND_SCORE_RECT_PAINT);
                    if (!Strings.isNullOrEmpty(line2)) {
                        // A divider across the vertical centre appears only when there is a second
                        // line.
                        canvas.drawLine(tmpRect.left, tmpRect.centerY(), tmpRect.right, tmpRect.centerY(),
                                Paints.HAND_SCORE_LINE_PAINT);
                    }
                    float strokeWidth = Paints.HAND_SCORE_RECT_PAINT.getStrokeWidth();
                    // The text is right-aligned inside the padding. The baseline sits half a
                    // stroke plus one padding above the bottom so it clears the border.
                    canvas.drawText(line1,
                            tmpRect.right - textWidth - SCORE_PADDING_SIDES,
                            tmpRect.bottom - strokeWidth / 2 - Paints.HAND_SCORE_RECT_PADDING_PX,
                            Paints.HAND_SCORE_PAINT);
                    if (!Strings.isNullOrEmpty(line2)) {
                        // The second line goes above the first, raised by one text height and two
                        // more paddings.
                        canvas.drawText(line2,
                                tmpRect.right - text2Width - SCORE_PADDING_SIDES,
                                tmpRect.bottom - strokeWidth / 2 - 3 * Paints.HAND_SCORE_RECT_PADDING_PX - Paints.HAND_SCORE_PAINT.getTextSize(),
                                Paints.HAND_SCORE_PAINT);

                    }
                    // The temporary rect goes back to TempCache, so it must not be kept past this
                    // call.
                    TempCache.tempRectFs.release(tmpRect);
                }
            }
        }

    void setOrigin(float x, float y) {
            origin.set(x, y);
    }

    /**
     * The stat is matched by name on the holder's own stats. Only a PlayerDTO then falls back to
     * its partnership's stats. The result is null when neither has it.
     */
    StatDTO getStat(StatHolder player, String name) {
        Predicate<HasName> withName = Names.withName(name);
        Optional<StatDTO> stat = Iterables.tryFind(player.getStats(), withName);
        if (!stat.isPresent() && (player instanceof PlayerDTO)) {
            PartnershipDTO partnership = controller.getPartnership(((PlayerDTO) player).getId());
            if (partnership != null) {
               stat = Iterables.tryFind(partnership.getStats(), withName);
            }
        }
        return stat.orNull();
    }

}
