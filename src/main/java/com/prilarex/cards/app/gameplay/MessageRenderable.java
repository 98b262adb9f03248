/*
 * Draws a chat speech bubble for a broadcast message on the game canvas. The constructor splits
 * the text into runs by paint and measures them. It then builds a rounded-rectangle path, with a
 * pointer triangle on the side facing the sender's opponent bar. Position lives only in a
 * translation matrix: setBounds and setY set it, and getOffsetXY, getBounds and onDraw map through
 * it. setOpacity fades the bubble via onDraw. setHighlighting switches highlighting on or off for
 * the card ranges named in the message's highlights.
 */
package com.prilarex.cards.app.gameplay;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.view.MotionEvent;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.prilarex.cards.app.fontinfo.EmojiFontHelper;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.rest.api.CardExpressionDTO;
import com.prilarex.cards.rest.api.PlayerDTO;
import com.prilarex.cards.websocket.api.BroadcastMessage;
import com.prilarex.util.android.Rects;
import com.prilarex.util.android.graphics.UnitConverters;

import java.util.ArrayList;
import java.util.List;

class MessageRenderable extends AbstractRenderable {
    private static final int CORNER_RADIUS_DP = 12;
    private static final int BUBBLE_TRIANGLE_LENGTH_DP = 16;
    private final GameController controller;
    private final BroadcastMessage broadcastMessage;
    private final PlayerDTO sourcePlayer;
    private final Path bubblePath = new Path();
    private final RectF textBoundsPx = new RectF();
    private final RectF bubbleBoundsPx = new RectF();
    private final Matrix offsetMatrix;
    private final Paint bubbleFillPaint;
    private final Paint bubbleOutlinePaint;
    private final Paint bubbleTextPaint;
    private final Paint bubbleEmojiTextPaint;

    private final GameController.OpponentBarType barType;
    private float opacity = 1.0f;
    private final float baselineOffsetPx;
    /**
     * One entry per run of consecutive code points sharing a paint, in left-to-right drawing
     * order; filled once by generateTextInfos.
     */
    private final List<TextInfo> textInfos = new ArrayList<>();


