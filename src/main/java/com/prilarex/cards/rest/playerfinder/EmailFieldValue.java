/*
 * Canonicalises an email by trimming it and lower-casing it in the root locale, so case and
 * surrounding spaces do not change its hash. Reports a score of 2.
 */
package com.prilarex.cards.rest.playerfinder;

import java.util.Locale;

public class EmailFieldValue extends FieldValue
{
    public EmailFieldValue(String value) {
        setValue(value);
    }

    @Override
    protected String canonicalise(String value)
    {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    protected int getScore()
    {
        return 2;
    }
}
