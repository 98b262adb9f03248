/*
 * Cache key that pairs a drawable with the resource density its bitmap was made for and the device
 * density it is shown at. Keys are mutable so one instance can be refilled with reuse for lookups
 * without allocating, while clone yields an independent copy to keep in a map. Equality compares
 * drawable names rather than drawable identity, plus both densities.
 */
package com.prilarex.cards.app.gameplay.carddrawables;

class DrawableKey
{
    CardDrawable drawable;
    int resourceDensity;
    int deviceDensity;

    public DrawableKey()
    {
    }

    DrawableKey(CardDrawable drawable, int resourceDensity, int deviceDensity)
    {
        this.drawable = drawable;
        this.resourceDensity = resourceDensity;
        this.deviceDensity = deviceDensity;
    }

    DrawableKey reuse(CardDrawable drawable, int resourceDensity, int deviceDensity)
    {
        this.drawable = drawable;
        this.resourceDensity = resourceDensity;
        this.deviceDensity = deviceDensity;
        return this;
    }

    /**
     * Estimates cached pixels as intrinsic area times (resourceDensity / (scaling ×
     * deviceDensity)) squared; the long cast matters, since 100×150 at 480/480 with scaling 1
     * multiplies to 3,456,000,000 before dividing by 230,400 to give 15,000.
     */
    private static strictfp int cacheSize(CardDrawable drawable, int deviceDensity, int resourceDensity)
    {
        int divisor = (int) (drawable.getFormFactorScaling() * drawable.getFormFactorScaling() * deviceDensity * deviceDensity);
        return (int) ((long) drawable.getIntrinsicHeight() * drawable.getIntrinsicWidth() * resourceDensity * resourceDensity / divisor);
    }

    public int getCacheSize()
    {
        return cacheSize(drawable, deviceDensity, resourceDensity);
    }

    @Override
    protected DrawableKey clone()
    {
        return new DrawableKey(drawable, resourceDensity, deviceDensity);
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = true;
        if (this != o)
        {
            if (o == null || getClass() != o.getClass())
            {
                result = false;
            }
            else
            {
                DrawableKey that = (DrawableKey) o;

                if (resourceDensity != that.resourceDensity)
                {
                    result = false;
                }
                else if (deviceDensity != that.deviceDensity)
                {
                    result = false;
                }
                else if (drawable != null ? !drawable.getName().equals(that.drawable.getName()) : that.drawable != null)
                {
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Leaves deviceDensity out, which still agrees with equals because equal keys always share
     * name and resource density.
     */
    @Override
    public int hashCode()
    {
        int result = drawable != null ? drawable.getName().hashCode() : 0;
        result = 31 * result + resourceDensity;
        return result;
    }

    @Override
    public String toString()
    {
        return drawable + "-" + resourceDensity;
    }
}
