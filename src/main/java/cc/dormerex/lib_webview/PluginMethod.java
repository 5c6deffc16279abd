/*
 * Annotation for methods that carries a returnType string, "promise" unless set; JsMethodInfo
 * reads it.
 */
package cc.dormerex.lib_webview;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME) // 标记注解在运行时有效，即运行时可通过反射获取到该注解
public @interface PluginMethod {
    String returnType() default "promise";  /** 注解可选值 */
}
