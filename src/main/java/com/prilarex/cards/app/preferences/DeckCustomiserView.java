/*
 * Custom view that lays the deck's cards out in one overlapping horizontal row and lets the user
 * tap cards to toggle a per-card flag. A toggled card moves up with a short animation and is drawn
 * with a highlight filter. The owner calls setDeck with a card-to-flag map, reads the same live
 * map through getDeck, and calls dispose to release the drawable cache. Card positions are
 * recomputed from the card size and view width whenever the deck or the size changes.
 */
package com.prilarex.cards.app.preferences;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.prilarex.android.util.context.Contexts;
import com.prilarex.cards.app.gameplay.Paints;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawable;
import com.prilarex.cards.app.gameplay.carddrawables.CardDrawables;
import com.prilarex.cards.app.gameplay.carddrawables.LRUCardDrawableCache;
import com.prilarex.cards.app.gameplay.gamesettings.GameSettingsProvider;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.Canvases;
import com.prilarex.cards.client.CardsClient;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.utils.geometry.Points;

import java.util.List;
import java.util.Map;

public class DeckCustomiserView extends View {
    /**
     * A tap counts as a click only if the pointer moves less than this many dp and lifts within
     * CLICK_INTERVAL_MS.
     */
    private static final int CLICK_SLOP_DP = 2;
    private static final int CLICK_INTERVAL_MS = 200;
    private static final int CARD_SEPARATION_DP = 20;

    /**
     * Per-card drawing state; dy is the y position of the card centre, and the public getter and
     * setter let ObjectAnimator animate the "dy" property, with each set redrawing the view.
     */
    public class CardState {
        CardDTO card;
        CardDrawable drawable;
        float dy;

        public float getDy() {
            return dy;
        }

        public void setDy(float dy) {
            this.dy = dy;
            invalidate();
        }
    }

    /**
     * Maps each card to its selected flag, in deck order; cards holds one CardState per entry in
     * the same order, so index i means the same card in both.
     */
    private final Map<CardDTO, Boolean> cardDtos = Maps.newLinkedHashMap();
    private final List<CardState> cards = Lists.newArrayList();
    private CardDrawables.DrawableCache drawableCache;
    private CanvasWrapper canvas;
    private float cursorPos[];
    /**
     * minY and maxY are the dy values for selected and unselected cards; minX and maxX bound the
     * card centres horizontally.
     */
    private float minY;
    private float maxY;
    private float minX;
    private float maxX;
    private float cardWidth;
    private float cardHeight;

    public DeckCustomiserView(Context context) {
        super(context);
        init(context);
    }

