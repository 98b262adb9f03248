/*
 * Lets an object report a name string, which the Names helpers read.
 */
package com.prilarex.utils.name;

public interface HasName
{
    String getName();
}
