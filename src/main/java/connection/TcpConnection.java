/*
 * Holds one socket at a time: connect replaces it, send and receive need it open and otherwise
 * throw IOException, and close drops it. The timeout given to connect also bounds every later
 * read.
 */
package connection;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection to a network printer. Calls block: make them off the main thread.
 */
public class TcpConnection {
    private Socket socket;

    /**
     * Connects within timeoutMs; false when the printer does not answer.
     */
    public boolean connect(String host, int port, int timeoutMs, Context context) {
        // Any earlier socket is closed first, so a failed reconnect leaves no connection at all.
        close();
        Socket candidate = new Socket();
        try {
            // An out-of-range port such as 70000, or a negative timeout, throws
            // IllegalArgumentException, which is handled as a failed connect.
            candidate.connect(new InetSocketAddress(host, port), timeoutMs);
            // Without this read timeout, receive could block forever on a silent printer; with it,
            // receive throws SocketTimeoutException after timeoutMs.
            candidate.setSoTimeout(timeoutMs);
        } catch (IOException | IllegalArgumentException e) {
            try {
                candidate.close();
            } catch (IOException ignored) {
            }
            return false;
        }
        // Assigned only after a successful connect, so isConnected never sees a half-open socket.
        socket = candidate;
        return true;
    }

    public boolean isConnected() {
        Socket current = socket;
        // A socket still reports connected after the printer closes its end; only a local close or
        // close() makes this false.
        return current != null && current.isConnected() && !current.isClosed();
    }

    public void send(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IOException("not connected");
        }
        OutputStream out = socket.getOutputStream();
        out.write(data);
        out.flush();
    }

    /**
     * The next bytes the printer sends, waiting at most the connect timeout; empty when it closed
     * the connection.
     */
    public byte[] receive() throws IOException {
        if (!isConnected()) {
            throw new IOException("not connected");
        }
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[1024];
        int read = in.read(buffer);
        // read returns -1 at end of stream, and clamping to 0 turns that into an empty array. At
        // most 1024 bytes come back per call, so a longer reply takes several calls.
        byte[] data = new byte[Math.max(read, 0)];
        System.arraycopy(buffer, 0, data, 0, data.length);
        return data;
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }
}
