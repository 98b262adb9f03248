/*
 * Selects whether binding reads an object's fields or its getter methods.
 */
package com.prilarex.xml.bind.api.annotation;

public enum XmlBindAccessType
{
    FIELD,
    PUBLIC_MEMBER
}
