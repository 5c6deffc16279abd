/*
 * Pairs a reflected method with its name and with the returnType read from its PluginMethod
 * annotation, all captured once in the constructor.
 */
package cc.dormerex.lib_webview;

import java.lang.reflect.Method;

public class JsMethodInfo {
    private final Method method;
    private final String name;
    private final String returnType;

    public JsMethodInfo(Method method, PluginMethod annotation) {
        this.method = method;
        this.name = method.getName();
        // Gives "promise" when the annotation leaves returnType unset.
        this.returnType = annotation.returnType();
    }

    public Method getMethod() {
        return method;
    }

    public String getName() {
        return name;
    }

    public String getReturnType() {
        return returnType;
    }
}
