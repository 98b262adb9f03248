/*
 * Marks a field or method as an XML attribute; DOMMarshaller checks for it only on fields in FIELD
 * mode and reads none of its values.
 */
package com.prilarex.xml.bind.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface XmlBindAttribute
{
    String name() default "##default";
    String namespace() default "##default";
    boolean required() default false;
}
