/*
 * Draws a player's round avatar as a Drawable, made of the picture, a state badge and an optional
 * partner role label, all scaled by a zoom about the bounds' center. The constructor loads the
 * default images once into static fields, and every instance shares them. The picture is the
 * bitmap given to setBitmap if there is one, else the robot vector for robot players, else the
 * default image over a circle in the player's colour. setBitmap crops a supplied image to a circle
 * and invalidates, so the next draw uses it.
 */
package com.prilarex.cards.app.avatar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;

import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.cards.app.gameplay.HudUtils;
import com.prilarex.cards.app.gameplay.Paints;
import com.prilarex.cards.rest.api.PartnerDTO;
import com.prilarex.cards.rest.api.PlayerDTO;
import com.prilarex.cards.rest.api.PlayerState;
import com.prilarex.utils.graphics.Colour;

public class PlayerAvatar extends Drawable {
    /**
     * Border width added on each side by getIntrinsicWidth and getIntrinsicHeight, turned into
     * pixels with the screen density.
     */
    private static final float AVATAR_BORDER_DP = 1f;
    /**
     * Distance in dp by which the badge is moved up and left of the bounds' top-left quadrant.
     */
    private static final float BADGE_OFFSET_DP = 4f;

    private static BitmapDrawable avatarPlaying;
    private static Drawable avatarRobot;
    /**
     * Static and shared by all instances, so draw sets its colour to the current player's colour
     * before each use.
     */
    private static final Paint backfillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        backfillPaint.setStyle(Paint.Style.FILL);
        backfillPaint.setColor(Colour.BLACK.getARGB());
    }

    private static BitmapDrawable badgeWon;
    private static BitmapDrawable badgeDisconnected;
    private static BitmapDrawable badgeQuitted;
    private final PlayerDTO player;
    private final PartnerDTO partner;
    /**
     * Scale applied about the bounds' center in draw, and also applied to the intrinsic size.
     */
    private final float zoom;
    private final float density;
    /**
     * Form-factor scaling read at construction; setBitmap multiplies the supplied image's size by
     * it.
     */
    private float scaleFactor;

    private Bitmap avatarBitmap;
    private BitmapDrawable avatarBitmapDrawable;
    /**
     * Read on the first draw that has a partner, then reused.
     */
    private Paint.FontMetrics partnerMetrics;

    public PlayerAvatar(Context context, PlayerDTO player, PartnerDTO partner, float zoom) {
        // Must run before draw or the intrinsic-size getters, which read the static images.
        init(context.getResources());
        this.density = context.getResources().getDisplayMetrics().density;
        this.player = player;
        this.partner = partner;
        this.zoom = zoom;
        this.scaleFactor = HudUtils.getFormFactorScaling(context);
    }

    private static void init(Resources resources) {
        // The null check on avatarPlaying alone guards all five loads, so they run together once
        // per process; the casts require those resources to be bitmaps.
        if (avatarPlaying == null) {
            avatarPlaying = (BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.avatar_playing, null);
            avatarRobot = VectorDrawableCompat.create(resources, R.drawable.robot, null);
            badgeWon = (BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.badge_win, null);
            badgeDisconnected = (BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.badge_disconnected, null);
            badgeQuitted = (BitmapDrawable) ResourcesCompat.getDrawable(resources, R.drawable.badge_quitted, null);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Drawable avatar = avatarPlaying;
        BitmapDrawable badge = null;

        if (avatarBitmapDrawable != null) {
            avatar = avatarBitmapDrawable;
        } else if ((player.getFlags() & 1) != 0) {
            // flag bit 1 marks a robot player
            avatar = avatarRobot;
        }

        // A disconnected or logged-out player gets the disconnected badge, but WON and QUIT below
        // overwrite it, so a disconnected winner shows the won badge.
        if (!player.isConnected() || player.getState() == PlayerState.LOGGED_OUT) {
            badge = badgeDisconnected;
        }

        if (player.getState() == PlayerState.WON) {
            badge = badgeWon;
        } else if (player.getState() == PlayerState.QUIT) {
            badge = badgeQuitted;
        }

        // The avatar is drawn centered at its own intrinsic size, not stretched to the bounds.
        int w = avatar.getIntrinsicWidth();
        int h = avatar.getIntrinsicHeight();
        // The backfill radius follows the avatar width: for a width of 160 px, r = round(35 * 160
        // / 80) = 70.
        int r = Math.round((80-45)*(float)avatar.getIntrinsicWidth()/80);
        final Rect bounds = getBounds();
        // The scale is applied after save(), so the final restore undoes it on the caller's canvas.
        canvas.save();
        canvas.scale(zoom, zoom, bounds.centerX(), bounds.centerY());
        try {
            // Only the default image gets the coloured backfill; a custom bitmap or the robot is
            // drawn as it is.
            if (avatar != avatarRobot && avatar != avatarBitmapDrawable) {
                backfillPaint.setColor(player.getColourARGB());
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), r, backfillPaint);
            }
            Rect avatarBounds = new Rect();
            avatarBounds.set(bounds.centerX() - w / 2, bounds.centerY() - h / 2,
                    bounds.centerX() + w / 2,
                    bounds.centerY() + h / 2);
            avatar.setBounds(avatarBounds);
            avatar.draw(canvas);
            // With density 2 the offset is 8 px, so the badge covers the top-left quadrant moved 8
            // px up and 8 px left.
            final int badgeOffset = (int)(BADGE_OFFSET_DP * density);
            if (badge != null) {
                badge.setBounds(bounds.left - badgeOffset,
                        bounds.top - badgeOffset,
                        bounds.centerX() - badgeOffset,
                        bounds.centerY() - badgeOffset);
                badge.draw(canvas);
            }

            if (partner != null) {
                final float textLength = Paints.AVATAR_ROLE_PAINT.measureText(partner.getRole());
                if (partnerMetrics == null) {
                    partnerMetrics = Paints.AVATAR_ROLE_PAINT.getFontMetrics();
                }
                // Ascent is negative, so top minus ascent puts the baseline below the top edge;
                // the text's top then sits on the bounds' top, right-aligned to the right edge.
                final float textHeight = partnerMetrics.ascent;
                canvas.save();
                canvas.drawText(partner.getRole(), bounds.right-textLength, bounds.top-textHeight, Paints.AVATAR_ROLE_PAINT);
                canvas.restore();
            }
        } finally {
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        // Sized from the default image even when a custom bitmap or the robot is drawn: for a 100
        // px image, density 2 and zoom 1.5 this gives 1.5 * (100 + 4) = 156.
        return (int)(zoom * (avatarPlaying.getIntrinsicHeight() + 2*density * AVATAR_BORDER_DP));
    }

    @Override
    public int getIntrinsicWidth() {
        return (int)(zoom * (avatarPlaying.getIntrinsicWidth() + 2*density * AVATAR_BORDER_DP));
    }

    public void setBitmap(Bitmap bitmap) {
        // Frees the previous scaled copy; the caller's bitmap is not recycled here.
        if (avatarBitmap != null) {
            avatarBitmap.recycle();
        }
        // The copy is scaleFactor times the source size, so a 100 x 100 source with factor 1.5
        // gives 150 x 150; a size that truncates to zero makes createBitmap throw.
        avatarBitmap = Bitmap.createBitmap((int)(scaleFactor*bitmap.getWidth()),
                (int)(scaleFactor*bitmap.getHeight()), bitmap.getConfig());
        avatarBitmap.setDensity(bitmap.getDensity());
        avatarBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(avatarBitmap);
        final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.BLACK);
        circlePaint.setAlpha(255);
        // An opaque circle whose diameter equals the width is the mask; SRC_IN then keeps source
        // pixels only inside the circle and leaves the corners transparent.
        canvas.drawCircle(canvas.getWidth()/2f, canvas.getHeight()/2f, canvas.getWidth()/2f, circlePaint);
        final Paint bitmapPaint = new Paint();
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, canvas.getWidth(), canvas.getHeight()),
                bitmapPaint);
        avatarBitmapDrawable = new BitmapDrawable(CardsApplication.getContext().getResources(), avatarBitmap);
        avatarBitmapDrawable.setGravity(Gravity.CENTER);
        // Requests a redraw so that draw switches to the new drawable.
        invalidateSelf();
    }
}
