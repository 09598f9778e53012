package com.alrevel.management.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is used with `@Alias` when existing entities exhibit an inheritance relationship to some
 * model class. The aliases are used when doing queries and converting criteria to property names.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Aliases {
    /**
     * Each entry pairs an alias with a property. The annotation is kept at runtime so reflection
     * can read it.
     */
    Alias[] value();
}
