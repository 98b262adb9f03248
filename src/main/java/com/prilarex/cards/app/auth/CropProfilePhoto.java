/*
 * Turns encoded image bytes into a 96 by 96 PNG by taking the largest centered square of the
 * source and scaling it to fill the target.
 */
package com.prilarex.cards.app.auth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class CropProfilePhoto {
    public static byte[] cropToSizeAndAspect(byte[] imageDataIn) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap srcBitmap = BitmapFactory.decodeByteArray(imageDataIn, 0, imageDataIn.length, options);
        Bitmap destBitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(destBitmap);
        // Side of the centered square; for a 640x480 image it is 480 and srcRect becomes (80, 0,
        // 560, 480), trimming 80 pixels from each side before scaling down to 96.
        int squareSize = Math.min(srcBitmap.getWidth(), srcBitmap.getHeight());
        Rect srcRect = new Rect((srcBitmap.getWidth() - squareSize) / 2,
                (srcBitmap.getHeight() - squareSize) / 2,
                (srcBitmap.getWidth() + squareSize) / 2,
                (srcBitmap.getHeight() + squareSize) / 2);
        Rect destRect = new Rect(0, 0, destBitmap.getWidth(), destBitmap.getHeight());
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(srcBitmap, srcRect, destRect, paint);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        destBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }
}
