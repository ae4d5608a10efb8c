package com.beldezo.inscribe.libs.volmlib.util.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Comment written above a setting or section; compactEntries writes a map's values as one inline
 * table per entry.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.RECORD_COMPONENT})
public @interface ConfigDoc {
    String value();

    boolean compactEntries() default false;
}
