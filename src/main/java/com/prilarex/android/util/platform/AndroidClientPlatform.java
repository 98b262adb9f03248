/*
 * Supplies the Android Util, with Base64 backed by android.util.Base64 and bitmap work done by
 * AndroidBitmapUtil, all held in shared static fields. util is declared before base64 and
 * bitmapUtil, but its methods read those fields only when called, after class initialization has
 * set them.
 */
package com.prilarex.android.util.platform;

import com.prilarex.platform.Platform;

public class AndroidClientPlatform implements Platform {
    private static final Util util = new Util() {
        @Override
        public Base64 base64() {
            return base64;
        }

        @Override
        public BitmapUtil bitmapUtil() {
            return bitmapUtil;
        }
    };

    private static final Base64 base64 = new Base64() {
        @Override
        public String printBase64Binary(byte[] data) {
            // NO_WRAP keeps the encoded output on one line with no line breaks.
            return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        }

        @Override
        public byte[] parseBase64Binary(String b64) {
            return android.util.Base64.decode(b64, 0);
        }
    };

    private static final BitmapUtil bitmapUtil = new AndroidBitmapUtil();
    @Override
    public Util util() {
        return util;
    }
}
