/*
 * Holds a three-part version number, built from ints or parsed from dotted text, and makes
 * versions comparable and printable.
 */
package com.prilarex.utils;

/**
 * A major.minor.patch version, ordered part by part; toString gives back the dotted form that the
 * String constructor reads.
 */
public class Version implements Comparable<Version>
{
    private final int major;
    private final int minor;
    private final int patch;

    public Version(int major, int minor, int patch)
    {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Reads "major.minor.patch", e.g. "0.7.15"; parts left out count as 0.
     */
    public Version(String version)
    {
        // split takes a regex, so the dot is escaped; "1.2" gives 1.2.0, parts past the third are
        // ignored, and a part that is not a number throws NumberFormatException.
        String[] parts = version.split("\\.");
        this.major = Integer.parseInt(parts[0]);
        this.minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        this.patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
    }

    public int getMajor()
    {
        return major;
    }

    public int getMinor()
    {
        return minor;
    }

    public int getPatch()
    {
        return patch;
    }

    @Override
    public int compareTo(Version o)
    {
        // Major decides unless equal, then minor, then patch, so 1.10.0 comes after 1.9.5.
        int c = Integer.compare(major, o.major);
        if (c == 0)
        {
            c = Integer.compare(minor, o.minor);
        }
        if (c == 0)
        {
            c = Integer.compare(patch, o.patch);
        }
        return c;
    }

    @Override
    public String toString()
    {
        // Always three parts, so new Version("2") prints as 2.0.0.
        return major + "." + minor + "." + patch;
    }
}
