package com.inet.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type that is part of the public API for plugins.
 */
@Documented
@Retention( RetentionPolicy.CLASS )
@Target( ElementType.TYPE )
public @interface PublicApi {
}
