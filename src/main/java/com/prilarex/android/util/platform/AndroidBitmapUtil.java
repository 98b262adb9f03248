/*
 * Implements the platform bitmap operations on Android: decoding a stream into an ARGB_8888
 * bitmap, writing one out as PNG, and producing a resized copy. Each method that takes a
 * Platform.Bitmap casts it to AndroidBitmap, so it only accepts bitmaps made here, and each result
 * is a new AndroidBitmap with its own close.
 */
package com.prilarex.android.util.platform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.prilarex.platform.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class AndroidBitmapUtil implements Platform.BitmapUtil {
    @Override
    public Platform.Bitmap readBitmap(final InputStream inputStream) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeStream can return null for data it cannot decode; that is reported as an IOException.
        final Bitmap decoded = BitmapFactory.decodeStream(inputStream, null, options);
        if (decoded == null) {
            throw new IOException("Unable to decode bitmap");
        }
        return new AndroidBitmap(decoded);
    }

    @Override
    public void writeBitmap(final Platform.Bitmap bitmap, final OutputStream outputStream, final String mimeType) throws IOException {
        // Only the exact string image/png is accepted; any other type, null included, throws
        // UnsupportedOperationException. The quality value 100 has no effect on lossless PNG
        // output.
        if ("image/png".equals(mimeType)) {
            ((AndroidBitmap)bitmap).bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } else {
            throw new UnsupportedOperationException("Unsupported image type " + mimeType);
        }
    }

    @Override
    public Platform.Bitmap rescale(final Platform.Bitmap bitmapIn, final int width, final int height) {
        // extractThumbnail scales and center-crops to exactly width by height: a 200x100 bitmap
        // asked for 50x50 is scaled to 100x50 and then cropped to its middle 50 columns.
        return new AndroidBitmap(ThumbnailUtils.extractThumbnail(((AndroidBitmap)bitmapIn).bitmap,
                width, height));
    }
}
