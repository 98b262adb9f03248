/*
 * Reduces a phone number to its last four characters once whitespace, plus, minus, brackets and
 * parentheses are removed.
 */
package com.prilarex.cards.rest.playerfinder;

public class PhoneNumberFieldValue extends FieldValue
{
    private static final int MIN_DIGITS = 4;

    public PhoneNumberFieldValue(String value) {
        setValue(value);
    }

    @Override
    protected String canonicalise(String value)
    {
        String digitsOnly = value.trim().replaceAll("(\\s+|[-+()\\[\\]]+)", "");
        // For example, "+1 (555) 123-4567" becomes "15551234567" and then "4567". Input shorter
        // than four characters is kept whole.
        return digitsOnly.substring(Math.max(0, digitsOnly.length() - 4));
    }

    @Override
    protected int getScore()
    {
        return 2;
    }
}
