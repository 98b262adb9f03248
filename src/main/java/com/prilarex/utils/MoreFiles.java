/*
 * Deletes a directory tree; a path that is not a directory is reported as success without being
 * touched.
 */
package com.prilarex.utils;

import com.google.common.io.Files;

import java.io.File;

public class MoreFiles
{
    public static boolean recursiveRmDir(File folder)
    {
        if (folder.isDirectory())
        {
            // Post-order visits children before their parent, so each directory is empty when
            // deleted; the first failed delete returns false and leaves the rest in place.
            for (File f: Files.fileTraverser().depthFirstPostOrder(folder))
            {
                if (!f.delete())
                    return false;
            }
            return true;
        }
        else
        {
            return true;
        }
    }
}
