/*
 * Read at runtime by JsonParser's naming strategy; name wins over value, and with both empty the
 * field name is used.
 */
package sensors;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON key of a field; written either as value or as name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {
    String value() default "";

    String name() default "";
}
