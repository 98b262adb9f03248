/*
 * Draws the table renderable clipped to its viewport, then the split-screen deferred draws,
 * through a CanvasWrapper reused between frames. In side-by-side mode the view takes a hardware
 * layer, wraps its width to half the available space plus a spillover band, clears itself to
 * transparent each frame and multiplies a white-to-transparent gradient over the right band, so
 * content fades out at that edge. setController must be called before drawing or toggling
 * side-by-side, since both use the controller. Each draw validates the view's draw list first and
 * ends by telling the controller the frame is done.
 */
package com.prilarex.cards.app.gameplay;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Iterables;
import com.prilarex.cards.R;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.Canvases;
import com.prilarex.cards.app.gameplay.rendering.DeferredDraw;
import com.prilarex.util.android.graphics.TempCache;

/**
 * A view that draws the table and the split-screen deferred draws, fading out at its right edge when side by side.
 */
public class SplitScreenView extends View {
    private GameController controller;
    private boolean sideBySide;
    /**
     * Width of the fading band at the right edge; also added to half the available width when
     * measuring with AT_MOST.
     */
    private int SPILLOVER_PX;

    private Paint OPAQUE_TO_TRANSPARENT;
    private CanvasWrapper canvas;
    private int DEBUG_LAYER_DOT_PX;
    private Paint DEBUG_LAYER_PAINT;
    private static final int TRANSPARENT_WHITE = 0x00ffffff;
    private boolean debugRendering;

    public SplitScreenView(Context context) {
        super(context);
        init(context);
    }

