/*
 * Draws one server-described game object: an image asset placed on the table at the object's x/y,
 * anchored at its origin point. The bitmap is fetched asynchronously at a density suggested for
 * the display and attached when the response arrives; until then the object draws nothing and hit
 * tests miss it. Changes arriving as GameObjectChangedMessage go through setGameObject, which
 * turns a position jump into an offset that animates back to zero. Visual changes reach the screen
 * by invalidating the object's z-order on the controller.
 */
package com.prilarex.cards.app.gameplay;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;

import com.prilarex.android.jaxrs.SimpleMainThreadCallback;
import com.prilarex.cards.app.gameplay.rendering.CanvasWrapper;
import com.prilarex.cards.app.gameplay.rendering.DeferredDraw;
import com.prilarex.cards.app.gameplay.rendering.Renderable;
import com.prilarex.cards.app.gameplay.touch.TouchState;
import com.prilarex.cards.client.AssetClient;
import com.prilarex.cards.rest.api.GameObjectDTO;
import com.prilarex.cards.websocket.api.GameObjectChangedMessage;
import com.prilarex.util.android.animation.CompatFloatArrayEvaluator;
import com.prilarex.util.android.graphics.Transformer;
import com.prilarex.utils.Collector;

import java.io.InputStream;
import java.util.List;

import javax.ws.rs.core.Response;

public class GameObjectRenderable extends DeferredDraw implements Renderable
{
    /**
     * The z-order handed to DeferredDraw is the same one getTouchZOrder reports for touch
     * ordering.
     */
    public GameObjectRenderable(GameController controller, GameObjectDTO gameObject, Transformer parentTransformer)
    {
        super(gameObject.getZOrder());
        this.controller = controller;
        this.gameObject = gameObject;
        this.parentTransformer = parentTransformer;
        // Read before loadAsset, because both the density request and the response fallback use
        // it.
        displayDensityDpi = controller.getActivity().getResources().getDisplayMetrics().densityDpi;
        loadAsset(gameObject.getAssetPath());
    }

    private void loadAsset(final String assetPath)
    {
        AssetClient assetClient = controller.getCardsClient().getAsset(assetPath);
        assetClient.getImageWithSuggestedDensity(displayDensityDpi).buildGet().submit(new SimpleMainThreadCallback<Response>(controller.getActivity())
        {
            @Override
            protected void completedImpl(Response response)
            {
                // Drops a stale response: if setGameObject switched to another asset while this
                // request was in flight, only the newer request's result may set the bitmap.
                if (!TextUtils.equals(assetPath, gameObject.getAssetPath()))
                {
                    return;
                }
                String contentLocation = response.getHeaderString("Content-Location");
                // The density of the served image is read from a density query parameter on
                // Content-Location, so ...?density=320 gives 320; without the header or the
                // parameter, the image is taken to match the display dpi. A non-numeric value
                // makes parseInt throw.
                String densityParam = contentLocation == null ? null : Uri.parse(contentLocation).getQueryParameter("density");
                int density;
                if (densityParam == null)
                {
                    density = displayDensityDpi;
                }
                else
                {
                    density = Integer.parseInt(densityParam);
                }
                InputStream is = response.readEntity(InputStream.class);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                // A body that fails to decode leaves any previous bitmap in place.
                if (bitmap != null)
                {
                    setBitmap(bitmap, density);
                }
            }
        });
    }

    private void setBitmap(Bitmap bitmap, int density)
    {
        this.bitmap = bitmap;
        // Tagging the bitmap with its density makes BitmapDrawable report an intrinsic size scaled
        // to the display density of the given Resources.
        this.bitmap.setDensity(density);
        drawable = new BitmapDrawable(controller.getActivity().getResources(), this.bitmap);
        drawable.setGravity(Gravity.FILL);
        applyOriginToDrawable();
        invalidate();
    }

    void updateGameObject(GameObjectChangedMessage msg)
    {
        // build a copy of the GameObjectDTO carrying the changed fields
        GameObjectDTO newGameObject = new GameObjectDTO();
        newGameObject.setId(gameObject.getId());
        newGameObject.setAssetPath(msg.getAssetPath());
        newGameObject.setOriginX(gameObject.getOriginX());
        newGameObject.setOriginY(gameObject.getOriginY());
        newGameObject.setX(msg.getX());
        newGameObject.setY(msg.getY());
        newGameObject.setSeqNo(msg.getTargetSeqNo());
        newGameObject.setZOrder(gameObject.getZOrder());
        setGameObject(newGameObject);
    }

    void setGameObject(GameObjectDTO object)
    {
        float[] oldPosition = null;
        if (gameObject != null)
        {
            oldPosition = new float[] {
                gameObject.getX(),
                gameObject.getY()
            };
        }
        // Compared before the field is replaced. Assigning gameObject before loadAsset also lets
        // the stale-response check in the callback see the new path.
        boolean assetChanged = gameObject != null && !TextUtils.equals(gameObject.getAssetPath(), object.getAssetPath());
        gameObject = object;
        setZOrder(gameObject.getZOrder());
        // Reapplies the new origin to the existing drawable at once, so on an asset change the old
        // image shows with the new origin until the new bitmap arrives.
        applyOriginToDrawable();
        if (assetChanged)
        {
            loadAsset(gameObject.getAssetPath());
        }
        if (oldPosition != null)
        {
            // Sets the offset to old minus new so the image is still drawn at the old spot, then
            // animates the offset to zero. Example: a move from (100, 200) to (300, 200) starts
            // the offset at (-200, 0), and the image slides right to 300 over 500 ms.
            setOffset(new float[] {
                    oldPosition[0] - gameObject.getX(),
                    oldPosition[1] - gameObject.getY()
            });
            setOffset(new float[] { 0, 0 }, true);

        }
        else
        {
            // With no previous object there is nothing to slide from, so the offset is cleared
            // without animation.
            setOffset(new float[] { 0, 0 }, false);
        }
    }

