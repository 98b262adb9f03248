/*
 * Turns cards into sized CardDrawable objects and keeps the single shared card-back drawable
 * current. Face-up playing cards and jokers get a new CardDrawableImpl backed by their deck's
 * DeckCacheLoader; every other card maps to the cached card back, which is built lazily on first
 * use and rebuilt by refreshCardBacks when the selected back changes. Pixel sizes come from
 * nominal dimensions times form-factor scaling times device dpi divided by
 * LRUCardDrawableCache.DEFAULT_DENSITY's density. The DrawableCache interface is the shared state
 * that holds the card back, the default bitmaps and the per-deck loaders.
 */
package com.prilarex.cards.app.gameplay.carddrawables;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;

import com.prilarex.cards.app.analytics.Dimension;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.gameplay.CacheListener;
import com.prilarex.cards.app.gameplay.GameController;
import com.prilarex.cards.app.gameplay.displaysettings.CardBackInfo;
import com.prilarex.cards.app.gameplay.displaysettings.CardBackStore;
import com.prilarex.cards.app.util.ScreenUtils;
import com.prilarex.cards.rest.api.CardDTO;
import com.prilarex.cards.rest.api.DeckDTO;
import com.prilarex.cards.rest.api.FaceDownCardDTO;
import com.prilarex.cards.rest.api.JokerDTO;
import com.prilarex.cards.rest.api.PlayingCardDTO;
import com.prilarex.utils.analytics.Analytics;

