/*
 * A Runnable whose params map is set by the caller before run, as CallbackRegistry.dispatch does.
 */
package cc.dormerex.lib_app.sqlite;

import java.util.Map;

public abstract class MapRunnable implements Runnable {
    private Map params;

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    @Override
    abstract public void run();
}
