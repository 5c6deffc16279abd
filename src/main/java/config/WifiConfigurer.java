/*
 * Serializes an SSID and a password as a single JSON line and writes it through a TcpConnection,
 * which the caller must set and connect first.
 */
package config;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import connection.TcpConnection;

/**
 * Sends a Wi-Fi network to a network printer, over a connection to the printer's own hotspot.
 */
public class WifiConfigurer {
    private TcpConnection connection;

    public void setConnection(TcpConnection connection) {
        this.connection = connection;
    }

    /**
     * Sends {"ssid": ..., "password": ...} as one line; true once the printer took it.
     */
    public boolean configure(String ssid, String password) {
        try {
            // JSONObject.put with a null value removes the key, so a null password is left out of
            // the line.
            String network = new JSONObject().put("ssid", ssid).put("password", password).toString();
            connection.send((network + "\n").getBytes(StandardCharsets.UTF_8));
            // Returns true as soon as the write and flush succeed; no reply from the printer is
            // read.
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }
}
