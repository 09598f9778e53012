/*
 * Annotation kept at runtime that pairs an alias string with a property string on fields or
 * annotations.
 */
package com.alrevel.management.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD})
public @interface Alias {
    String alias();
    String property();
}
