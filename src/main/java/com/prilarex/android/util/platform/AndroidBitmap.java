/*
 * Wraps an Android Bitmap for the platform layer; close recycles the native bitmap at most once,
 * and the recycled flag makes repeat calls do nothing.
 */
package com.prilarex.android.util.platform;

import android.graphics.Bitmap;

import com.prilarex.platform.Platform;

class AndroidBitmap implements Platform.Bitmap {
    final Bitmap bitmap;

    boolean recycled = false;

    public AndroidBitmap(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void close() {
        if (!recycled) {
            bitmap.recycle();
            this.recycled = true;
        }
    }
}
