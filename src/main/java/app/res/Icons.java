/*
 * Exposes the app's launcher icon resource id through a static field.
 */
package app.res;

import cc.dormerex.producermanage.R;

public abstract class Icons {
    public static int appIcon = R.mipmap.ic_launcher;
}
