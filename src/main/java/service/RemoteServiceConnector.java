/*
 * Process-wide singleton that binds to the remote IWoyouService and exposes it through the public
 * service field. connect returns a lazy Observable that binds on subscribe and reports the result
 * through a ConnectCallback, while disconnect unbinds at once. The internal connection sets
 * service on connect, forwards events to the current user connection, and clears service on
 * disconnect. While stayDisconnected is false it rebinds after 2000 ms. The bound flag makes
 * unbind a no-op when nothing is bound.
 */
package service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class RemoteServiceConnector {


    public static RemoteServiceConnector getInstance() {
        return InstanceHolder.getInstance();
    }

    private Context appContext;
    /**
     * Starts true, so a service disconnect before any connect call schedules no rebind.
     */
    private boolean stayDisconnected = true;
    private boolean bound = false;


    public void bind(Context context, ServiceConnection userConnection) {
        // The context is kept for later unbinding and rebinding. userConnection is replaced on
        // every bind, so only the latest caller hears events.
        this.appContext = context;
        this.userConnection = userConnection;
        Intent i = new Intent();
        i.setPackage("");
        i.setAction("");

        // The service is started as well as bound.
        context.startService(i);
        context.bindService(i, connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }


    private void connectWithCallback(Context context, ObservableEmitter emitter) {
        bind(context, new ConnectCallback(this, emitter));
    }


    private void unbind(Context context) {
        // Returns early when not bound, so a repeated disconnect does nothing and unbindService is
        // never called without a bind.
        if (!bound) {
            return;
        }
        bound = false;
        Intent i = new Intent();
        i.setPackage("");
        i.setAction("");

        context.stopService(i);
        context.unbindService(connection);
        // service is cleared here because unbindService does not invoke onServiceDisconnected.
        this.service = null;
    }

    public Observable disconnect() {
        // Set before unbinding so the disconnect handler schedules no rebind.
        this.stayDisconnected = true;
        unbind(appContext);
        return Observable.just(true);
    }

    public Observable connect(Context context) {
        this.stayDisconnected = false;
        this.appContext = context;
        // Each subscription binds again and replaces userConnection with a new ConnectCallback.
        return Observable.create(emitter -> connectWithCallback(context, emitter));
    }

    private ServiceConnection userConnection = null;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IWoyouService.Stub.asInterface(binder);
            if (userConnection != null) {
                userConnection.onServiceConnected(name, binder);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (userConnection != null) {
                userConnection.onServiceDisconnected(name);
            }
            service = null;
            // Rebind after a short delay only while stayDisconnected is false (set by connect())
            if (!stayDisconnected) {
                // The rebind uses the stored appContext and no user connection, so the earlier
                // emitter is not notified again.
                new Handler(Looper.getMainLooper()).postDelayed(() -> bind(appContext, null), 2000);
            }
        }
    };
    public IWoyouService service;

    private static abstract class InstanceHolder {
        /**
         * Created once, when InstanceHolder is first loaded by getInstance.
         */
        private static RemoteServiceConnector instance = new RemoteServiceConnector();

        static RemoteServiceConnector getInstance() {
            return instance;
        }
    }
}
