/*
 * Defines the base that each connection-specific printer driver extends; PrinterPort picks a
 * subclass per PrinterType and calls only these methods. The defaults report not ready, emit false
 * from prepare, setTarget and sendData, and emit an empty map from queryInfo.
 */
package app.printer;

import androidx.appcompat.app.AppCompatActivity;

import permission.PermissionRequester;
import launcher.ActivityLauncher;
import io.reactivex.rxjava3.core.Observable;

import java.util.HashMap;

public abstract class PrinterDriver {
    protected AppCompatActivity activity;
    protected ActivityLauncher activityLauncher;
    protected PermissionRequester permissionRequester;
    /**
     * Written by setTarget; PrinterPort reads it to compare with the next job and to reconnect in
     * long-connection mode.
     */
    protected PrinterTarget target;

    public PrinterDriver(AppCompatActivity activity, PermissionRequester permissionRequester, ActivityLauncher activityLauncher) {
        this.activity = activity;
        this.activityLauncher = activityLauncher;
        this.permissionRequester = permissionRequester;
    }

    /**
     * PrinterPort.disconnect delegates here, so a subclass's disconnect behaviour lives in
     * prepare.
     */
    public Observable prepare() {
        return Observable.just(false);
    }

    public void release() {
    }

    public Boolean isReady() {
        return false;
    }

    /**
     * The target is stored before the Observable is returned; PrinterPort treats the emitted
     * Boolean as whether the connection succeeded.
     */
    public Observable setTarget(PrinterTarget target) {
        this.target = target;
        return Observable.just(false);
    }

    public Observable queryInfo() {
        return Observable.just(new HashMap<String, Object>());
    }

    public Observable sendData(byte[] data) {
        return Observable.just(false);
    }
}
