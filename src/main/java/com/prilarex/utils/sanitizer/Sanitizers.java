/*
 * String helpers that rewrite paths, file names and host names so that only letters, digits and,
 * where allowed, dots remain; other characters become '_' or '-'. sandboxRelativePath splits a
 * path, cleans each element with sanitizeFileNameWithDot and rebuilds it with java.io.File,
 * folding '.' and '..' as it goes.
 */
package com.prilarex.utils.sanitizer;

import com.google.common.base.Strings;

import java.io.File;

/**
 * Utility for sanitizing untrusted inputs like paths, filenames, etc.
 */
public class Sanitizers
{
    public static String sandboxRelativePath(final String unsafePath,
                                             final String separator,
                                             String defaultPath)
    {
        if (unsafePath == null) return null;
        // separator is a regular expression for split, and trailing empty elements are dropped, so
        // "a/b/" yields a and b. An empty input yields one empty element and returns null.
        String[] elements = unsafePath.split(separator);
        File f = null;
        for (String s : elements)
        {
            // Characters outside A-Z, a-z, 0-9 and '.' become '_', so "x y" turns into "x_y",
            // while "." and ".." pass through unchanged.
            String e = sanitizeFileNameWithDot(s, "");
            if (f == null)
            {
                if (e.isEmpty())
                {
                    // first element after initial / is empty => abort
                    return null;
                }
                else if ("..".equals(e))
                {
                    // can't get out of the sandbox
                    return defaultPath;
                }
                f = new File(e);
            }
            else if (".".equals(e))
            {
                // current folder
                // ignore
            }
            else if ("..".equals(e))
            {
                // If this climbs above the first element, getParentFile returns null and the next
                // element is treated as a new first element, so "a/../b" gives "b" and "a/.."
                // gives defaultPath.
                f = f.getParentFile();
            }
            else
            {
                f = new File(f, e);
            }
        }
        return f == null ? defaultPath : f.getPath();
    }

    public static String sanitizeFileNameWithDot(final String unsafeFileName, String defaultName)
    {
        return Strings.isNullOrEmpty(unsafeFileName)
                ? defaultName
                : unsafeFileName.replaceAll("[^A-Za-z0-9.]", "_");
    }
    
    public static String sanitizeFileName(final String unsafeFileName, String defaultName)
    {
        return Strings.isNullOrEmpty(unsafeFileName)
                ? defaultName
                : unsafeFileName.replaceAll("[^A-Za-z0-9]", "_");
    }

    /**
     * Unlike the file-name methods, there is no fallback for null or empty input; each
     * non-alphanumeric character becomes '-'.
     */
    public static String sanitizeHostName(final String unsafeHostName)
    {
        return unsafeHostName.replaceAll("[^A-Za-z0-9]", "-");
    }
}
