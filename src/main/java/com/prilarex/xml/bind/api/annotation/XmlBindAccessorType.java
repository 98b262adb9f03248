/*
 * Runtime, inherited annotation for a class or package that selects the access type; DOMMarshaller
 * reads it only from the class being written.
 */
package com.prilarex.xml.bind.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PACKAGE, ElementType.TYPE})
public @interface XmlBindAccessorType
{
    XmlBindAccessType value() default XmlBindAccessType.PUBLIC_MEMBER;
}
