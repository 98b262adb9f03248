/*
 * Annotation kept at runtime and placed on types; it names a class through value and has an
 * optional prototype string that defaults to empty.
 */
package com.prilarex.cards.doclet.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnumHelp {
    Class<?> value();
    String prototype() default "";
}
