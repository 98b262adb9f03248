/*
 * Immutable colour held as one packed ARGB int with alpha in the top byte; equality and hashing
 * both follow that int.
 */
package com.prilarex.utils.graphics;

import java.io.Serializable;

public class Colour implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final Colour BLACK = new Colour(0xff000000);
    private final int argb;

    private Colour(int argb) {
        this.argb = argb;
    }

    public static Colour fromARGB(int argb) {
        return new Colour(argb);
    }

    public int getARGB() {
        return argb;
    }

    public int getAlpha() {
        // Masks the top byte and shifts it down without sign extension, so 0x80FFFFFF gives 128
        // rather than a negative value.
        return (argb & 0xff000000) >>> 24;
    }

    @Override
    public int hashCode() {
        return argb + 679;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null
                && getClass() == obj.getClass()
                && argb == ((Colour)obj).argb;
    }
}
