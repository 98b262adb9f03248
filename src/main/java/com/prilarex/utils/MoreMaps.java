/*
 * Holds one shared Function that maps a Map to its values; toValues casts that raw instance to the
 * requested value type.
 */
package com.prilarex.utils;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.Map;

public class MoreMaps
{
    private static final Function toValues = new Function<Map, Collection>()
    {
        @Override
        public Collection apply(Map input)
        {
            // Map.values is a view backed by the map, not a copy.
            return input.values();
        }
    };

    public static final <V> Function<Map<?,V>,Collection<V>> toValues()
    {
        return toValues;
    }
}
