package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the JPush service that the app declares (as its own subclass) for the SDK's
 * connection to the push server. The stand-in holds no connection, so nothing binds to it.
 */
public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
