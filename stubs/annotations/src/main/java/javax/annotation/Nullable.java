/*
 * Stand-in for the static-analysis annotation javax.annotation.Nullable (JSR 305), which the code also
 * writes in type positions such as List<@Nullable String>; the served jsr305 jar does not allow that.
 */
package javax.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated element can be null.
 */
@Documented
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE } )
public @interface Nullable {
}
