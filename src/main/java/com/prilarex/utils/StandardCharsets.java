/*
 * Holds a shared UTF-8 Charset that is looked up once by name.
 */
package com.prilarex.utils;

import java.nio.charset.Charset;

public class StandardCharsets {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
