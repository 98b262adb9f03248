/*
 * Base for a field value that keeps only its canonical form. setValue runs the raw input through
 * the subclass's canonicalise, and the raw input is not stored.
 */
package com.prilarex.cards.rest.playerfinder;

public abstract class FieldValue
{
    private String canonicalValue;

    public String getCanonicalValue()
    {
        return canonicalValue;
    }

    public void setValue(String value) {
        this.canonicalValue = canonicalise(value);
    }

    protected abstract String canonicalise(String value);

    protected abstract int getScore();
}
