/*
 * Drives one TCP connection. prepare drops any open connection. setTarget parses the address and
 * returns an Observable that connects on the shared thread pool when subscribed. sendData writes
 * on the caller's thread, and isReady simply reports the connection's state.
 */
package wifi;

import androidx.appcompat.app.AppCompatActivity;

import app.printer.PrinterDriver;
import app.printer.PrinterTarget;
import app.thread.ThreadPool;
import connection.TcpConnection;
import errors.PrinterException;
import launcher.ActivityLauncher;
import permission.PermissionRequester;

import io.reactivex.rxjava3.core.Observable;

/**
 * A network printer reached over TCP at the target's address, "host" or "host:port" (raw printing
 * port 9100 unless given).
 */
public class WifiPrinter extends PrinterDriver {
    private static final int DEFAULT_PORT = 9100;
    private static final int CONNECT_TIMEOUT = 4000;

    private final TcpConnection connection = new TcpConnection();

    public WifiPrinter(AppCompatActivity activity, PermissionRequester permissionRequester, ActivityLauncher activityLauncher) {
        super(activity, permissionRequester, activityLauncher);
    }

    @Override
    public Observable prepare() {
        connection.close();
        return Observable.just(true);
    }

    @Override
    public Boolean isReady() {
        return connection.isConnected();
    }

    /**
     * Connects on the printer thread; a printer that does not answer is an error.
     */
    @Override
    public Observable setTarget(PrinterTarget target) {
        super.setTarget(target);
        String address = target.getDisplayAddress(activity);
        // Splits at the final colon: "host:6101" gives host "host" and port 6101, and "host" alone
        // gives 9100. A port that is not a number throws here, before any Observable exists.
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(address.substring(colon + 1));
        // Nothing connects until the Observable is subscribed, and each subscription connects
        // again.
        return Observable.create(emitter -> ThreadPool.getInstance().execute(() -> {
            if (connection.connect(host, port, CONNECT_TIMEOUT, activity)) {
                emitter.onNext(true);
            } else {
                emitter.onError(new PrinterException("无法连接打印机 " + address));
            }
            emitter.onComplete();
        }));
    }

    @Override
    public Observable sendData(byte[] data) {
        try {
            connection.send(data);
            return Observable.just(true);
        } catch (Exception e) {
            // A failed write closes the connection and passes the exception on as the Observable's
            // error.
            connection.close();
            return Observable.error(e);
        }
    }
}
