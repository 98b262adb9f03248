/*
 * Annotation kept at runtime and placed on fields; it holds a required value and an optional type
 * string that defaults to empty.
 */
package com.prilarex.cards.doclet.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GlobalHelp {
    String value();
    String type() default "";
}
