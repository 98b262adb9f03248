/*
 * Guava Function and Predicate helpers over HasName that map objects to their names or filter them
 * by exact name or by name prefix.
 */
package com.prilarex.utils.name;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;

public class Names
{
    public static final Function<HasName, String> getName = new Function<HasName, String>()
    {
        @Override
        public String apply(final HasName input)
        {
            return input.getName();
        }
    };

    public static Predicate<HasName> withName(final String name)
    {
        return new Predicate<HasName>()
        {
            @Override
            public boolean apply(final HasName input)
            {
                // Objects.equal treats two nulls as equal, so withName(null) matches objects whose
                // name is null.
                return Objects.equal(name, input.getName());
            }
        };
    }

    public static Predicate<HasName> startsWith(final String prefix)
    {
        return new Predicate<HasName>()
        {
            @Override
            public boolean apply(final HasName input)
            {
                // Unlike withName, a null name here throws NullPointerException, and so does a
                // null prefix.
                return input.getName().startsWith(prefix);
            }
        };
    }
}
