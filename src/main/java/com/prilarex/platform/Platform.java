/*
 * Declares the platform abstraction: a Platform supplies a Util, which in turn supplies Base64
 * text conversion and bitmap reading, writing and rescaling. Bitmap is Closeable, but its close
 * throws no checked exception.
 */
package com.prilarex.platform;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Platform {
    interface Bitmap extends Closeable {
        @Override
        void close();
    }

    interface BitmapUtil {
        void writeBitmap(Bitmap bitmap, OutputStream os, String prefs) throws IOException;
        Bitmap readBitmap(InputStream is) throws IOException;
        Bitmap rescale(Bitmap bitmap, int newWidth, int newHeight);
    }

    interface Base64 {
        String printBase64Binary(byte[] bytes);
        byte[] parseBase64Binary(String base64);
    }

    interface Util {
        Base64 base64();
        Platform.BitmapUtil bitmapUtil();
    }

    Util util();
}
