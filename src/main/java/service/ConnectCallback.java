/*
 * ServiceConnection that reports one bind result to an Rx emitter and then completes it;
 * disconnects are ignored.
 */
package service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import io.reactivex.rxjava3.core.ObservableEmitter;

class ConnectCallback implements ServiceConnection {
    final RemoteServiceConnector connector;
    final ObservableEmitter emitter;

    ConnectCallback(RemoteServiceConnector connector, ObservableEmitter emitter) {
        this.connector = connector;
        this.emitter = emitter;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // A null binder emits false instead of an error, and onComplete follows, so the observable
        // ends after this single value.
        emitter.onNext(binder != null);
        emitter.onComplete();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }
}
