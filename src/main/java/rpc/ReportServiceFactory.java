/*
 * Builds a ReportService for a zone from outside the package, since the service's constructor is
 * package-private.
 */
package rpc;

import android.content.Context;

public abstract class ReportServiceFactory {
    public static ReportService create(Context context, String zoneId) {
        return new ReportService(zoneId);
    }
}