    public MessageRenderable(GameController controller, PlayerDTO sourcePlayer, BroadcastMessage broadcastMessage) {
        this.controller = controller;
        this.sourcePlayer = sourcePlayer;
        this.broadcastMessage = broadcastMessage;
        offsetMatrix = new Matrix();
        bubbleFillPaint = new Paint(Paints.SPEECH_BUBBLE_PAINT);
        bubbleTextPaint = new Paint(Paints.SPEECH_BUBBLE_TEXT_PAINT);
        bubbleOutlinePaint = new Paint(Paints.SPEECH_BUBBLE_OUTLINE_PAINT);
        bubbleEmojiTextPaint = new Paint(Paints.SPEECH_BUBBLE_EMOJI_TEXT_PAINT);
        if (sourcePlayer != null) {
            // The bubble takes the sender's colour; a message with no sender gets white and,
            // lacking an opponent bar, no pointer.
            bubbleFillPaint.setColor(sourcePlayer.getColourARGB());
        } else {
            bubbleFillPaint.setColor(Color.WHITE);
        }
        // Must run first: it fills textBoundsPx, from which baselineOffsetPx and the bubble
        // geometry below are derived.
        generateTextInfos(broadcastMessage.getMessage());
        // getTextBounds reports top relative to the baseline and it is usually negative; the
        // bubble is measured around baseline 0, so the top plus this shift draws every run there.
        baselineOffsetPx = - textBoundsPx.top;

        final OpponentBarInfo opponentBar;
        if (sourcePlayer != null) {
            opponentBar = controller.calculateOpponentBarLayout().getOpponentBar(sourcePlayer.getId());
        } else {
            opponentBar = null;
        }
        bubbleBoundsPx.set(textBoundsPx);
        final int radiusPx = (int) UnitConverters.dpToPx(CORNER_RADIUS_DP);
        // Widens narrow text so the rect is at least twice the corner radius wide. With width 10
        // and radius 12, dx = 5 - 12 = -7, and a negative inset grows each side by 7 to width 24.
        // Wider text gives min(0, positive) = 0 and no change.
        bubbleBoundsPx.inset(Math.min(0, bubbleBoundsPx.width() * 0.5f - radiusPx), 0);
        // Half the pointer's base width; the pixel value is truncated to int before halving.
        final int triangleHWidthPx = (int) (UnitConverters.dpToPx(8)) / 2;
        final int triangleLengthPx = (int) UnitConverters.dpToPx(BUBBLE_TRIANGLE_LENGTH_DP);
        Rects.shrink(bubbleBoundsPx, radiusPx / 2);

        // The outline runs left edge up, then top, right edge down, then bottom, with each arc
        // centred on a corner of bubbleBoundsPx. The path therefore lies radiusPx outside that
        // rect on every side.
        bubblePath.moveTo(bubbleBoundsPx.left - radiusPx, bubbleBoundsPx.bottom);
        // A 2r square centred at the origin; each offset below moves its centre to the next
        // corner: top-left, top-right, bottom-right, bottom-left.
        final RectF arcRect = new RectF(-radiusPx, -radiusPx, radiusPx, radiusPx);
        barType = opponentBar != null ? opponentBar.type : null;
        // The pointer is inserted on the edge being traced, so its points go bottom to top here:
        // base, tip triangleLengthPx left of the edge, base. Other bar types or no bar leave the
        // edge straight.
        if (barType == GameController.OpponentBarType.LEFT) {
            bubblePath.lineTo(bubbleBoundsPx.left - radiusPx, bubbleBoundsPx.centerY() + triangleHWidthPx);
            bubblePath.lineTo(bubbleBoundsPx.left - radiusPx - triangleLengthPx, bubbleBoundsPx.centerY());
            bubblePath.lineTo(bubbleBoundsPx.left - radiusPx, bubbleBoundsPx.centerY() - triangleHWidthPx);
        }
        arcRect.offset(bubbleBoundsPx.left, bubbleBoundsPx.top);
        bubblePath.arcTo(arcRect, 180f, 90f);
        if (barType == GameController.OpponentBarType.TOP) {
            bubblePath.lineTo(bubbleBoundsPx.centerX() - triangleHWidthPx, bubbleBoundsPx.top - radiusPx);
            bubblePath.lineTo(bubbleBoundsPx.centerX(), bubbleBoundsPx.top - radiusPx - triangleLengthPx);
            bubblePath.lineTo(bubbleBoundsPx.centerX() + triangleHWidthPx, bubbleBoundsPx.top - radiusPx);
        }
        arcRect.offset(bubbleBoundsPx.width(), 0);
        bubblePath.arcTo(arcRect, 270f, 90f);
        // Traced downward, so the base points go top to bottom, with the tip to the right at the
        // vertical centre.
        if (barType == GameController.OpponentBarType.RIGHT) {
            bubblePath.lineTo(bubbleBoundsPx.right + radiusPx, bubbleBoundsPx.centerY() - triangleHWidthPx);
            bubblePath.lineTo(bubbleBoundsPx.right + radiusPx + triangleLengthPx, bubbleBoundsPx.centerY());
            bubblePath.lineTo(bubbleBoundsPx.right + radiusPx, bubbleBoundsPx.centerY() + triangleHWidthPx);
        }
        arcRect.offset(0, bubbleBoundsPx.height());
        bubblePath.arcTo(arcRect, 0f, 90f);
        arcRect.offset(-bubbleBoundsPx.width(), 0);
        bubblePath.arcTo(arcRect, 90f, 90f);
        // Closes the bottom-left arc's end back to the starting point on the left edge.
        bubblePath.close();
        // Resized by the arc radius the path extends beyond the corner centres; getBounds,
        // getOffsetXY and the intrinsic sizes all read this final rect, which excludes the
        // pointer.
        Rects.shrink(bubbleBoundsPx, -radiusPx);
    }

    // Splits the message into runs drawn with the same paint (emoji or regular text) and lays them out left to right
    private void generateTextInfos(String message) {
        StringBuilder last = new StringBuilder();
        TextInfo textInfo = new TextInfo();
        Rect tmpRect = new Rect();
        for (int i = 0; i < message.length(); i++) {
            int cp = message.codePointAt(i);
            // A supplementary code point takes two chars, so the extra increment skips its low
            // surrogate and each code point is classified once.
            if (Character.isSupplementaryCodePoint(cp)) {
                i++;
            }
            Paint textPaint;
            if (EmojiFontHelper.isInCharset(cp)) {
                textPaint = bubbleEmojiTextPaint;
            } else {
                textPaint = bubbleTextPaint;
            }
            // The first code point opens the first run with its paint.
            if (textInfo.paint == null) {
                textInfo.paint = textPaint;
                last.append(Character.toChars(cp));
            } else {
                // A change of paint closes the current run and opens a new one; equal paints keep
                // appending.
                if (textPaint != textInfo.paint) {
                    textInfo.text = last.toString();
                    textInfos.add(textInfo);
                    last = new StringBuilder();
                    textInfo = new TextInfo();
                    textInfo.paint = textPaint;
                }
                last.append(Character.toChars(cp));
            }
        }
        // Runs are only flushed on a paint change, so the last one is added here; an empty message
        // adds none.
        if (last.length() > 0) {
            textInfo.text = last.toString();
            textInfos.add(textInfo);
        }
        // Each run's measured bounds are shifted right by the widths before it. Runs 40 and 20
        // wide start at 0 and 40, giving a total width of 60.
        float posX = 0;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (TextInfo info: textInfos) {
            info.paint.getTextBounds(info.text, 0, info.text.length(), tmpRect);
            Rects.toRectF(tmpRect, info.textBoundsPx);
            info.textBoundsPx.offset(posX, 0f);
            posX += info.textBoundsPx.width();
            minY = Math.min(minY, info.textBoundsPx.top);
            maxY = Math.max(maxY, info.textBoundsPx.bottom);
        }
        // Width is the summed run widths; vertical extent is the union of all runs' tops and
        // bottoms.
        textBoundsPx.set(0, minY, posX, maxY);
    }

