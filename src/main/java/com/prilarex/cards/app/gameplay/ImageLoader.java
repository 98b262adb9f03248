/*
 * Loads a named icon from the server through CardsClient and puts it into a DrawableHolder, most
 * often an ImageButton. Decoded bitmaps go into a static cache keyed by resource name, so a later
 * loader for the same name shows the bitmap at once without a request. While a request runs, a
 * loading drawable is shown. On success a tinted state-list drawable replaces it; failures are
 * retried a limited number of times before an error icon is shown. The tint follows the pressed,
 * selected, enabled or disabled state of the holder's view.
 */
package com.prilarex.cards.app.gameplay;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.StateSet;
import android.widget.ImageButton;

import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.util.JAXRSClientUtils;
import com.prilarex.cards.client.CardsClient;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader
{
    /**
     * A WeakHashMap drops an entry once no strong reference to its key string remains, so a miss
     * here only means another request.
     */
    private static final Map<String, Bitmap> bitmapCache = new WeakHashMap<>();
    private static class ButtonDrawableHolder implements DrawableHolder
    {
        private final ImageButton button;

        public ButtonDrawableHolder(ImageButton button)
        {
            this.button = button;
        }

        @Override
        public void setDrawable(Drawable drawable)
        {
            button.setImageDrawable(drawable);
        }
    }
    public ImageLoader(Activity a, ImageButton button, String resourceName)
    {
        this(a, new ButtonDrawableHolder(button), resourceName, R.drawable.wanger);
    }

    public ImageLoader(Activity a, DrawableHolder holder, String resourceName, int loadingDrawableId)
    {
        // Images are assumed to be 480 dpi unless the caller says otherwise.
        this(a, holder, 480, resourceName, loadingDrawableId);
    }

    public ImageLoader(Activity a, DrawableHolder holder, int imageDpi, String resourceName, int loadingDrawableId)
    {
        context = a;
        wangerResource = loadingDrawableId;
        // With both densities set, BitmapFactory scales while decoding: a 480 dpi image on a 240
        // dpi screen decodes at half width and height.
        options.inDensity = imageDpi;
        options.inTargetDensity = a.getResources().getDisplayMetrics().densityDpi;
        this.resourceName = resourceName;
        this.holder = holder;
    }

    public void loadImage(final CardsClient client)
    {
        loadImage(client, 1f);
    }

    public void loadImage(final CardsClient client, float scale)
    {
        Bitmap cached = bitmapCache.get(resourceName);
        if (cached != null)
        {
            holder.setDrawable(createButtonDrawable(cached));
        } else
        {
            // The loading drawable is shown before the request is sent, so the holder never stays
            // blank while waiting.
            Drawable wangerDrawable = ResourcesCompat.getDrawable(context.getResources(), wangerResource, context.getTheme());
            this.holder.setDrawable(wangerDrawable);
            if (wangerDrawable instanceof AnimationDrawable)
            {
                AnimationDrawable ad = (AnimationDrawable)wangerDrawable;
                if (!ad.isRunning())
                {
                    ad.start();
                }
            }
            client.getIcon(resourceName, scale).submit(new SimpleMainThreadCallback<byte[]>(CardsApplication.get()) {
                @Override
                public void completedImpl(byte[] response)
                {
                    // The cache keeps the bitmap already scaled for this screen's density.
                    Bitmap b = BitmapFactory.decodeStream(new ByteArrayInputStream(response), null, options);
                    holder.setDrawable(createButtonDrawable(b));
                    bitmapCache.put(resourceName, b);
                }

                @Override
                public void failedImpl(Throwable ex)
                {
                    // tries is an instance field that is never reset, so retries are counted
                    // across every loadImage call on this loader, and tries++ < MAX_TRIES allows
                    // at most three resubmissions of this same callback. Errors that
                    // JAXRSClientUtils does not mark retryable go straight to the error icon.
                    if ((tries++ < MAX_TRIES) && JAXRSClientUtils.isRetryable(ex))
                    {
                        client.getIcon(resourceName, scale).submit(this);
                    } else
                    {
                        holder.setDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_action_error, context.getTheme()));
                    }
                }
            });
        }
    }

    /**
     * All three BitmapDrawables wrap the same bitmap, so the states look different only through
     * the tint set in onStateChange.
     */
    private Drawable createButtonDrawable(Bitmap b)
    {
        final Resources resources = context.getResources();
        StateListDrawable dr = new StateListDrawable() {
            @Override
            protected boolean onStateChange(int[] stateSet)
            {
                boolean result = super.onStateChange(stateSet);
                // The tint is chosen by these checks, with pressed or selected tested first. A
                // pressed, enabled button therefore gets the pressed colour, even though
                // addState's first-match rule shows enabledDrawable.
                if (StateSet.stateSetMatches(STATE_PRESSED, stateSet) || StateSet.stateSetMatches(STATE_SELECTED, stateSet))
                {
                    setColorFilter(new PorterDuffColorFilter(ResourcesCompat.getColor(resources, R.color.button_bar_button_pressed, context.getTheme()), PorterDuff.Mode.SRC_ATOP));
                } else if (StateSet.stateSetMatches(STATE_ENABLED, stateSet))
                {
                    setColorFilter(new PorterDuffColorFilter(ResourcesCompat.getColor(resources, R.color.button_bar_button_enabled, context.getTheme()), PorterDuff.Mode.SRC_ATOP));
                } else
                {
                    setColorFilter(new PorterDuffColorFilter(ResourcesCompat.getColor(resources, R.color.button_bar_button_disabled, context.getTheme()), PorterDuff.Mode.SRC_ATOP));
                }
                return result;
            }
        };
        final BitmapDrawable enabledDrawable = new BitmapDrawable(resources, b);
        final BitmapDrawable disabledDrawable = new BitmapDrawable(resources, b);
        final BitmapDrawable pressedDrawable = new BitmapDrawable(resources, b);
        // StateListDrawable uses the first spec that matches, and WILD_CARD, added last, catches
        // every state the others miss, including disabled.
        dr.addState(STATE_ENABLED, enabledDrawable);
        dr.addState(STATE_PRESSED, pressedDrawable);
        dr.addState(STATE_SELECTED, pressedDrawable);
        dr.addState(StateSet.WILD_CARD, disabledDrawable);
        return dr;
    }

    /**
     * Applies the same tinting as the bitmap version, but shows the single given drawable in every
     * state.
     */
    public static Drawable createButtonDrawable(final Context context, Drawable r, ImageButton b)
    {
        final Resources resources = context.getResources();
        StateListDrawable dr = new StateListDrawable() {
            @Override
            protected boolean onStateChange(int[] stateSet)
            {
                boolean result = super.onStateChange(stateSet);
                if (StateSet.stateSetMatches(STATE_PRESSED, stateSet) || StateSet.stateSetMatches(STATE_SELECTED, stateSet))
                {
                    setColorFilter(new PorterDuffColorFilter(ResourcesCompat.getColor(resources, R.color.button_bar_button_pressed, context.getTheme()), PorterDuff.Mode.SRC_ATOP));
                } else if (StateSet.stateSetMatches(STATE_ENABLED, stateSet))
                {
                    setColorFilter(new PorterDuffColorFilter(ResourcesCompat.getColor(resources, R.color.button_bar_button_enabled, context.getTheme()), PorterDuff.Mode.SRC_ATOP));
                } else
                {
                    setColorFilter(new PorterDuffColorFilter(ResourcesCompat.getColor(resources, R.color.button_bar_button_disabled, context.getTheme()), PorterDuff.Mode.SRC_ATOP));
                }
                return result;
            }
        };
        dr.addState(STATE_ENABLED, r);
        dr.addState(STATE_PRESSED, r);
        dr.addState(STATE_SELECTED, r);
        dr.addState(StateSet.WILD_CARD, r);
        return dr;
    }

    /**
     * Single-attribute state specs, shared by the tint checks and by addState.
     */
    private static final int[] STATE_ENABLED = new int[] { android.R.attr.state_enabled };
    private static final int[] STATE_PRESSED = new int[] { android.R.attr.state_pressed };
    private static final int[] STATE_SELECTED = new int[] { android.R.attr.state_selected };
    private static final int MAX_TRIES = 3;
    private final Context context;
    private final BitmapFactory.Options options = new BitmapFactory.Options();
    private final int wangerResource;
    private final String resourceName;
    private final DrawableHolder holder;
    private int tries = 0;
}