    public DeckCustomiserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DeckCustomiserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public DeckCustomiserView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        Activity activity = Contexts.unwrappedActivity(context);
        CardsClient client = activity instanceof GameSettingsProvider ? ((GameSettingsProvider)activity).getGameContext().getClient() : null;
        this.drawableCache = new LRUCardDrawableCache(context, client);
        // ACTION_DOWN is consumed so that the matching ACTION_UP is delivered. The up counts as a
        // click only if it comes within 200 ms of the down and the pointer moved less than the
        // slop, e.g. at density 3 the slop is 6 px and the squared distance must stay under 36.
        setOnTouchListener(new OnTouchListener() {
            float[] ptrDownCoords;
            float[] ptrUpCoords;

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float slop = CLICK_SLOP_DP * v.getResources().getDisplayMetrics().density;
                    ptrUpCoords = new float[]{event.getX(), event.getY()};
                    long ptrDownTime = event.getDownTime();
                    long ptrUpTime = event.getEventTime();
                    if (ptrUpTime - ptrDownTime < CLICK_INTERVAL_MS &&
                            (Points.wrap(ptrDownCoords).distanceSq(Points.wrap(ptrUpCoords)) < slop * slop)) {
                        RectF hitRect = new RectF();
                        // Hit-tests from last to first because later cards are drawn on top, so
                        // the topmost card under the down position wins.
                        for (int i = cards.size()-1; i >= 0; i--) {
                            CardDTO card = cards.get(i).card;
                            Boolean selected = cardDtos.get(card);
                            getCardRect(i, hitRect);
                            if (hitRect.contains(ptrDownCoords[0], ptrDownCoords[1])) {
                                setCardSelected(i, !selected);
                                invalidate();
                                return true;
                            }
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ptrDownCoords = new float[]{event.getX(), event.getY()};
                    return true;
                }
                return false;
            }
        });
    }

    public void dispose() {
        this.drawableCache.dispose();
    }

    /**
     * Stores the new flag and animates dy over 150 ms, to minY when selected or maxY when not, so
     * selected cards rise.
     */
    private void setCardSelected(int index, boolean selected) {
        CardState state = cards.get(index);
        cardDtos.put(state.card, selected);
        ObjectAnimator.ofFloat(state, "dy", selected ? minY : maxY).setDuration(150).start();
    }

    /**
     * Returns the live map, so the preference sees every toggle made in the view.
     */
    Map<CardDTO, Boolean> getDeck() {
        return cardDtos;
    }

    /**
     * Copies the entries, creates a drawable per card and sizes the view from the first card. The
     * minimum height leaves 30% extra room for cards to move, and the minimum width fits one full
     * card plus one separation per other card, e.g. 52 cards 150 px wide at density 2 need 150 +
     * 51 × 40 = 2190 px.
     */
    void setDeck(Map<CardDTO, Boolean> deck) {
        cardDtos.clear();
        cardDtos.putAll(deck);
        cards.clear();
        for (Map.Entry<CardDTO, Boolean> entry : cardDtos.entrySet()) {
            CardState state = new CardState();
            state.drawable = CardDrawables.drawableFor(drawableCache, entry.getKey(), getContext(), null);
            state.card = entry.getKey();
            cards.add(state);
        }
        if (!cards.isEmpty()) {
            setMinimumHeight((int) (cards.get(0).drawable.getIntrinsicHeight() * 1.3f));
            float separationPx = CARD_SEPARATION_DP * getResources().getDisplayMetrics().density;
            setMinimumWidth((int) (cards.get(0).drawable.getIntrinsicWidth() + (cards.size() - 1) * separationPx));
        }
        cardWidth = cards.isEmpty() ? 1 : cards.get(0).drawable.getIntrinsicWidth();
        cardHeight = cards.isEmpty() ? 1 : cards.get(0).drawable.getIntrinsicHeight();
        recalcLayout();
    }

    /**
     * Called after setDeck and on every size change because maxX depends on getWidth, which is
     * zero before the first layout. A selected card sits at half a card height, so its top touches
     * the top of the view; an unselected one sits lower, e.g. cardHeight 100 gives dy 50 when
     * selected and 79 when not.
     */
    private void recalcLayout() {
        minX = 0f + cardWidth*0.5f;
        maxX = getWidth() - cardWidth*0.5f;
        this.minY = cardHeight * 0.5f;
        this.maxY = cardHeight * 0.8f;
        for (CardState state : cards) {
            state.dy = cardDtos.get(state.card) ? minY : maxY-1;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recalcLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    private void getCardRect(int i, RectF rectOut) {
        float[] pos = {0,0};
        getCardPos(i, pos);
        rectOut.set(pos[0] - cardWidth * 0.5f, pos[1] - cardHeight * 0.5f, pos[0] + cardWidth * 0.5f, pos[1] + cardHeight * 0.5f);
    }

    private void getCardPos(int i, float[] posOut) {
        // Spreads the centres evenly, e.g. width 1000, cardWidth 100 and 4 cards give minX 50,
        // maxX 950 and x = 50, 275, 500, 725.
        posOut[0] = minX + i * (maxX - minX) / cards.size();
        posOut[1] = cards.get(i).dy;
    }

    @Override
    protected void onDraw(Canvas unwrapped) {
        if (!cards.isEmpty()) {
            super.onDraw(unwrapped);
            // The wrapper is kept in a field and passed back in on each draw together with the new
            // canvas.
            CanvasWrapper canvas = this.canvas = Canvases.wrap(this.canvas, unwrapped);
            float[] xy = {0, 0};
            int i = 0;
            // The map is iterated only to count; i stays in step with cards because that list was
            // built from the same entry order.
            for (Map.Entry<CardDTO, Boolean> entry : cardDtos.entrySet()) {
                getCardPos(i++, xy);
                canvas.save();
                canvas.translate(xy[0], xy[1]);
                CardDrawable drawable = cards.get(i-1).drawable;
                Boolean selected = cardDtos.get(cards.get(i-1).card);
                // The filter is set or cleared on every draw so a drawable never keeps the
                // highlight from an earlier state.
                if (selected) {
                    drawable.setColorFilter(Paints.HIGHLIGHT_FILTER);
                } else {
                    drawable.clearColorFilter();
                }
                drawable.draw(canvas, 0, null);
                canvas.restore();
            }
        }
    }
}