    @Keep
    public void setY(int y) {
        // Maps the origin to recover the current x translation, then rebuilds the matrix with that
        // x and the new y.
        float[] oldXY = { 0f, 0f };
        offsetMatrix.mapPoints(oldXY);
        offsetMatrix.setTranslate(oldXY[0], y);
    }

    public void setBounds(Rect bounds) {
        // Only the top-left corner is used; the bubble keeps its own measured size.
        offsetMatrix.setTranslate(bounds.left, bounds.top);
    }

    @Override
    public float[] getOffsetXY() {
        float[] pt = {bubbleBoundsPx.centerX(), bubbleBoundsPx.centerY()};
        offsetMatrix.mapPoints(pt);
        return pt;
    }

    @Override
    public Rect getBounds() {
        // Writes through the shared scratch rect Rects.tmpRectF before converting to integer
        // bounds.
        offsetMatrix.mapRect(Rects.tmpRectF, bubbleBoundsPx);
        return Rects.toRect(Rects.tmpRectF, null);
    }

    @Override
    public int getIntrinsicHeight() {
        int height = (int) bubbleBoundsPx.height();
        // Only a top pointer sticks out vertically, so it alone adds to height; left and right
        // pointers add to width.
        if (barType == GameController.OpponentBarType.TOP) {
            height += UnitConverters.dpToPx(BUBBLE_TRIANGLE_LENGTH_DP);
        }
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        int width = (int) bubbleBoundsPx.width();
        if (barType == GameController.OpponentBarType.LEFT || barType == GameController.OpponentBarType.RIGHT) {
            width += UnitConverters.dpToPx(BUBBLE_TRIANGLE_LENGTH_DP);
        }
        return width;
    }

    @Override
    public void postDeferredDraws() {

    }

    @Override
    public void onDraw(CanvasWrapper canvas) {
        // Opacity 0..1 becomes alpha 0..255 on all four paints each draw; 0.5 gives 127.
        bubbleFillPaint.setAlpha((int) (opacity * 255));
        bubbleTextPaint.setAlpha((int) (opacity * 255));
        bubbleEmojiTextPaint.setAlpha((int) (opacity * 255));
        bubbleOutlinePaint.setAlpha((int) (opacity * 255));
        canvas.save();
        canvas.concat(offsetMatrix);
        canvas.drawPath(bubblePath, bubbleFillPaint);
        canvas.drawPath(bubblePath, bubbleOutlinePaint);
        for (TextInfo ti: textInfos) {
            // Every run shares one baseline: the top plus baselineOffsetPx equals 0 in bubble
            // space, with x taken from each run's laid-out left.
            canvas.drawText(ti.text, ti.textBoundsPx.left, textBoundsPx.top + baselineOffsetPx,
                    ti.paint);
        }
        canvas.restore();
    }

    @Override
    public TouchState onFirstTouchEvent(GameController controller, MotionEvent event) {
        return null;
    }

    public GameController.OpponentBarType getBarType() {
        return barType;
    }

    public PlayerDTO getSourcePlayer() {
        return sourcePlayer;
    }

    public float getOpacity() {
        return opacity;
    }

    @Keep
    public void setOpacity(float opacity) {
        this.opacity = opacity;
        // Requests a redraw so the new opacity takes effect.
        invalidate();
    }

    public void setHighlighting(boolean b) {
        // Without highlights nothing changes and no redraw is requested.
        if (!broadcastMessage.getHighlights().isEmpty()) {
            ArrayList<SimpleCardRenderable> affectedCards = Lists.newArrayList();
            for (CardExpressionDTO expr: broadcastMessage.getHighlights()) {
                AbstractPileRenderable pile = controller.getPileRenderable(expr.getSourcePileId());
                Predicate<SimpleCardRenderable> highlightPredicate;
                if (b) {
                    highlightPredicate = Predicates.alwaysTrue();
                } else {
                    highlightPredicate = Predicates.alwaysFalse();
                }
                // Pile ids that do not resolve are skipped.
                if (pile != null) {
                    // Indexes run from start to end exclusive, both clamped to the pile size.
                    // Start 2 and end 10 on a 5-card pile touch cards 2 to 4.
                    for (int i = Math.min(expr.getSourceCardStartIndex(), pile.getCards().size()); i < Math.min(expr.getSourceCardEndIndex(), pile.getCards().size()); ++i) {
                        pile.getCards().get(i).setHighlighted(highlightPredicate);
                    }
                }
            }
            invalidate();
        }
    }

    @Override
    public int getTouchZOrder() {
        return 1000;
    }

    @Override
    public void invalidate() {
        controller.invalidate(200000);
    }

    /**
     * One text run: its string, the paint it is drawn with, and its bounds in bubble-local
     * coordinates.
     */
    private static class TextInfo {

        private final RectF textBoundsPx = new RectF();
        private String text;
        private Paint paint;
    }
}
