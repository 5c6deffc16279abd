/*
 * PrinterDriver that prints through the remote service held by the RemoteServiceConnector
 * singleton. setTarget connects, prepare disconnects, and isReady checks that the service field is
 * set. sendData decodes the bytes to text, splits it into lines and runs each one through
 * processLine. processLine sets font size and alignment, sends raw bytes, and prints a bar code, a
 * QR code or plain text. Every service call uses the same ICallback, and all of its methods are
 * empty, so results and errors reported by the service are not observed.
 */
package service;

import android.os.RemoteException;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import launcher.ActivityLauncher;

import permission.PermissionRequester;

import app.printer.PrinterTarget;
import app.printer.PrinterDriver;

import io.reactivex.rxjava3.core.Observable;

import woyou.aidlservice.jiuiv5.ICallback;

public  class ConnectionTask extends PrinterDriver {
    private final ICallback listener = new ICallback.Stub() {
        @Override
        public void onRaiseException(int code, String msg) {

        }

        @Override
        public void onRunResult(boolean isSuccess) {

        }

        @Override
        public void onReturnString(String result) {

        }

        @Override
        public void onPrintResult(int code, String msg) {

        }
    } ;


    public ConnectionTask(AppCompatActivity activity, PermissionRequester requester, ActivityLauncher launcher) {
        super(activity, requester, launcher);
    }

    private void showError(Exception ex) {
        Toast.makeText(activity, ""+ex.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void printBarCode(String text) throws RemoteException {
        RemoteServiceConnector.getInstance().service.printBarCode(text, 8, 100, 2,0,listener);
    }

    private void processLine(String line) throws RemoteException {
        if (line.matches("")) {
            // The character is converted with getNumericValue and the font size sent is 10 * 2
            // times it, so 3 gives 60 and a non-digit (value -1) gives -20.
            int sizeCode = Character.getNumericValue(line.charAt(line.indexOf("") + 2));
            RemoteServiceConnector.getInstance().service.setFontSize(10 * 2 * sizeCode,listener);
            line =line.replaceAll("","");
        } else {
            // Lines that do not take the branch above get size 40, so each line sets its own size
            // instead of keeping the previous one.
            RemoteServiceConnector.getInstance().service.setFontSize(10 * 2 * 2,listener);
        }

        if (line.matches("")) {
            int alignCode = Character.getNumericValue(line.charAt(line.indexOf("") + 2));
            RemoteServiceConnector.getInstance().service.setAlignment(alignCode,listener);
            line =line.replaceAll("","");
        } else {
            // Alignment is set to 0 for every line that does not take the branch above.
            RemoteServiceConnector.getInstance().service.setAlignment(0,listener);
        }

        if (line.matches("")) {
            line = line.replaceFirst("","");
            RemoteServiceConnector.getInstance().service.sendRAWData(new byte[]{},listener);
        } else {
            RemoteServiceConnector.getInstance().service.sendRAWData(new byte[]{},listener);
        }

        if (line.matches("")) {
            int type = Character.getNumericValue(line.charAt(line.indexOf("") + 2));
            String content = line.replaceFirst("", "");
            // Type 1 prints a bar code, type 2 a QR code and type 3 goes to handleOther; any other
            // value prints nothing for this line, and no plain text is printed in this branch.
            if (type == 1) {
                printBarCode(content);
            }
            if (type == 2) {
                printQrCode(content);
            }
            if (type == 3) {
                handleOther(content);
            }
        } else {
            // A newline is appended because split removed the original one.
            RemoteServiceConnector.getInstance().service.printText(line + "\n",listener);
        }
    }

    private void handleOther(String content) {


    }

    private void printQrCode(String content) throws RemoteException {
        RemoteServiceConnector.getInstance().service.printQRCode(content,8,1,listener);
    }

    @Override
    public Observable prepare() {
        // disconnect unbinds before it returns; the Observable it gives back only emits true.
        return   RemoteServiceConnector.getInstance().disconnect();
    }

    @Override
    public void release() {
        super.release();
        // After the base release, the service is bound again with no user callback, so service is
        // set again once the connection arrives.
        RemoteServiceConnector.getInstance().bind(activity, null);
    }

    @Override
    public Boolean isReady() {
        // The field is set in the connector's onServiceConnected and cleared on unbind or on a
        // service disconnect.
        return RemoteServiceConnector.getInstance().service!=null;
    }

    @Override
    public Observable setTarget(PrinterTarget target) {
        super.setTarget(target);
        // Observable.create is lazy, so nothing binds until the caller subscribes; the result is
        // whether a binder arrived.
        return RemoteServiceConnector.getInstance().connect(activity);
    }

    @Override
    public Observable sendData(byte[] data) {
        try {
            // new String(byte[]) decodes with the platform default charset.
            String text = new String(data);
            // split drops trailing empty strings, so trailing newlines in data add no lines.
            String[] lines = text.split("\n");
            for (String line : lines) {
                processLine(line);
            }
            // Three further processLine calls follow the data lines, each going through the same
            // font, alignment and print steps.
            processLine("");
            processLine("");
            processLine("");
            return Observable.just(true);
        } catch (Exception ex) {
            // The Toast is posted to the UI thread through runOnUiThread.
            activity.runOnUiThread(()->showError(ex));
           // Its Observable is ignored, but disconnect already unbinds the service during this
           // call.
           prepare();
            return Observable.error(ex);
        }
    }
}
