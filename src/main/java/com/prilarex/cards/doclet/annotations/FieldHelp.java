/*
 * Annotation kept at runtime and placed on fields; it has a required value plus an optional type,
 * description and static flag, where the strings default to empty and isStatic defaults to false.
 */
package com.prilarex.cards.doclet.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FieldHelp {
    String value();
    String type() default "";
    String description() default "";
    boolean isStatic() default false;
}
