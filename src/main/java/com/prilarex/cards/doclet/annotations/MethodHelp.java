/*
 * Annotation kept at runtime that targets fields, not methods. Besides the required value, it
 * holds return-type, returns, args and description strings, an argDescriptions array and two
 * boolean flags, all defaulting to empty or false.
 */
package com.prilarex.cards.doclet.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface MethodHelp {
    String value();
    String returnType() default "";
    String returns() default "";
    String args() default "";
    String[] argDescriptions() default {};
    boolean isStatic() default false;
    boolean isMethodCall() default false;
    String description() default "";
}
