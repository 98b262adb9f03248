package com.prilarex.utils;

public class CaseConverter
{
    public static String classNameToCamelCase(String className)
    {
        StringBuilder sb = new StringBuilder();
        char prev = '\u0000', next;
        boolean isLeading = true;
        for (int i = 0; i < className.length(); ++i)
        {
            char current = className.charAt(i);
            next = (i < className.length() - 1) ? className.charAt(i + 1) : '\u0000';
            if (!Character.isUpperCase(current))
            {
                isLeading = false;
            }
            if (i == 0 || (isLeading && Character.isUpperCase(prev) && !Character.isLowerCase(next)))
            {
                sb.append(Character.toLowerCase(current));
            } else
            {
                sb.append(current);
            }
            prev = current;
        }
        return sb.toString();
    }

    public static String propertyNameToCamelCase(String propName)
    {
        final String camelCase;
        if (propName.length() <= 1)
        {
            camelCase = propName.toLowerCase();
        } else if (Character.isUpperCase(propName.charAt(0)) && Character.isUpperCase(propName.charAt(1)))
        {
            camelCase = propName;
        } else
        {
            camelCase = propName.substring(0, 1).toLowerCase() + propName.substring(1);
        }
        return camelCase;
    }
}