    private void applyOriginToDrawable()
    {
        // Example: a 320 px wide bitmap at density 640 on a 320 dpi display has intrinsic width
        // 160, which becomes 160 * 1280 / 320 = 640. That equals 320 * 1280 / 640, so the table
        // size depends on the image density, not the display.
        if (drawable != null)
        {
            int density = drawable.getBitmap().getDensity();
            // rescale the intrinsic size from display dpi to a 1280 dpi reference
            int width = drawable.getIntrinsicWidth() * 1280 / displayDensityDpi;
            int height = drawable.getIntrinsicHeight() * 1280 / displayDensityDpi;
            int originX = gameObject.getOriginX();
            int originY = gameObject.getOriginY();
            // Shifts the bounds so the origin point lands at (0, 0). For example, origin (100, 50)
            // with size 640 x 400 gives (-100, -50, 540, 350); drawing and getBounds then move
            // this by x/y.
            drawable.setBounds(-originX, -originY, width-originX, height-originY );
        }
    }

    @Override
    public Rect getBounds()
    {
        Rect bounds;
        if (drawable == null)
        {
            // Without a drawable the bounds collapse to an empty rect at (x, y).
            bounds = new Rect();
        }
        else
        {
            bounds = new Rect(drawable.getBounds());
        }
        bounds.offset(gameObject.getX(), gameObject.getY());
        return bounds;
    }

    @Override
    public float[] getOffsetXY()
    {
        // Drawn position: the target x/y plus the offset, which setGameObject animates back to
        // zero after a move.
        return new float[] { gameObject.getX() + offset[0], gameObject.getY() + offset[1] };
    }

    //region properties
    private GameObjectDTO gameObject;
    private BitmapDrawable drawable;
    private Bitmap bitmap;
    private final float[] offset = { 0f, 0f };
    
    @Keep
    public void setOffset(float[] offset)
    {
        this.offset[0] = offset[0];
        this.offset[1] = offset[1];
        invalidate();
    }

    private int displayDensityDpi;
    private final Transformer parentTransformer;
    private ObjectAnimator translateAnimator;
    private final GameController controller;
    //endregion
    
    public void setOffset( float[] newPosition, boolean animated )
    {
        // Cancelling first stops a running slide from overwriting the new offset on its next
        // frame.
        if( translateAnimator != null )
        {
            translateAnimator.cancel();
            translateAnimator = null;
        }
        if( !animated )
        {
            setOffset(newPosition);
        }
        else
        {
            // Starts from a copy of the current offset, so a move that interrupts another
            // continues from where the image is drawn now.
            translateAnimator = ObjectAnimator.ofObject(
                this,
                "offset",
                new CompatFloatArrayEvaluator(),
                new float[] { offset[0], offset[1] },
                new float[] { newPosition[0], newPosition[1]} );
            translateAnimator.setDuration( 500 );
            translateAnimator.start();
        }
    }

    @Override
    public int getIntrinsicHeight()
    {
        // Converts bitmap pixels to display pixels with integer arithmetic; for example, 400 px
        // tall at density 640 on a 320 dpi display gives 200.
        return drawable == null ? 0 : drawable.getBitmap().getHeight() * displayDensityDpi / drawable.getBitmap().getDensity();
    }

    @Override
    public int getIntrinsicWidth()
    {
        return drawable == null ? 0 : drawable.getBitmap().getWidth() * displayDensityDpi / drawable.getBitmap().getDensity();
    }

    @Override
    public void postDeferredDraws()
    {
    }

    //region DeferredDraw
    @Override
    public void onDrawImpl(CanvasWrapper canvas)
    {
        if (drawable != null)
        {
            // Restoring in finally keeps the canvas transform balanced even if drawing throws.
            canvas.save();
            try
            {
                canvas.translate(gameObject.getX(), gameObject.getY());
                canvas.translate(offset[0], offset[1]);
                drawable.draw(canvas.unwrapped());
            }
            finally
            {
                canvas.restore();
            }
        }
    }

    @Override
    public int getTouchZOrder()
    {
        return gameObject.getZOrder();
    }

    @Override
    public void getRenderablesAt(MotionEvent.PointerCoords coords, List<? super Renderable> renderablesOut)
    {
        if (drawable != null)
        {
            // Hit tests use the target position from getBounds, not the animated offset, and
            // truncate the touch coordinates to ints.
            if (getBounds().contains((int) coords.x, (int) coords.y))
            {
                renderablesOut.add(this);
            }
        }
    }

    @Override
    public void getRenderablesIn(Rect r, Collector<? super Renderable> renderablesOut)
    {
        if (drawable != null)
        {
            // Objects with no loaded image are never collected.
            if (Rect.intersects(r, getBounds()))
            {
                renderablesOut.add(this);
            }
        }
    }

    @Override
    public TouchState onFirstTouchEvent(GameController controller, MotionEvent event)
    {
        // Game objects start no touch handling of their own.
        return null;
    }
    //endregion

    public GameObjectDTO getGameObject()
    {
        return gameObject;
    }

    @Override
    public void invalidate()
    {
        // Requests a redraw through the controller for this object's z-order.
        controller.invalidate(getZOrder());
    }
}