    public SplitScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SplitScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public SplitScreenView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        SPILLOVER_PX = resources.getDimensionPixelSize(R.dimen.table_renderable_split_spillover);
        DEBUG_LAYER_DOT_PX = resources.getDimensionPixelSize(R.dimen.debug_rendering_layer_dot_size);
        OPAQUE_TO_TRANSPARENT = new Paint();
        // Gradient runs in local x from opaque white at 0 to transparent at SPILLOVER_PX; CLAMP
        // keeps white to the left and transparent to the right, and onDraw translates to the band
        // before using it.
        LinearGradient gradient = new LinearGradient(0, 0, SPILLOVER_PX, 0, new int[] { Color.WHITE, Color.TRANSPARENT }, new float[] { 0, 1}, Shader.TileMode.CLAMP);
        OPAQUE_TO_TRANSPARENT.setShader(gradient);
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
        // MULTIPLY with opaque white keeps the pixels underneath, and with transparent zeroes
        // them, so the band fades the already drawn content.
        OPAQUE_TO_TRANSPARENT.setXfermode(xfermode);
        DEBUG_LAYER_PAINT = new Paint();
        DEBUG_LAYER_PAINT.setColor(Color.GREEN);
        DEBUG_LAYER_PAINT.setStyle(Paint.Style.FILL);
        // Read once here; a later preference change needs a new view.
        debugRendering = Prefs.isDebugRenderingEnabled(PreferenceManager.getDefaultSharedPreferences(context));
    }

    void setController(GameController controller) {
        this.controller = controller;
    }

    void setSideBySide(boolean enabled) {
        if (enabled != sideBySide) {
            this.sideBySide = enabled;
            // The hardware layer lets the transparent clear and the multiply fade act on the
            // layer's own pixels, which are then composited over whatever is behind the view.
            if (enabled) {
                Paint paint = new Paint();
                PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
                paint.setXfermode(xfermode);
                setLayerType(LAYER_TYPE_HARDWARE, paint);
                ViewGroup.LayoutParams params = getLayoutParams();
                // Under a typical parent WRAP_CONTENT arrives as an AT_MOST spec, which onMeasure
                // turns into half the space plus the spillover.
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                setLayoutParams(params);
            } else {
                setLayerType(LAYER_TYPE_NONE, null);
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                setLayoutParams(params);
            }
            // Layout and compositing both change, so every layer is redrawn.
            controller.invalidateAll();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                // With 1080 px available and a 48 px spillover the width is 588.
                width = MeasureSpec.getSize(widthMeasureSpec) / 2 + SPILLOVER_PX;
                break;
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
            // Any unexpected mode falls through to UNSPECIFIED, which gives a width of 0.
            default:
            case MeasureSpec.UNSPECIFIED:
                width = getSuggestedMinimumWidth();
                break;
        }
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return 0;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return 0;
    }

    @Override
    public void onDraw(Canvas unwrapped) {
        controller.getView().validateDrawList(false);
        {
            // Reuses the previous wrapper for this frame's canvas.
            canvas = Canvases.wrap(canvas, unwrapped);
            canvas.save();
            canvas.clipRect(getLeft(), getTop(), getRight(), getBottom());
            if (sideBySide) {
                // SRC with colour 0 clears the layer to fully transparent, so old frames do not
                // show through the fade.
                canvas.drawColor(0, PorterDuff.Mode.SRC);
            }
            final TableRenderable tableRenderable = controller.getView().getTableRenderable();
            canvas.save();
            {
                RectF tmpRect = TempCache.tempRectFs.allocDirty();
                tmpRect.set(getLeft(), getTop(), getRight(), getBottom());
                // The table is clipped further to its viewport within the view's frame; this inner
                // save is restored before the deferred draws, which use only the frame clip.
                canvas.clipRect(tableRenderable.getViewClipRect(tmpRect));
                TempCache.tempRectFs.release(tmpRect);
            }

            tableRenderable.onDraw(canvas);
            canvas.restore();

            Iterable<DeferredDraw> deferredDraws = controller.getView().getSplitScreenDeferredDraws();
            // In debug mode a red 40 px square marks the centre when there are no deferred draws.
            if (debugRendering && Iterables.isEmpty(deferredDraws)) {
                canvas.save();
                canvas.translate((getLeft() + getRight()) / 2, (getTop() + getBottom()) / 2);
                Paint p = new Paint();
                p.setColor(0xffff0000);
                p.setStyle(Paint.Style.FILL);
                canvas.drawRect(-20, -20, 20, 20, p);
                canvas.restore();
            }
            for (DeferredDraw drawable : deferredDraws) {
                drawable.onDraw(canvas);
            }

            if (debugRendering) {
                // Two green marks straddle the band's left edge, one drawn before the fade and one
                // 16 px lower after it.
                int y = (getTop() + getBottom()) / 2;
                canvas.drawRect(getRight() - SPILLOVER_PX - 16, y,
                        getRight() - SPILLOVER_PX + 16, y + 16, DEBUG_LAYER_PAINT);
            }

            if (sideBySide) {
                canvas.save();
                // Moves the origin to the band's left edge so the gradient, which starts at local
                // x 0, lines up with it.
                canvas.translate(getRight() - SPILLOVER_PX, 0);
                canvas.drawRect(0, getTop(), SPILLOVER_PX, getBottom(), OPAQUE_TO_TRANSPARENT);
                canvas.restore();
            }
            if (debugRendering) {
                int y = (getTop() + getBottom()) / 2 + 16;
                canvas.drawRect(getRight() - SPILLOVER_PX - 16, y,
                        getRight() - SPILLOVER_PX + 16, y + 16, DEBUG_LAYER_PAINT);
            }
            // Ends the frame clip, so the last debug mark is drawn outside it.
            canvas.restore();
            if (debugRendering) {
                canvas.drawRect(getLeft(), getBottom() - DEBUG_LAYER_DOT_PX * 2, DEBUG_LAYER_DOT_PX, getBottom() - DEBUG_LAYER_DOT_PX, DEBUG_LAYER_PAINT);
            }
        }
        // Called after all drawing, including debug marks, so the controller sees the finished
        // frame.
        controller.maybeDoFrameEnd();
    }
}
