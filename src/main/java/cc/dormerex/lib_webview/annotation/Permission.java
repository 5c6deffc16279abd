/*
 * Runtime-readable permission descriptor used as an element of CapacitorPlugin.permissions; each
 * of its four values defaults to empty.
 */
package cc.dormerex.lib_webview.annotation;

import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@Keep
public @interface Permission {
    String alias() default "";

    String description() default "";

    String perm() default "";

    String[] strings() default {};
}
