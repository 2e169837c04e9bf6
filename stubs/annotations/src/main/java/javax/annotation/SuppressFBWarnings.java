/*
 * Stand-in for the SpotBugs hint annotation that the code imports from javax.annotation; no served jar
 * has it in that package. It has no behaviour.
 */
package javax.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Suppresses static-analysis warnings on the annotated element.
 */
@Retention( RetentionPolicy.CLASS )
@Target( { ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.PARAMETER } )
public @interface SuppressFBWarnings {

    /**
     * The names of the suppressed warnings.
     * @return the names
     */
    String[] value() default {};

    /**
     * Why the warnings are suppressed.
     * @return the reason
     */
    String justification() default "";
}