import java.util.logging.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class CardDrawables
{
    /**
     * Cache contract used by the drawables: it holds the one card-back drawable, stores default
     * bitmaps per drawable, returns the best bitmap for a scaling, and hands out per-deck loaders.
     */
    public interface DrawableCache
    {
        CardDrawable getCardBackDrawable();

        void setCardBackDrawable(CardDrawable cardDrawable);

        void putDefaultDrawable(CardDrawable cardDrawable, Bitmap bitmap, DrawableValue.CacheState cacheState,
                                int flags);

        void removeDefaultDrawable(CardDrawable cardDrawable);

        Bitmap getBestDrawable(CardDrawable cardDrawable, float scaling, int cacheHint, CacheListener cacheListener);

        DeckCacheLoader getDeckCacheLoader(String deckName);

        void issuePendingCacheRequests(Context context);


        void dispose();

        void onTrimMemory(int level);
    }

    private static final Logger log = Logger.getLogger(CardDrawables.class.getName());
    private static final String CARD_BACK_DRAWABLE_NAME = "card_back";

    public static CardDrawable drawableFor(CardDTO card, GameController gc)
    {
        return drawableFor(gc.getDrawableCache(), card, gc.getContext(), gc.getCardBackStore());
    }

    public static boolean isFaceDown(CardDTO card)
    {
        return card instanceof FaceDownCardDTO;
    }

    /**
     * Only PlayingCardDTO and JokerDTO show a face; anything else, such as a FaceDownCardDTO,
     * resolves to the shared card back.
     */
    public static CardDrawable drawableFor(DrawableCache drawableCache, CardDTO card, Context context,
                                           CardBackStore cardBackStore)
    {
        if (!(card instanceof PlayingCardDTO || card instanceof JokerDTO))
        {
            return getCardBack(drawableCache, context, cardBackStore);
        }
        else
        {
            // The face is identified by the card's name alone, from which the deck name is
            // derived.
            return drawableFor(drawableCache, context, card.getName());
        }
    }

    /**
     * Returns the cached back when present, otherwise builds it once; the assert only fires with
     * assertions enabled, so a null store with an empty cache otherwise fails inside
     * refreshCardBacks.
     */
    public static CardDrawable getCardBack(DrawableCache drawableCache, Context context, CardBackStore cardBackStore)
    {
        CardDrawable drawable = drawableCache.getCardBackDrawable();
        if (drawable == null)
        {
            assert cardBackStore != null;
            drawable = refreshCardBacks(drawableCache, context, cardBackStore);
        }
        return drawable;
    }

    public static void refreshCardBacks(GameController context)
    {
        refreshCardBacks(context.getDrawableCache(), context.getContext(), context.getCardBackStore());
    }

    /**
     * Truncates toward zero; when the device dpi equals the default density, nominal 200 with
     * scaling 1.5 gives 300 px.
     */
    public static int cardDisplayPx(float scaling, DisplayMetrics dm, int nominalDimension)
    {
        return (int)(nominalDimension*scaling*dm.densityDpi/LRUCardDrawableCache.DEFAULT_DENSITY.density);
    }

    /**
     * Reads the current default back, renders its bitmap at the default density, then either
     * resizes the existing back drawable in place or creates and registers a new one, so holders
     * of the old reference see the new back.
     */
    public static CardDrawable refreshCardBacks(DrawableCache drawableCache, Context context, CardBackStore cardBackStore)
    {
        CardBackInfo selectedCardBack = cardBackStore.getDefaultCardBack();

        BitmapDrawable defaultDrawable = selectedCardBack.createDrawable(context,
                LRUCardDrawableCache.DEFAULT_DENSITY.density, null);
        defaultDrawable.getBitmap();

        CardDrawable result = drawableCache.getCardBackDrawable();
        if (result != null)
        {
            result.setSize(context, selectedCardBack.getNominalWidth(), selectedCardBack.getNominalHeight());
        }
        else
        {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int deviceDensity = displayMetrics.densityDpi;
            float scaling = ScreenUtils.getFormFactorCardScaling(context);
            // Same formula as cardDisplayPx, applied to the back's nominal width and height.
            int cardDisplayWidth = (int)(selectedCardBack.getNominalWidth() * scaling * deviceDensity / LRUCardDrawableCache.DEFAULT_DENSITY.density);
            int cardDisplayHeight = (int)(selectedCardBack.getNominalHeight() * scaling * deviceDensity / LRUCardDrawableCache.DEFAULT_DENSITY.density);
            result = new CardDrawableImpl(drawableCache, CARD_BACK_DRAWABLE_NAME, new CardBackCacheLoader(cardBackStore),
                    cardDisplayWidth, cardDisplayHeight, scaling);
            drawableCache.setCardBackDrawable(result);
        }

        // Removing before putting drops any default entry stored for the previously selected back,
        // so the new bitmap replaces it, marked available and flagged as a card back.
        drawableCache.removeDefaultDrawable(result);
        drawableCache.putDefaultDrawable(result, defaultDrawable.getBitmap(), DrawableValue.CacheState.AVAILABLE,
                DrawableValue.FLAG_CARD_BACK);

        // Each refresh reports the chosen back's name as an analytics dimension.
        CardsApplication.getAnalytics().sendScreenHit(new Analytics.Hit().addDimension(Dimension.CARD_BACK, selectedCardBack.getName()));

        return result;
    }

    /**
     * Builds a fresh drawable on every call, not cached here; its size comes from the deck's
     * nominal width and height, so the deck loader must already be able to return its DeckDTO.
     */
    private static CardDrawable drawableFor(DrawableCache drawableCache, Context context, String name)
    {
        Resources r = context.getResources();
        float scaling = ScreenUtils.getFormFactorCardScaling(context);
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        int deviceDensity = displayMetrics.densityDpi;

        String deckName = CardDTO.deckNameFromName(name);
        DeckCacheLoader deckLoader = drawableCache.getDeckCacheLoader(deckName);
        DeckDTO deckDTO = deckLoader.getDeck();
        int cardDisplayWidth = (int)(deckDTO.getWidth() * scaling * deviceDensity / LRUCardDrawableCache.DEFAULT_DENSITY.density);
        int cardDisplayHeight = (int)(deckDTO.getHeight() * scaling * deviceDensity / LRUCardDrawableCache.DEFAULT_DENSITY.density);
        CardDrawableImpl result = new CardDrawableImpl(drawableCache, name, deckLoader, cardDisplayWidth, cardDisplayHeight, scaling);
        return result;
    }
}
