package com.beldezo.inscribe.libs.volmlib.util.director.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a command group (on a class) or an invocable command (on a method). A field whose type
 * carries this annotation makes that object a subtree of the declaring group.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Director {

    String name();

    String[] aliases() default {};

    String description() default "";

    String descriptionKey() default "";

    /** True runs the handler through the dispatcher's SYNC mode, false through ASYNC. */
    boolean sync() default false;

    /** Hidden commands still run but are left out of help pages and completions. */
    boolean hidden() default false;
}
