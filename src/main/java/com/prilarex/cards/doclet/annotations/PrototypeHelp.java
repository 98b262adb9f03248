/*
 * Type annotation with SOURCE retention, so the compiler discards it and reflection cannot read it
 * at runtime; it holds a value, a description and an isGlobal flag.
 */
package com.prilarex.cards.doclet.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface PrototypeHelp {
    String value();
    String description() default "";
    boolean isGlobal() default false;
}
