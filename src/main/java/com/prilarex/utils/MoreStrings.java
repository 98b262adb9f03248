package com.prilarex.utils;

import java.nio.charset.StandardCharsets;

/**
 * Platform agnostic string utilities - Java/Android
 */
public class MoreStrings
{
    /**
     * Truncates a java String so that its UTF-8 encoding fits in the given number of bytes. substring() operates on
     * UTF-16 characters, with surrogate pairs.
     * @param s the initial String, maybe null
     * @param chars maximum number of UTF-8 encoded bytes to keep
     * @return the longest prefix of s whose UTF-8 encoding fits in chars bytes
     */
    public static String truncateToUTF8Chars(String s, int chars)
    {
        if (s != null)
        {
            // A negative limit counts as 0, giving an empty string.
            int limit = Math.max(chars, 0);
            // Each UTF-16 char needs at least one UTF-8 byte, so no more than limit chars can fit.
            s = s.substring(0, Math.min(s.length(), limit));
            // Drops one char at a time; e.g. "é" (2 bytes) with limit 1 ends empty.
            while (s.getBytes(StandardCharsets.UTF_8).length > limit)
            {
                s = s.substring(0, s.length() - 1);
            }
            if (!s.isEmpty() && Character.isHighSurrogate(s.charAt(s.length() - 1)))
            {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }
}
