package app.openid;

import android.content.Context;

/**
 * Stand-in for the device-id (OAID) service that the phone's maker provides: there is none on
 * this machine, so the service is not supported and gives no id.
 */
public class IdSupplier {
    private static final IdSupplier instance = new IdSupplier();

    /** The options that getOaid is asked with; the stand-in has none. */
    public final Object config = null;

    public static IdSupplier getInstance() {
        return instance;
    }

    public boolean checkSupport(Context context, boolean log) {
        return false;
    }

    public String getOaid(Context context, Object config) {
        return null;
    }
}
