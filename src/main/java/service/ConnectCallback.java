package service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import oa.d_2;

class ConnectCallback implements ServiceConnection {
    final RemoteServiceConnector connector;
    final d_2 emitter;

    ConnectCallback(RemoteServiceConnector connector, d_2 emitter) {
        this.connector = connector;
        this.emitter = emitter;
    }

    @Override
    public void onServiceConnected(ComponentName e, IBinder binder) {
        emitter.e(binder != null);
        emitter.b();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }
}
