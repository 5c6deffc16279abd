package app.printer;

import androidx.appcompat.app.AppCompatActivity;

import permission.PermissionRequester;
import launcher.ActivityLauncher;
import oa.c_2;

import java.util.HashMap;

/**
 * Base defaults report failure: not ready, false from prepare, setTarget and sendData, and an
 * empty info map. Each connection type supplies a subclass.
 */
public abstract class PrinterDriver {
    protected AppCompatActivity activity;
    protected ActivityLauncher config;
    protected PermissionRequester helper;
    protected PrinterTarget target;

    public PrinterDriver(AppCompatActivity activity, PermissionRequester helper, ActivityLauncher config) {
        this.activity = activity;
        this.config = config;
        this.helper = helper;
    }

    public c_2 prepare() {
        return c_2.z(false);
    }

    public void release() {
    }

    public Boolean isReady() {
        return false;
    }

    /**
     * The target is stored before any connection attempt, so it stays set even if connecting
     * fails.
     */
    public c_2 setTarget(PrinterTarget target) {
        this.target = target;
        return c_2.z(false);
    }

    public c_2 queryInfo() {
        return c_2.z(new HashMap<String, Object>());
    }

    public c_2 sendData(byte[] data) {
        return c_2.z(false);
    }
}
