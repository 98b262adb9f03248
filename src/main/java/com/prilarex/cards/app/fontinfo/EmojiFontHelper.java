/*
 * Tells whether the bundled emoji font has a glyph for a code point, and supplies that font as a
 * Typeface. On class load it picks one of two fonts by API level. It then parses the matching text
 * table into per-page bitmaps, each page covering 256 consecutive code points, and isInCharset
 * tests a single bit in them. The page map and the Typeface are static and stay fixed after
 * initialisation. testCharset and main form a self-check of the lookup.
 */
package com.prilarex.cards.app.fontinfo;

import android.graphics.Typeface;
import android.os.Build;

import com.prilarex.cards.app.application.CardsApplication;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class EmojiFontHelper {
    /**
     * Table format, one line per page: a hexadecimal page number (code point divided by 256), a
     * colon, then 64 hex digits forming that page's 256-bit bitmap.
     */
    private static final String notoColorEmojiData = ""
            + "0000:0000000003ff0408000000000000000000000000000042000000000000000000\n"
            + "0020:0000000010000000000002000000000000000000000000000000000000000008\n"
            + "0021:0000000002000004000000000000000003f00000000006000000000000000000\n"
            + "0023:0c000000000001000000000000000000000000000000000000008000070ffe00\n"
            + "0024:0000000000000000000000000000000000000000000000000000000400000000\n"
            + "0025:000000000000000000000000000000000000000000400c000000000178000000\n"
            + "0026:2132401f0700c44d000fff05880001691afc000060030c03001ac13027bf0600\n"
            + "0027:2054bf240018010200b850900000001800e00000800100020000000000000000\n"
            + "0029:0000000000300000000000000000000000000000000000000000000000000000\n"
            + "002b:180000e000000000002100000000000000000000000000000000000000000000\n"
            + "0030:0000000020010000000000000000000000000000000000000000000000000000\n"
            + "0032:0000000000000000000000000000000002800000000000000000000000000000\n"
            + "01f0:0000001000000000000000000000000000000000000000000000800000000000\n"
            + "01f1:000000000000000000000000c003000007fe40000000000000000000ffffffc0\n"
            + "01f2:0400000607fc8000000300000000000000000000000000000000000000000000\n"
            + "01f3:fffffffffffffff3ffffffffffffffffcecfffffffffffffffffffffffb9ffff\n"
            + "01f4:ffffffffffffffffffffffffffffffffffffffffffffffffffffffffbfffffff\n"
            + "01f5:ffffffff3fffffffffff7e0007f980ff00613c8010060130700e001cfc08810a\n"
            + "01f6:ffffffffffffffff0000ffff00000000ffffffffffffffff0007f83f00791a3f\n"
            + "01f9:7fff000077f900ff7fff0fbf000000000003ffff000000000000000100000000\n"
            + "0fe4:0000000000000000000000000000000000000000000000000000000000007fe0\n"
            + "0fe8:0000000000ffd000000000000000000000000000000000000000000000000000"
            ;
    /**
     * Same format as the table above, used with the font loaded below API 19.
     */
    private static final String notoEmojiRegularData = "0000:0000000003ff0009000000000000000000000000000042010000000000000000\n"
            + "0020:0000000010000000000002000000000000000000000000000000000000000008\n"
            + "0021:0000000002000004000000000000000003f00000000006000000000000000000\n"
            + "0023:0c00000000000000000000000000000000000000000000000000000000091e00\n"
            + "0024:0000000000000000000000000000000000000000000000000000000400000000\n"
            + "0025:000000000000000000000000000000000000000000400c000000040178000000\n"
            + "0026:2032400304000000000fff00880001690008000060000c0300104030242c0400\n"
            + "0027:00549f240018010000b850900000001000e00000800100020000000000000000\n"
            + "0029:0000000000300000000000000000000000000000000000000000000000000000\n"
            + "002b:180000e000000000002100000000000000000000000000000000000000000000\n"
            + "0030:0000000020010000000000000000000000000000000000000000000000000000\n"
            + "0032:0000000000000000000000000000000002800000000000000000000000000000\n"
            + "00fe:0000000000000000000000000000000000000000000000000000000080000000\n"
            + "01f0:0000001000000000000000000000000000000000000000000000800000000000\n"
            + "01f1:000000000000000000000000c003000007fe40000000000000000000ffffffc0\n"
            + "01f2:0400000607fc8000000300000000000000000000000000000000000000000000\n"
            + "01f3:ffffffffffbf0001ffffffff1fffffff000fffffffffffff000007df0001ffff\n"
            + "01f4:ffffffff7ffffbfffffffffdffffffffffffffffffffffffffffffff1effffff\n"
            + "01f5:ffffffff3fffffffffff0000000000ff000000000000000000000000f8000000\n"
            + "01f6:ffffffffffffffff0000ffe100000000feffffffffffffff0000003f00000000\n"
            + "0fe4:0000000000000000000000000000000000000000000000000000000000007fe0\n"
            + "0fe8:0000000000ffd000000000000000000000000000000000000000000000000000"
            ;
    /**
     * Maps page number to its 32-byte bitmap; a page with no entry means no code point in it is
     * covered.
     */
    private static final Map<Integer, byte[]> fontPages = new HashMap<Integer, byte[]>();
    private static Typeface typeface;

    static {
        // Class initialisation runs on first use and calls CardsApplication.get() to reach the
        // assets. API 19 and above gets the first table and font, and older levels get the second.
        if (Build.VERSION.SDK_INT >= 19) {
            typeface = Typeface.createFromAsset(CardsApplication.get().getAssets(), "war/static/fonts/notocoloremoji.ttf");
            initFontPages(notoColorEmojiData);
        } else {
            typeface = Typeface.createFromAsset(CardsApplication.get().getAssets(), "war/static/fonts/notoemojiregular.ttf");
            initFontPages(notoEmojiRegularData);
        }
    }

    private static void initFontPages(String fontData) {
        String[] lines = fontData.split("\n");
        for (String s : lines) {
            // A line without a colon or with bad hex throws during class initialisation. A
            // repeated page key replaces the earlier page.
            String[] tokens = s.split(":");
            String prefix = tokens[0];
            int key = Integer.valueOf(prefix, 16);
            BigInteger valueBigInt = new BigInteger(tokens[1], 16);
            // normalise to exactly 32 bytes (256 bits), since toByteArray drops leading zeros or adds a sign byte
            byte[] raw = valueBigInt.toByteArray();
            byte[] page = new byte[32];
            int copyLength = Math.min(raw.length, page.length);
            // Copies the low-order bytes right-aligned. A bitmap whose top bit is set yields 33
            // bytes with a leading sign byte, so copying starts at offset 1. A short one, e.g. 4
            // bytes, lands in bytes 28 to 31 with zeros before it.
            System.arraycopy(raw, raw.length - copyLength, page, page.length - copyLength, copyLength);
            fontPages.put(key, page);
        }
    }

    public static Typeface emojiTypeface() {
        return typeface;
    }

    public static boolean isInCharset(int codePoint) {
        boolean inCharset = false;
        // For 0x2601, the page key is 0x26 and the bit position within the page is 1.
        int key = codePoint / 256;
        int remainder = codePoint & 0xff;
        byte[] value = fontPages.get(key);
        if (value != null) {
            // each page is a 256-bit bitmap made of big-endian 32-bit words
            int index = remainder / 32 * 4 + (3 - remainder % 32 / 8);
            byte pageByte = value[index];

            // For bit 7 the cast gives a negative byte. Both operands are sign-extended alike, so
            // the & is still nonzero exactly when that bit is set.
            byte mask = (byte) (1 << remainder % 8);
            inCharset = (pageByte & mask) != 0;
        }
        return inCharset;
    }

    /**
     * Checks code points 0x2600 to 0x2613 against fixed expectations, using whichever table was
     * loaded, and throws a RuntimeException at the first mismatch.
     */
    public void testCharset() {
        assertFalse(isInCharset(0x0000));
        assertTrue(isInCharset(0x2600));
        assertTrue(isInCharset(0x2601));
        assertTrue(isInCharset(0x2602));
        assertTrue(isInCharset(0x2603));
        assertTrue(isInCharset(0x2604));
        assertFalse(isInCharset(0x2605));
        assertFalse(isInCharset(0x2606));
        assertFalse(isInCharset(0x2607));
        assertFalse(isInCharset(0x2608));
        assertFalse(isInCharset(0x2609));
        assertFalse(isInCharset(0x260a));
        assertFalse(isInCharset(0x260b));
        assertFalse(isInCharset(0x260c));
        assertFalse(isInCharset(0x260d));
        assertTrue(isInCharset(0x260e));
        assertFalse(isInCharset(0x260f));
        assertFalse(isInCharset(0x2610));
        assertTrue(isInCharset(0x2611));
        assertFalse(isInCharset(0x2612));
        assertFalse(isInCharset(0x2613));
    }

    /**
     * These assertion helpers need no test framework; each throws a RuntimeException when its
     * condition fails.
     */
    private static void assertFalse(boolean b) {
        if (b) { throw new RuntimeException("assertFalse failed"); }
    }

    private static void assertTrue(boolean b) {
        if (!b) { throw new RuntimeException("assertTrue failed"); }
    }

    /**
     * Runs the self-check, then prints every loaded page entry.
     */
    public static void main(String[] args) {
        new EmojiFontHelper().testCharset();
        for (Map.Entry<Integer, byte[]> e : fontPages.entrySet()) {
            System.out.println(e.getKey());
            System.out.println(e.getValue());
        }
    }
}
