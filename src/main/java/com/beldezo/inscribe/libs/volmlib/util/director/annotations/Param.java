package com.beldezo.inscribe.libs.volmlib.util.director.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a handler parameter. Contextual parameters come from the context registry by type and are
 * never read from the arguments; an empty defaultValue means the value is required.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Param {

    String name();

    boolean contextual() default false;

    String defaultValue() default "";

    String description() default "";

    String descriptionKey() default "";
}
