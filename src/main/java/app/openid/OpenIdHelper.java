/*
 * Exposes OAID lookups through the IdSupplier singleton. isSupported needs no caller Context: it
 * calls ActivityThread.currentApplication by reflection, caching the Method in a static field, and
 * returns false when reflection fails or no application exists; otherwise IdSupplier.checkSupport
 * decides.
 */
package app.openid;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public abstract class OpenIdHelper {
    public static Method currentApplicationMethod;

    public static final boolean isSupported() {
        Context context = null;

        try {
            if (currentApplicationMethod == null) {
                currentApplicationMethod = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
                currentApplicationMethod.setAccessible(true);
            }

            context = ((Context)currentApplicationMethod.invoke(null));
        } catch (Exception e) {
            Log.e("OpenIdHelper", "ActivityThread:currentApplication --> " + e.toString());
        }

        if (context == null) {
            return false;
        }

        return IdSupplier.getInstance().checkSupport(context, false);
    }

    public static String getOaid(Context context) {
        IdSupplier idSupplier = IdSupplier.getInstance();
        // Passes the application context rather than the caller's, together with the singleton's
        // own config.
        return idSupplier.getOaid(context.getApplicationContext(), idSupplier.config);
    }
}
